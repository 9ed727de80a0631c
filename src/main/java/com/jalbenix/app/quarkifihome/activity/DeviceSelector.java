/*
 * Lets the user pick one device to add to a scene. The scene id, location and type come from the
 * starting intent; devices from device storage that match are shown as cards, and a tap opens the
 * input selection screen for that device and closes this one. A device is listed only when it is
 * in the requested location, is not already in SceneConfHolder.sceneDevices and is not of type
 * SWITCHYL. Each card's button carries the device id as its tag, which is how one shared listener
 * tells taps apart.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.util.SceneConfHolder;

public class DeviceSelector extends AppCompatActivity {
    /**
     * Read from the "sceneId", "loc" and "type" extras; deviceType and location must be non-null
     * because equals is called on deviceType and the devices' locations are compared to location.
     */
    private String sceneId, location, deviceType;


    /**
     * One listener serves every card, since the device id is taken from the tapped view's tag.
     */
    CardClickListener clickListener;


    /**
     * inflate with a root attaches the card and returns that root, so getChildAt(i++) picks the
     * card just added as long as deviceholder starts empty: the third matching device gets i = 2
     * and is bound to child 2.
     */
    private void inflate() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.deviceholder);
        int i = 0;
        for (Device device : StorageHandler.getInstance().getDeviceStorage().getDevices()) {
            // Type "SWITCH" keeps devices whose type contains SWITCH, such as SWITCH1 or SWITCHCT;
            // any other requested type keeps devices whose type contains IRBLAST.
            if (deviceType.equals("SWITCH")) {
                if (!isInScene(device.getDeviceId()) && device.getDeviceType().contains("SWITCH") && !device.getDeviceType().equals("SWITCHYL") && device.getDeviceLocation().equals(location)) {
                    CardView view = (CardView) ((LinearLayout) getLayoutInflater().inflate(R.layout.activity_device_selector_card, linearLayout)).getChildAt(i++);
                    bindCard(view, device.getName(), device.getDeviceType(), device.getDeviceId());
                }
            } else {
                if (!isInScene(device.getDeviceId()) && device.getDeviceType().contains("IRBLAST") && !device.getDeviceType().equals("SWITCHYL") && device.getDeviceLocation().equals(location)) {
                    CardView view = (CardView) ((LinearLayout) getLayoutInflater().inflate(R.layout.activity_device_selector_card, linearLayout)).getChildAt(i++);
                    bindCard(view, device.getName(), device.getDeviceType(), device.getDeviceId());
                }
            }

        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_selector);
        Intent intent = getIntent();
        this.sceneId = intent.getStringExtra("sceneId");
        this.location = intent.getStringExtra("loc");
        this.deviceType = intent.getStringExtra("type");
        clickListener = new CardClickListener();
        inflate();

    }

    /**
     * Relies on the card layout's child order: the button at 0, the image at 1 and the label at 2.
     */
    private void bindCard(CardView view, String deviceName, String type, String devId) {
        ImageView imageView = (ImageView) view.getChildAt(1);
        // Several types share an image: SWITCH5 uses the six-switch image, SWITCH7 and SWITCH8 the
        // ten-switch image, and any type not listed, IR blasters included, gets the single-switch
        // image.
        switch (type) {

            case "SWITCH1":
                imageView.setImageResource(R.drawable.switch_1);
                break;
            case "SWITCH2":
                imageView.setImageResource(R.drawable.switch_2);
                break;
            case "SWITCH4":
                imageView.setImageResource(R.drawable.switch_4);
                break;
            case "SWITCH6":
                imageView.setImageResource(R.drawable.switch_6);
                break;
            case "SWITCH5":
                imageView.setImageResource(R.drawable.switch_6);
                break;
            case "SWITCH7":
                imageView.setImageResource(R.drawable.switch_10);
                break;
            case "SWITCH8":
                imageView.setImageResource(R.drawable.switch_10);
                break;
            case "SWITCH10":
                imageView.setImageResource(R.drawable.switch_10);
                break;
            case "SWITCHMP":
                imageView.setImageResource(R.drawable.plug_blue);
                break;
            case "SWITCHCT":
                imageView.setImageResource(R.drawable.ic_curtain);
                break;
            default:
                imageView.setImageResource(R.drawable.switch_1);
                break;

        }
        TextView label = (TextView) view.getChildAt(2);
        label.setText(deviceName);

        ImageButton image = (ImageButton) view.getChildAt(0);
        image.setTag(devId);
        image.setOnClickListener(clickListener);

    }

    /**
     * Linear scan of the scene's devices that stops at the first id match; an empty scene list
     * gives false.
     */
    private boolean isInScene(String deviceId) {
        boolean status = false;
        for (Device device : SceneConfHolder.sceneDevices) {
            if (device.getDeviceId().equals(deviceId)) {
                status = true;
                break;
            }
        }
        return status;
    }

    private class CardClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The requested type, not the tapped device's own type, chooses the next screen; both
            // screens get the scene and device ids, and finish takes this selector off the back
            // stack.
            if (deviceType.equals("SWITCH")) {
                String deviceId = (String) v.getTag();
                Intent intent = new Intent(DeviceSelector.this, DeviceInputSelection.class);
                intent.putExtra("sceneId", sceneId);
                intent.putExtra("deviceId", deviceId);
                startActivity(intent);
                finish();
            } else {
                String deviceId = (String) v.getTag();
                Intent intent = new Intent(DeviceSelector.this, IRInputSelection.class);
                intent.putExtra("sceneId", sceneId);
                intent.putExtra("deviceId", deviceId);
                startActivity(intent);
                finish();
            }

        }

    }
}
