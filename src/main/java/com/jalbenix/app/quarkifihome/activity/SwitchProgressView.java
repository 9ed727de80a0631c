/*
 * Shows a dialog with one row per scene fragment, each with a device icon, the fragment's name, a
 * progress bar and a spinner, and swaps each spinner for a final icon as result codes arrive
 * through addRef. Callers set the fragment list, startValue and lock before the dialog's activity
 * is created, because setupProgress reads all three then. A Timer thread polls every 50 ms and
 * hands each finished row to a main-thread Handler, which ends its animator, draws the target icon
 * (code 0) or an error icon (code -1) and drops the row from the shared maps. Once no rows remain
 * the timer stops itself and, unless a failure cleared autoDismiss, the dialog closes two seconds
 * later.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.SceneFragment;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

public class SwitchProgressView extends DialogFragment{
    private LinearLayout progressHolder;
    /**
     * Row views keyed by the full device id from SceneFragment.getDeviceId. A row stays here until
     * its result is handled, so an empty map means every row is done. Duplicate ids share one
     * entry.
     */
    private Map<String, RelativeLayout> layouts=new ConcurrentHashMap<>();
    /**
     * Spinner animators per row, filled only when the delayed start runs 800 ms after setup. The
     * poll acts on a ref only once its key has an animator here.
     */
    private Map<String, ObjectAnimator> animators=new ConcurrentHashMap<>();
    /**
     * Result codes per row from addRef: 0 marks success and -1 failure, while any other code
     * leaves the row spinning.
     */
    private Map<String, Integer> refs=new ConcurrentHashMap<>();
    /**
     * Target value per row, used to pick the final icon when the row succeeds.
     */
    private Map<String, String> values=new ConcurrentHashMap<>();
    /**
     * Text after the first dot of each device id, checked for "dimmer" to pick the icon set.
     */
    private Map<String, String> types=new ConcurrentHashMap<>();
    private List<SceneFragment> frags;
    private String startValue;
    /**
     * When true, rows show lock icons instead of switch or dimmer icons, both at the start and on
     * success.
     */
    private boolean lock;
    private Handler handler;
    /**
     * Cleared by the first failed row, which keeps the dialog open after all rows finish.
     */
    boolean autoDismiss=true;
    /**
     * Polling timer. It is nulled on cancel and in onDestroyView, and the timer also cancels
     * itself once no rows remain.
     */
    private Timer timer;
    /**
     * Volatile because the UI-thread runnable sets it while addRef may be called from another
     * thread. Once a row completes with 0 and no rows remain, later addRef calls are ignored.
     */
    volatile boolean refsClosed=false;

    /**
     * Keyed by the same full device id used for the rows. A ref stored before the spinners start
     * is kept and handled on the first poll after they do.
     */
    public void addRef(String id, Integer ref){
        if(!refsClosed){
            refs.put(id, ref);
        }
    }

    /**
     * Stores the given list itself. It must be non-null before onActivityCreated, since
     * setupProgress iterates it there.
     */
    public void addToList(List<SceneFragment> frags){
        this.frags=frags;
    }

    public String getStartValue(){
        return startValue;
    }

    /**
     * Returns the row container, which is null until onActivityCreated has run.
     */
    @Override
    public View getView() {
        return progressHolder;
    }

    public boolean isFrags() {
        return frags!=null && frags.size()>0;
    }

    public boolean isLock() {
        return lock;
    }

    /**
     * Builds the dialog content here. The OK button and cancel both stop the timer so no poll
     * outlives the dialog, and any setup exception is logged so the dialog still opens with
     * whatever rows were added.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.getDialog().setContentView(R.layout.scene_progress_inner);
        LinearLayout progressHolder=getDialog().findViewById(R.id.progressHolderInner);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button ok=getDialog().findViewById(R.id.button6);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timer!=null){
                    timer.cancel();
                    timer.purge();
                }
                getDialog().dismiss();
            }
        });

        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getDialog().dismiss();
                if(timer!=null){
                    timer.cancel();
                    timer.purge();
                    timer=null;
                }
            }
        });
        // Assigned before setupProgress, which adds each row to this field.
        this.progressHolder=progressHolder;
        try{
            setupProgress();
        }catch(Exception e){
            Log.e("switch spawn", e.getMessage());
        }
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    /**
     * Stops polling when the view goes away, so the timer thread no longer posts work that touches
     * the removed rows.
     */
    @Override
    public void onDestroyView() {
        if(timer!=null){
            timer.cancel();
            timer.purge();
            timer=null;
        }
        super.onDestroyView();
    }

    public void setStartValue(String startValue) {
        this.startValue = startValue;
    }

    /**
     * Inflates and fills one row per fragment, then starts the spinners after 800 ms and the poll
     * timer after 200 ms. Row children are read by index: 0 is the icon, 1 the name, 2 the
     * progress bar and 3 the spinner.
     */
    private void setupProgress() throws JSONException {
        for(SceneFragment sf: frags){
            RelativeLayout layout=(RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.switch_progress_circle, null);
            // device ids are of the form "<deviceId>.<deviceType>"
            StringTokenizer tkz = new StringTokenizer(sf.getDeviceId(), ".");
            // For "abc.dimmer" this gives deviceId "abc" and deviceType "dimmer". An id with no
            // dot leaves deviceType empty, so the row uses the fan icons.
            String deviceId = "";
            String deviceType="";
            if (tkz.hasMoreTokens()) {
                deviceId= tkz.nextToken();
            }
            if (tkz.hasMoreTokens()) {
                deviceType = tkz.nextToken();
            }

            types.put(sf.getDeviceId(), deviceType);
            StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);

            ImageView img=((ImageView)layout.getChildAt(0));
            // startValue must be set, since a null value throws from equals or from the string
            // switch below.
            if(!lock){
                if(deviceType.contains("dimmer")){
                    // Dimmer levels: "0" and "1" both show the off icon, "2" through "6" show
                    // levels one to five, and any other value keeps the layout's default image.
                    if(startValue.equals("0")){
                        img.setImageResource(R.drawable.sw_dim_off);
                    }else if(startValue.equals("1")){
                        img.setImageResource(R.drawable.sw_dim_off);
                    }else if(startValue.equals("2")){
                        img.setImageResource(R.drawable.sw_dim_one);
                    }else if(startValue.equals("3")){
                        img.setImageResource(R.drawable.sw_dim_two);
                    }else if(startValue.equals("4")){
                        img.setImageResource(R.drawable.sw_dim_three);
                    }else if(startValue.equals("5")){
                        img.setImageResource(R.drawable.sw_dim_four);
                    }else if(startValue.equals("6")){
                        img.setImageResource(R.drawable.sw_dim_five);
                    }

                }else{
                    // Any value other than "0" shows the on icon.
                    switch (startValue){
                        case("0"):img.setImageResource(R.drawable.fan_w_off);break;
                        case("1"):img.setImageResource(R.drawable.fan_w_on);break;
                        default:img.setImageResource(R.drawable.fan_w_on);
                    }
                }
            }else{
                // Only "1" shows the open lock; every other value shows the closed lock.
                if(startValue.equals("1")){
                    img.setImageResource(R.drawable.ic_lock_open_orange_700_36dp);
                }else{
                    img.setImageResource(R.drawable.ic_lock_outline_green_600_36dp);
                }

            }

            ((TextView)layout.getChildAt(1)).setText(sf.getName());
            // The target value, not startValue, decides the icon drawn when this row succeeds.
            values.put(sf.getDeviceId(), sf.getTargetValue());
            layouts.put(sf.getDeviceId(), layout);
            progressHolder.addView(layout);
        }

        // Created on the thread running onActivityCreated, so every runnable posted to it runs on
        // that thread's looper, including those posted from the timer thread.
        handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for(String key: layouts.keySet()){
                    RelativeLayout layout=layouts.get(key);
                    ImageView spinner=(ImageView)layout.getChildAt(3);
                    // One full turn every 800 ms, repeating until the row's result ends it.
                    ObjectAnimator animation= ObjectAnimator.ofFloat(spinner, "rotation", 0f, 360f);
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setDuration(800);
                    animation.start();
                    animators.put(key, animation);
                }
            }
        }, 800);

        // Kept in a final local so the task can cancel itself even after this.timer has been set
        // to null.
        final Timer newTimer = new Timer();
        this.timer=newTimer;
        newTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // With no rows left the timer stops itself. If autoDismiss is still set, the
                // dialog closes after 2000 ms, provided it is still showing.
                if(layouts.size()==0){
                    newTimer.cancel();
                    newTimer.purge();
                    if(autoDismiss){
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(getDialog()!=null && getDialog().isShowing()){
                                    getDialog().dismiss();
                                }
                            }
                        }, 2000);
                    }
                }else{
                    // The key set of a ConcurrentHashMap tolerates the main thread removing rows
                    // during this loop. A row removed between the key read and get yields null and
                    // is skipped.
                    for(String key: layouts.keySet()){
                        RelativeLayout layout=layouts.get(key);
                        if(layout==null){
                            continue;
                        }
                        CircularProgressBar pBar=((CircularProgressBar)layout.getChildAt(2));

                        if(refs.get(key)!=null && pBar.getTag()==null){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }

                        final ImageView img=((ImageView)layout.getChildAt(0));
                        final Integer ref=refs.get(key);
                        // Success path. Removal happens only when the posted runnable runs, so
                        // several 50 ms ticks may post it for the same key. A repeat run finds the
                        // animator and value gone and only hides the bar again.
                        if(ref!=null && ref==0 && animators.get(key)!=null){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ObjectAnimator animator=animators.get(key);
                                    if(animator!=null){
                                        animator.end();
                                    }
                                    if(values.get(key)!=null){
                                        if(lock){
                                            if(values.get(key).equals("1")){
                                                img.setImageResource(R.drawable.ic_lock_open_orange_700_36dp);
                                            }else{
                                                img.setImageResource(R.drawable.ic_lock_outline_green_600_36dp);
                                            }
                                        }else{
                                            if(types.get(key)!=null && types.get(key).contains("dimmer")){
                                                String val=values.get(key);
                                                if(val.equals("0")){
                                                    img.setImageResource(R.drawable.sw_dim_off);
                                                }else if(val.equals("1")){
                                                    img.setImageResource(R.drawable.sw_dim_off);
                                                }else if(val.equals("2")){
                                                    img.setImageResource(R.drawable.sw_dim_one);
                                                }else if(val.equals("3")){
                                                    img.setImageResource(R.drawable.sw_dim_two);
                                                }else if(val.equals("4")){
                                                    img.setImageResource(R.drawable.sw_dim_three);
                                                }else if(val.equals("5")){
                                                    img.setImageResource(R.drawable.sw_dim_four);
                                                }else if(val.equals("6")){
                                                    img.setImageResource(R.drawable.sw_dim_five);
                                                }

                                            }else{
                                                if(values.get(key).equals("0")){
                                                    img.setImageResource(R.drawable.fan_w_off);
                                                }else{
                                                    img.setImageResource(R.drawable.fan_w_on);
                                                }
                                            }
                                        }
                                    }
                                    // Removing the layout entry is what lets the poll see an empty
                                    // map and stop.
                                    values.remove(key);
                                    animators.remove(key);
                                    refs.remove(key);
                                    layouts.remove(key);
                                    // Once a successful row leaves no rows pending, addRef
                                    // ignores new refs.
                                    refsClosed=layouts.isEmpty();
                                    pBar.setVisibility(View.INVISIBLE);
                                }
                            });

                        }else if(ref!=null && ref==-1 && animators.get(key)!=null){
                            // Failure path. Clearing autoDismiss keeps the dialog open with the
                            // error icon until the user presses OK or cancels. Unlike success, it
                            // leaves refsClosed unchanged.
                            autoDismiss=false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ObjectAnimator animator=animators.get(key);
                                    if(animator!=null){
                                        animator.end();
                                    }
                                    img.setImageResource(R.drawable.ic_error_outline_orange_500_36dp);
                                    values.remove(key);
                                    animators.remove(key);
                                    refs.remove(key);
                                    layouts.remove(key);
                                    pBar.setVisibility(View.INVISIBLE);
                                }
                            });

                        }
                    }

                }
            }
        }, 200, 50);;
    }
}
