/*
 * First manual setup screen. It blinks an image between an on and an off drawable, chosen from the
 * type extra, until the user leaves. A java.util.Timer drives ImageBlinkTask, which reaches the
 * drawable fields and a shared BlinkState through this activity. One button opens step two and
 * finishes this screen. The other stops the timer, sets DevConfHolder.toSearch and closes.
 * onDestroy cancels the timer on both paths.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.util.DevConfHolder;

import java.util.Timer;

public class ManualDeviceStepOne extends AppCompatActivity {


    private Timer refreshTimer;
    int onImageRes;
    int offImageRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_device_step_one);
        String type = getIntent().getStringExtra("type");
        // The comparison ignores case, and any type other than PLUG gets the Wi-Fi icons.
        if (type.equalsIgnoreCase("PLUG")) {
            onImageRes = R.drawable.plug_blue_2;
            offImageRes = R.drawable.plug_2;
        } else {
            onImageRes = R.drawable.ic_wifi_green_900_48dp;
            offImageRes = R.drawable.ic_wifi_orange_900_48dp;
        }
        ImageView imageView = (ImageView) findViewById(R.id.imageView5);
        refreshTimer = new Timer();
        BlinkState state = new BlinkState();
        // Starting enabled means the first tick, 200 ms in, shows the on image and the next tick
        // shows the off image.
        state.setEnabled(true);
        ImageBlinkTask imageBlinkTask = new ImageBlinkTask(this, state, imageView);
        // A fixed 200 ms rate gives one full on/off cycle every 400 ms.
        refreshTimer.scheduleAtFixedRate(imageBlinkTask, 200, 200);
        Button button = (Button) findViewById(R.id.button11);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ManualDeviceStepOne.this, ManualDeviceStepTwo.class);
                startActivity(intent);
                finish();

            }
        });

        Button button1 = (Button) findViewById(R.id.button10);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The timer is cancelled again in onDestroy after finish. Repeated
                    // Timer.cancel calls have no effect, and any runtime exception here is
                    // ignored.
                    refreshTimer.cancel();
                    refreshTimer.purge();

                } catch (RuntimeException re) {
                }
                DevConfHolder.toSearch = true;
                finish();

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the blink task so it no longer posts image changes after the activity is
        // destroyed.
        refreshTimer.cancel();
        refreshTimer.purge();
        super.onDestroy();
    }

    /**
     * Flag shared between onCreate and BlinkRunnable. Both touch it only on the UI thread, so it
     * has no locking.
     */
    class BlinkState {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

}
