/*
 * Singleton that holds the room-and-switch model behind the lighting dashboard and carries switch
 * commands and state changes between the UI and the devices. retrieveData rebuilds a PropertyState
 * from the gateway's device storage, grouping switch-type devices into RoomStates by location, and
 * inflateView then pushes those states to the pager adapter and the registered SwitchViews through
 * the handler. Commands enter through updateNetworkSwitch: on home Wi-Fi they go out as a CoAP
 * POST in SwitchActionTask, otherwise the merged state is stored on the device and a cloud
 * DeviceSynchSetJob is run. State changes come back through
 * DeviceEventListener.deviceStateChanged, which redraws icons, rebuilds switch states and closes
 * the progress dialog, while SwitchStateMap.stateMap tracks each device's pending command for
 * showProgress and switchError. switchViews and switchStatesByDevice are null until retrieveData
 * first runs, so addSwitchView and inflateView depend on it having run.
 */
package com.jalbenix.app.quarkifihome.ui.controller.roomlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.DeviceManager;
import com.jalbenix.app.quarkifihome.activity.LightingDashBoard;
import com.jalbenix.app.quarkifihome.service.cloudsvc.DeviceSynchGetJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.DeviceSynchSetJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.network.controller.DeviceRegulator;
import com.jalbenix.app.quarkifihome.service.network.controller.SwitchStateMap;
import com.jalbenix.app.quarkifihome.service.network.controller.SwitchStateMap.ProgressType;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.service.notification.MonitorCommunicator;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.PropertyState;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.RoomState;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.SwitchState;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.SwitchState.SwitchType;
import com.jalbenix.app.quarkifihome.ui.view.roomlight.SwitchView;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.DataControl;
import com.jalbenix.app.quarkifihome.util.SwitchCurtainToggleChecker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.json.JSONObject;

public class RoomLightsManager {

	private RoomLightsManager(){
		
	}
	/**
	 * Created eagerly when the class loads; the private constructor makes this the only instance.
	 */
	private static RoomLightsManager instance =  new RoomLightsManager();
	/**
	 * -1 means no room chosen yet; inflateView then selects the first room of the property.
	 */
	private int selectedRoomId = -1;
	/**
	 * Keyed by "deviceId.switchId", the same form inflateView builds for lookups; a new map
	 * replaces it on every retrieveData.
	 */
	private Map<String, SwitchView> switchViews;
	/**
	 * Holds two kinds of key: plain device ids for presence icons (setSnapView) and
	 * "deviceId.stateKey" for per-switch icons read in deviceStateChanged.
	 */
	private ConcurrentHashMap<String, ImageView> snapViews = new ConcurrentHashMap<String, ImageView>();
	/**
	 * Device id to true while a SWITCHYL device reports a non-zero lock-status value; entries are
	 * removed when that value returns to "0".
	 */
	private ConcurrentHashMap<String, Boolean> lockErrors = new ConcurrentHashMap<String, Boolean>();
	private ConcurrentHashMap<String, View> conViews = new ConcurrentHashMap<String, View>();
	private SwitchView ongoingLockView;
	private DeviceStoreListener deviceStoreListener;
	/**
	 * Device id to the SwitchStates created for it in prepareSwitchStates; replaced together with
	 * switchViews.
	 */
	private Map<String, List<SwitchState>> switchStatesByDevice;
	/**
	 * One dialog shared by all devices: each showProgress call overwrites it, so only the latest
	 * one is dismissed by later code.
	 */
	private ProgressDialog connectionDialog;
	private ProgressDialog syncDialog;
	/**
	 * Written on the handler thread when a state change is applied and read from
	 * SwitchActionTask's background thread, hence volatile.
	 */
	private volatile long lastUpdateTime = System.currentTimeMillis();
	/**
	 * new Handler() binds to the Looper of the thread that creates it; refreshDevices replaces it
	 * with one bound to its calling thread.
	 */
	Handler handler = new Handler();
	
	private DeviceGateway deviceGateway;
	private PropertyState propertyState;
	private Activity activity;
	
	
	public static RoomLightsManager getInstance () {
		return instance;
	}
	
	public void addSwitchView(String switchId, SwitchView switchView) {
		switchViews.put(switchId, switchView);
	}
	
	/**
	 * Requires setOngoingLockOperationView to have been called first, as ongoingLockView starts
	 * out null.
	 */
	public void finishOngoingLockOperation()
	{
		ongoingLockView.finishOff();
	}
	
	public View getConviewMap(String deviceId)
	{
		return conViews.get(deviceId);
	}
	
	/**
	 * Created lazily and then reused, so DeviceRefreshTask's direct calls reach the same listener
	 * instance that is returned to callers here.
	 */
	public DeviceStoreListener getDeviceStoreListner()
	{
		if(null==deviceStoreListener)
			deviceStoreListener=new DeviceEventListener();
		return deviceStoreListener;
	}

	/**
	 * The key is deviceId and switchId joined with no separator; 0 is returned when nothing has
	 * been stored.
	 */
	public int getLastDimmer(String deviceId, String switchId)
	{
		return (null==this.lastDimmers.get(deviceId+switchId))?0:this.lastDimmers.get(deviceId+switchId);
	}

	/**
	 * Returns false for devices with no entry, so absence and a cleared error look the same.
	 */
	public boolean getLockErrorMapData(String deviceId)
	{
		if(this.lockErrors.containsKey(deviceId))
			return this.lockErrors.get(deviceId);
		return false;
	}
	
	public DeviceGateway getNetworkService()
	{
		return deviceGateway;
	}
	
	/**
	 * Work is posted to the handler, so it runs on the handler's thread after the caller returns.
	 * roomId -1 means a full refresh: a room is chosen if none is, and the dashboard is rebuilt
	 * through setupView before the adapter is read. The activity must be a LightingDashBoard by
	 * then, as it is cast here.
	 */
	public void inflateView(boolean myhome, final int roomId)
	{

		handler.post(new Runnable(){
			
			public void run(){ 
				// No rooms means retrieveData found no located switch devices, so there is nothing
				// to show.
				if (propertyState == null || propertyState.getAllRooms().size() == 0) {
					return;
				}
				if(roomId == -1 && selectedRoomId == -1)
					selectedRoomId = propertyState.getAllRooms().get(0);
				
				if(roomId == -1)
					((LightingDashBoard)activity).setupView(deviceGateway);

				LightsRoomPagerAdapter mRoomPagerAdapter = (LightsRoomPagerAdapter) ((LightingDashBoard)activity).getPageAdapter();
				if(mRoomPagerAdapter == null) {
					return;
				}
				
				mRoomPagerAdapter.setPropertyState(propertyState);
				mRoomPagerAdapter.notifyDataSetChanged();
				
				// If the selected room no longer exists (for example after its devices moved), the
				// switches of every room are refreshed instead.
				if(propertyState.getRoomState(selectedRoomId)!= null)
				{
					for (SwitchState switchState : propertyState.getRoomState(selectedRoomId).getSwitchStates()) {
						String key = switchState.getDeviceId() + "." + switchState.getSwitchId();
						if(switchViews.get(key) != null)
						{
							switchViews.get(key).updateSwitchView(switchState);
						}
					}
				}
				else
				{
			
					for (int loc: propertyState.getAllRooms())
					{
						for (SwitchState switchState : propertyState.getRoomState(loc).getSwitchStates()) {
							String key = switchState.getDeviceId() + "." + switchState.getSwitchId();
							if(switchViews.get(key) != null)
							{
								switchViews.get(key).updateSwitchView(switchState);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * The cloud pull is skipped while the sync dialog is still showing, so repeated calls do not
	 * stack dialogs or jobs. The multicast below runs either way when the phone is on the home
	 * network.
	 */
	public void refreshDevices (final Activity activity) {		
		this.activity = activity;
		Log.e("LightMgr", "about to invoke internet refresh");
		if(syncDialog==null || !syncDialog.isShowing()){
		handler=new Handler();
		showDeviceRetrieve();
		ActionExecutor.execute(new DeviceSynchGetJob(new SynchJobListener() {

			@Override
			public void synchCompleted(SynchReport report) {
				
				// On completion the dialog is kept for 3 more seconds; the 15-second timer from
				// showDeviceRetrieve is a fallback if completion never arrives.
				handler.postDelayed(new Runnable(){

					@Override
					public void run() {
						try {
							// If checking or dismissing the dialog throws, the reference is
							// dropped so the next refresh treats the dialog as absent and starts a
							// new sync.
							if(syncDialog.isShowing())
								syncDialog.dismiss();
						} catch (Exception e) {
							syncDialog = null;
						}
					}
					
				}, 3000);
			}

			@Override
			public void synchStarted() {
				
			}
		}));
		}
		Log.e("LightMgr", "about to invoke multicast");
		if(WifiStateNotifier.getInstance().isAtAhome())
		{
			ActionExecutor.execute(new Runnable(){

				@Override
				public void run() {
					Log.e("LightMgr", "about to invoke multicast in new thrd");
					MonitorCommunicator.getInstance().sendMulticast();
				}
				
			});
		
		}
	}
	

	/**
	 * Skips everything until a gateway has been set by retrieveData or setNetworkService;
	 * otherwise rebuilds the model and redraws with roomId -1.
	 */
	public void refreshView(Activity activity)
	{
        this.activity = activity;
		if (deviceGateway == null) { //Skipping the refresh if network service is not set.
            return;
		}
		retrieveData(deviceGateway);
		inflateView(true, -1);
	}

	/**
	 * Rebuilds the whole model from storage. The old maps are cleared as well as replaced, so
	 * anything still holding the previous instances sees them empty.
	 */
	public void retrieveData (DeviceGateway networkService) {
		
		this.deviceGateway = networkService;
		
		if(switchViews != null)
		{
			switchViews.clear();
		}
		
		if(switchStatesByDevice != null)
		{
			switchStatesByDevice.clear();
		}
		
		switchViews =  new ConcurrentHashMap<String, SwitchView>();
		switchStatesByDevice = new ConcurrentHashMap<String, List<SwitchState>>();
		

		//Retrieving the "myhome" property, falling back to its name as id.
		Property property = deviceGateway.getPropertyStorage().getProperty("myhome"); 
		// Falls back to the literal name as the id when storage has no property under that name.
		String propertyId = "myhome";
		if(property != null)
		{
			propertyId = property.getPropertyId();
		}
		propertyState = new PropertyState(propertyId, deviceGateway);
		//Get all devices of the system
		List<Device> devices = networkService.getDeviceStorage().getDevices();
		
		// Counts switch devices whose info is exactly "{}", but is compared below with the count
		// of all devices. Example: three devices, all switches with "{}" info, gives 3 == 3 and
		// opens DeviceManager; with one non-switch device the count can reach at most 2 of 3 and
		// no redirect happens.
		int errorS=0;
		// An empty device list sends the user to DeviceManager and ends this activity;
		// propertyState is left with no rooms.
		if(devices.size()==0){
			activity.startActivity(new Intent(activity, DeviceManager.class));
			activity.finish();
			return;
		}
		for(Device device : devices) 
		{
			// A substring match, so SWITCHD, SWITCHYL, SWITCHCURTAIN and SWITCHCT all pass; other
			// device types get no switch states.
			if(!device.getDeviceType().contains("SWITCH"))
			{
				continue;
			}
			if(device.getDeviceInfo().equals("{}"))
				errorS++;
			// Devices with an empty location are skipped, so their switches appear in no room.
			if(!device.getDeviceLocation().isEmpty()) {
				this.propertyState.addLocation(device.getDeviceLocation());
				RoomState roomState;
				// An existing RoomState for the location is reused, so several devices in one
				// location share a room; addRoomState then stores it under the same id again.
				if(this.propertyState.getRoomState(this.propertyState.getPropertyLocationId(device.getDeviceLocation())) == null)
					roomState = new RoomState(device.getDeviceLocation(), this.propertyState.getPropertyLocationId(device.getDeviceLocation()));
					else
					roomState = this.propertyState.getRoomState(this.propertyState.getPropertyLocationId(device.getDeviceLocation()));
				prepareSwitchStates(roomState, device);
				this.propertyState.addRoomState(this.propertyState.getPropertyLocationId(device.getDeviceLocation()), roomState);
			}
		}
		if (errorS == devices.size()) {
			activity.startActivity(new Intent(activity, DeviceManager.class));
			activity.finish();
		}
	}

	/**
	 * The activity is used for dialogs, for the DeviceManager redirect and, in inflateView, as a
	 * LightingDashBoard.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setConviewMap(String deviceId, View conview)
	{
		conViews.put(deviceId, conview);
	}

	public void setLastDimmer(String deviceId, String switchId, int dimmerVal)
	{
		this.lastDimmers.put(deviceId+switchId, dimmerVal);
	}

	public void setLockErrorMapData(String deviceidSwitchId, boolean lockerror)
	{
		this.lockErrors.put(deviceidSwitchId, lockerror);
	}
	/**
	 * Setting only the gateway is enough for refreshView, which then calls retrieveData itself.
	 */
	public void setNetworkService(DeviceGateway networkService)
	{
		this.deviceGateway = networkService;
	}

	public void setOngoingLockOperationView(SwitchView view)
	{
		ongoingLockView = view;
	}

	/**
	 * Redraws only when the room actually changes; reselecting the current room does nothing.
	 */
	public void 	setRoomSelected(int roomId) {
		
		if(roomId == selectedRoomId)
		{
			
		}
		else
		{
			selectedRoomId = roomId;
			inflateView(false, roomId);
		}
	}

	public void setSnapView(String deviceId, ImageView view)
	{
		snapViews.put(deviceId, view);
	}

	/**
	 * Needs activity to be set first. The 15-second timer closes the dialog even if the sync never
	 * reports completion.
	 */
	public void showDeviceRetrieve(){
		syncDialog = new ProgressDialog(activity);
		syncDialog.setMessage("Synching Devices...");
		syncDialog.setCanceledOnTouchOutside(false);
		syncDialog.show();
		
		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				try {
					if(syncDialog.isShowing())
						syncDialog.dismiss();
				} catch (Exception e) {
					syncDialog = null;
				}
			}
			
		}, 15000);
	}

	

/**
 * A device with a pending regulator has its queued timeout removed and its type and timestamp
 * reset, and keeps its earlier dialog; otherwise a new regulator and dialog are made. The
 * regulator is posted as a 25-second delayed Runnable. Example: taps at 0 s and 10 s cancel the
 * first timeout, leaving one due at 35 s.
 */
public void showProgress(String deviceId)
{
	
		DeviceRegulator reg=SwitchStateMap.stateMap.get(deviceId);
		if(null!=reg){
			handler.removeCallbacks(reg);
			SwitchStateMap.stateMap.remove(deviceId);
			reg.setProgressType(ProgressType.POSTED);
			reg.setTimestamp(System.currentTimeMillis());
			connectionDialog =reg.getmConnectionProgressDialog();
			if(null==connectionDialog){
			connectionDialog = new ProgressDialog(activity);
					reg.setmConnectionProgressDialog(connectionDialog);
			}
		}
		else{
	connectionDialog = new ProgressDialog(activity);
	reg=new DeviceRegulator(ProgressType.POSTED,System.currentTimeMillis(),connectionDialog,deviceId);
		}
	SwitchStateMap.stateMap.put(deviceId,reg);
	connectionDialog.setMessage("Synching Device...");
	connectionDialog.setCanceledOnTouchOutside(false);
	connectionDialog.show();
	handler.postDelayed(reg, 25000);
}

	
	
	/**
	 * Silent while a command is still fresh: any state other than COMPLETE younger than 23 seconds
	 * returns early, just under showProgress's 25-second delay. Example: POSTED stamped at 0 s
	 * shows nothing at 10 s and the offline message at 24 s. COMPLETE has no case below, so it
	 * never shows a dialog.
	 */
	public void switchError(String deviceId)
	{
			
		if(null==SwitchStateMap.stateMap.get(deviceId))
			return;
		ProgressType type =SwitchStateMap.stateMap.get(deviceId).getProgressType();
		long l=SwitchStateMap.stateMap.get(deviceId).getTimestamp();
		if(type!=ProgressType.COMPLETE&&(System.currentTimeMillis()-l<23000))
			return;
		switch (type) {
		case NETWORK_UNAVAILABLE:
			showErrorDialog("Internet not available .. Please check settings");
			break;
			
			
		case NOT_ENABLED:
			showErrorDialog("Switch not enabled for internet..");
			break;
			
			
		case NOT_LOGGED:
			showErrorDialog("User not logged in... Please login first..");
			break;
			
		

		case POSTED:
		case ACKNOWLEDGED:
		case WAITING_NOTIF:
		case OFFLINE:
			
			showErrorDialog("Switch appears to be offline..");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Chooses one of three routes: direct CoAP on the home Wi-Fi, the cloud when another network
	 * is available, or an error dialog. Both active routes mark the pending command POSTED.
	 */
	public void updateNetworkSwitch(final String deviceId, String resultantState) {
					
		if(WifiStateNotifier.getInstance().isAtAhome())
		{
			Device device = deviceGateway.getDeviceStorage().getDevice(deviceId);
			if(device == null) 
			{
				return;
			}
			// A device that is not connected gets no local attempt: its tracking entry is dropped
			// and the offline message is shown.
			if(!device.isConnectionState())
			{
				SwitchStateMap.stateMap.remove(deviceId);
				// The try also covers connectionDialog being null when showProgress has not run.
				try {
					if(connectionDialog.isShowing())
						connectionDialog.dismiss();
				} catch (Exception e) {
					
				}
				connectionDialog=null;
				showErrorDialog("Switch appears to be offline..");
				return;
			}
			new SwitchActionTask(device, resultantState).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			if(null!=SwitchStateMap.stateMap.get(deviceId))
				SwitchStateMap.stateMap.get(deviceId).setProgressType(ProgressType.POSTED);
					
		}
		else if (WifiStateNotifier.getInstance().isNetworkAvailable())
		{
			Device device = deviceGateway.getDeviceStorage().getDevice(deviceId);
			if(device == null)
				return;
			
			 try {
				// Action keys are written over the current state, so keys not in the action keep
				// their values. Example: state {"switch_1":0,"switch_2":1} plus action
				// {"switch_1":1} gives {"switch_1":1,"switch_2":1}.
				JSONObject actionState = new JSONObject(resultantState);
				JSONObject deviceState = new JSONObject(device.getDeviceState());
			 Iterator<String> keys=actionState.keys();
			 while(keys.hasNext()){
				String key=keys.next();
				deviceState.put(key,actionState.get(key));
			 }
			 resultantState = deviceState.toString();
			// Curtain types get the merged state passed through SwitchCurtainToggleChecker
			// together with the previous state before it is stored.
			if(device.getDeviceType().equals("SWITCHCURTAIN") || device.getDeviceType().equals("SWITCHCT"))
				{
						resultantState=SwitchCurtainToggleChecker.
							getCorrectState(device.getDeviceState(), resultantState);
				Log.e("RESULT SWITCH", resultantState);
				}
			}catch(Exception e){Log.e("Lightscontrl","error in json parse"+e.getMessage());}
			// The state is stored locally before the cloud job runs, so later redraws read the
			// requested values.
			device.setDeviceState(resultantState);
			
			if(null!=SwitchStateMap.stateMap.get(deviceId))
				SwitchStateMap.stateMap.get(deviceId).setProgressType(ProgressType.POSTED);
			ActionExecutor.execute(new DeviceSynchSetJob(device, new SynchJobListener() {
				
				@Override
				public void synchStarted() {
					
				}
				
				@Override
				public void synchCompleted(SynchReport report) {
					
				}
			}));
		}
		else {
			// With no network at all the command is dropped, its tracking entry removed and the
			// progress dialog closed.
			SwitchStateMap.stateMap.remove(deviceId);
			try {
				if(connectionDialog.isShowing())
					connectionDialog.dismiss();
			} catch (Exception e) {
				
			}
			connectionDialog=null;
			
			showErrorDialog("Offline..Please check network settings..");
			
			
		}
	}
	
	
	/**
	 * Synchronized so that calls from retrieveData and from the state-change runnable do not
	 * interleave updates to the room and the per-device list. Any exception ends the work for this
	 * device and is only logged.
	 */
	private synchronized void prepareSwitchStates (RoomState roomState, Device device) {
		try {
			String deviceInfo = device.getDeviceInfo();
			JSONObject deviceInfoJSON = new JSONObject(deviceInfo);
			JSONObject deviceStateJSON = new JSONObject(device.getDeviceState());
			Iterator<?> keys = deviceInfoJSON.keys(); 
			// This list is reset before the update path below can return early, so after an update
			// it is left empty; it is filled only when states are created.
			switchStatesByDevice.put(device.getDeviceId(), new ArrayList<SwitchState>()); 
			
			List<SwitchState> roomSwitches = roomState.getSwitchStates();
			boolean flag = false;
			// If the room already holds states for this device, only their values are refreshed
			// from the device state and no new states are added.
			for (SwitchState roomSwitch : roomSwitches)
			{
				if(!roomSwitch.getDeviceId().equals(device.getDeviceId()))
					continue;
				// A missing key throws JSONException and a non-numeric value throws
				// NumberFormatException; either one stops the loop and is caught by the outer
				// catch.
				String temp = String.valueOf(deviceStateJSON.get(roomSwitch.getSwitchId()));
				int val = Integer.parseInt(temp);
				roomSwitch.setSwitchState(temp);
				roomSwitch.setValue(val);
				flag = true;
			}
			if(flag)
				return;
			
			// One SwitchState is made per key in the device info; the info value is the switch
			// label and the matching device-state value is its state.
			while(keys.hasNext()) {
				String switchId = (String) keys.next();
				Object temp = null;
				// A state key missing from the device state leaves temp null, which becomes state
				// "0" and value 0.
				try{
					temp = deviceStateJSON.get(switchId);
				}catch(Exception e){
					
				}
				// Any key containing "dimmer" is a DIMMER: "dimmer_1" gives DIMMER and "switch_1"
				// gives SWITCH.
				int switchTypeCheck = switchId.indexOf("dimmer");
				SwitchType switchType = (switchTypeCheck < 0) ? SwitchType.SWITCH : SwitchType.DIMMER;
				SwitchState switchState;

				if(switchType == SwitchType.SWITCH) {
					String val = (temp==null)?"0":String.valueOf(temp);
					int value = (temp==null)?0:Integer.parseInt(val);
					switchState = new SwitchState(device.getDeviceId(), (String) deviceInfoJSON.get(switchId), switchId, val, value, switchType);
				} else {
					String val=(temp==null)?"0":String.valueOf(temp);
					int value = (temp==null)?0:Integer.parseInt(val);
					switchState = new SwitchState(device.getDeviceId(), (String) deviceInfoJSON.get(switchId), switchId, val, value, switchType);
				}
				roomState.addSwitchState(switchState);
				switchStatesByDevice.get(device.getDeviceId()).add(switchState);
			}
			if(device.getDeviceType().equals("SWITCHYL")){
				// isNull is also true for an absent key, so a missing "switch_2" reads as "0";
				// only "1" sets the lock error here and nothing clears it in this method.
				String lockstate=(deviceStateJSON.isNull("switch_2"))?"0":deviceStateJSON.getString("switch_2");
				if(lockstate.equals("1"))
					lockErrors.put(device.getDeviceId(), true);
			}
		} catch (Exception e) {
			Log.e("Room Lights Manager", "Failed to prepare switchstate" + e.getMessage() +e.getStackTrace());
		}
	}
	
	/**
	 * Any exception, such as a finished or null activity, is swallowed and no dialog appears.
	 */
	private void showErrorDialog(String message)
	{
		try {
			
			ContextThemeWrapper cw1=new ContextThemeWrapper( this.activity, R.style.mdialogStyle );
			AlertDialog.Builder builder = new AlertDialog.Builder(cw1);

		builder.setMessage(message).setTitle(R.string.switch_status);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// User clicked OK button
				try {
					dialog.dismiss();
				} catch (Exception e) {

				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
			}catch(Exception e){
				
			}
		}
	/**
	 * Only connection, disconnection, state-change and ready events do work; add, delete and
	 * detail events are ignored.
	 */
	private class DeviceEventListener implements DeviceStoreListener {
		@Override
		public void deviceAdded (Device device) { }
		@Override
		public void deviceConnected (final Device device) {
			// Runs on the UI thread through the stored activity, so activity must be set before
			// events arrive.
			RoomLightsManager.this.activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(snapViews.get(device.getDeviceId()) != null) {
						
						snapViews.get(device.getDeviceId()).setImageResource(android.R.drawable.presence_online);
					}
				}
			});
		}
		@Override
		public void deviceDeleted (Device device) { }
		@Override
		public void deviceDetailsChanged (Device device) { }
		@Override
		public void deviceDisconnected (final Device device) {
			RoomLightsManager.this.activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(snapViews.get(device.getDeviceId()) != null) {
						snapViews.get(device.getDeviceId()).setImageResource(android.R.drawable.presence_busy);
					}
				}
			});
			
		}
		@Override
		public void deviceStateChanged (final Device device, String oldState, final String newState) {
			// The pending command is marked COMPLETE at once on the calling thread, before the UI
			// work, so a later switchError for this device stays silent.
			if(null!=SwitchStateMap.stateMap.get(device.getDeviceId()))
				SwitchStateMap.stateMap.get(device.getDeviceId()).setProgressType(ProgressType.COMPLETE);
			handler.post(new Runnable(){					
				
				@Override
				public void run() {
				final String newStateFinal = newState;
			
				
				// Non-switch devices are ignored entirely, including the model rebuild below.
				if (device.getDeviceType().indexOf("SWITCH") < 0) {
					return;
				}
				try {
				JSONObject jsonStateObj  = new JSONObject(newStateFinal);
				
				Iterator<?> keys = jsonStateObj.keys(); 				
				while(keys.hasNext()) 
				{				
					String key = (String) keys.next();
					 
					// Keys with no registered icon under "deviceId.key" are skipped.
					if(RoomLightsManager.this.snapViews.get(device.getDeviceId() + "." + key) != null) {


						// Dimmer icons: "0" and "1" both show the off image, "2" to "6" step up
						// through five levels, and any other value leaves the image unchanged.
						if(device.getDeviceType().contains("SWITCHD")) {
							ImageView tempImgView = RoomLightsManager.this.snapViews.get(device.getDeviceId() + "." + key);
							tempImgView.setMinimumHeight(50);
							tempImgView.setMinimumWidth(80);
							if((String.valueOf(jsonStateObj.get(key))).equals("0"))
							{
								tempImgView.setImageResource(R.drawable.sw_dim_off);
							} else 
								if((String.valueOf(jsonStateObj.get(key))).equals("1")) {
									tempImgView.setImageResource(R.drawable.sw_dim_off);
								} else if((String.valueOf(jsonStateObj.get(key))).equals("2")) {
									tempImgView.setImageResource(R.drawable.sw_dim_one);
								} else if((String.valueOf(jsonStateObj.get(key))).equals("3")) {
									tempImgView.setImageResource(R.drawable.sw_dim_two);
								} else if((String.valueOf(jsonStateObj.get(key))).equals("4")) {
									tempImgView.setImageResource(R.drawable.sw_dim_three);
								} else if((String.valueOf(jsonStateObj.get(key))).equals("5")) {
									tempImgView.setImageResource(R.drawable.sw_dim_four);
								} else if((String.valueOf(jsonStateObj.get(key))).equals("6")) {
									tempImgView.setImageResource(R.drawable.sw_dim_five);
								}
						
					 } else if(device.getDeviceType().equals("SWITCHYL")){
						 if(key.equals("switch_1")){
							 ImageView tempImgView = RoomLightsManager.this.snapViews.get(device.getDeviceId() + "." + key);
							 if((String.valueOf(jsonStateObj.get(key))).equals("0"))
							 {
							 	tempImgView.setImageResource(R.drawable.ic_lock_outline_green_600_36dp);
							 }
							 else
							 {
							 	tempImgView.setImageResource(R.drawable.ic_lock_open_orange_700_36dp);
							 }
						 	}else {
						 	ImageView tempImgView = RoomLightsManager.this.snapViews.get(device.getDeviceId() + "." + key);
						 	if((String.valueOf(jsonStateObj.get(key))).equals("0"))
						 	{
						 		tempImgView.setVisibility(View.INVISIBLE);
						 		lockErrors.remove(device.getDeviceId());
						 	}else{
						 		tempImgView.setImageResource(R.drawable.ic_error_outline_red_600_36dp);
						 		tempImgView.setVisibility(View.VISIBLE);
						 		lockErrors.put(device.getDeviceId(), true);
						 	}
					 }
					 
					 
					} else {
							// All other switch types use a two-state image: "0" is off and any
							// other value is on.
							ImageView tempImgView = RoomLightsManager.this.snapViews.get(device.getDeviceId() + "." + key);
							if((String.valueOf(jsonStateObj.get(key))).equals("0"))
							{
								tempImgView.setImageResource(R.drawable.sw_sum_off);
							} else {
								tempImgView.setImageResource(R.drawable.sw_sum_on);
							}
						}
					}
				
				}
				} catch(Exception e) {
					
				}
				
				
				// Runs even if the icon updates above failed. Recording the time lets a waiting
				// SwitchActionTask see that a change arrived and skip its refresh.
				lastUpdateTime = System.currentTimeMillis();
				// A device whose location has no RoomState passes null, and prepareSwitchStates
				// fails inside its own catch.
				RoomState roomState = 	propertyState.getRoomState(propertyState.getPropertyLocationId(device.getDeviceLocation()));					
				prepareSwitchStates(roomState, device);
				inflateView(false,selectedRoomId);
				
				// The tracking entry is removed only when the dialog was showing; otherwise it
				// stays in stateMap marked COMPLETE.
				if(null!=connectionDialog&&connectionDialog.isShowing()){
					try {
						connectionDialog.dismiss();				
					} catch (Exception e) {
						connectionDialog=null;
					}
				
				
				SwitchStateMap.stateMap.remove(device.getDeviceId());
				}
				
				
				}
			});
			
		}

		@Override
		public void fireDeviceReady(Device device) {
			// A device reported ready has its current state pulled over CoAP, which feeds back
			// into deviceStateChanged if it differs.
			new DeviceRefreshTask(device).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
	}
	
	/**
	 * Sends one switch action directly to the device over CoAP, falling back to a cloud sync when
	 * the device never answers.
	 */
	private class SwitchActionTask extends AsyncTask<Void, Void, Long> { 
				Device device;
				String actionState;
				private int retryCount = 0;

				public SwitchActionTask(Device device, String resultantState2) {
					this.device = device;
					this.actionState = resultantState2;
					Log.e("SwitchActionTask", " SWitch action  task triggered for " + resultantState2);
				}
				
				

	      protected Long doInBackground(Void... none) 
	      { 
	      
				try {
					Log.e("SwitchActionTask", " Attempting to trigger switch action");
					// The action is encoded with DataControl's key before sending; 5683 is the
					// standard CoAP port.
					String encState = DataControl.encode(this.actionState,DataControl.retrieveCorrectKey());
					String ifaceUrl = "coap://" + device.getHostName() + ":5683/v1/f/setSwitch";
					sendSwitchAction(ifaceUrl, encState, 5);
				} catch (Exception error) {
					Log.e("SwitchActionTask", " Failed to set switch action" + error.getMessage());
			}
				Log.e("Discoverrer", "Recovery triggered....");
	        return 0L; 
	      } 
	      
	      /**
	       * Each attempt is a non-confirmable POST with a 500 ms timeout. retryCount persists
	       * across the recursive calls, so with retries 5 there are up to six posts 200 ms apart
	       * before falling back.
	       */
	      private void sendSwitchAction(String ifaceUrl, String encState, int retries) {
	    	  try {
	    		  
	    		  CoapClient coapClient=new CoapClient(ifaceUrl);
	    		  coapClient.useNONs();
	    		  coapClient.setTimeout((long)(500));
	    		  CoapResponse response = coapClient.post(encState, MediaTypeRegistry.TEXT_PLAIN);
	    		                
		        Log.e("SwitchActionTask", " push data invoked");
	            if(null == response) {
	            	Log.e("CALL made", "failure..calling again"+retryCount);
	            		
		            	if(retryCount++ < retries) {
		            		//let us do some retry fix with thread sleep in between
		            		try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
		            		sendSwitchAction(ifaceUrl, encState, retries);
		            	} else {
			            	// if no response came we couldn't reach the device. Updating the local values and syncing via cloud
			            	try{
			            		// Same merge as in updateNetworkSwitch: action keys overwrite the
			            		// current state and the result is stored and synced through the
			            		// cloud.
			            		JSONObject actionState = new JSONObject(this.actionState);
								JSONObject deviceState = new JSONObject(device.getDeviceState());
							 Iterator<String> keys=actionState.keys();
							 while(keys.hasNext()){
								String key=keys.next();
								deviceState.put(key,actionState.get(key));
							 }
							 this.actionState = deviceState.toString();
							}catch(Exception e){Log.e("Lightscontrl","error in json parse"+e.getMessage());}
							
			            	device.setDeviceState(this.actionState);
			            	if(null!=SwitchStateMap.stateMap.get(device.getDeviceId()))
			            		SwitchStateMap.stateMap.get(device.getDeviceId()).setProgressType(ProgressType.POSTED);
			            	ActionExecutor.execute(new DeviceSynchSetJob(device, new SynchJobListener() {
			    			
			    			@Override
			    			public void synchStarted() {
			    				
			    			}
			    			
			    			@Override
			    			public void synchCompleted(SynchReport report) {
			    				
			    			}
			    		}));
		            	}
			            	
			            } else {
			            	//just lets wait for five seconds and then check for any feedback
			            	Log.e("CALL made", "seccess");
			            	// After a reply the command waits for the device's notification. If no
			            	// state change was recorded in the last 6 seconds after a 5-second
			            	// wait, the state is pulled. Example: a change applied 2 s after
			            	// sending is about 3 s old at the check, so no pull.
			            	if(null!=SwitchStateMap.stateMap.get(device.getDeviceId()))
			            	SwitchStateMap.stateMap.get(device.getDeviceId()).setProgressType(ProgressType.WAITING_NOTIF);
			            	try {
								Thread.sleep(5*1000);
							} catch (InterruptedException e) {
								Log.e("CALL made", "error in wait thread"+e.getMessage());
							}
			            	if((System.currentTimeMillis() - lastUpdateTime) > 6*1000) {
			    				new DeviceRefreshTask(device).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			    			}
			            	// Reset so the same task instance starts a later send with a full
			            	// retry budget.
			            	retryCount=0;
			            }
	            } catch(Exception e) {
	            	
	            }
			}
	    	 
	  } 

	/**
	 * Pulls the device's current state over CoAP and, when it differs from the stored state, saves
	 * it and applies it through the same path as a pushed notification.
	 */
	private class DeviceRefreshTask extends AsyncTask<Void, Void, Long> {
		Device device;
		private int retryCount = 0;

		public DeviceRefreshTask(Device device) {
			this.device = device;
			Log.e("SwitchRefresh", "SwitchRefresh  task triggered for ");
		}


      protected Long doInBackground(Void... none) {
				try {
					Log.e("SwitchRefresh", " Attempting to trigger switch action");
					String ifaceUrl = "coap://" + device.getHostName() + ":5683/v1/f/getSwitch";
					String encState = "";
					requestDeviceState(ifaceUrl, encState, 3);
				} catch (Exception error) {
					Log.e("SwitchRefresh", " Failed to set switch action" + error.getMessage());
			}
        return 0L;
      }

      /**
       * The body is empty and the 500 ms timeout is the same; with retries 3 there are up to four
       * posts 500 ms apart, after which the task gives up with no dialog or state change.
       */
      private void requestDeviceState(String ifaceUrl, String encState, final int retries) {
    	  try {
    		  
    		  CoapClient coapClient=new CoapClient(ifaceUrl);
    		  coapClient.useNONs();
    		  coapClient.setTimeout((long)(500));
    		  final CoapResponse response = coapClient.post(encState, MediaTypeRegistry.TEXT_PLAIN);
			        



		  Log.e("SwitchRefresh", " switch data requested");
		  if (null == response) {
			Log.e("CALL SwitchRefresh", "failure..calling again" + retryCount);

			if (retryCount++ < retries) {
			  //let us do some retry fix with thread sleep in between
			  try {
				Thread.sleep(500);
			  } catch (InterruptedException e) {
				e.printStackTrace();
			  }
			  requestDeviceState(ifaceUrl, encState, retries);
			}


		  } else {
			try {
			  Log.e("CALL SwitchRefresh", "success got device data");
			  retryCount = 0;
			  String decodedResponse = DataControl.decode(response.getResponseText(), DataControl.retrieveCorrectKey());
			  JSONObject responseJSON = new JSONObject(decodedResponse);
			  // A non-null "result" in the decoded reply is treated as an error, so the state is
			  // ignored.
			  if (!responseJSON.isNull("result")) {
				Log.e("SwitchActionTask", " Failed to get switch dncr error");
				return;
			  }
			  if (responseJSON.isNull("deviceState")) {
				Log.e("SwitchActionTask", " No device state found....");
				return;
			  }

			  String deviceState = responseJSON.getString("deviceState");

			  Log.e("CALL SwitchRefresh", "success got device state");
			  // An unchanged state does nothing: no redraw, and the pending command is not marked
			  // COMPLETE.
			  if (!device.getDeviceState().equals(deviceState)) {
				// We are only getting device state. Info remains the same. So using from local copy.
				String oldState = device.getDeviceState();

				device.setDeviceState(deviceState);
				deviceGateway.getDeviceStorage().modifyDevice(device);

				// Called directly on this background thread; deviceStateChanged posts its UI work
				// to the handler itself.
				getDeviceStoreListner().deviceStateChanged(device, oldState, deviceState);

			  }
			} catch (Exception e) {
			  Log.e("CALL SwitchRefresh", "error in decryption");
			}
		  }
	    	 
			}catch(Exception e){
			}
	  }
	}

	/**
	 * Last dimmer value per switch, keyed by deviceId and switchId joined with no separator.
	 */
	private ConcurrentHashMap<String, Integer> lastDimmers = new ConcurrentHashMap<String, Integer>();

}
