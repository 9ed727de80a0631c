/*
 * Progress dialog for adding a device to the network, with one label per step plus a free status
 * line. Every update method posts its change through handler, which onActivityCreated creates on
 * the UI thread, so callers on other threads can report progress, but none of them may be called
 * before onActivityCreated. The layout is set on the dialog itself there, and each finish method
 * marks its step as done.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalbenix.app.quarkifihome.R;

public class DeviceProgressView extends DialogFragment {
    Handler handler;

    /**
     * The dismissal is posted like every other update, and any exception thrown by dismiss is
     * dropped.
     */
    public void close() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    dismiss();
                } catch (Exception ex) {

                }
            }
        });
    }

    public void finishAppear() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView b = (TextView) getDialog().findViewById(R.id.finalText);
                b.setText("Waiting for Device in network - Done");
            }
        });
    }

    public void finishConnection() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView b = (TextView) getDialog().findViewById(R.id.conText);
                b.setText("Connecting to Device - Done");
            }
        });
    }

    public void finishPush() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView b = (TextView) getDialog().findViewById(R.id.pushText);
                b.setText("Pushing Credentials to Device - Done");
            }
        });
    }

    public Handler getHandler() {
        return handler;
    }

    public void onActivityCreated(Bundle arg) {
        super.onActivityCreated(arg);
        handler = new Handler();
        // The content view is put on the dialog created by DialogFragment, and the transparent
        // window background leaves only the layout's own drawing visible.
        getDialog().setContentView(R.layout.dev_progress_inner);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * message is final so the posted runnable can read it when it runs on the handler's thread.
     */
    public void status(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView b = (TextView) getDialog().findViewById(R.id.statusText);
                b.setText(message);
            }
        });
    }
}
