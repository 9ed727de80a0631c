package com.jalbenix.app.quarkifihome.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;

/**
 * Lists projector screen model presets. Picking one stores its name in IRBlastConfHolder.scrConf and closes
 * the screen.
 */
public class ScreenSelector extends AppCompatActivity {

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenselector);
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
            case R.id.radioButtonEliteScreen:
                IRBlastConfHolder.scrConf = "Elite Screen";
                break;
        }
        finish();
    }
}
