/*
 * Shows the progress dialog on the UI thread first and then starts the connect work on the
 * executor, so the dialog already exists when that work reads it.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.view.View;

import com.jalbenix.app.quarkifihome.util.ActionExecutor;

class ConnectClickListener implements View.OnClickListener {
    final ManualDeviceStepThree owner;

    ConnectClickListener(ManualDeviceStepThree owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.show();
        ActionExecutor.execute(new ConnectRunnable(this));
    }
}
