package com.jalbenix.app.quarkifihome.activity;

import android.view.View;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;

/**
 * Lists projector screen model presets. Picking one stores its name in IRBlastConfHolder.scrConf and closes
 * the screen.
 */
public class ScreenSelector extends ModelSelector {

    public ScreenSelector() {
        super(R.layout.activity_screenselector);
    }

    public void selected(View v){
        switch (v.getId()) {
            case R.id.radioButtonEliteScreen:
                IRBlastConfHolder.scrConf = "Elite Screen";
                break;
        }
        finish();
    }
}
