/*
 * Set-top box brand picker: the constructor passes its layout to ModelSelector, and selected
 * writes the brand for the clicked radio button into the static IRBlastConfHolder.stbConf. The
 * brand is one of four fixed strings.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.view.View;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;

/**
 * Lists set-top box model presets. Picking one stores its name in IRBlastConfHolder.stbConf and closes
 * the screen.
 */
public class STBSelector extends ModelSelector {

    public STBSelector() {
        super(R.layout.activity_stbselector);
    }

    public void selected(View v){
        switch (v.getId()) {
            case R.id.radioButtonAirtel:
                IRBlastConfHolder.stbConf = "Airtel";
                break;
            case R.id.radioButtonTataSky:
                IRBlastConfHolder.stbConf = "Tata Sky";
                break;
            case R.id.radioButtonHathway:
                IRBlastConfHolder.stbConf = "Hathway One";
                break;
            case R.id.radioButtonVideoconD2H:
                IRBlastConfHolder.stbConf = "Videocon D2H";
                break;
        }
        // Reached on every click, matched or not, so an id outside the four cases keeps the
        // previous stbConf and still closes the screen.
        finish();
    }
}
