/*
 * Shows a list of TV models as radio buttons. Tapping one writes a fixed model label into the
 * static IRBlastConfHolder.tvConf field and closes the screen, so whatever screen opened it can
 * read the choice from that shared holder.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;

public class TVSelector extends AppCompatActivity {

    @Override

    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvselector);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow goes to the parent activity through NavUtils and reports the
            // item as handled. All other items fall through to the default handling.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Each radio button id maps to one fixed label. The "my own" option stores an empty string
     * instead of a model name. An id not listed leaves tvConf unchanged, but the screen still
     * closes.
     */
    public void selected(View v){
        switch (v.getId()) {

            case R.id.radioButtonLGTV:
                IRBlastConfHolder.tvConf = "LG TV";
                break;
            case R.id.radioButtonLGTV2:
                IRBlastConfHolder.tvConf = "LG TV Two";
                break;
            case R.id.radioButtonSamsungTV:
                IRBlastConfHolder.tvConf = "Samsung TV";
                break;
            case R.id.radioButtonMicromaxTv:
                IRBlastConfHolder.tvConf = "Micromax TV";
                break;
            case R.id.radioButtonSonyTV:
                IRBlastConfHolder.tvConf = "Sony TV";
                break;
            case R.id.radioButtonPanasonicTV:
                IRBlastConfHolder.tvConf = "Panasonic TV";
                break;
            case R.id.radioButtonMyown:
                IRBlastConfHolder.tvConf = "";
                break;
            case R.id.radioButtonhaierp1:
                IRBlastConfHolder.tvConf = "Haier One";
                break;
            case R.id.radioButtonhaierp2:
                IRBlastConfHolder.tvConf = "Haier Two";
                break;
            case R.id.radioButtonhaierp3:
                IRBlastConfHolder.tvConf = "Haier Three";
                break;
            case R.id.radioButtonhaierp4:
                IRBlastConfHolder.tvConf = "Haier Four";
        }
        finish();
    }
}
