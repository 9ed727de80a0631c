/*
 * Screen shown while the network connection is lost. The static currentActivity lets other code
 * close the visible instance through finishOff; the check button unregisters it, shows a wait
 * message and finishes after eight seconds. Back must be pressed twice to leave, and leaving that
 * way tells WifiStateNotifier the exit was planned.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;

public class Disconnection extends AppCompatActivity {
    /**
     * Static, so it is reset in onCreate and after the exiting press.
     */
    private static int backPressCount;
    private static Activity currentActivity;
    private TextView infoText;
    private Button checkButton;

    /**
     * Does nothing before any onCreate or once close has cleared currentActivity.
     */
    public static void finishOff() {
        if (currentActivity != null) {
            currentActivity.finish();
        }
    }

    public void close(View view) {
        // Clearing the reference first means a finishOff during the eight-second wait leaves this
        // screen alone; the button's listener is cleared and its label set to WAIT.
        currentActivity = null;
        infoText.setText("Wait we are cheking again....");
        checkButton.setOnClickListener(null);
        checkButton.setText("WAIT");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 8000L);

    }

    @Override
    public void onBackPressed() {
        // The first press makes the count 1 and only shows the toast; the second makes it 2, which
        // exits.
        backPressCount++;
        if (backPressCount > 1) {

            super.onBackPressed();
            backPressCount = 0;
            WifiStateNotifier.getInstance().setExitPlaned(true);
            finish();
        } else {
            Toast.makeText(this, "Press again to exit!!!", Toast.LENGTH_SHORT).show();
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disconnection);
        currentActivity = this;
        infoText = (TextView) findViewById(R.id.networkinfo);
        checkButton = (Button) findViewById(R.id.networkcheckbtn);
        backPressCount = 0;
    }
}
