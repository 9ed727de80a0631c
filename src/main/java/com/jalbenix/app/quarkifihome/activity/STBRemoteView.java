/*
 * Shows a set-top-box remote and either sends the pressed button's command or, in configuration
 * mode, records which button was chosen. onCreate reads the device's "cable" code-set name from
 * its stored info and sets configMode when the intent's action extra is "CONFIG". In normal mode,
 * disPatch loads that code set's JSON through IRJSONHelper. When WifiStateNotifier reports the
 * home network, disPatch looks up the button's raw IR data and hands it to IRDispatcher; otherwise
 * it calls sendCableCommand, which writes the command into the device state and pushes it with a
 * DeviceSynchSetJob. Digit buttons build a channel number of up to four digits in textView5, which
 * the channel button then transmits.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STBRemoteView extends AppCompatActivity {
    /**
     * Name of the IR code set passed to IRJSONHelper.getJSON; it stays empty when the device info
     * has no "cable" entry.
     */
    private String cable = "";
    private String deviceId;
    private Device device;
    /**
     * Raw intent extra; only the exact value "CONFIG" changes behaviour, and a missing extra
     * leaves it null.
     */
    private String action = "";
    /**
     * When true, addText and disPatch hand every press to configureButton instead of sending
     * anything.
     */
    private boolean configMode = false;
    /**
     * Scans the button objects in order and returns the rawData of the first one whose button_id
     * matches exactly, copied into an int array. If nothing matches, it returns an empty array
     * rather than null. A JSONException escapes if an entry lacks button_id or rawData, or if
     * rawData holds a value that is not an int. Digits are looked up the same way, for example the
     * button_id "7" for the digit seven.
     */
    private int[] findButtonRawData(JSONArray buttons, String button_id) throws JSONException {
        int[] rawData;

        for (int j = 0; j < buttons.length(); j++)
        {
            if(((JSONObject)buttons.get(j)).getString("button_id").equals(button_id))
            {
                rawData = new int[((JSONObject)buttons.get(j)).getJSONArray("rawData").length()];
                for(int i= 0;i<rawData.length;i++)
                {
                    rawData[i] = ((JSONObject)buttons.get(j)).getJSONArray("rawData").getInt(i);
                }
                return rawData;
            }
        }
        return new int[0];
    }
    /**
     * Builds the channel number in textView5 by appending the pressed digit to its current text,
     * and imbclr empties it. For example, "12" followed by imb3 gives "123". From "1234", a
     * further digit makes the length 5, so the method returns and the display keeps "1234". An id
     * outside the switch writes the text back unchanged.
     */
    public void addText(View view)
    {
        if(this.configMode)
        {
            configureButton(view);
            return;
        }
        String num ="";

        TextView textView1 = (TextView) findViewById(R.id.textView5) ;
        num = textView1.getText().toString();

            switch (view.getId()) {
                case R.id.imb1:
                    num +="1";
                    break;
                case R.id.imb2:
                    num +="2";
                    break;
                case R.id.imb3:
                    num +="3";
                    break;
                case R.id.imb4:
                    num +="4";
                    break;
                case R.id.imb5:
                    num +="5";
                    break;
                case R.id.imb6:
                    num +="6";
                    break;
                case R.id.imb7:
                    num +="7";
                    break;
                case R.id.imb8:
                    num +="8";
                    break;
                case R.id.imb9:
                    num +="9";
                    break;
                case R.id.imb0:
                    num +="0";
                    break;
                case R.id.imbclr:
                    num = "";
                    break;
            }
            // channel numbers are limited to four digits
            if(num.length()>4)
                return;
        TextView textView = (TextView) findViewById(R.id.textView5) ;
        textView.setText(num);
    }

    public void disPatch(View view)
    {
        if(this.configMode)
        {
            configureButton(view);
            return;
        }

            // Reloads the device before each press so sendCableCommand works on the stored state
            // and not on the copy loaded in onCreate.
            device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
        // The code-set JSON is parsed before the home-network check, so a parse failure here
        // aborts the cloud path as well. Every exception in this block is only logged, and nothing
        // is sent.
        try {
            JSONObject jsonCable = new JSONObject(IRJSONHelper.getJSON(this, cable));
            JSONArray buttons = jsonCable.getJSONArray("buttons");
            IRDispatcher dispatcher = IRDispatcher.getInstance();
            boolean homeNetwork = WifiStateNotifier.getInstance().isAtAhome();
            // away from home the command goes through the cloud, otherwise it is blasted locally
            switch (view.getId()) {
                case R.id.imageButton5:
                    if(!homeNetwork) {
                        sendCableCommand("volup");
                        return;
                    }
                    // Single-code buttons pass their raw data as the first array and empty second
                    // and third arrays. The last two arguments tag the trigger and the command
                    // name.
                    dispatcher.launch(this, view, findButtonRawData(buttons, "volup"), new int[]{}, new int[]{}, deviceId, "cable","volup");
                    break;
                case R.id.imageButton6 :
                    if(!homeNetwork) {
                        sendCableCommand("voldown");
                        return;
                    }
                    dispatcher.launch(this, view, findButtonRawData(buttons, "voldown"), new int[]{}, new int[]{}, deviceId, "cable","voldown");
                    break;
                case R.id.imageButton3 :
                    if(!homeNetwork) {
                        sendCableCommand("progup");
                        return;
                    }
                    dispatcher.launch(this, view, findButtonRawData(buttons, "progup"), new int[]{}, new int[]{}, deviceId, "cable","progup");
                    break;
                case R.id.imageButton4 :
                    if(!homeNetwork) {
                        sendCableCommand("progdown");
                        return;
                    }
                    dispatcher.launch(this, view, findButtonRawData(buttons, "progdown"), new int[]{}, new int[]{}, deviceId, "cable","progdown");
                    break;
                case R.id.imageButton2:
                    if(!homeNetwork) {
                        sendCableCommand("mute");
                        return;
                    }
                    dispatcher.launch(this, view, findButtonRawData(buttons, "mute"), new int[]{}, new int[]{}, deviceId, "cable","mute");
                    break;
                case R.id.fwdbtn:
                    if(!homeNetwork) {
                        sendCableCommand("exit");
                        return;
                    }
                    dispatcher.launch(this, view, findButtonRawData(buttons, "exit"), new int[]{}, new int[]{}, deviceId, "cable","exit");
                    break;
                case R.id.imageButton:
                    if(!homeNetwork) {
                        sendCableCommand("pwr");
                        return;
                    }
                    dispatcher.launch(this, view, findButtonRawData(buttons, "pwr"), new int[]{}, new int[]{}, deviceId, "cable","pwr");
                    break;
                case R.id.imageButton7   :
                    if(!homeNetwork) {
                        sendCableCommand("revert");
                        return;
                    }
                    dispatcher.launch(this, view, findButtonRawData(buttons, "revert"), new int[]{}, new int[]{}, deviceId, "cable","revert");
                    break;
                case R.id.imageButton9 :
                    if(!homeNetwork) {
                        sendCableCommand("ok");
                        return;
                    }
                    dispatcher.launch(this, view, findButtonRawData(buttons, "ok"), new int[]{}, new int[]{}, deviceId, "cable","ok");
                    break;
                // Channel send. Away from home, the whole text goes out as "_CHNO_:" plus the
                // digits, for example "_CHNO_:105", whatever its length, even when empty. At home,
                // only three- or four-digit numbers are blasted; one- or two-digit numbers and an
                // empty field send nothing locally.
                case R.id.imageButton10:
                    TextView textView = (TextView) findViewById(R.id.textView5) ;
                    String channelNo = textView.getText().toString();
                    if(!homeNetwork) {
                        sendCableCommand("_CHNO_:"+channelNo);
                        return;
                    }



                    // Each character is looked up as its own button_id, so "105" sends the codes
                    // for "1", "0" and "5" in that order.
                    if(channelNo.length()==3) {
                        dispatcher.launch(this, view,  findButtonRawData(buttons, channelNo.toCharArray()[0] + ""),
                                findButtonRawData(buttons, channelNo.toCharArray()[1] + ""),
                                findButtonRawData(buttons, channelNo.toCharArray()[2] + ""), deviceId, "cable",channelNo);
                    }
                    // Four-digit numbers use the launch overload that takes four code arrays, one
                    // per digit.
                    if(channelNo.length()==4) {
                        dispatcher.launch(this, view, findButtonRawData(buttons, channelNo.toCharArray()[0] + ""),
                                findButtonRawData(buttons, channelNo.toCharArray()[1] + ""),
                                findButtonRawData(buttons, channelNo.toCharArray()[2] + ""),
                                findButtonRawData(buttons, channelNo.toCharArray()[3] + ""), deviceId, "cable",channelNo);
                    }

                    break;

            }
        }catch (Exception e)
        {
            Log.e("JSON_ERROR", "error in cable json", e);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_view);
        TextView textView = (TextView) findViewById(R.id.textView6) ;
        textView.setText("STB Remote");
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("deviceId");
        action = intent.getStringExtra("action");
        if(action!=null && action.equals("CONFIG"))
        {
            configMode = true;
            Button button = (Button) this.findViewById(R.id.imageButton10);
            button.setVisibility(View.INVISIBLE);
            TextView textView2 = (TextView) findViewById(R.id.textView5) ;
            textView2.setVisibility(View.INVISIBLE);
            IRBlastConfHolder.clear();
        }
        device = StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
        String json = device.getDeviceInfo();
        try {
            if (!json.isEmpty() &&  !(json.equals("{}"))) {

                JSONObject jsonObject = new JSONObject(json);
                if (!jsonObject.isNull("cable"))
                  cable = jsonObject.getString("cable");
            }
        }
        catch (Exception e)
        {
            Log.e("JSON_ERROR", e.getMessage());
        }
    }

    /**
     * Shows IRDispatcher against this activity, then merges the command into the current device
     * state under "cable" with "trig" set to "cable". For example, a state of {"x":1} becomes
     * {"x":1,"cable":"volup","trig":"cable"}. The state is updated on the device object before the
     * sync job runs through ActionExecutor. The dispatcher is cleared when the job reports
     * completion, or at once if the state is not valid JSON; in that case the device state is left
     * untouched.
     */
    private void sendCableCommand(String cmd) {
        try {

            IRDispatcher dispatcher = IRDispatcher.getInstance();
            dispatcher.setActivity(this);
            dispatcher.show();

            JSONObject jsonObject = new JSONObject(device.getDeviceState());
            jsonObject.put("cable", cmd);
            jsonObject.put("trig", "cable");
            String cmdState = jsonObject.toString();

            device.setDeviceState(cmdState);
            // synchStarted does nothing; only synchCompleted has an effect, and it clears the
            // dispatcher whatever the report contains.
            ActionExecutor.execute(new DeviceSynchSetJob(device, new SynchJobListener() {
                @Override
                public void synchStarted() {

                }

                @Override
                public void synchCompleted(SynchReport synchReport) {
                    IRDispatcher dispatcher = IRDispatcher.getInstance();
                    dispatcher.clear();

                }
            }));

        } catch (Exception e) {
            Log.e("Lightscontrl", "error in json parse" + e.getMessage());
            IRDispatcher.getInstance().clear();
        }
    }

    /**
     * Stores the pressed button as "<button_id>-2" in the static IRBlastConfHolder.multiConf with
     * trig "cable", then finishes the activity; the values stay in the holder after it closes. The
     * prefixes are the same button_id strings disPatch looks up, such as "volup" or "7". Ids not
     * listed here, such as imbclr or imageButton10, leave the holder unchanged and keep the
     * activity open.
     */
    private void configureButton(View view) {
        switch (view.getId()) {
            case R.id.imageButton5:
                IRBlastConfHolder.multiConf = "volup-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imageButton6 :
                IRBlastConfHolder.multiConf = "voldown-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imageButton3 :
                IRBlastConfHolder.multiConf = "progup-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imageButton4 :
                IRBlastConfHolder.multiConf = "progdown-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imageButton2:
                IRBlastConfHolder.multiConf = "mute-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.fwdbtn:
                IRBlastConfHolder.multiConf = "exit-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imageButton:
                IRBlastConfHolder.multiConf = "pwr-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imageButton7   :
                IRBlastConfHolder.multiConf = "revert-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imageButton9 :
                IRBlastConfHolder.multiConf = "ok-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imb9:
                IRBlastConfHolder.multiConf = "9-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imb8:
                IRBlastConfHolder.multiConf = "8-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imb7:
                IRBlastConfHolder.multiConf = "7-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imb6:
                IRBlastConfHolder.multiConf = "6-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imb5:
                IRBlastConfHolder.multiConf = "5-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imb4:
                IRBlastConfHolder.multiConf = "4-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imb3:
                IRBlastConfHolder.multiConf = "3-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imb2:
                IRBlastConfHolder.multiConf = "2-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imb1:
                IRBlastConfHolder.multiConf = "1-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;
            case R.id.imb0:
                IRBlastConfHolder.multiConf = "0-2";
                IRBlastConfHolder.trig = "cable";
                this.finish();
                break;



        }
    }

}
