/*
 * Renders the home screen's main card with three parts: a chart of how many connected switch
 * outputs are on, up to three scene shortcuts, and up to three switch toggles. Slots saved under
 * the "SCENE" and "SWITCH" preferences are placed first, then the empty slots are filled from
 * storage in order. init must run before refresh, setVisibility or any listener callback, because
 * it sets the gateway, activity and cardRoot that they all read. Button clicks go through one
 * CardClickListener, which uses each button's tag to choose between launching a scene and toggling
 * a switch key. Device store events rerun the percentage and, for devices already on the card,
 * redraw the switch slots.
 */
package com.jalbenix.app.quarkifihome.ui.controller.cards.impl;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.ui.controller.cards.DisplayCard;
import com.jalbenix.app.quarkifihome.ui.controller.scene.SceneLauncher;
import com.jalbenix.app.quarkifihome.ui.controller.scene.SwitchLauncher;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.PrefHandler;
import com.renretor.widgets.FitChart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseCard implements DisplayCard {

	private DeviceGateway gateway;
	private LinearLayout cardRoot;
	private Activity activity;

	/**
	 * Maps each "deviceId.stateKey" that is bound to a switch slot to its button, so
	 * refreshSwitchStates can redraw icons without binding again; updateSwitches clears it on
	 * every rebuild.
	 */
	private HashMap<String, ImageButton> switchButtons;

	/**
	 * Holds the device ids that updateSwitches has placed or tried, including fill-loop devices
	 * whose bind failed; listener callbacks use it to skip devices that are not on the card.
	 */
	private List<String> shownDeviceIds;
	private CardClickListener clickListener;
	private DeviceStoreListener listener;

	// UI elements required to update the progress chart.
	private FitChart fitChart;
	private TextView fitChartValue;

	/**
	 * Starts empty so the first computed text, even "0%", never matches and the chart is always
	 * drawn once.
	 */
	private String lastPercentText = "";

	/**
	 * Creates the listener lazily and then returns the same instance, so a caller that registers
	 * and later removes it uses one object.
	 */
	@Override
	public DeviceStoreListener getListener() {
		if (listener == null) {
			listener = new DeviceChangeListener();
		}
		return listener;
	}

	public BaseCard() {
		switchButtons = new HashMap<>();
	}

	@Override
	public void init(Activity activity, DeviceGateway gateway) {
		this.gateway = gateway;
		this.activity = activity;

		// Because a parent is passed, inflate attaches the layout to the cardholder and returns
		// that holder, so every cardRoot.findViewById below searches the whole holder.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cardRoot = (LinearLayout) inflater.inflate(R.layout.fragment_home_basecard, (LinearLayout) activity.findViewById(R.id.cardholder));

		shownDeviceIds = new ArrayList<>();

		clickListener = new CardClickListener();

		// The percentage is computed here on the calling thread; updatePercentage posts its own
		// view changes to the UI thread.
		updatePercentage();
		updateScenes();
		updateSwitches();
	}

	@Override
	public void refresh() {
		// The percentage is handed to ActionExecutor, while scenes and switches are rebuilt on the
		// calling thread right away.
		ActionExecutor.execute(new Runnable() {
			@Override
			public void run() {
				updatePercentage();
			}
		});
		updateScenes();
		// Any exception from rebuilding switches is caught and dropped, so refresh still returns
		// normally.
		try {
			updateSwitches();
		}catch (Exception ex){

		}
	}

	@Override
	public void setVisibility(boolean visible) {
		// GONE removes the whole card from the layout, while the scene and switch slots inside it
		// use INVISIBLE and keep their space.
		CardView cv = cardRoot.findViewById(R.id.basecard);
		if (visible) {
			cv.setVisibility(View.VISIBLE);
		} else {
			cv.setVisibility(View.GONE);
		}
	}

	/**
	 * Synchronized because it runs from ActionExecutor, from init and from each listener callback,
	 * and it reads and writes lastPercentText.
	 */
	private synchronized void updatePercentage() {

		float MAX_COUNT 		= 0.0f;
		float CURRENT_ON_VALUES = 0.0f;
		float FAN_PERCENTAGE 	= 0.0f;

		for(Device device:gateway.getDeviceStorage().getDevices()){
			// Only connected devices whose type contains "SWITCH", other than exactly "SWITCHYL",
			// count toward the chart.
			if (device.getDeviceType().contains("SWITCH") && !device.getDeviceType().equals("SWITCHYL") && device.isConnectionState()) {
				try {
					JSONObject switchState = new JSONObject(device.getDeviceState());
					JSONObject labels = new JSONObject(device.getDeviceInfo());
					Iterator<String> keys = switchState.keys();
					while(keys.hasNext()) {
						String key = keys.next();
						// A state key counts only when the info JSON holds a non-null label for
						// it, so unlabelled outputs are left out of both totals.
						if(!labels.isNull(key)){
							MAX_COUNT++;
							if(switchState.getString(key).equals("0")){
								//switches that are off
							}else {
								CURRENT_ON_VALUES++;
							}
						}
					}
				}catch (JSONException ex){
					Log.e("JSON erro",ex.getMessage());
				}
			}
		}

		// Lets calculate the percent.
		if(MAX_COUNT>0){
			// Example: 3 labelled keys with 2 not equal to "0" gives round(200/3) = 67; with no
			// labelled keys the value stays 0.
			FAN_PERCENTAGE = Math.round((CURRENT_ON_VALUES*100)/MAX_COUNT);
		}

		// Text is the whole percent, 0 to 100, such as "67%".
		String fitChartText = ((int)FAN_PERCENTAGE)+"%";

		// An unchanged percentage returns early, so repeated events do not post UI work.
		if (lastPercentText.equalsIgnoreCase(fitChartText)) {
			return;
		}

		lastPercentText = fitChartText;

		final float value = FAN_PERCENTAGE;
		// The chart and label are views, so they are changed on the UI thread; value and
		// fitChartText are copied into final locals for the Runnable.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The chart views are looked up again on each update rather than stored during
				// init.
				fitChart = (FitChart) cardRoot.findViewById(R.id.fitChart);
				fitChartValue = (TextView) cardRoot.findViewById(R.id.fitChartValue);

				fitChart.setMinValue(0f);
				fitChart.setMaxValue(100f);
				fitChart.setValue(value);
				fitChartValue.setText(fitChartText);

			}
		});

	}

	/**
	 * Saved scenes are bound first, and only scenes that still exist in storage count. The loop
	 * then fills the empty slots in order with stored scenes not already shown, stopping at three
	 * slots or at the end of the stored scenes.
	 */
	private void updateScenes() {
		CardView cv1 = cardRoot.findViewById(R.id.sceneone);
		CardView cv2 = cardRoot.findViewById(R.id.scenetwo);
		CardView cv3 = cardRoot.findViewById(R.id.scenethree);

		cv1.setVisibility(View.INVISIBLE);
		cv2.setVisibility(View.INVISIBLE);
		cv3.setVisibility(View.INVISIBLE);

		List<Scene> scenes = gateway.getSceneInfoStorage().getAllScenes();
		int showingScenes = 0;

		// Each saved slot uses key "0", "1" or "2" of the "SCENE" preference, and is shown only if
		// that scene id is still in storage.
		String sceneOne = PrefHandler.getInstance().read(this.activity,"SCENE", "0");
		if (sceneOne != null && gateway.getSceneInfoStorage().getScene(sceneOne) != null) {
			bindSceneOne(cv1, sceneOne);
			showingScenes++;
		}

		String sceneTwo = PrefHandler.getInstance().read(this.activity,"SCENE", "1");
		if (sceneTwo != null && gateway.getSceneInfoStorage().getScene(sceneTwo) != null) {
			bindSceneTwo(cv2, sceneTwo);
			showingScenes++;
		}

		String sceneThree = PrefHandler.getInstance().read(this.activity,"SCENE", "2");
		if (sceneThree != null && gateway.getSceneInfoStorage().getScene(sceneThree) != null) {
			bindSceneThree(cv3, sceneThree);
			showingScenes++;
		}

		// The saved ids are skipped so a scene never appears twice, even when its saved slot was
		// left empty because the scene was removed.
		int nextScene = 0;
		while (showingScenes < 3 && nextScene < scenes.size()) {
			String sceneId = scenes.get(nextScene++).getSceneId();
			if (sceneId.equals(sceneOne) || sceneId.equals(sceneTwo) || sceneId.equals(sceneThree))
				continue;

			// The first slot that is not VISIBLE is filled, so a gap left by a missing saved scene
			// is filled before later slots.
			if (cv1.getVisibility() != View.VISIBLE)
				bindSceneOne(cv1, sceneId);
			else if (cv2.getVisibility() != View.VISIBLE)
				bindSceneTwo(cv2, sceneId);
			else
				bindSceneThree(cv3, sceneId);

			showingScenes++;
		}
	}

	private void bindSceneOne(CardView cv1, String sceneId) {
		cv1.setVisibility(View.VISIBLE);
		ImageButton imgb = cardRoot.findViewById(R.id.imageButton27);
		TextView textview = cardRoot.findViewById(R.id.textView14);

		// Tagging with the bare scene id, which has no ".", makes CardClickListener treat the tap
		// as a scene launch.
		imgb.setImageResource(iconFor(sceneId));

		imgb.setTag(sceneId);
		imgb.setOnClickListener(clickListener);

		String scene = sceneId;
		// Labels longer than 7 characters are cut, so "Goodnight" shows as "Goodnig...".
		textview.setText(scene.length() > 7 ? scene.substring(0, 7) + "..." : scene);


	}

	private void bindSceneTwo(CardView cv2, String sceneId) {
		cv2.setVisibility(View.VISIBLE);

		ImageButton imgb = cardRoot.findViewById(R.id.imageButton30);
		TextView textview = cardRoot.findViewById(R.id.textView15);

		imgb.setImageResource(iconFor(sceneId));

		imgb.setTag(sceneId);
		imgb.setOnClickListener(clickListener);

		String scene = sceneId;
		textview.setText(scene.length() > 7 ? scene.substring(0, 7) + "..." : scene);
	}

	private void bindSceneThree(CardView cv3, String sceneId) {
		cv3.setVisibility(View.VISIBLE);
		ImageButton imgb = cardRoot.findViewById(R.id.imageButton32);
		TextView textview = cardRoot.findViewById(R.id.textView33);

		imgb.setImageResource(iconFor(sceneId));

		imgb.setTag(sceneId);
		imgb.setOnClickListener(clickListener);

		String scene = sceneId;
		textview.setText(scene.length() > 7 ? scene.substring(0, 7) + "..." : scene);

	}

	/**
	 * Matching ignores case and checks home, away, movie, then night, so "Movie Night" gets the
	 * movie icon; any other name falls back to the home icon.
	 */
	private int iconFor(String scene) {
		if (scene.toLowerCase().contains("home")) {
			return R.drawable.home_icon;
		} else if (scene.toLowerCase().contains("away")) {
			return R.drawable.home_leave_icon;
		} else if (scene.toLowerCase().contains("movie")) {
			return R.drawable.movie_icon;
		} else if (scene.toLowerCase().contains("night")) {
			return R.drawable.night_scene;
		} else {
			return R.drawable.home_icon;
		}
	}

	private void updateSwitches() {

		// Both lists are cleared first, so switchButtons and shownDeviceIds reflect only the slots
		// bound in this pass.
		shownDeviceIds.clear();
		switchButtons.clear();

		CardView cv1 = cardRoot.findViewById(R.id.swcard1);
		CardView cv2 = cardRoot.findViewById(R.id.swcard2);
		CardView cv3 = cardRoot.findViewById(R.id.swcard3);

		// First of all, lets hide all switch cards. when showing switches, we will
		// show them one by one.

		cv1.setVisibility(View.INVISIBLE);
		cv2.setVisibility(View.INVISIBLE);
		cv3.setVisibility(View.INVISIBLE);

		List<Device> devices = gateway.getDeviceStorage().getDevices();

		int switchesShown = 0;

		// A saved switch is stored as "deviceId.stateKey"; StringTokenizer takes the first two
		// tokens, and a missing part becomes "".
		String switchOne = PrefHandler.getInstance().read(this.activity,"SWITCH", "0");
		if (switchOne != null) {
			StringTokenizer st = new StringTokenizer(switchOne, ".");

			// With no key after the id, stateKey is "", which fails the JSON lookup in the bind
			// method, so the slot stays hidden.
			String deviceId = (st.hasMoreTokens()) ? st.nextToken() : "";
			String stateKey = (st.hasMoreTokens()) ? st.nextToken() : "";

			if (gateway.getDeviceStorage().getDevice(deviceId) != null) {

				Device d = gateway.getDeviceStorage().getDevice(deviceId);

				if (bindSwitchOne(cv1, d, stateKey)){
					cv1.setVisibility(View.VISIBLE);
					shownDeviceIds.add(deviceId);
					switchesShown++;
				}
			}
		}

		String switchTwo = PrefHandler.getInstance().read(this.activity,"SWITCH", "1");
		if (switchTwo != null) {
			StringTokenizer st = new StringTokenizer(switchTwo, ".");

			String deviceId = (st.hasMoreTokens()) ? st.nextToken() : "";
			String stateKey = (st.hasMoreTokens()) ? st.nextToken() : "";

			// Slots two and three also skip a device already shown, so one device fills at most
			// one saved slot even if two of its keys were saved.
			if (gateway.getDeviceStorage().getDevice(deviceId) != null && !shownDeviceIds.contains(deviceId)) {
				Device d = gateway.getDeviceStorage().getDevice(deviceId);

				if (bindSwitchTwo(cv2, d, stateKey)){
					cv2.setVisibility(View.VISIBLE);
					shownDeviceIds.add(deviceId);
					switchesShown++;
				}
			}
		}

		String switchThree = PrefHandler.getInstance().read(this.activity,"SWITCH", "2");
		if (switchThree != null) {
			StringTokenizer st = new StringTokenizer(switchThree, ".");

			String deviceId = (st.hasMoreTokens()) ? st.nextToken() : "";
			String stateKey = (st.hasMoreTokens()) ? st.nextToken() : "";

			if (gateway.getDeviceStorage().getDevice(deviceId) != null && !shownDeviceIds.contains(deviceId)) {
				Device d = gateway.getDeviceStorage().getDevice(deviceId);

				if(bindSwitchThree(cv3, d, stateKey)){
					cv3.setVisibility(View.VISIBLE);
					shownDeviceIds.add(deviceId);

					switchesShown++;
				}
			}
		}

		// Remaining devices are tried in storage order until three switches are counted.
		for (Device device : devices) {

			if (switchesShown == 3) {
				break;
			}

			if (shownDeviceIds.contains(device.getDeviceId())) {
				continue;
			}

			// The device is marked before binding, so a device whose bind fails is not tried again
			// in this pass.
			shownDeviceIds.add(device.getDeviceId());

            boolean showSwitchOne = false;
            boolean showSwitchTwo = false;
            boolean showSwitchThree = false;

			// The slot chosen is indexed by how many switches are already counted, and fill-loop
			// devices always use the "switch_1" key.
			if(switchesShown==0) {
                showSwitchOne = bindSwitchOne(cv1, device, "switch_1");
            }
			if(switchesShown==1) {
                showSwitchTwo = bindSwitchTwo(cv2, device, "switch_1");
            }
			if(switchesShown==2) {
                showSwitchThree = bindSwitchThree(cv3, device, "switch_1");
            }

            if (showSwitchOne || showSwitchTwo || showSwitchThree) {
                switchesShown++;
            }
		}
	}

	/**
	 * Returns false for dimmer keys, when either JSON string fails to parse or when the key is
	 * missing, and true once the slot is bound. The cv argument is not used; the caller sets visibility.
	 */
	private boolean bindSwitchOne(CardView cv, Device device, String stateKey) {

		boolean getState  = false;

		try{
			JSONObject switchState = new JSONObject(device.getDeviceState());
			JSONObject labels = new JSONObject(device.getDeviceInfo());
			// Keys containing "dimmer" are refused here; both JSON strings are parsed before this
			// check, so bad JSON also ends in false.
			if(stateKey.contains("dimmer")){
                return false;
            }
			String state = switchState.getString(stateKey);

			ImageButton imgb = cardRoot.findViewById(R.id.imageButton35);
			// The tag keeps the "deviceId.stateKey" form that the click listener and
			// refreshSwitchStates split on ".".
			imgb.setTag(device.getDeviceId()+"."+stateKey);
			switchButtons.put((device.getDeviceId()+"."+stateKey), imgb);
			imgb.setOnClickListener(clickListener);
			if (state.equals("0")) {
				imgb.setImageResource(R.drawable.fan_w_off);
			} else {
				imgb.setImageResource(R.drawable.fan_w_on);
			}

			TextView tv = cardRoot.findViewById(R.id.textView37);
			tv.setText(device.getDeviceLocation());


			TextView tv2 = cardRoot.findViewById(R.id.textView36);
			tv2.setText(labels.getString(stateKey));
			getState = true;
		}
		catch (JSONException ex){}

		return getState;
	}

	private boolean bindSwitchTwo(CardView cv, Device device, String stateKey) {

		boolean getState  = false;

		try{
			JSONObject switchState = new JSONObject(device.getDeviceState());
			JSONObject labels = new JSONObject(device.getDeviceInfo());

			if(stateKey.contains("dimmer")){
                return false;
            }
			String state = switchState.getString(stateKey);

			ImageButton imgb = cardRoot.findViewById(R.id.imageButton38);
			imgb.setTag(device.getDeviceId()+"."+stateKey);
			switchButtons.put((device.getDeviceId()+"."+stateKey), imgb);
			imgb.setOnClickListener(clickListener);
			if (state.equals("0")) {
				imgb.setImageResource(R.drawable.fan_w_off);
			} else {
				imgb.setImageResource(R.drawable.fan_w_on);
			}

			TextView tv = cardRoot.findViewById(R.id.textView40);
			tv.setText(device.getDeviceLocation());

			TextView tv2 = cardRoot.findViewById(R.id.textView39);
			tv2.setText(labels.getString(stateKey));
			getState = true;
		}
		catch (JSONException ex){}

		return getState;
	}

	private boolean bindSwitchThree(CardView cv, Device device, String stateKey) {
		boolean getState  = false;
		try{
			JSONObject switchState = new JSONObject(device.getDeviceState());
			JSONObject labels = new JSONObject(device.getDeviceInfo());
			if(stateKey.contains("dimmer")){
                return false;
            }

			String state = switchState.getString(stateKey);

			ImageButton imgb = cardRoot.findViewById(R.id.imageButton41);
			imgb.setTag(device.getDeviceId()+"."+stateKey);
			switchButtons.put((device.getDeviceId()+"."+stateKey), imgb);
			imgb.setOnClickListener(clickListener);
			if (state.equals("0")) {
				imgb.setImageResource(R.drawable.fan_w_off);
			} else {
				imgb.setImageResource(R.drawable.fan_w_on);
			}

			TextView tv = cardRoot.findViewById(R.id.textView41);
			tv.setText(device.getDeviceLocation());

			TextView tv2 = cardRoot.findViewById(R.id.textView42);
			tv2.setText(labels.getString(stateKey));
			getState = true;
		}
		catch (JSONException ex){}
		return getState;
	}

	private void refreshSwitchStates() throws JSONException {

		// Every bound switch button is redrawn from its device's current state, "0" showing the
		// off icon and any other value the on icon.
		for (String switchButtonKey : switchButtons.keySet()) {
			StringTokenizer st = new StringTokenizer(switchButtonKey, ".");

			String deviceId = (st.hasMoreTokens()) ? st.nextToken() : "";
			String stateKey = (st.hasMoreTokens()) ? st.nextToken() : "";

			ImageButton button = switchButtons.get(switchButtonKey);


			Device device = gateway.getDeviceStorage().getDevice(deviceId);
			JSONObject switchState = new JSONObject(device.getDeviceState());
			if(switchState.getString(stateKey).equals("0")){
				button.setImageResource(R.drawable.fan_w_off);

			}else{
				button.setImageResource(R.drawable.fan_w_on);

			}

		}
	}

	/**
	 * Tags without "." start a scene, and tags with "." toggle that device key; a view with no tag
	 * does nothing.
	 */
	private class CardClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {


			String deviceDataTag =(String) v.getTag();

			// Scene tags are bare scene ids, so the absence of "." is what marks a scene button.
			if (deviceDataTag != null && !deviceDataTag.contains(".")) {

				// This is scenario!
                SceneLauncher sceneLauncher = new SceneLauncher(activity, gateway);
				sceneLauncher.triggerScene(deviceDataTag);

			} else if (deviceDataTag != null) {
				StringTokenizer st = new StringTokenizer(deviceDataTag, ".");

				String deviceId = (st.hasMoreTokens()) ? st.nextToken() : "";
				String stateKey = (st.hasMoreTokens()) ? st.nextToken() : "";


				Device d = gateway.getDeviceStorage().getDevice(deviceId);
				JSONObject s = null;
				// If the state JSON fails to parse, value stays "0" and the switch is still
				// triggered with it.
				String value = "0";
				try {
					s = new JSONObject(d.getDeviceState());
					value = s.getString(stateKey);
					// The toggle is a flip: "0" becomes "1", and any other value, such as "1" or a
					// dimmer level, becomes "0".
					if (value.equals("0")) {
						value = "1";
					} else {
						value = "0";
					}

					// A "dimmer_" key that would be turned off is sent as "3" instead of "0".
					if(stateKey.contains("dimmer_") && value.equals("0")){
						value = "3";
					}
				} catch (JSONException ex) {
				}

                SwitchLauncher switchLauncher = new SwitchLauncher(activity, gateway);
				switchLauncher.triggerSwitch(stateKey, d, value);
				
			}
		}
	}

	/**
	 * The percentage is recomputed on the calling thread for every event except fireDeviceReady;
	 * switch slot work is posted to the UI thread and runs only for devices in shownDeviceIds.
	 */
	private class DeviceChangeListener implements DeviceStoreListener {

		@Override
		public void deviceAdded(Device device) {
			updatePercentage();
		}

		@Override
		public void deviceDeleted(final Device device) {
			updatePercentage();

			// Removing a shown device rebuilds all switch slots so a stored device can take its
			// place.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (shownDeviceIds.contains(device.getDeviceId())) {
						updateSwitches();
					}
				}
			});

		}

		@Override
		public void deviceDisconnected(final Device device) {
			updatePercentage();
		}

		@Override
		public void deviceConnected(final Device device) {
			updatePercentage();
		}

		@Override
		public void deviceStateChanged(final Device device, String k, String v) {
			updatePercentage();

			// A state change only swaps icons through refreshSwitchStates, with no rebind; any
			// JSON error there is dropped.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (shownDeviceIds.contains(device.getDeviceId())) {
						try {
							refreshSwitchStates();
						} catch (JSONException e) {
						}
					}
				}
			});
		}

		@Override
		public void deviceDetailsChanged(final Device device) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (shownDeviceIds.contains(device.getDeviceId())) {
						updateSwitches();
					}
				}
			});
		}

		/**
		 * Device readiness has no effect on this card.
		 */
		@Override
		public void fireDeviceReady(final Device device) {
			
		}
	}
}
