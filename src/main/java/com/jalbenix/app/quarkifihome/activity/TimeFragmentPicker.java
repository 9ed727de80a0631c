/*
 * Shows a 24-hour time picker that starts at the current time. It writes the chosen time as text
 * into the host activity's scheduletext view.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalbenix.app.quarkifihome.R;

import java.util.Calendar;

public class TimeFragmentPicker extends DialogFragment implements
        TimePickerDialog.OnTimeSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), android.R.style.Theme_Holo_Light, this, hour, minute,
                true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
      // The host activity must contain a view with id scheduletext. Values are not zero-padded, so
      // hour 9 and minute 5 are written as "9:5".
      TextView schedule = (TextView) getActivity().findViewById(R.id.scheduletext);
      schedule.setText(String.valueOf(hourOfDay) + ":" + String.valueOf(minute));
    }
}
