package com.jalbenix.app.quarkifihome.activity;

import android.view.View;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;

/**
 * Lists multimedia model presets. Picking one stores its name in IRBlastConfHolder.mmConf and closes
 * the screen.
 */
public class MultimediaSelector extends ModelSelector {

    public MultimediaSelector() {
        super(R.layout.activity_multimediaselector);
    }

    public void selected(View v){
        switch (v.getId()) {
            case R.id.radioButtonPioneer:
                IRBlastConfHolder.mmConf = "Pioneer";
                break;
            case R.id.radioButtonYamaha:
                IRBlastConfHolder.mmConf = "Yamaha";
                break;
        }
        finish();
    }
}
