/*
 * Shows a 24-hour time picker and a repeat checkbox for a scene timer and writes the chosen time
 * back into the SceneConfig given through setManager. setManager has to be called before OK is
 * pressed, because saveTime uses manager without a null check. On OK, an unchecked box sends the
 * picked hour and minute to the manager and shows them. A checked box stores -1 for both instead.
 * Either way, refreshTime is called on the manager afterwards.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.jalbenix.app.quarkifihome.R;

public class OptionSceneTimeDialog extends DialogFragment
{
	private TimePicker timePicker;
	private SceneConfig manager;
	private CheckBox repeatCheck;
	private View dialogView;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{

		Context context = new ContextThemeWrapper(getActivity(),R.style.mdialogStyle);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    dialogView=inflater.inflate(R.layout.switch_options_scene, null);
	    View titleView=inflater.inflate(R.layout.activity_rule_title, null);
	    builder.setView(dialogView)
	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveTime();
			}
		})
	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) 
            {
                   OptionSceneTimeDialog.this.getDialog().cancel();
            }
		});
	    builder.setCustomTitle(titleView);
	    // The picker and checkbox are looked up here and kept in fields so saveTime can read them
	    // after the dialog is built.
	    timePicker=(TimePicker)dialogView.findViewById(R.id.timePicker1);
	    timePicker.setIs24HourView(true);
	    repeatCheck=(CheckBox)dialogView.findViewById(R.id.timerepeat);	    
		return builder.create();
	}
	
	public void setManager(SceneConfig manager) {
		this.manager = manager;
	}
	
	private void applyTime(String key) {
		int mins;
		int hours;
		
		// getHour and getMinute were added in API 23; older devices use the deprecated
		// getCurrentHour and getCurrentMinute, which return the same values.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mins = timePicker.getMinute();
			hours = timePicker.getHour();
		} else {
		    //noinspection deprecation
			hours = timePicker.getCurrentHour();
		    //noinspection deprecation
		    mins = timePicker.getCurrentMinute();
		}

		manager.setTimerHour(hours);
		manager.setTimerMins(mins);
		// The minutes are not zero-padded, so 9:05 is shown as "9:5".
		manager.showTime(hours + ":" + mins);
	}
	
	private void saveTime() {
		if(!repeatCheck.isChecked()) {
			applyTime(manager.getSceneId());
		}
		else {
			// -1 for both the hour and the minute is the value stored when the repeat box is
			// checked, in place of a picked time.
			manager.setTimerHour(-1);
			manager.setTimerMins(-1);
		}
		manager.refreshTime();
	}
}
