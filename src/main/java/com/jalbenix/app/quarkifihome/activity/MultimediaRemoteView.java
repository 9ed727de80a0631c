/*
 * Shows a tabbed remote for IR blaster devices whose stored info has a non-empty "multi" brand
 * entry, and turns each button press into either a local IR send or a cloud state update.
 * setupTabs reads the intent and builds one tab per eligible device. Its tab listener swaps in the
 * Yamaha panel or the other panel, and sets deviceId and deviceBrand, which the dispatch methods
 * read later. disPatch and disPatchY map a pressed view id to a command name. When
 * WifiStateNotifier reports isAtAhome, the command's raw values from the brand's IR JSON go to
 * IRDispatcher; otherwise sendMultiCommand writes the command into the device state and syncs it.
 * When started with action CONFIG, a press is recorded in IRBlastConfHolder instead, and the
 * activity finishes.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.DeviceSynchSetJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;
import com.jalbenix.app.quarkifihome.util.IRDispatcher;
import com.jalbenix.app.quarkifihome.util.IRJSONHelper;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * disPatch and disPatchY handle some of the same view ids with different command names;
 * settingbtn, for instance, sends video_param in one and exit in the other. Each has a store
 * method that uses the same names, so a command change has to be made in both the dispatch method
 * and its store method.
 */
public class MultimediaRemoteView extends AppCompatActivity {

    /**
     * Id of the device whose tab is selected. It is first taken from the intent, then overwritten
     * on every tab selection, and used for the IR launch, the storage lookup and the state update.
     */
    private String deviceId;
    /**
     * Reloaded from storage on each dispatch and each tab selection, so sendMultiCommand works on
     * the latest stored state of the selected device.
     */
    private Device device;
    /**
     * Brand string from the device's "multi" info entry; it picks both the IR JSON and the panel
     * layout. It stays empty until a tab is selected.
     */
    private String deviceBrand = "";
    /**
     * Intent action; only the value CONFIG changes behaviour.
     */
    private String action = "";
    /**
     * When true, the button handlers record the pressed command instead of sending it. It is set
     * at most once, in setupTabs, and is never reset.
     */
    private boolean configMode = false;
    /**
     * Maps device id to its "multi" brand string. An entry must exist before that device's tab is
     * selected, because the tab listener calls equals on the value it looks up here.
     */
    private HashMap<String,String> multiConfigs = new HashMap<String, String>();

    /**
     * Keypad handler for textView5: it appends the pressed digit, treats a lone "0" as empty, and
     * refuses any result longer than three characters. Example: "0" then imb7 gives "7"; "12" then
     * imb3 gives "123"; "123" then imb4 would give "1234", so the text stays "123".
     */
    public void addText(View v){
        String r = "0";
        TextView tv = (TextView)findViewById(R.id.textView5);
        String currentText = tv.getText().toString();
        // Dropping the placeholder zero keeps it from becoming a leading digit, so "0" followed by
        // imb5 reads "5" and not "05".
        if (currentText.equals("0")){
            currentText = "";
        }
        switch(v.getId()) {
            case R.id.imb0:
                r = currentText + "0";
                break;
            case R.id.imb1:
                r = currentText + "1";
                break;
            case R.id.imb2:
                r = currentText + "2";
                break;
            case R.id.imb3:
                r = currentText + "3";
                break;
            case R.id.imb4:
                r = currentText + "4";
                break;
            case R.id.imb5:
                r = currentText + "5";
                break;
            case R.id.imb6:
                r = currentText + "6";
                break;
            case R.id.imb7:
                r = currentText + "7";
                break;
            case R.id.imb8:
                r = currentText + "8";
                break;
            case R.id.imb9:
                r = currentText + "9";
                break;
            // The clear key leaves r at its starting "0", which resets the display to the
            // placeholder whatever was typed.
            case R.id.imbclr:
                break;
            // Any other id keeps the current text. Because a lone "0" was emptied above, such a
            // press while the display shows "0" leaves the field empty.
            default:
                r = currentText;
                break;
        }
        // The length check runs after the switch, so the clear key's one-character result always
        // passes and can reset a full display.
        if (r.length() > 3){
            return;
        }
        tv.setText(r);
    }

    /**
     * Sends the command bound to the pressed view for the selected device. The brand's IR JSON is
     * loaded and its "buttons" array parsed before the location check, so a missing or malformed
     * JSON stops the press on both the local and the remote path. Any exception is logged and the
     * press is dropped. Ids not listed in the switch do nothing.
     */
    public void disPatch(View v){
        // in config mode the pressed button is stored as the trigger instead of being sent
        if (configMode){
            storeConfig(v);
            return;
        }
        // Reloading here picks up state written since the tab was chosen. sendMultiCommand uses
        // this field, and if it is null the failure lands in that method's own catch.
        device = StorageHandler.getInstance().getDeviceStorage().getDevice(this.deviceId);

        try{
            String str = IRJSONHelper.getJSON(this,deviceBrand);
            JSONObject obj = new JSONObject(str);
            JSONArray arr = obj.getJSONArray("buttons");
            IRDispatcher dispatcher = IRDispatcher.getInstance();
            // Read once per press. True sends the stored raw values straight through IRDispatcher;
            // false sends the same command name through the device state in sendMultiCommand.
            boolean atHome = WifiStateNotifier.getInstance().isAtAhome();

            switch (v.getId()) {
                case R.id.imageButton:
                    // Every case follows one pattern: away from home, the command name goes to
                    // sendMultiCommand and the method returns; at home, the name is looked up in
                    // the buttons array and launched. The two names in a case must match, or the
                    // local and remote paths send different commands.
                    if (!atHome){
                        sendMultiCommand("pwr");
                        return;
                    }
                    // If the brand's JSON has no entry for the name, getRawData returns an empty
                    // array, and that empty array is what gets launched.
                    dispatcher.launch(this, v, getRawData(arr, "pwr"), new int[]{},new int[]{},deviceId,"multi","pwr");
                    break;
                case R.id.imageButton2:
                    if (!atHome){
                        sendMultiCommand("mute");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "mute"), new int[]{},new int[]{},deviceId,"multi","mute");
                    break;
                case R.id.imageButton5:
                    if (!atHome){
                        sendMultiCommand("volup");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "volup"), new int[]{},new int[]{},deviceId,"multi","volup");
                    break;
                case R.id.imageButton6:
                    if (!atHome){
                        sendMultiCommand("voldown");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "voldown"), new int[]{},new int[]{},deviceId,"multi","voldown");
                    break;
                case R.id.playbtn:
                    if (!atHome){
                        sendMultiCommand("play");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "play"), new int[]{},new int[]{},deviceId,"multi","play");
                    break;
                case R.id.pausebtn:
                    if (!atHome){
                        sendMultiCommand("pause");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "pause"), new int[]{},new int[]{},deviceId,"multi","pause");
                    break;
                case R.id.fwdbtn:
                    if (!atHome){
                        sendMultiCommand("fwd");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "fwd"), new int[]{},new int[]{},deviceId,"multi","fwd");
                    break;
                case R.id.rwdbtn:
                    if (!atHome){
                        sendMultiCommand("rwd");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "rwd"), new int[]{},new int[]{},deviceId,"multi","rwd");
                    break;
                case R.id.prevbtn:
                    if (!atHome){
                        sendMultiCommand("prev");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "prev"), new int[]{},new int[]{},deviceId,"multi","prev");
                    break;
                case R.id.nextbtn:
                    if (!atHome){
                        sendMultiCommand("next");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "next"), new int[]{},new int[]{},deviceId,"multi","next");
                    break;
                case R.id.autobtn:
                    if (!atHome){
                        sendMultiCommand("listen_auto");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "listen_auto"), new int[]{},new int[]{},deviceId,"multi","listen_auto");
                    break;
                case R.id.audiobtn:
                    if (!atHome){
                        sendMultiCommand("audio_sel");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "audio_sel"), new int[]{},new int[]{},deviceId,"multi","audio_sel");
                    break;
                case R.id.homebtn3:
                    if (!atHome){
                        sendMultiCommand("player_home_menu");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "player_home_menu"), new int[]{},new int[]{},deviceId,"multi","player_home_menu");
                    break;
                // imageButton3 sends cur_up but imageButton4 sends player_cur_down. The plain and
                // player_ cursor names are separate entries in the buttons array and are matched
                // exactly as written.
                case R.id.imageButton3:
                    if (!atHome){
                        sendMultiCommand("cur_up");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "cur_up"), new int[]{},new int[]{},deviceId,"multi","cur_up");
                    break;
                case R.id.imageButton4:
                    if (!atHome){
                        sendMultiCommand("player_cur_down");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "player_cur_down"), new int[]{},new int[]{},deviceId,"multi","player_cur_down");
                    break;
                case R.id.imageButton8:
                    if (!atHome){
                        sendMultiCommand("cur_left");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "cur_left"), new int[]{},new int[]{},deviceId,"multi","cur_left");
                    break;
                case R.id.imageButton11:
                    if (!atHome){
                        sendMultiCommand("cur_right");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "cur_right"), new int[]{},new int[]{},deviceId,"multi","cur_right");
                    break;
                case R.id.imageButton9:
                    if (!atHome){
                        sendMultiCommand("ok");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "ok"), new int[]{},new int[]{},deviceId,"multi","ok");
                    break;
                case R.id.imageButton18:
                    if (!atHome){
                        sendMultiCommand("player_cur_up");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "player_cur_up"), new int[]{},new int[]{},deviceId,"multi","player_cur_up");
                    break;
                case R.id.imageButton17:
                    if (!atHome){
                        sendMultiCommand("player_cur_left");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "player_cur_left"), new int[]{},new int[]{},deviceId,"multi","player_cur_left");
                    break;
                case R.id.imageButton20:
                    if (!atHome){
                        sendMultiCommand("player_cur_right");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "player_cur_right"), new int[]{},new int[]{},deviceId,"multi","player_cur_right");
                    break;
                case R.id.imageButton19:
                    if (!atHome){
                        sendMultiCommand("cur_down");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "cur_down"), new int[]{},new int[]{},deviceId,"multi","cur_down");
                    break;
                case R.id.imageButton15:
                    if (!atHome){
                        sendMultiCommand("player_cur_enter");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "player_cur_enter"), new int[]{},new int[]{},deviceId,"multi","player_cur_enter");
                    break;
                // settingbtn sends video_param here but exit in disPatchY.
                case R.id.settingbtn:
                    if (!atHome){
                        sendMultiCommand("video_param");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "video_param"), new int[]{},new int[]{},deviceId,"multi","video_param");
                    break;
                case R.id.adptbtn:
                    if (!atHome){
                        sendMultiCommand("in_adap");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "in_adap"), new int[]{},new int[]{},deviceId,"multi","in_adap");
                    break;
                case R.id.tvbtn:
                    if (!atHome){
                        sendMultiCommand("in_tv");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "in_tv"), new int[]{},new int[]{},deviceId,"multi","in_tv");
                    break;
                case R.id.tunerbtn:
                    if (!atHome){
                        sendMultiCommand("in_tuner");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "in_tuner"), new int[]{},new int[]{},deviceId,"multi","in_tuner");
                    break;
                case R.id.satbtn:
                    if (!atHome){
                        sendMultiCommand("in_sat");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "in_sat"), new int[]{},new int[]{},deviceId,"multi","in_sat");
                    break;
                case R.id.bdbtn:
                    if (!atHome){
                        sendMultiCommand("in_bd");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "in_bd"), new int[]{},new int[]{},deviceId,"multi","in_bd");
                    break;
                case R.id.dvdbtn:
                    if (!atHome){
                        sendMultiCommand("in_dvd");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "in_dvd"), new int[]{},new int[]{},deviceId,"multi","in_dvd");
                    break;
                case R.id.hdmi1btn:
                    if (!atHome){
                        sendMultiCommand("in_hdmi1");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "in_hdmi1"), new int[]{},new int[]{},deviceId,"multi","in_hdmi1");
                    break;
                case R.id.hdmi2btn:
                    if (!atHome){
                        sendMultiCommand("in_hdmi2");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "in_hdmi2"), new int[]{},new int[]{},deviceId,"multi","in_hdmi2");
                    break;
                case R.id.dvrbtn:
                    if (!atHome){
                        sendMultiCommand("in_dvr");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "in_dvr"), new int[]{},new int[]{},deviceId,"multi","in_dvr");
                    break;
                // The ipodbtn view is bound to in_usb; the lookup uses the command string, not the
                // view name.
                case R.id.ipodbtn:
                    if (!atHome){
                        sendMultiCommand("in_usb");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "in_usb"), new int[]{},new int[]{},deviceId,"multi","in_usb");
                    break;
                case R.id.cdbtn:
                    if (!atHome){
                        sendMultiCommand("in_cd");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "in_cd"), new int[]{},new int[]{},deviceId,"multi","in_cd");
                    break;
                case R.id.netbtn:
                    if (!atHome){
                        sendMultiCommand("in_net");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "in_net"), new int[]{},new int[]{},deviceId,"multi","in_net");
                    break;
                // pausebtn3 sends stop, while pausebtn sends pause.
                case R.id.pausebtn3:
                    if (!atHome){
                        sendMultiCommand("stop");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "stop"), new int[]{},new int[]{},deviceId,"multi","stop");
                    break;
                case R.id.cancelbtn:
                    if (!atHome){
                        sendMultiCommand("top_menu");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "top_menu"), new int[]{},new int[]{},deviceId,"multi","top_menu");
                    break;
                case R.id.imageButton7:
                    if (!atHome){
                        sendMultiCommand("revert");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "revert"), new int[]{},new int[]{},deviceId,"multi","revert");
                    break;
                case R.id.exitbtn2:
                    if (!atHome){
                        sendMultiCommand("player_exit");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "player_exit"), new int[]{},new int[]{},deviceId,"multi","player_exit");
                    break;
                case R.id.actionbtn:
                    if (!atHome){
                        sendMultiCommand("listen_surround");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "listen_surround"), new int[]{},new int[]{},deviceId,"multi","listen_surround");
                    break;
                case R.id.stereobtn:
                    if (!atHome){
                        sendMultiCommand("listen_stereo");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "listen_stereo"), new int[]{},new int[]{},deviceId,"multi","listen_stereo");
                    break;
                // imageButtonplyrpwr sends player_pwr, separate from imageButton's pwr, so the
                // brand JSON needs both entries for both buttons to send timings locally.
                case R.id.imageButtonplyrpwr:
                    if (!atHome){
                        sendMultiCommand("player_pwr");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "player_pwr"), new int[]{},new int[]{},deviceId,"multi","player_pwr");
                    break;
                // exitbtn and homebtn send exit and home_menu here, but progdown and progup in
                // disPatchY.
                case R.id.exitbtn:
                    if (!atHome){
                        sendMultiCommand("exit");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "exit"), new int[]{},new int[]{},deviceId,"multi","exit");
                    break;
                case R.id.homebtn:
                    if (!atHome){
                        sendMultiCommand("home_menu");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "home_menu"), new int[]{},new int[]{},deviceId,"multi","home_menu");
                    break;
            }
        }catch(Exception e){
            // Catches JSON parse errors, button entries without button_id or rawData, and
            // exceptions from the dispatcher or the location check. Nothing beyond this log line
            // reports the failure.
            Log.e("MultimediaRemoteView", "failed to dispatch command " + e.getMessage());
        }
    }

    /**
     * Counterpart of disPatch with a set of 14 view ids that send power, volume, input,
     * navigation, ok, program and exit commands. In config mode the press is recorded through
     * storeYConfig instead.
     */
    public void disPatchY(View v){
        if (configMode){
            storeYConfig(v);
            return;
        }
        // Same reload as in disPatch; the JSON load and location check below also mirror disPatch,
        // so the two methods need to change together.
        device = StorageHandler.getInstance().getDeviceStorage().getDevice(this.deviceId);

        try{
            String str = IRJSONHelper.getJSON(this,deviceBrand);
            JSONObject obj = new JSONObject(str);
            JSONArray arr = obj.getJSONArray("buttons");
            IRDispatcher dispatcher = IRDispatcher.getInstance();
            // As in disPatch, this is read only after the JSON has parsed, so the remote path also
            // depends on readable brand JSON.
            boolean atHome = WifiStateNotifier.getInstance().isAtAhome();

            switch (v.getId()) {
                case R.id.imageButton:
                    if (!atHome){
                        sendMultiCommand("pwr");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "pwr"), new int[]{},new int[]{},deviceId,"multi","pwr");
                    break;
                case R.id.imageButton2:
                    if (!atHome){
                        sendMultiCommand("mute");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "mute"), new int[]{},new int[]{},deviceId,"multi","mute");
                    break;
                case R.id.imageButton5:
                    if (!atHome){
                        sendMultiCommand("volup");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "volup"), new int[]{},new int[]{},deviceId,"multi","volup");
                    break;
                case R.id.imageButton6:
                    if (!atHome){
                        sendMultiCommand("voldown");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "voldown"), new int[]{},new int[]{},deviceId,"multi","voldown");
                    break;
                // nextbtn and prevbtn send inputright and inputleft here, not next and prev as in
                // disPatch.
                case R.id.nextbtn:
                    if (!atHome){
                        sendMultiCommand("inputright");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "inputright"), new int[]{},new int[]{},deviceId,"multi","inputright");
                    break;
                case R.id.prevbtn:
                    if (!atHome){
                        sendMultiCommand("inputleft");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "inputleft"), new int[]{},new int[]{},deviceId,"multi","inputleft");
                    break;
                // The cursor buttons use nav names here, so the brand JSON must contain navup,
                // navdown, navleft and navright entries for the local path to send any timings.
                case R.id.imageButton3:
                    if (!atHome){
                        sendMultiCommand("navup");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "navup"), new int[]{},new int[]{},deviceId,"multi","navup");
                    break;
                case R.id.imageButton4:
                    if (!atHome){
                        sendMultiCommand("navdown");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "navdown"), new int[]{},new int[]{},deviceId,"multi","navdown");
                    break;
                case R.id.imageButton8:
                    if (!atHome){
                        sendMultiCommand("navleft");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "navleft"), new int[]{},new int[]{},deviceId,"multi","navleft");
                    break;
                case R.id.imageButton11:
                    if (!atHome){
                        sendMultiCommand("navright");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "navright"), new int[]{},new int[]{},deviceId,"multi","navright");
                    break;
                case R.id.imageButton9:
                    if (!atHome){
                        sendMultiCommand("ok");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "ok"), new int[]{},new int[]{},deviceId,"multi","ok");
                    break;
                // exitbtn and homebtn carry progdown and progup in this handler, and settingbtn
                // carries exit.
                case R.id.exitbtn:
                    if (!atHome){
                        sendMultiCommand("progdown");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "progdown"), new int[]{},new int[]{},deviceId,"multi","progdown");
                    break;
                case R.id.homebtn:
                    if (!atHome){
                        sendMultiCommand("progup");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "progup"), new int[]{},new int[]{},deviceId,"multi","progup");
                    break;
                case R.id.settingbtn:
                    if (!atHome){
                        sendMultiCommand("exit");
                        return;
                    }
                    dispatcher.launch(this, v, getRawData(arr, "exit"), new int[]{},new int[]{},deviceId,"multi","exit");
                    break;
            }
        }catch(Exception e){
            // Failures are logged under the same tag as in disPatch.
            Log.e("MultimediaRemoteView", "failed to dispatch command " + e.getMessage());
        }

    }


    /**
     * The content view has to be set before setupTabs, which looks up tablayout and linview in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mmd_view);
        setupTabs();
    }

    /**
     * Config-mode counterpart of disPatchY. It stores the view's command as "name-3" in
     * IRBlastConfHolder.multiConf, sets trig to "multi", and finishes the activity. An unlisted id
     * leaves the holder as setupTabs cleared it and keeps the activity open. Example: homebtn
     * stores "progup-3".
     */
    private void storeYConfig(View v)
    {
        switch (v.getId()) {
            case R.id.imageButton:
                // Both store methods append the same "-3" suffix to every command name.
                IRBlastConfHolder.multiConf = "pwr-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton2:
                IRBlastConfHolder.multiConf = "mute-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton5:
                IRBlastConfHolder.multiConf = "volup-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton6:
                IRBlastConfHolder.multiConf = "voldown-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.nextbtn:
                IRBlastConfHolder.multiConf = "inputright-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.prevbtn:
                IRBlastConfHolder.multiConf = "inputleft-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton3:
                IRBlastConfHolder.multiConf = "navup-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton4:
                IRBlastConfHolder.multiConf = "navdown-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton8:
                IRBlastConfHolder.multiConf = "navleft-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton11:
                IRBlastConfHolder.multiConf = "navright-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton9:
                IRBlastConfHolder.multiConf = "ok-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            // exitbtn records progdown-3 here, while storeConfig records exit-3 for the same view.
            case R.id.exitbtn:
                IRBlastConfHolder.multiConf = "progdown-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.homebtn:
                IRBlastConfHolder.multiConf = "progup-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.settingbtn:
                IRBlastConfHolder.multiConf = "exit-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;

        }

    }

    /**
     * Builds the tabs and fixes the mode from the intent. The selection listener is registered
     * before any tab is added, so each tab.select() in the loop runs it and loads the matching
     * panel. The device list is read once, here, and setupTabs is only called from onCreate, so a
     * device added later gets no tab in this activity instance.
     */
    private void setupTabs() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        List<Device> devices =  StorageHandler.getInstance().getDeviceStorage().getDevices();

        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e("tab","selected");
                // The tag set when the tab was created is the device id, so selecting a tab moves
                // deviceId to that device.
                deviceId = (String)tab.getTag();
                // A null here would make the equals call below throw. The loop stores the brand
                // before adding the tab to prevent that.
                deviceBrand = multiConfigs.get(deviceId);
                device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
                // Only the exact string "yamaha" picks the Yamaha panel; every other brand,
                // including a differently cased one, gets the pioneer panel.
                if (deviceBrand.equals("yamaha")){
                    LayoutInflater vInflator = (LayoutInflater) MultimediaRemoteView.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = vInflator.inflate(R.layout.activity_mmd_yamaha_view, null);
                    // The panel is treated as linview's second child: any child at index 1 is
                    // removed before the new panel is appended. With one fixed child ahead of it,
                    // repeated selections swap panels instead of stacking them.
                    LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linview);
                    if (linearLayout.getChildAt(1) != null){
                        linearLayout.removeViewAt(1);
                    }
                    // The panel was inflated with a null root, so it has no parent until it is
                    // added here.
                    linearLayout.addView(view);
                }
                else{
                    LayoutInflater vInflator = (LayoutInflater) MultimediaRemoteView.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = vInflator.inflate(R.layout.activity_mmd_view_pioneer, null);
                    LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linview);
                    if (linearLayout.getChildAt(1) != null){
                        linearLayout.removeViewAt(1);
                    }
                    linearLayout.addView(view);
                }

            }

            // Only selection matters; leaving or reselecting a tab keeps the current panel and
            // ids.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The intent extras are read after the listener is set but before any tab exists, so no
        // selection has yet overwritten deviceId.
        Intent iintent = getIntent();
        deviceId = iintent.getStringExtra("deviceId");
        // The requested id is copied because each tab.select() below rewrites deviceId through the
        // listener; filtering on the field itself would change the filter mid-loop.
        final String requestedDeviceId = deviceId;
        action = iintent.getStringExtra("action");
        // CONFIG mode clears IRBlastConfHolder first, so the values present when the activity
        // finishes come from a press in this session. The mode then stays on for the activity's
        // lifetime.
        if (action !=null && action.equals("CONFIG")){
            configMode = true;
            IRBlastConfHolder.clear();
        }

        for (Device device :devices){
            // Only devices whose type contains IRBLAST are considered for a tab.
            if (! device.getDeviceType().contains("IRBLAST")){
                continue;
            }
            // Without a requested id, every IRBLAST device may get a tab; with one, only devices
            // whose id equals it exactly.
            if (requestedDeviceId == null || (requestedDeviceId != null && device.getDeviceId().equals(requestedDeviceId))) {
                try {
                    // Device info must parse as JSON; its "multi" value is taken as the brand.
                    String d = device.getDeviceInfo();
                    JSONObject obj = new JSONObject(d);
                    // The device state is parsed only to check that it is valid JSON. A device
                    // with an unreadable state throws here and is skipped, while devices after
                    // it are still checked.
                    new JSONObject(device.getDeviceState());
                    obj.keys();
                    // A missing or JSON-null "multi" key, or an empty string value, means the
                    // device gets no tab.
                    if (!obj.isNull("multi")) {
                        if (!obj.getString("multi").equals("")) {
                            // The tab label is the device location, and the tag is the device id,
                            // which the listener reads back.
                            TabLayout.Tab tab = tabLayout.newTab();
                            tab.setText(device.getDeviceLocation());
                            tab.setTag(device.getDeviceId());
                            // The brand is stored before addTab and select so the listener finds
                            // it when the selection fires.
                            multiConfigs.put(device.getDeviceId(), obj.getString("multi"));
                            tabLayout.addTab(tab);
                            // Selecting each new tab leaves the last eligible device active when
                            // the loop ends; with a requested id, that device's tab is the one
                            // selected.
                            tab.select();
                        }
                    }
                } catch (Exception e) {
                    // Only this device is skipped; the loop goes on with the next one.
                    Log.e("SceneLightsMgr", "invalid device state"+e.getMessage());
                    continue;
                }
            }
        }


    }

    /**
     * Config-mode counterpart of disPatch. It records the same command names disPatch would send,
     * each with "-3" appended; for example, ipodbtn stores "in_usb-3". An unlisted id stores
     * nothing and leaves the activity open.
     */
    private void storeConfig(View v){
        switch (v.getId()) {
            case R.id.imageButton:
                IRBlastConfHolder.multiConf = "pwr-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton2:
                IRBlastConfHolder.multiConf = "mute-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton5:
                IRBlastConfHolder.multiConf = "volup-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton6:
                IRBlastConfHolder.multiConf = "voldown-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.playbtn:
                IRBlastConfHolder.multiConf = "play-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.pausebtn:
                IRBlastConfHolder.multiConf = "pause-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.fwdbtn:
                IRBlastConfHolder.multiConf = "fwd-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.rwdbtn:
                IRBlastConfHolder.multiConf = "rwd-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.prevbtn:
                IRBlastConfHolder.multiConf = "prev-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.nextbtn:
                IRBlastConfHolder.multiConf = "next-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.autobtn:
                IRBlastConfHolder.multiConf = "listen_auto-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.audiobtn:
                IRBlastConfHolder.multiConf = "audio_sel-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.homebtn3:
                IRBlastConfHolder.multiConf = "player_home_menu-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton3:
                IRBlastConfHolder.multiConf = "cur_up-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton4:
                IRBlastConfHolder.multiConf = "player_cur_down-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton8:
                IRBlastConfHolder.multiConf = "cur_left-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton11:
                IRBlastConfHolder.multiConf = "cur_right-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton9:
                IRBlastConfHolder.multiConf = "ok-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton18:
                IRBlastConfHolder.multiConf = "player_cur_up-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton17:
                IRBlastConfHolder.multiConf = "player_cur_left-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton20:
                IRBlastConfHolder.multiConf = "player_cur_right-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton19:
                IRBlastConfHolder.multiConf = "cur_down-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton15:
                IRBlastConfHolder.multiConf = "player_cur_enter-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            // settingbtn records video_param-3 here, while storeYConfig records exit-3 for the
            // same view.
            case R.id.settingbtn:
                IRBlastConfHolder.multiConf = "video_param-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.adptbtn:
                IRBlastConfHolder.multiConf = "in_adap-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.tvbtn:
                IRBlastConfHolder.multiConf = "in_tv-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.tunerbtn:
                IRBlastConfHolder.multiConf = "in_tuner-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.satbtn:
                IRBlastConfHolder.multiConf = "in_sat-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.bdbtn:
                IRBlastConfHolder.multiConf = "in_bd-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.dvdbtn:
                IRBlastConfHolder.multiConf = "in_dvd-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.hdmi1btn:
                IRBlastConfHolder.multiConf = "in_hdmi1-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.hdmi2btn:
                IRBlastConfHolder.multiConf = "in_hdmi2-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.dvrbtn:
                IRBlastConfHolder.multiConf = "in_dvr-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.ipodbtn:
                IRBlastConfHolder.multiConf = "in_usb-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.cdbtn:
                IRBlastConfHolder.multiConf = "in_cd-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.netbtn:
                IRBlastConfHolder.multiConf = "in_net-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.pausebtn3:
                IRBlastConfHolder.multiConf = "stop-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.cancelbtn:
                IRBlastConfHolder.multiConf = "top_menu-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButton7:
                IRBlastConfHolder.multiConf = "revert-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.exitbtn2:
                IRBlastConfHolder.multiConf = "player_exit-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.actionbtn:
                IRBlastConfHolder.multiConf = "listen_surround-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.stereobtn:
                IRBlastConfHolder.multiConf = "listen_stereo-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.imageButtonplyrpwr:
                IRBlastConfHolder.multiConf = "player_pwr-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.exitbtn:
                IRBlastConfHolder.multiConf = "exit-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
            case R.id.homebtn:
                IRBlastConfHolder.multiConf = "home_menu-3";
                IRBlastConfHolder.trig = "multi";
                finish();
                break;
        }

    }

    /**
     * Linear search of the brand's buttons array for the first object whose button_id equals
     * btnId; it returns that object's rawData as ints. Example:
     * [{"button_id":"ok","rawData":[1,2,3]}] with "ok" gives {1,2,3}, and with "pwr" gives an
     * empty array. An element that is not an object, lacks button_id, or has a value that cannot
     * be read as an int throws, and the dispatch methods catch it.
     */
    private int[] getRawData(JSONArray ja, String btnId) throws JSONException{
        for (int i=0;i<ja.length();i++){
            if (((JSONObject)ja.get(i)).getString("button_id").equals(btnId)){
                 // The result is sized from rawData's length, then each value is copied in order.
                 // rawData is fetched again for every element, but it is always the same array.
                 int[] r = new int[((JSONObject)ja.get(i)).getJSONArray("rawData").length()];
                for (int j =0;j<r.length;j++){
                    r[j] = ((JSONObject)ja.get(i)).getJSONArray("rawData").getInt(j);
                }
                return r;
            }
        }
        // No match returns an empty array rather than null, so the caller's launch still runs,
        // with no values.
        return new int[]{};
    }

    /**
     * Remote path. It points IRDispatcher at this activity and calls show(), merges the command
     * into the device's stored state, and runs a DeviceSynchSetJob through ActionExecutor.
     * Example: state {"pwr":"on"} with command "mute" becomes
     * {"pwr":"on","multi":"mute","trig":"multi"}, key order aside. clear() is called when the job
     * reports completion or when any step here throws.
     */
    private void sendMultiCommand(String command){
        try{
                IRDispatcher.getInstance().setActivity(this);
                IRDispatcher.getInstance().show();
                // Uses the device loaded by the dispatch method. The whole stored state is kept,
                // and only the multi and trig keys are overwritten.
                JSONObject obj1 = new JSONObject(device.getDeviceState());
                obj1.put("multi",command);
                obj1.put("trig","multi");
                String s = obj1.toString();
                // The state is set on the in-memory device before the job is built, so the device
                // handed to the job already carries the new command.
                device.setDeviceState(s);
                ActionExecutor.execute(new DeviceSynchSetJob(device, new SynchJobListener() {
                    @Override
                    public void synchCompleted(SynchReport job) {
                        // The report is not inspected, so every completion report clears the
                        // dispatcher the same way.
                        IRDispatcher.getInstance().clear();
                    }

                    @Override
                    public void synchStarted() {

                    }
                }));

        }catch(Exception e){
                // A null device, unparsable state, or a failure while building or submitting the
                // job ends here, and clear() is called to match the earlier show().
                Log.e("Lightscontrl", "error in json parse"+ e.getMessage());
                IRDispatcher.getInstance().clear();
        }
    }
}
