package com.jalbenix.app.quarkifihome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.gateway.LocationBuilder;

/**
 * Lists the rooms. Tapping one opens the device selector for that room with the scene id and the
 * requested device type ("SWITCH" or "IRB") passed on.
 */
public class LocationSelector extends AppCompatActivity {
    private String sceneId, deviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_selector);
        Intent intent = getIntent();
        this.sceneId = intent.getStringExtra("sceneId");
        this.deviceType = intent.getStringExtra("type");
        inflate();
    }

    private void inflate() {
        LinearLayout holder = (LinearLayout) findViewById(R.id.locationholder);
        for (String location : LocationBuilder.getInstance().getAllLocations()) {
            Button button = new Button(this);
            button.setText(location);
            button.setTag(location);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LocationSelector.this, DeviceSelector.class);
                    intent.putExtra("sceneId", sceneId);
                    intent.putExtra("loc", (String) v.getTag());
                    intent.putExtra("type", deviceType);
                    startActivity(intent);
                    // Back from the device pick returns to the scene, not to this list.
                    finish();
                }
            });
            holder.addView(button);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
