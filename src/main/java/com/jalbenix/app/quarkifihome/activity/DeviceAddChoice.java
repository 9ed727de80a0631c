package com.jalbenix.app.quarkifihome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.util.DevConfHolder;

/**
 * How to add a device: search the network for unconfigured devices (back on the device list,
 * which scans on resume), or the manual steps for a plug or any other device.
 */
public class DeviceAddChoice extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add_choice);
        findViewById(R.id.buttonsearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DevConfHolder.toSearch = true;
                finish();
            }
        });
        findViewById(R.id.buttonmanualplug).setOnClickListener(new ManualClickListener("PLUG"));
        findViewById(R.id.buttonmanualswitch).setOnClickListener(new ManualClickListener("SWITCH"));
    }

    private class ManualClickListener implements View.OnClickListener {
        private final String type;

        ManualClickListener(String type) {
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(DeviceAddChoice.this, ManualDeviceStepOne.class);
            intent.putExtra("type", type);
            startActivity(intent);
            finish();
        }
    }
}
