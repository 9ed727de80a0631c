/*
 * Projector brand picker: the constructor passes its layout to ModelSelector, and selected copies
 * the brand for the clicked radio button into the static IRBlastConfHolder.projectorConf, then
 * finishes the activity.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.view.View;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;

/**
 * Lists projector model presets. Picking one stores its name in IRBlastConfHolder.projectorConf and closes
 * the screen.
 */
public class ProjectorSelector extends ModelSelector {

    public ProjectorSelector() {
        super(R.layout.activity_projectorselector);
    }

    public void selected(View v){
        switch (v.getId()) {
            case R.id.radioButtonBenq:
                IRBlastConfHolder.projectorConf = "Benq";
                break;
            case R.id.radioButtonViewSonic:
                IRBlastConfHolder.projectorConf = "View Sonic";
                break;
            case R.id.radioButtonOptoma:
                IRBlastConfHolder.projectorConf = "Optoma";
                break;
        }
        // Reached on every click, matched or not, so an id outside the three cases keeps the
        // previous projectorConf and still closes the screen.
        finish();
    }
}
