/*
 * Second setup screen. It checks that a CoAP endpoint answers before moving on. A click shows a
 * Checking dialog and runs SwitchActionTask on the thread pool. The task posts getSwitch up to 6
 * times and reports through a DeviceCallable. On a message containing Success, the callback opens
 * step three and finishes this screen. On any other message it shows a toast and stays.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.util.DeviceCallable;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.MediaTypeRegistry;

public class ManualDeviceStepTwo extends AppCompatActivity {
    private ProgressDialog progressDialog;

    public void clear() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_device_step_two);
        Button button = (Button) findViewById(R.id.button10);

        // Released while this step runs. Step three initializes the notifier again in finishOff.
        WifiStateNotifier.getInstance().release();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
                show();
                new SwitchActionTask("getSwitch", new DeviceCallable() {
                    @Override
                    public void finish(final String message) {
                        // Posted because finish is called on the background thread on success and
                        // failure, and on the UI thread when retries run out.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setMessage(message);
                                // sendCommand reports Successfully Connected on a response. Not
                                // reachable and Incorrect data take the toast path.
                                if (message.contains("Success")) {
                                    clear();
                                    Intent intent = new Intent(ManualDeviceStepTwo.this, ManualDeviceStepThree.class);
                                    startActivity(intent);
                                    ManualDeviceStepTwo.this.finish();

                                } else {
                                    Toast.makeText(ManualDeviceStepTwo.this, "Device not reachable!!! Please recheck network", Toast.LENGTH_LONG).show();
                                    clear();

                                }

                            }
                        });
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }


        });
    }

    public void show() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Checking..");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }


    /**
     * The outcome goes only through the callback. doInBackground returns 0 on every path.
     */
    private class SwitchActionTask extends AsyncTask<Void, Void, Long> {
        String command;
        DeviceCallable callback;
        /**
         * Retry counter shared by the recursive sendCommand calls and reset to 0 after a response.
         */
        private int attempts = 0;

        public SwitchActionTask(String command, DeviceCallable callback) {
            super();
            this.command = command;
            this.callback = callback;
            Log.e("SwitchActionTask", " SWitch action  task triggered for ");
        }

        /**
         * Retries by recursion with a 1 s pause while post returns null. Example with maxAttempt
         * 5: attempts takes values 0 to 4 on retries, so there are 6 posts and about 6×0.5 s + 5×1
         * s = 8 s before Not reachable.
         */
        private void sendCommand(final String uri, String data, final int maxAttempt) {
            try {
                CoapClient client = new CoapClient(uri);
                // Non-confirmable messages get no CoAP-level retransmission, so retrying is
                // handled here.
                client.useNONs();
                client.setTimeout(500L);
                CoapResponse response = client.post(data, MediaTypeRegistry.TEXT_PLAIN);
                Log.e("SwitchActionTask", " push data invoked");
                if (response == null) {
                    Log.e("CALL made", "failure..calling again" + attempts);

                    if (attempts++ < maxAttempt) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendCommand(uri, data, maxAttempt);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.finish("Not reachable");
                                }
                            }
                        });
                    }
                } else {
                    if (callback != null) {
                        callback.finish("Successfully Connected");
                    }
                    Log.e("CALL made", "seccess");
                    attempts = 0;
                }
            } catch (Exception e) {
                Log.e("SwitchActionTask", " Failed to send command" + e.getMessage());
                if (callback != null) {
                    callback.finish("Incorrect data");
                }
            }
        }

        @Override
        protected Long doInBackground(Void... voids) {
            try {
                String uri = "coap://" + System.getProperty("device.ap.host", "192.168.4.1") + ":5683/v1/f/" + command;
                String data = "";
                Log.e("SwitchActionTask", " Attempting to trigger switch action");
                sendCommand(uri, data, 5);
            } catch (Exception e) {
                Log.e("SwitchActionTask", " Failed to set switch action" + e.getMessage());
                if (callback != null) {
                    callback.finish("Incorrect data");
                }
            }
            Log.e("Discoverrer", "Recovery triggered....");
            return (long) 0;
        }


    }

}
