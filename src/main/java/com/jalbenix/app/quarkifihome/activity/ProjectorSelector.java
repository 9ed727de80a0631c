package com.jalbenix.app.quarkifihome.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;

/**
 * Lists projector model presets. Picking one stores its name in IRBlastConfHolder.projectorConf and closes
 * the screen.
 */
public class ProjectorSelector extends AppCompatActivity {

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projectorselector);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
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
        finish();
    }
}
