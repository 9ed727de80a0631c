/*
 * Edits the timed rule for one switch of a device: a start time from the TimePicker, a duration
 * from the hour and minute NumberPickers, and a repeat checkbox. setDeviceId must run before the
 * dialog is created, because onCreateDialog preloads the pickers from the rule manager's stored
 * rule for that deviceId and switchId. OK calls submitRules, which sends a TimedRuleSetJob on
 * AsyncTask's thread pool and immediately updates the SwitchView's timer label. The job's finisher
 * then shows the result. On success, it also replaces the local rule record held by
 * RoomLightsManager's rule manager.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.model.TimedRule;
import com.jalbenix.app.quarkifihome.service.network.controller.RuleJobFinisher;
import com.jalbenix.app.quarkifihome.service.network.job.TimedRuleSetJob;
import com.jalbenix.app.quarkifihome.ui.controller.roomlight.RoomLightsManager;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.SwitchState;
import com.jalbenix.app.quarkifihome.ui.view.roomlight.SwitchView;

public class OptionTimeDialog extends DialogFragment
{
	/**
	 * The switch's view: it supplies the dimmer level sent to the device and shows the timer
	 * label.
	 */
	private SwitchView switchView;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private TimePicker timePicker;
	private String deviceId;
	private String switchId;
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
	    dialogView=inflater.inflate(R.layout.switch_options, null);
	    View titleView=inflater.inflate(R.layout.activity_rule_title, null);
	    builder.setView(dialogView)
	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submitRules();
			}
		})
	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) 
            {
                   OptionTimeDialog.this.getDialog().cancel();
            }
		});
	    builder.setCustomTitle(titleView);
	    // The hour picker covers 0 to 23 and the minute picker 0 to 59, so the duration in minutes
	    // (hours * 60 + minutes) ranges from 0 to 1439.
	    hourPicker=(NumberPicker)dialogView.findViewById(R.id.numduration);
	    hourPicker.setMaxValue(23); 
	    hourPicker.setMinValue(0); 
	    minutePicker=(NumberPicker)dialogView.findViewById(R.id.numdurationmin);
	    minutePicker.setMaxValue(59); 
	    minutePicker.setMinValue(0); 
	    timePicker=(TimePicker)dialogView.findViewById(R.id.timePicker1);
	    timePicker.setIs24HourView(true);
	    repeatCheck=(CheckBox)dialogView.findViewById(R.id.timerepeat);
	    // This runs only after the pickers are looked up and their ranges set, because it writes
	    // values into them.
	    loadSwitchTime();
		return builder.create();
	}
	
	/*
	 * Sets the positive and negative button text color to black
	 */
	@Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            }
        });
    }
	
	
	/**
	 * Copies the device and switch ids out of switchState and keeps the view; all three are used
	 * unchecked when the dialog is created and submitted.
	 */
	public void setDeviceId(SwitchState switchState, SwitchView switchView) {
		this.deviceId = switchState.getDeviceId();
		this.switchId = switchState.getSwitchId();
		this.switchView = switchView;
	}
	
	private void removeRule(String key) {
        RoomLightsManager.getInstance().getNetworkService().getRuleManager()
		.removeTimedRules(deviceId, key);
	}
	
	/**
	 * The start time is read again from the picker here, and this runs from the finisher's done
	 * callback after the job finishes.
	 */
	private void addRule(String key) {
		int mins;
		int hours;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mins = timePicker.getMinute();
			hours = timePicker.getHour();
		} else {
		    //noinspection deprecation
			hours = timePicker.getCurrentHour();
		    //noinspection deprecation
		    mins = timePicker.getCurrentMinute();
		}
		// For example, 1 hour and 30 minutes gives a period of 90 minutes.
		int period=hourPicker.getValue()*60+minutePicker.getValue();
        RoomLightsManager.getInstance().getNetworkService().getRuleManager()
   		.addTimeRule(deviceId, key, hours, mins, period);
      
	}
	
	private void loadSwitchTime(){
		TimedRule t=RoomLightsManager.getInstance().getNetworkService().getRuleManager().getSourceSwitchTime(deviceId, switchId);
		if(t!=null){
			// This splits the stored period back into pickers: 90 gives 1 hour and 30 minutes.
			hourPicker.setValue(t.getPeriod()/60);
			minutePicker.setValue(t.getPeriod()%60);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				timePicker.setMinute(t.getMinutes());
				timePicker.setHour(t.getHours());
			} else {
			    //noinspection deprecation
				timePicker.setCurrentMinute(t.getMinutes());
			    //noinspection deprecation
				timePicker.setCurrentHour(t.getHours());
			}

		}
		else {
			// With no stored rule, the duration defaults to 10 minutes and the time picker keeps
			// its own default.
			minutePicker.setValue(10);
		}
	}
	
	private void submitRules(){
		// The activity is captured once so that the callbacks, which run after the job finishes,
		// show their toasts on the same activity.
		final Activity activity=getActivity();
		Toast.makeText(activity, "Adding Rules!!!!!",Toast.LENGTH_SHORT).show();
		final ProgressDialog p=new ProgressDialog(getActivity());	
		p.setMessage("Setting rule to device..");
		p.show();
		
		RuleJobFinisher finisher=new RuleJobFinisher(){
			@Override
			public void done() {
				// The old local record is dropped first, so a rule added next reflects the
				// settings just sent. With repeat checked, no new record is added.
				removeRule(switchId);
				if(!repeatCheck.isChecked())
					addRule(switchId);
				
				p.dismiss();
				Toast.makeText(activity, "Rules Added",Toast.LENGTH_SHORT).show();
			}

			@Override
			public void fail() {
				p.dismiss();
				Toast.makeText(activity, "Failed to add rules!!!",Toast.LENGTH_SHORT).show();
			}
		};
		
		int mins;
		int hours;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mins = timePicker.getMinute();
			hours = timePicker.getHour();
		} else {
		    //noinspection deprecation
			hours = timePicker.getCurrentHour();
		    //noinspection deprecation
		    mins = timePicker.getCurrentMinute();
		}
		
		// Switch ids containing "dimmer" send the view's current dimmer level; every other switch
		// sends "1".
		String data=switchId.contains("dimmer") ? Integer.toString(switchView.getDimmerValue()) : "1";
		// With repeat checked, the job is built without a time or period and the label is cleared.
		if(repeatCheck.isChecked()) {
			new TimedRuleSetJob(deviceId,
		                  switchId,
		                  data, finisher).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			switchView.setTimer("");
		}
		else {
			int period=hourPicker.getValue()*60+minutePicker.getValue();
			new TimedRuleSetJob(deviceId,
		                  switchId,
		                  hours,
		                  mins,
		                  period,
		                  data, finisher).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// The label is set before the job reports back, so it stays even if the job fails. It
			// is not zero-padded, so 7:05 shows as "7:5".
			switchView.setTimer(hours+":"+mins);
		}
	}
}
