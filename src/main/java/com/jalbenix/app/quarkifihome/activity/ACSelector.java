/*
 * Lets the user pick an air conditioner model from a list of radio buttons. selected() is called
 * with the clicked button and writes a short code for that model into the static
 * IRBlastConfHolder.acConf, where other code can read it. It then closes the screen. Back and the
 * Up button leave without touching acConf.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;

public class ACSelector extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acselector);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up returns to the parent activity declared for this one, within the same task.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void selected(View view) {
        // Each listed radio button maps to a fixed code string. The codes are stored as given and
        // are not interpreted here.
        switch (view.getId()) {

            case R.id.radioButtonPanasonicJKE:
                IRBlastConfHolder.acConf = "PJ";
                break;
            case R.id.radioButtonPanasonicCKP:
                IRBlastConfHolder.acConf = "PC";
                break;
            case R.id.radioButtonPanasonicDKE:
                IRBlastConfHolder.acConf = "PD";
                break;
            case R.id.radioButtonPanasonicNKE:
                IRBlastConfHolder.acConf = "PN";
                break;
            case R.id.radioButtonPanasonicLKE:
                IRBlastConfHolder.acConf = "PL";
                break;
            case R.id.radioButtonSamsungFJM:
                IRBlastConfHolder.acConf = "SF";
                break;
            case R.id.radioButtonSamsungAVQ:
                IRBlastConfHolder.acConf = "SA";
                break;
            case R.id.radioButtonLG:
                IRBlastConfHolder.acConf = "LG";
                break;
            case R.id.radioButtonToshiba:
                IRBlastConfHolder.acConf = "TH";
                break;
            case R.id.radioButtonToshibaD:
                IRBlastConfHolder.acConf = "TD";
                break;
            case R.id.radioButtonCarrierNQV:
                IRBlastConfHolder.acConf = "CN";
                break;
            case R.id.radioButtonCarrierMCA:
                IRBlastConfHolder.acConf = "CM";
                break;
            case R.id.radioButtonSharp:
                IRBlastConfHolder.acConf = "SH";
                break;
            case R.id.radioButtonMitsubishiFA:
                IRBlastConfHolder.acConf = "MA";
                break;
            case R.id.radioButtonMitsubishiFD:
                IRBlastConfHolder.acConf = "MF";
                break;
            case R.id.radioButtonMitsubishiFE:
                IRBlastConfHolder.acConf = "ME";
                break;
            case R.id.radioButtonMitsubishiMS:
                IRBlastConfHolder.acConf = "MS";
                break;
            case R.id.radioButtonDaikin:
                IRBlastConfHolder.acConf = "DH";
                break;
            case R.id.radioButtonHisense:
                IRBlastConfHolder.acConf = "HI";
                break;
            case R.id.radioButtonMidea:
                IRBlastConfHolder.acConf = "MH";
                break;
            case R.id.radioButtonHitachi:
                IRBlastConfHolder.acConf = "HT";
                break;
            case R.id.radioButtonOgeneral:
                IRBlastConfHolder.acConf = "OJ";
                break;

            case R.id.radioButtonMyown:
                // The "my own" choice stores an empty string, which replaces any code chosen
                // earlier.
                IRBlastConfHolder.acConf = "";
                break;
        }
        // Runs for every click, including a view id not listed above, which leaves acConf
        // unchanged.
        finish();

    }

}
