/*
 * Edits one stored device. onResume binds to DeviceGateway, and the first connection runs
 * initViews, which builds the location spinner, reads the Device from the intent and sets up name
 * validation. After that the menu drives saving, Wi-Fi reconfiguration and notification setup.
 * Saving writes the form into the shared device field, may confirm cloud-mode or factory-reset
 * pushes sent over CoAP by DeviceActionTask, then persists on a background job. Wi-Fi changes hand
 * the device and progressView to DeviceDiscoverer, and finishOff polls with multicasts, counting
 * calls in retryCount. Every view step needs gateway set first.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SceneSynchJob;
import com.jalbenix.app.quarkifihome.service.dao.DeviceStorage;
import com.jalbenix.app.quarkifihome.service.dao.JSONStorage;
import com.jalbenix.app.quarkifihome.service.dao.LocationStorage;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.notification.MonitorCommunicator;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.ui.controller.devices.DeviceListingManager;
import com.jalbenix.app.quarkifihome.ui.validation.InputValidator;
import com.jalbenix.app.quarkifihome.ui.validation.ValidateInputs;
import com.jalbenix.app.quarkifihome.ui.validation.validators.EmptyTextValidator;
import com.jalbenix.app.quarkifihome.ui.validation.validators.TextFormatValidator;
import com.jalbenix.app.quarkifihome.ui.validation.validators.TextMaxLengthValidator;
import com.jalbenix.app.quarkifihome.ui.validation.validators.TextMinLengthValidator;
import com.jalbenix.app.quarkifihome.ui.view.devices.DeviceExtraViewFactory;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.DataControl;
import com.jalbenix.app.quarkifihome.util.DeviceDiscoverer;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSetup extends AppCompatActivity {

	/**
	 * Null until initViews copies it from the "DEVICE" extra; menu preparation and every save path
	 * read this one instance.
	 */
	private Device device;
	private TextView friendlyNameView;
	/**
	 * Null until initViews runs, so onServiceConnected uses it to build the views only on the
	 * first connection.
	 */
	private  Spinner locationSpinner;
	private ArrayAdapter<String> locationAdapter;
	private ServiceConnection serviceConnection;
	/**
	 * Set by the binding; initViews, addLocation, startNetworkSetup and the save job all
	 * dereference it.
	 */
	private DeviceGateway gateway;
	private DeviceStorage deviceStorage;

	/**
	 * Created by startNetworkSetup and handed to DeviceDiscoverer; finishOff dismisses it when
	 * polling ends.
	 */
	private DeviceProgressView progressView;
	/**
	 * Bound through the application context, so the connection outlives configuration-driven view
	 * changes until onDestroy unbinds it.
	 */
	private class ServiceBinding implements ServiceConnection {

		public void onServiceConnected(ComponentName className, IBinder binder) {

			// Assumes the binder comes from DeviceGateway's own MyBinder; the service instance is
			// kept for later calls.
			gateway = ((DeviceGateway.MyBinder)binder).getService();	
			if(locationSpinner == null){
				initViews();
				invalidateOptionsMenu();
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			// Bound on the application context in onResume; onDestroy may already have unbound it.
			if(serviceConnection!=null){
				getApplicationContext().unbindService(serviceConnection);
				serviceConnection=null;
			}
		}
	}

	/**
	 * Counts finishOff calls. The test compares before incrementing, so calls made with values 0
	 * to 5 each send a multicast, six in all, and the seventh call (value 6) reports failure.
	 */
	private int retryCount = 0;
	private int maxRetries = 5;

	@Override

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Views that need the gateway are not built here; they wait for the binding made in
		// onResume.
		setContentView(R.layout.activity_device_setup);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		IRBlastConfHolder.clear();
		
	}
	/**
	 * Built in initViews over the friendly name: non-empty, 1 to 20 characters, then the format
	 * rule; saveDeviceExtraInfo will not save while it fails.
	 */
	InputValidator inputValidator;

	/**
	 * The list is rebuilt as in initViews: the placeholder, the locations, the new entry second to
	 * last, then the re-added "Type your own..": for 3 locations plus the new one, 6 entries, and
	 * index 4 is selected.
	 */
	public void addLocation(String location){
		
		// Null or empty names are ignored, leaving the spinner unchanged.
		if(location != null && !location.isEmpty()){
			// The returned list is changed in place, with the placeholder first and the new name
			// appended before the delay.
			final List<String> options = gateway.getLocationBuilder().getAllLocations();
			options.add(0, "Select Device Location");
			options.add(location);
			// The Handler binds to the calling thread's looper, so the runnable runs there a
			// second later. It stores the location and only then completes and shows the list.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					LocationStorage locStore = StorageHandler.getInstance().getLocationStorage();
					locStore.addLocation(location, location);
					options.add("Type your own..");
					locationAdapter = new ArrayAdapter<String>(DeviceSetup.this,
							android.R.layout.simple_spinner_item, options);
					locationAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// attaching data adapter to spinner
					locationSpinner.setAdapter(locationAdapter);
					locationSpinner.setSelection(options.size() - 2);
				}
			}, 1000);
			
			
			
		}
		
	}

	/**
	 * Used by the action-bar home item; ends the activity without saving.
	 */
	public void cancel() {
		finish();
	}

	/**
	 * Called again after each failed check, each time counting one attempt in retryCount, until
	 * the stored device reports itself connected or the attempts run out.
	 */
	public void finishOff(){

		Log.e("DeviceSetup.finishOff()","check if reorg is successful...");

		if(retryCount++ > maxRetries){

			Log.e("DeviceSetup.finishOff()","retryCount++ > MAX_COUNT");

			// The recursive calls arrive on a worker thread, so the toast and dismissal go through
			// the UI thread.
			runOnUiThread(new Runnable() {

				public void run() {
					Toast.makeText(getApplicationContext(),"Failed to Reconfigure Device. Plz check if mobile data is turned off..!!!", Toast.LENGTH_LONG).show();
					// progressView exists only after startNetworkSetup; failures while dismissing
					// are swallowed.
					try{
						progressView.dismiss();
					}catch(Exception e){

					}
				}
			});
		}
		else{

			ActionExecutor.execute(new Runnable() {

				public void run() {

					try{

						// Each attempt multicasts, then waits 5 seconds so replies can update the
						// stored connection state before it is read.
						MonitorCommunicator.getInstance().sendMulticast();

						Log.e("DeviceSetup.finishOff()","multicast sent on retry no: "+retryCount);
						Thread.sleep(5000);

						// Counts as failed only when the stored copy explicitly reports no
						// connection.
						boolean isConnected = true;

						Device retrievedDevice = StorageHandler.getInstance().getDeviceStorage().getDevice(device.getDeviceId());
						Log.e("DeviceSetup.finishOff()"," Deviceconnstate: "+retrievedDevice.isConnectionState());
						if(retrievedDevice!=null && !retrievedDevice.isConnectionState()){                			
							isConnected=false;
						}
						if(isConnected){

							Log.e("DeviceSetup.finishOff()","reorg success");

							runOnUiThread(new Runnable() {

								public void run() {
									Toast.makeText(getApplicationContext(),"Device Reconfigured Successfully.. Device is ready to use", Toast.LENGTH_LONG).show();

									try{
										progressView.dismiss();                            
									}catch(Exception e){

									}
								}
							});
						}
						else{

							Log.e("DeviceSetup.finishOff()","reorg fail");

							// Re-entering schedules a fresh job, so the retry count, not stack
							// depth, bounds the loop.
							finishOff();

						}
					}catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Maps each selector button id to its activity; any other id starts nothing.
	 */
	public void launchSelector(View source) {

		Class<?> targetActivity = null;

		switch (source.getId()) {
		case R.id.imageButtonAC:
			targetActivity = ACSelector.class;
			break;
		case R.id.imageButtonmmd:
			targetActivity = MultimediaSelector.class;
			break;
		case R.id.imageButtonstb:
			targetActivity = STBSelector.class;
			break;
		case R.id.imageButtontv:
			targetActivity = TVSelector.class;
			break;
		case R.id.imageButtonproj:
			targetActivity = ProjectorSelector.class;
			break;
		case R.id.imageButtonscreen:
			targetActivity = ScreenSelector.class;
			break;
		default:
			targetActivity = null;
			break;
		}
		if (targetActivity != null) {
			startActivity(new Intent(this, targetActivity));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.device_setup_actions, menu);
		return true;
	}

	/**
	 * Must unbind through the same application context used in onResume; clearing the field keeps
	 * onServiceDisconnected from unbinding twice.
	 */
	@Override
	protected void onDestroy() {
		if(serviceConnection!=null){
			getApplicationContext().unbindService(serviceConnection);
			serviceConnection=null;
		}
		super.onDestroy();
	}

 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, known or not, reports the event as handled.
		switch (item.getItemId()) {
		case R.id.change_wifi:
			pushChangedWifi(DeviceSetup.this);
			break;
		case R.id.save_form:
			saveDeviceExtraInfo();
			break;
		case R.id.change_notif:
			Intent startNotif  = new Intent(this, DeviceNotifySelection.class);
			// The notification screen receives only the device id, not the edited object.
			startNotif.putExtra("deviceId",device.getDeviceId());
			startActivity(startNotif);
			break;
		case android.R.id.home:
			cancel();
			break;
		}
		return  true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Until the binding has set the device the items stay as inflated; the binding prepares
		// the menu again once initViews has set it.
		if(device == null) {
			return super.onPrepareOptionsMenu(menu);
		}
		// The type comes from the stored copy, not the in-memory one; "SWITCHMP" devices hide the
		// Wi-Fi change item.
		String type = StorageHandler.getInstance().getDeviceStorage().getDevice(device.getDeviceId()).getDeviceType();
		if(type.equalsIgnoreCase("SWITCHMP")){
			menu.findItem(R.id.change_wifi).setVisible(false);			
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		
		super.onResume();		
		// Binds only when no connection exists, so returning from a selector or notification
		// screen reuses the live binding.
		if(serviceConnection==null){

			Intent proceedIntent = new Intent(this, DeviceGateway.class);
			serviceConnection = new ServiceBinding();
			getApplicationContext().bindService(proceedIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Refreshes the extra view on every resume, including returns from other screens.
		DeviceExtraViewFactory.getInstance().updateExtraView();



		// The multicast is sent only on the home network, and off the UI thread.
		if(WifiStateNotifier.getInstance().isAtAhome()) {

			ActionExecutor.execute(new Runnable() {

				public void run() {

					Log.e("LightMgr","about to invoke multicast in new thrd");
					MonitorCommunicator.getInstance().sendMulticast();
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	private 	void startNetworkSetup(final DeviceSetup input){

		// The check uses the notifier's state at the moment the user confirms.
		final WifiStateNotifier  wifiStateNotifier = WifiStateNotifier.getInstance();

		if(!wifiStateNotifier.isAtAhome()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSetup.this);
			builder.setMessage(R.string.wifi_setup_fail)
			.setTitle(R.string.wifi_setup_fail_title);
			builder.setPositiveButton("OK", null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		else{

			FragmentManager fm = getSupportFragmentManager();
			// The progress view is modal and not cancellable, and stays up until finishOff or the
			// discoverer dismisses it.
			progressView = new DeviceProgressView();
			progressView.show(fm, "DevProgress");
			progressView.setCancelable(false);
			ActionExecutor.execute(new Runnable() {

				public void run() {

					// Releases the notifier, then waits 2 seconds before discovery begins.
					wifiStateNotifier.release();
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}

					String deviceId = device.getDeviceId();
					String deviceType = device.getDeviceType();


					DeviceDiscoverer discoverer = DeviceDiscoverer.getInstance();

					// The name is built as "MH_" + id + "_" + type; id "A1" with type "SWITCH"
					// gives "MH_A1_SWITCH". The gateway's current Wi-Fi details, this activity and
					// the progress view go with it.
					discoverer.addDeviceToNetwork("MH_"+deviceId+"_"+deviceType,
							gateway.getWifiHandler().getWiFi(), input,progressView);

				}
			});

		}
	}
	/**
	 * Asks for confirmation first; only OK reaches startNetworkSetup, and Cancel just closes the
	 * dialog.
	 */
	public void pushChangedWifi(final DeviceSetup input) {


		ContextThemeWrapper cw = new ContextThemeWrapper(DeviceSetup.this, R.style.mdialogStyle);

		AlertDialog.Builder builder = new AlertDialog.Builder(cw);
		builder.setMessage(R.string.reorg_confirm)
		.setTitle(R.string.reorg_device);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				startNetworkSetup(input);               
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		AlertDialog alertDialog = builder.create();

		alertDialog.show();


	}

	public void saveDeviceExtraInfo() {

		// On a failed name check, focus goes to the name field and nothing is saved.
		if(!inputValidator.isValid()){

			inputValidator.getInput().requestFocus();
			return;
		}

		// Index 0 is the placeholder and "Type your own.." is the entry that opens the dialog;
		// neither counts as a location, and both fall through to the spinner error.
		if (locationSpinner.getSelectedItemPosition() != 0
				&& !((String) locationSpinner.getSelectedItem())
				.equals("Type your own..")) {

			// When the extra view fails its own check the method returns without any message here.
			boolean isValid = DeviceExtraViewFactory.getInstance().validateExtraView();

			if (isValid) {

				boolean needReconnection = false;
				boolean needIvfAlarmPush = false;

				String extraInfo = "";
				// Types are matched by substring and tested in order, so "SWITCHMP" takes the
				// SWITCH branch, and a type containing both SWITCH and SENSOR never reaches the
				// sensor branch.
				if (device.getDeviceType().contains("SWITCH")) {
					extraInfo = DeviceExtraViewFactory.getInstance().getExtraView();
					device.setDeviceInfo(extraInfo);
				}              
				else if(device.getDeviceType().contains("SENSOR")){

					extraInfo = "";
					try{

						extraInfo = DeviceExtraViewFactory.getInstance().getExtraView();
						JSONObject infoJSON = new JSONObject(extraInfo);

						// Empty info "{}" is stored unchanged, because the flag is added only to
						// infoJSON. Non-empty info such as {"threshold":40} becomes
						// {"threshold":40,"isArmed":true}, and a SENSORIVF type also schedules the
						// alarm push.
						if(extraInfo.equals("{}")){
							infoJSON.put("isArmed", true);
							needIvfAlarmPush = false;
						}
						else{

							if(infoJSON.isNull("isArmed")){
								infoJSON.put("isArmed", true);
							}
							if(device.getDeviceType().equals("SENSORIVF")){
								needIvfAlarmPush = true;
							}
							extraInfo = infoJSON.toString();
						}
					}catch (Exception e) {
						Log.e("DeviceSetup", "JSON error in "+device.getDeviceId());
					}
					device.setDeviceInfo(extraInfo);

				}
				else if(device.getDeviceType().contains("IRBLAST")){
					extraInfo = DeviceExtraViewFactory.getInstance().getExtraView();
					device.setDeviceInfo(extraInfo);
				}


				final String new_friendly_name = friendlyNameView.getText()
						.toString();
				final String new_deviceLocation = locationSpinner
						.getSelectedItem().toString();

				device.setName(new_friendly_name);

				// Reconnection is needed when the old location was empty or differs: old "" with
				// new "Kitchen" gives true, and old "Kitchen" with new "Kitchen" gives false.
				if(!device.getDeviceLocation().isEmpty() && new_deviceLocation.equals(device.getDeviceLocation())){
					needReconnection = false;
				}
				else{
					needReconnection = true;
				}
				device.setDeviceLocation(new_deviceLocation);

				// initializes each switch pad in the device state with 0
				if ((device.getDeviceType().contains("SWITCH")) && (device.getDeviceState().equals("{}"))) {

					try {
						JSONObject deviceJson = new JSONObject(extraInfo);
						JSONObject deviceStateJson = new JSONObject();

						// Each key of the extra info becomes a state key set to 0:
						// {"s1":"Fan","s2":"Light"} gives state {"s1":0,"s2":0}.
						Iterator<String> keysToCopyIterator = deviceJson.keys();
						while (keysToCopyIterator.hasNext()) {
							String key = keysToCopyIterator.next();
							deviceStateJson.put(key, 0);
						}
						device.setDeviceState(deviceStateJson.toString());
					} catch (Exception e) {
						Log.e("", e.getMessage());
					}
				}


				// A checked factory-reset box overrides the cloud box. Otherwise a confirm dialog
				// opens only when the box disagrees with the current make. The dialog is
				// asynchronous, so saving continues without waiting for the answer.
				CheckBox cB = (CheckBox)findViewById(R.id.applycloud);

				CheckBox fB = (CheckBox)findViewById(R.id.applyfactory);

				if(cB.isChecked()){

					if(!fB.isChecked()){

						if(!device.getMake().equals("CLOUD")){

							confirmCloudChange(device,true);
							needReconnection = true;
						}
					}
				}
				else{

					if(!fB.isChecked()){

						if(device.getMake().equals("CLOUD")){

							confirmCloudChange(device,false);
							needReconnection = true;
						}
					}

				}

				// The push reads the threshold from the info just stored; a missing or unparsable
				// value raises JSONException, which is only logged here.
				if(needIvfAlarmPush){

					try{

						pushIvfAlarm(this.device);
						DeviceStore.getInstance().updateDevice(this.device);                  
					}
					catch(JSONException exc){                		
						Log.e("DeviceSet", "error in device json ");                		
					}
				}

				// The factory-reset path only opens its confirmation; the edits are not persisted
				// on this path.
				if(fB.isChecked()){

					confirmFactoryReset(device);
				}

				else {

					// Persists off the UI thread, resetting synchState to 0 first; the form
					// continues without waiting for it.
					ActionExecutor.execute(new Runnable() {

						public void run() {
							device.setSynchState(0);

							deviceStorage.modifyDevice(device);

							gateway.getRuleManager().addActions(device);

							if(device.getDeviceType().contains("SWITCH"))
							{
								synchScenes();
							}
						}
					});

					// When reconnection is needed, the in-memory DeviceStore is not updated here.
					if (!needReconnection) {

						DeviceStore.getInstance().updateDevice(this.device);
					}


					JSONStorage jsonStore = StorageHandler.getInstance().getJSONStorage();


					boolean finishForm = false;            
					if(jsonStore!=null){
						// Notification settings are stored under "NOTIF-" + device id. A missing
						// or empty entry prompts the user: OK opens the selection and leaves this
						// form open, and Cancel finishes it.
						JSONObject notifJson = jsonStore.getStorage("NOTIF-"+device.getDeviceId());

						if(notifJson==null || notifJson.length() == 0){
							ContextThemeWrapper cw = new ContextThemeWrapper(DeviceSetup.this, R.style.mdialogStyle);

							AlertDialog.Builder builder = new AlertDialog.Builder(cw);
							builder.setMessage(R.string.dev_notif_details)
							.setTitle(R.string.dev_notif);
							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									Intent startNotif  = new Intent(DeviceSetup.this, DeviceNotifySelection.class);
									startNotif.putExtra("deviceId",device.getDeviceId());
									startActivity(startNotif);

								}
							});
							builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							});

							AlertDialog alertDialog = builder.create();

							alertDialog.show();

						}
						else{
							// With settings present, the form closes only when no reconnection is
							// pending.
							finishForm = !needReconnection;
						}
					}
					else{
						finishForm = !needReconnection;
					}
					Toast.makeText(getApplicationContext(),"Saved Device Details!!!", Toast.LENGTH_SHORT).show();

					if(finishForm){

						finish();
					}
				}
			}
		} 
		else {
			// Reached for the placeholder or the entry that opens the dialog.
			showSpinnerError(locationSpinner, "Select Device Location");
		}
	}
	private void synchScenes(){
		// The job is started with the "SYNCH" argument, on the ActionExecutor.
		ActionExecutor.execute(new SceneSynchJob("SYNCH"));
	}
	/**
	 * Only the message differs between enabling and disabling. OK pushes the new mode, and any
	 * exception from that push is swallowed.
	 */
	private void confirmCloudChange(final Device device, final boolean newVal){

		ContextThemeWrapper cw = new ContextThemeWrapper(DeviceSetup.this, R.style.mdialogStyle);

		AlertDialog.Builder builder = new AlertDialog.Builder(cw);
		if(newVal){
			builder.setMessage(R.string.cloud_confirm)
			.setTitle(R.string.cloud_device);
		}
		else{
			builder.setMessage(R.string.cloud_rem_confirm)
			.setTitle(R.string.cloud_device);
		}
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				try{

					dialog.dismiss();                 

					String message = "Pushing cloud settings "+newVal;
					Toast.makeText(DeviceSetup.this, message, Toast.LENGTH_LONG).show();                                    
					pushCloudMode(device,newVal);
				}
				catch(Exception e){

				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void initViews() {

		// Storage comes from DeviceListingManager; onPrepareOptionsMenu and finishOff read
		// StorageHandler's instead.
		deviceStorage = DeviceListingManager.getInstance().getDeviceStorage();

		locationSpinner = (Spinner)findViewById(R.id.roomselect_spinner);

		List<String> options = new ArrayList<String>();

		// The placeholder is always index 0 and "Type your own.." always last; saveDeviceExtraInfo
		// and addLocation rely on both positions.
		options.add("Select Device Location");

		options.addAll(gateway.getLocationBuilder().getAllLocations());

		options.add("Type your own..");

		locationAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, options);
		locationAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
		locationSpinner.setAdapter(locationAdapter);

		locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// On selecting a spinner item
				String item = (String) parent.getItemAtPosition(position);

				// Choosing the last entry opens the location dialog, which is given this activity
				// as its handle.
				if (item.equals("Type your own..")) {

					OptionDialogLocationStore dialog = new OptionDialogLocationStore();
					dialog.setUpHandle(DeviceSetup.this);
					dialog.show(getFragmentManager(), "LocationDialog");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		Bundle b = getIntent().getExtras();
		// The device is taken from the "DEVICE" extra only once; a device already set is kept. The
		// extra may predate the device's first state packet, so the host is the stored one.
		if(b != null && device == null) {
			device = (Device) b.getSerializable("DEVICE");
			device.setHostName(deviceStorage.getDevice(device.getDeviceId()).getHostName());
		}

		friendlyNameView = (TextView)findViewById(R.id.device_friendly_name);

		inputValidator = ValidateInputs.validate(friendlyNameView)
				.addValidator(new EmptyTextValidator())
				.addValidator(new TextMinLengthValidator(1))
				.addValidator(new TextMaxLengthValidator(20))
				.addValidator(new TextFormatValidator());

		// Falls back to the device id when the device has no name.
		friendlyNameView.setText(device.getName() == null ? device.getDeviceId() : device.getName());

		((TextView)findViewById(R.id.device_name_id)).setText("Device ID : " + device.getDeviceId());

		((TextView)findViewById(R.id.dev_type)).setText(device.getDeviceType());

		CheckBox cB = (CheckBox)findViewById(R.id.applycloud);
		// The cloud box starts checked only for make "CLOUD", which the save compares against to
		// decide whether to confirm a change.
		if(device.getMake().equals("CLOUD")){
			cB.setChecked(true);
		}

		// When the stored location is among the options, that entry is selected.
		int location = locationAdapter.getPosition(device.getDeviceLocation());

		locationSpinner.setSelection(location);

		// Inflated last, once the name view and spinner exist, since both are passed in.
		DeviceExtraViewFactory.getInstance().inflateView(this, device,
				friendlyNameView, locationSpinner);

	}   

	/**
	 * Sends {"threshold": n} taken from the stored info, encoded with DataControl's current key,
	 * to the device's CoAP port 5683. The task neither removes the device nor sets cloud mode.
	 */
	private void pushIvfAlarm(Device device) throws JSONException{

		String url = 	"coap://" + device.getHostName()
		+ ":5683/v1/f/setDeviceAlarm";

		int alarm = new JSONObject(device.getDeviceInfo()).getInt("threshold");
		JSONObject pushJSON = new JSONObject();

		pushJSON.put("threshold", alarm);

		String pushData = DataControl.encode(pushJSON.toString(),DataControl.retrieveCorrectKey());

		Toast.makeText(DeviceSetup.this, "Setting IVF Device", 0).show();

		DeviceActionTask task  = new DeviceActionTask(url,device,"Device Updated!!!",pushData,false, false);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	private void showSpinnerError(Spinner spinner, String error) { 
		
		View selectedView = spinner.getSelectedView(); 
		// Only a TextView row can show the error; the field turns red and the dropdown opens so a
		// valid location can be picked.
		if (selectedView != null && selectedView instanceof TextView) { 
			spinner.requestFocus(); 
			TextView tv = (TextView) selectedView;

			tv.setError(error); 
			tv.setTextColor(Color.RED); 
			spinner.performClick();
		} 

	}
	/**
	 * The payload holds the enable flag, a fixed endpoint and DataControl's current key under
	 * "ccs", and the whole is encoded with that same key. isEnable also becomes the task's cloud
	 * flag, which sets the make on success.
	 */
	private void pushCloudMode(Device device, boolean isEnable) throws JSONException{

		String url = 	"coap://" + device.getHostName()
				+ ":5683/v1/f/enablecloud";

		JSONObject pushJSON = new JSONObject();

		pushJSON.put("isEnable", isEnable);
		pushJSON.put("url", "ws://cloud.example/api/devices");
		pushJSON.put("ccs", DataControl.retrieveCorrectKey());

		String pushData = DataControl.encode(pushJSON.toString(),DataControl.retrieveCorrectKey());

		Toast.makeText(DeviceSetup.this, "Setting device to cloud mode "+isEnable, 0).show();

		DeviceActionTask task  = new DeviceActionTask(url,device,"Device Updated!!!",pushData,false,isEnable);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void confirmFactoryReset(final Device device){

		// The host comes from the stored copy, not the edited object.
		final Device currentDevice = StorageHandler.getInstance().getDeviceStorage().getDevice(device.getDeviceId());

		ContextThemeWrapper cw = new ContextThemeWrapper(DeviceSetup.this, R.style.mdialogStyle);

		AlertDialog.Builder builder = new AlertDialog.Builder(cw);

		builder.setMessage(R.string.fac_confirm)
		.setTitle(R.string.fac_device);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				try{
					String url = 	"coap://" + currentDevice.getHostName()
							+ ":5683/v1/f/factoryreset";

					JSONObject pushJSON = new JSONObject();

					pushJSON.put("set", true);

					// Encoded with DataControl's default key, unlike the other pushes, which use
					// the current key.
					String pushData = DataControl.encode(pushJSON.toString(),DataControl.retrieveDefaultKey());

					// With the first flag set, the task removes the device from DeviceStore
					// whether or not the device answers.
					DeviceActionTask task  = new DeviceActionTask(url,currentDevice,"Device Updated!!!",pushData,true, false);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					dialog.dismiss();
				}
				catch(Exception e){
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Constructed on the UI thread: it shows its progress dialog and samples the stored connection
	 * state once. Every outcome dismisses the dialog and finishes the activity.
	 */
	private class DeviceActionTask extends AsyncTask<Void, Void, Long> {

		private Device device;
		private String url;
		private String successMessage;
		private String payload;
		private ProgressDialog progressDialog;
		/**
		 * When set, the device leaves DeviceStore after a reply and also after no reply or
		 * offline, marked "DEAD" first in those two cases.
		 */
		private boolean removeOnFailure;
		/**
		 * Counts posts with no reply across the recursive retries; reset to 0 after a reply.
		 */
		private int attempts = 0;
		private boolean cloudMode;
		/**
		 * Stays true when the stored device is missing; only an explicit disconnected state skips
		 * the post.
		 */
		private boolean online = true;

		public DeviceActionTask(String url, Device device,  String msg, String payload, boolean removeOnFailure, boolean isCloud) {
			// Set fields
			this.device = device;
			this.url = url;
			this.successMessage = msg;
			this.payload = payload;

			Log.e("DeviceSet","Setting data as - " + payload);

			this.removeOnFailure = removeOnFailure;

			this.cloudMode = isCloud;

			progressDialog = new ProgressDialog(DeviceSetup.this);
			progressDialog.setMessage("Setting device ...");
			progressDialog.show();

			Device ref = StorageHandler.getInstance().getDeviceStorage().getDevice(device.getDeviceId());

			if(ref!=null && !ref.isConnectionState()){                			
				online=false;
			}
			Log.e("DeviceAction", " DeviceAction action  task triggered for "+device.getDeviceId());
		}

		private void sendWithRetry(String url, String data, int retryCount){

			try{
				Log.e("DeviceAction", " DeviceAction action  task triggered for "+device.getDeviceId());

				// Sends a non-confirmable POST with a 500 ms timeout; content format 0 is CoAP's
				// text/plain.
				CoapClient client = new CoapClient(url);
				client.useNONs();
				client.setTimeout(500L);
				CoapResponse response = client.post(data, 0);
				Log.e("DeviceAction", " push data invoked");
				if (response == null) {
					Log.e("CALL made", "failure..calling again"+attempts);

					// With retryCount 5, no-reply posts at attempts 0 to 4 each retry after 500
					// ms, so at most six posts are sent before giving up.
					if(attempts++ < retryCount){
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						sendWithRetry(url, data,retryCount);
					}
					else
					{
						// SENSORIVF devices fail without the toast.
						if(!device.getDeviceType().equals("SENSORIVF")){
							runOnUiThread(new Runnable() {

								public void run() {

									Toast.makeText(DeviceSetup.this, "Device not reachable!!!", Toast.LENGTH_SHORT).show();
								}
							});
						}

						if(removeOnFailure){

							device.setMake("DEAD");
							DeviceStore.getInstance().removeDevice(device);
						}
						progressDialog.dismiss();
						DeviceSetup.this.finish();
					}					
				}
				else{

					Log.e("CALL made", "seccess");

					// On a reply, removal takes precedence. Next, cloud mode sets the make to
					// "CLOUD"; otherwise every type but SENSORIVF gets "normal", and SENSORIVF
					// keeps its make.
					if(removeOnFailure){
						DeviceStore.getInstance().removeDevice(device);
					}
					else if(cloudMode){

						device.setMake("CLOUD");
						DeviceStore.getInstance().updateDevice(device);
					}

					else if(!cloudMode && !device.getDeviceType().equals("SENSORIVF")){
						device.setMake("normal");
						DeviceStore.getInstance().updateDevice(device);
					}

					runOnUiThread(new Runnable() {

						public void run() {

							String temp = successMessage;
							Toast.makeText(DeviceSetup.this, temp, Toast.LENGTH_SHORT).show();
						}
					});

					progressDialog.dismiss();
					DeviceSetup.this.finish();

					client.shutdown();
					attempts = 0;
				}

			}catch (Exception e) {
			}
		}

		@Override
		protected Long doInBackground(Void... params) {

			try {
				// An offline device gets no post at all; the device is removed only when the task
				// was told to remove it.
				if(!online){

					Log.e("DeviceAction", "Device not online... Removing...");

					if(removeOnFailure){

						device.setMake("DEAD");
						DeviceStore.getInstance().removeDevice(device);
					}
					runOnUiThread(new Runnable() {

						public void run() {

							try{
								Toast.makeText(DeviceSetup.this, "Device not online!!!", Toast.LENGTH_SHORT).show();
								progressDialog.dismiss();	
								DeviceSetup.this.finish();
							}
							catch(Exception e){

							}
						}
					});
					return 0L;
				}
				Log.e("DeviceAction", " Attempting to trigger DeviceAction action");

				sendWithRetry(url, payload, 5);

			} catch (Exception e) {
				Log.e("DeviceAction", " Failed to set switch action" +e.getMessage());
				if(removeOnFailure){
					DeviceStore.getInstance().removeDevice(device);

				}
				progressDialog.dismiss();	
				DeviceSetup.this.finish();

			}

			return 0L;
		}
	}
}
