/*
 * Shows a progress dialog with one row per scene step: a type icon, a "device - name" label, a
 * progress bar and a status icon. Callers pass the steps with addToList and report each device's
 * outcome with addRef, and onActivityCreated builds the rows from them. After 800 ms every bar
 * fills and every status icon starts spinning. A timer then checks the reported statuses every 500
 * ms and, through the main-thread handler, swaps a spinner for a check (0) or error (-1) icon and
 * stops tracking that row. Once no rows are left the timer stops and, unless an error was seen,
 * the dialog closes 2 s later.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.SceneFragment;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class SceneProgressView extends DialogFragment {
    
    /**
     * Rows keyed by device id. A row leaves this map once its outcome is shown, so the map's size
     * is the number of pending rows, and reaching zero ends polling. If two steps share a device
     * id, the later row replaces the earlier one here, and the earlier row stays on screen without
     * ever being updated.
     */
    private Map<String, RelativeLayout> rowViews = new ConcurrentHashMap<String, RelativeLayout>();
    private List<SceneFragment> fragments;
    private Handler handler;
    /**
     * Holds a spinning animator per device id only from the 800 ms start until that row's status
     * is shown. The timer acts on a status only while this entry exists.
     */
    private Map<String, ObjectAnimator> rotationAnimators = new ConcurrentHashMap<String, ObjectAnimator>();
    private Timer refreshTimer;
    /**
     * Outcome per device id: 0 shows a check and -1 shows an error. Any other value leaves the row
     * spinning. The timer thread reads these maps while main-thread runnables remove entries,
     * which is why concurrent maps are used.
     */
    private Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
    private LinearLayout progressHolder;
    /**
     * Cleared when any device reports -1, so the dialog stays open after all rows finish and the
     * error icon remains visible.
     */
    boolean autoDismiss = true;
    
    /**
     * A later call for the same id overwrites the earlier status. The status takes effect on the
     * next timer tick after that row's spinner has started.
     */
    public void addRef(String deviceId, Integer status) {
        statuses.put(deviceId, status);
    }
    
    /**
     * Must be set before onActivityCreated, because populateRows iterates this list.
     */
    public void addToList(List<SceneFragment> frags) {
        this.fragments = frags;
    }
    
    /**
     * Returns the inner holder taken from the dialog's own content view, not a view inflated by
     * the fragment. It is null until onActivityCreated has run.
     */
    @Override
    public View getView() {
        return progressHolder;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The content is set on the dialog itself, so the holder and button lookups must come
        // after setContentView. The transparent window background leaves only the layout visible.
        getDialog().setContentView(R.layout.scene_progress_inner);
        LinearLayout holder = (LinearLayout) getDialog().findViewById(R.id.progressHolderInner);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Both the close button and cancelling dismiss the dialog and stop the poll timer, so the
        // timer no longer posts work for a dialog that is gone.
        getDialog().findViewById(R.id.button6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                stopRefresh();
            }
        });
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                getDialog().dismiss();
                stopRefresh();
            }
        });
        // Assigned before populateRows, which adds every row into this holder.
        this.progressHolder = holder;
        populateRows();
    }
    
    /**
     * Can be called repeatedly. After the timer cancels itself on completion, refreshTimer still
     * points to it, and cancelling it again has no effect.
     */
    private void stopRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    private void populateRows() {
        for (SceneFragment frag : fragments) {
            // Rows are inflated without a parent, and their children are read by position: 0 type
            // icon, 1 label, 2 progress bar, 3 status icon. The row layout must keep this order.
            RelativeLayout row = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.scene_progress_row, null);
            ImageView img = (ImageView) row.getChildAt(0);

            // Two steps: the type string becomes an index, then the index picks a drawable.
            // Matching is exact and case-sensitive. An unknown type stays -1 and keeps the
            // layout's default icon. For example, "SWITCH5" becomes 4 and shares switch_6 with
            // "SWITCH6", while "SWITCH7", "SWITCH8" and "SWITCH10" all show switch_10.
            int type = -1;
            switch (frag.getType()) {
                case ("SWITCH1"):
                    type = 0;
                    break;
                case ("SWITCH2"):
                    type = 2;
                    break;
                case ("SWITCH4"):
                    type = 3;
                    break;
                case ("SWITCH5"):
                    type = 4;
                    break;
                case ("SWITCH6"):
                    type = 5;
                    break;
                case ("SWITCH7"):
                    type = 6;
                    break;
                case ("SWITCH8"):
                    type = 7;
                    break;
                case ("AC"):
                    type = 9;
                    break;
                case ("TV"):
                    type = 10;
                    break;
                case ("AVR"):
                    type = 12;
                    break;
                case ("STB"):
                    type = 11;
                    break;
                case ("SWITCH10"):
                    type = 8;
                    break;
                case ("SWITCHMP"):
                    type = 1;
                    break;
                case ("Projector"):
                    type = 13;
                    break;
                case ("Screen"):
                    type = 14;
                    break;
                case ("Time Delay"):
                    type = 15;
                    break;
            }

            switch (type) {
                case -1:
                    break;
                case 0:
                    img.setImageResource(R.drawable.switch_1);
                    break;
                case 2:
                    img.setImageResource(R.drawable.switch_2);
                    break;
                case 1:
                    img.setImageResource(R.drawable.plug_blue);
                    break;
                case 3:
                    img.setImageResource(R.drawable.switch_4);
                    break;
                case 4:
                case 5:
                    img.setImageResource(R.drawable.switch_6);
                    break;
                case 6:
                case 7:
                case 8:
                    img.setImageResource(R.drawable.switch_10);
                    break;
                case 9:
                    img.setImageResource(R.drawable.ic_picture_in_picture_orange_500_36dp);
                    break;
                case 10:
                    img.setImageResource(R.drawable.ic_tv_orange_500_36dp);
                    break;
                case 11:
                    img.setImageResource(R.drawable.ic_live_tv_orange_500_36dp);
                    break;
                case 12:
                    img.setImageResource(R.drawable.ic_tv_orange_500_36dp);
                    break;
                case 13:
                    img.setImageResource(R.drawable.ic_projector_orange_500_36dp);
                    break;
                case 14:
                    img.setImageResource(R.drawable.ic_live_tv_orange_500_36dp);
                    break;
                case 15:
                    img.setImageResource(R.drawable.ic_timer_orange_500_36dp);
                    break;

            }

            TextView txt = (TextView) row.getChildAt(1);
            txt.setText(frag.getDeviceName() + " - " + frag.getName());
            rowViews.put(frag.getDeviceId(), row);
            progressHolder.addView(row);
        }
        // Created on the thread running onActivityCreated, so runnables posted from the timer
        // thread touch views on that thread.
        handler = new Handler();
        // After 800 ms, each bar animates to 100 over 400 ms and each status icon starts an
        // endless 800 ms rotation. The animator is stored so the timer can end it. setMin exists
        // only from API 26, hence the version check.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (final String key : rowViews.keySet()) {

                    final ProgressBar progressBar = (ProgressBar) rowViews.get(key).getChildAt(2);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        progressBar.setMin(0);
                    }
                    progressBar.setMax(100);
                    ObjectAnimator.ofInt(progressBar, "progress", 100).setDuration(400).start();
                    final ImageView statusIcon = (ImageView) rowViews.get(key).getChildAt(3);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(statusIcon, "rotation", 0, 360);

                    animator.setRepeatCount(ObjectAnimator.INFINITE);
                    animator.setDuration(800);
                    animator.start();
                    rotationAnimators.put(key, animator);
                }
            }
        }, 800);

        // The timer runs on its own thread, first after 200 ms and then every 500 ms. Statuses
        // reported before the 800 ms step find no animator and wait for a later tick, but their
        // bars are still filled.
        final Timer timer = new Timer();
        refreshTimer = timer;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // An empty map means every row has shown its outcome. With an empty fragment list,
                // this happens on the first tick and the dialog closes about 2.2 s after opening.
                // The task may cancel its own timer from inside run.
                if (rowViews.size() == 0) {
                    timer.cancel();
                    timer.purge();
                    if (autoDismiss) {
                        // The 2 s delay leaves the final icons visible. The checks skip dismissal
                        // if the dialog is gone or already hidden.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getDialog() != null) {
                                    if (getDialog().isShowing()) {
                                        getDialog().dismiss();
                                    }
                                }
                            }
                        }, 2000);
                    }
                } else {
                    for (final String key : rowViews.keySet()) {

                        // A main-thread runnable may remove the row between reading the key set
                        // and this get, so a null row is skipped.
                        final RelativeLayout row = rowViews.get(key);
                        if (row == null) {
                            continue;
                        }
                        final ProgressBar progressBar = (ProgressBar) row.getChildAt(2);

                        // Any reported status makes sure the bar reads full, even if the 800 ms
                        // fill has not run yet.
                        if (statuses.get(key) != null) {
                            if (progressBar.getProgress() != 100) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            progressBar.setMin(0);
                                        }
                                        progressBar.setMax(100);
                                        ObjectAnimator.ofInt(progressBar, "progress", 100).setDuration(400).start();
                                    }
                                });
                            }
                        }
                        final ImageView statusIcon = (ImageView) row.getChildAt(3);
                        final Integer status = statuses.get(key);
                        if (status != null) {
                            // The posted runnable removes the key from all three maps. Until it
                            // runs, later ticks may post it again. A repeat finds no animator,
                            // sets the same icon again and removes keys that are already absent.
                            if (status == 0) {
                                if (rotationAnimators.get(key) != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ObjectAnimator anim = rotationAnimators.get(key);
                                            if (anim != null) {
                                                anim.end();
                                            }
                                            statusIcon.setImageResource(R.drawable.ic_check_circle_orange_500_36dp);
                                            rotationAnimators.remove(key);
                                            statuses.remove(key);
                                            rowViews.remove(key);
                                        }
                                    });
                                }
                            }
                        }
                        if (status != null) {
                            if (status == -1) {
                                if (rotationAnimators.get(key) != null) {
                                    // Set on the timer thread and read by a later tick on that
                                    // same thread when deciding whether to auto-dismiss.
                                    autoDismiss = false;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ObjectAnimator anim = rotationAnimators.get(key);
                                            if (anim != null) {
                                                anim.end();
                                            }
                                            statusIcon.setImageResource(R.drawable.ic_error_outline_orange_500_36dp);
                                            rotationAnimators.remove(key);
                                            statuses.remove(key);
                                            rowViews.remove(key);
                                        }
                                    });
                                }
                            }
                        }

                    }
                }
            }
        }, 200, 500);
    }
}
