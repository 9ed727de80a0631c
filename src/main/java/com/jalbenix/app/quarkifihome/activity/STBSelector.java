package com.jalbenix.app.quarkifihome.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;

/**
 * Lists set-top box model presets. Picking one stores its name in IRBlastConfHolder.stbConf and closes
 * the screen.
 */
public class STBSelector extends AppCompatActivity {

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stbselector);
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
        finish();
    }
}
