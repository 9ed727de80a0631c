package com.jalbenix.app.quarkifihome.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;

/**
 * Lists multimedia model presets. Picking one stores its name in IRBlastConfHolder.mmConf and closes
 * the screen.
 */
public class MultimediaSelector extends AppCompatActivity {

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multimediaselector);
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
