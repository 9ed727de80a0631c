/*
 * Shows DeviceCache's occupant count and its update time. It refreshes once in onCreate and then
 * every 20 s. The timer is recreated on each resume but cancelled only in onDestroy, so it keeps
 * running while paused. Its task posts to a main-thread Handler because views may only be touched
 * on the UI thread.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.cache.DeviceCache;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Occupants extends AppCompatActivity {

    private Timer refreshTimer;
    private Handler handler;

    private void refresh() {
        TextView textView = (TextView) findViewById(R.id.textView3);
        textView.setText("" + DeviceCache.getInstance().occupants);
        TextView stampView = (TextView) findViewById(R.id.textView4);
        // occuStamp is treated as epoch milliseconds, and Date.toString renders it in the default
        // time zone.
        stampView.setText("" + new Date(DeviceCache.getInstance().occuStamp));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_occupants);
        handler = new Handler();
        refresh();
    }

    @Override
    protected void onDestroy() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDestroy();


    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Cancels any earlier timer, so repeated resumes never leave two timers refreshing.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        refreshTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        };
        // The first timed refresh comes 20 s after resume, and the direct refresh in onCreate
        // covers the gap.
        refreshTimer.scheduleAtFixedRate(timerTask, 20000, 20000);

    }
}
