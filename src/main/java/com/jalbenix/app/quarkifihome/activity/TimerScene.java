/*
 * Lets the user pick a whole number from 1 to 120 and confirm it with a button. It stores that
 * number in IRBlastConfHolder under the "tmr" trigger and closes, for the screen that reads the
 * holder.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;

public class TimerScene extends AppCompatActivity {
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_scene);
        Button b = (Button)findViewById(R.id.button9);
         final NumberPicker numberPicker = (NumberPicker) findViewById(R.id.num1);
         // The maximum is set before the minimum, and together they limit the picker to the range
         // 1 to 120.
         numberPicker.setMaxValue(120);
         numberPicker.setMinValue(1);

         b.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 int tmr = numberPicker.getValue();

                 // The chosen number appears on both sides of the dash, so picking 30 stores
                 // "30-30".
                 IRBlastConfHolder.multiConf = tmr + "-" + tmr;
                 IRBlastConfHolder.trig = "tmr";
                 finish();
             }
         });
    }
}
