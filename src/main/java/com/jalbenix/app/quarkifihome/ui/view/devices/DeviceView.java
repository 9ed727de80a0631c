/*
 * Shows one device as a row in the activity's device table and drives the adding of a discovered
 * device to the home network. The constructor inflates the row and an end-line row, fills in the
 * type icon, name and status from the Device, and hooks a click listener to the setup button. A
 * click on a discovered device passes through a confirmation and Wi-Fi, mobile data and 2.4 GHz
 * checks to startProvisioning, which shows a progress dialog, pushes Wi-Fi settings through
 * DeviceManager on a background thread and listens for the device; any other device opens
 * DeviceSetup. finishOff, reached from the store listener, and a 20 s timeout both end
 * provisioning, and the shared finished flag lets each skip its work once the other has begun.
 * update and remove change the row later through a Handler.
 */
package com.jalbenix.app.quarkifihome.ui.view.devices;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.DeviceManager;
import com.jalbenix.app.quarkifihome.activity.DeviceProgressView;
import com.jalbenix.app.quarkifihome.activity.DeviceSetup;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.network.controller.NetworkServiceActivator;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;

public class DeviceView {
    /**
     * Created anew by each startProvisioning call and used by finishOff and the timeout to show
     * status and close; it is null until the first provisioning starts.
     */
    private DeviceProgressView progressView;
    private Device device;
    /**
     * Created in startProvisioning and registered with the gateway; deviceDeleted and remove
     * unregister it from DeviceStore.
     */
    private DeviceStoreListener storeListener;
    private TableRow deviceRow;
    /**
     * The row found from the clicked setup button, taken out of listLayout when provisioning
     * starts.
     */
    private TableRow listRow;
    private TableRow endRow;
    private TableLayout listLayout;
    private LinearLayout actionLayout;
    private LinearLayout statusLayout;
    private ImageButton setupButton;
    private ItemClickListener clickListener;

    /**
     * Set by setFromDlg; when true, a click on a discovered device skips the confirmation dialog
     * and goes straight to the prerequisite checks.
     */
    boolean dialogConfirmed = false;
    private ImageView statusIcon;
    private ImageView typeIcon;
    private TextView nameView;
    private DeviceGateway gateway;
    private AppCompatActivity activity;
    /**
     * Volatile because finishOff runs on whichever thread delivers the store callback, while the
     * timeout runs on the progress dialog's handler; nothing here resets it, so a DeviceView ends
     * provisioning once.
     */
    volatile boolean finished = false;


    /**
     * Counts finishOff calls that pass the finished check; the post-increment compares the old
     * value, so the failure branch needs attempts already above maxAttempts, that is 6 or more
     * with the default of 5.
     */
    private int attempts = 0;
    private int maxAttempts = 5;

    /**
     * Detaches the click listener and takes the device row and its end-line row out of their
     * tables; both rows must still have a parent here, because each parent is cast and used
     * without a null check.
     */
    public void destroy(){
        setupButton.setOnClickListener(null);
        TableLayout view = ((TableLayout)deviceRow.getParent());
        view.removeView(deviceRow);
        view = ((TableLayout)endRow.getParent());
        view.removeView(endRow);
    }

    /**
     * After the attempt check, waits on a background thread for the device to reach storage, then
     * reports success or failure in the progress dialog and closes it.
     */
    public void finishOff(){
        if(finished) return;
        Context context = progressView.getContext();
        // Set before any work, so a second callback or the 20 s timeout in startProvisioning sees
        // it and backs off.
        finished = true;

        if(attempts++ > maxAttempts){
            // Undoes the WifiStateNotifier.release done in startProvisioning, re-initializing it
            // with its own stored context, as each ending path does.
            WifiStateNotifier.getInstance().initialize(WifiStateNotifier.getInstance().getContext());
            // The failure text is posted to the dialog's handler, and the dialog is closed 4 s
            // later; any exception from close is ignored.
            progressView.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    progressView.status("Failed to add Device .\nPlz check wifi frequency and wifi credentials settings..!!!");

                    progressView.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                progressView.close();
                            }catch(Exception exp){
                            }

                        }
                    }, 4000);

                }
            });


            return;
        }
        ActionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Asks the hosting DeviceManager to refresh its network view; any failure,
                // including the activity not being a DeviceManager, is ignored so the storage poll
                // still runs.
                try {
                    ((DeviceManager)activity).refreshNetworkView();
                }catch(Exception exp){}

                int tries = 1;
                // The lookup is by the device id, not by the text shown in the name cell.
                String did = device.getDeviceId();
                Device d =
                        StorageHandler.getInstance().getDeviceStorage().getDevice(did);
                // poll storage until the device shows up, rediscovering now and then
                while(d == null && tries++ < 140){
                    // Any exception, whether from the sleep, the rediscovery or storage, is
                    // swallowed, and the pass still counts toward the limit because tries is
                    // incremented in the loop condition.
                    try {

                        Thread.sleep(200);
                        // tries is already incremented here, so it runs from 2 to 140 and
                        // rediscovery fires at 45, 90 and 135. The loop makes at most 139 passes
                        // of 200 ms, about 28 s, plus 2 s of sleep inside each of the three
                        // refreshNetworkView calls, about 34 s in all.
                        if(tries % 45 == 0){
                            refreshNetworkView();
                        }
                        d = StorageHandler.getInstance().getDeviceStorage().getDevice(did);
                    }catch(Exception ex){

                    }
                }



                WifiStateNotifier.getInstance().initialize(WifiStateNotifier.getInstance().getContext());
                if(d != null) {
                    // The copy read from storage, not the device field, is the one given a
                    // location and saved back.
                    d.setDeviceLocation("Hall");
                    StorageHandler.getInstance().getDeviceStorage().modifyDevice(d);
                    progressView.status("Device Added Successfully..\nPlease configure it to use effectively");
                    //to show image
                    progressView.finishAppear();
                    // The success message and image stay for 2 s before close; unlike the failure
                    // paths, this close is not wrapped in a try.
                    progressView.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressView.close();
                        }
                    }, 2000);
                }else{
                    WifiStateNotifier.getInstance().initialize(WifiStateNotifier.getInstance().getContext());
                    // When the poll ends without the device, the failure text is posted to the
                    // dialog's handler, and the dialog is dismissed 3.5 s later rather than
                    // closed.
                    progressView.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            progressView.status("Failed to add Device .\nPlz check wifi frequency and wifi credentials settings!!!");
                            progressView.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        progressView.dismiss();
                                    }catch(Exception exp){
                                    }

                                }
                            }, 3500);


                        }
                    });


                }


            }
        });


    }


    /**
     * Two of the seven callbacks act: deviceAdded hands over to finishOff, and deviceDeleted
     * unregisters this listener from DeviceStore; the others are empty.
     */
    private class StoreListener implements DeviceStoreListener{
        @Override
        public void deviceAdded(Device device) {
            // Any added device triggers finishOff without comparing it to this view's device; the
            // finished flag keeps later calls from repeating the work.
            finishOff();
        }

        @Override
        public void deviceConnected(Device device) {

        }

        @Override
        public void deviceDetailsChanged(Device device) {

        }

        @Override
        public void deviceDeleted(Device device) {
            DeviceStore.getInstance().removeListener(storeListener);
        }

        @Override
        public void deviceStateChanged(Device device, String s, String s1) {

        }

        @Override
        public void fireDeviceReady(Device device) {

        }

        @Override
        public void deviceDisconnected(Device device) {

        }

    }


    /**
     * A device whose info is "DISCOVERED" gets the discovered layout and others get the listing
     * layout. The row's children are read by position 0 to 3, so both layouts must keep the type
     * icon, name, status layout and action layout in that order. The end-line row is added after
     * the device row.
     */
    public DeviceView(Device device, AppCompatActivity activity, DeviceGateway gateway){
        this.activity = activity;
        this.device = device;
        this.gateway = gateway;
        if(device.getDeviceInfo().equals("DISCOVERED")){
            deviceRow = (TableRow) LayoutInflater.from(activity).inflate(R.layout.device_discovered_layout, null);
        }else {
            deviceRow = (TableRow) LayoutInflater.from(activity).inflate(R.layout.device_listing_layout, null);
        }
        // The mobile data setting is only logged here; the setup checks use isMobileDataEnabled
        // instead.
        boolean mobileDataStatus = isMobileDataOn();
        Log.e("device con status","mobile is "+mobileDataStatus);
        TableLayout listView = activity.findViewById((R.id.devicelisting));
        listView.addView(deviceRow);
        for(int i=0; i< deviceRow.getChildCount(); i++){
            switch(i){
                case 0:{
                    this.typeIcon = (ImageView)deviceRow.getChildAt(i);
                    // The switch tests use contains, so their order matters: a longer code must
                    // come before its prefix. For example "SWITCH10" also contains "SWITCH1" and
                    // would get switch_1 if tested later. The plain "SWITCH" test catches any
                    // other switch type, and a type matching none of the tests keeps the layout's
                    // own image.
                    if(device.getDeviceType().contains("SWITCHYL")){
                        typeIcon.setImageResource(R.drawable.ic_smart_lock);
                    }
                    else if(device.getDeviceType().contains("SWITCHCT")){

                        typeIcon.setImageResource(R.drawable.ic_curtain);
                    }
                    else if(device.getDeviceType().contains("SWITCHD")){
                        typeIcon.setImageResource(R.drawable.sw_dim_five);
                    }
                    else if(device.getDeviceType().contains("SWITCHCURTAIN")){
                        typeIcon.setImageResource(R.drawable.ic_curtain);
                    }
                    else if(device.getDeviceType().contains("SWITCH10")){
                        typeIcon.setImageResource(R.drawable.switch_10);
                    }
                    else if(device.getDeviceType().contains("SWITCH8")){
                        typeIcon.setImageResource(R.drawable.switch_10);
                    }
                    else if(device.getDeviceType().contains("SWITCH7")){
                        typeIcon.setImageResource(R.drawable.switch_10);
                    }
                    else if(device.getDeviceType().contains("SWITCH6")){
                        typeIcon.setImageResource(R.drawable.switch_6);
                    }
                    else if(device.getDeviceType().contains("SWITCH5")){
                        typeIcon.setImageResource(R.drawable.switch_6);
                    }
                    else if(device.getDeviceType().contains("SWITCH4")){
                        typeIcon.setImageResource(R.drawable.switch_4);
                    }
                    else if(device.getDeviceType().contains("SWITCH2")){
                        typeIcon.setImageResource(R.drawable.switch_2);
                    }
                    else if(device.getDeviceType().contains("SWITCH1")){
                        typeIcon.setImageResource(R.drawable.switch_1);
                    }
                    else if(device.getDeviceType().contains("SWITCHMP")){
                        typeIcon.setImageResource(R.drawable.plug_blue);
                    }
                    else if(device.getDeviceType().contains("SWITCH")){
                        typeIcon.setImageResource(R.drawable.light_dash);
                    }

                    else if(device.getDeviceType().equals("MOTIONSENSOR")) {
                        typeIcon.setImageResource(R.drawable.motion_icon);
                    }
                    else if(device.getDeviceType().equals("TEMPGASSENSOR")) {
                        typeIcon.setImageResource(R.drawable.smoke_icon);
                    }
                    else if(device.getDeviceType().equals("TFSENSOR")) {
                        typeIcon.setImageResource(R.drawable.fire_on);
                    }
                    else if(device.getDeviceType().equals("SENSORBELL")) {
                        typeIcon.setImageResource(R.drawable.callingbell_normal);
                    }
                    break;
                }
                case 1:{
                    this.nameView = (TextView)deviceRow.getChildAt(i);
                    // A null name falls back to the device id; update and remove use the same
                    // fallback.
                    nameView.setText(device.getName() == null?device.getDeviceId():device.getName());
                    break;
                }
                case 2:{
                    this.statusLayout = (LinearLayout) deviceRow.getChildAt(i);
                    statusIcon = (ImageView)statusLayout.getChildAt(0);
                    // A connected device shows online; otherwise a discovered device shows offline
                    // and a listed one shows busy.
                    if(device.isConnectionState()){
                        statusIcon.setImageResource(android.R.drawable.presence_online);
                    }
                    else {
                        if(device.getDeviceInfo().equals("DISCOVERED")){
                            statusIcon.setImageResource(android.R.drawable.presence_offline);
                        }
                        else {
                            statusIcon.setImageResource(android.R.drawable.presence_busy);
                        }
                    }
                    break;
                }
                case 3:{
                    this.actionLayout = (LinearLayout) deviceRow.getChildAt(i);
                    setupButton = (ImageButton)actionLayout.getChildAt(0);
                    // The listener reads the device field when clicked, so after update replaces
                    // that field, a click follows the new device's info.
                    this.clickListener = new ItemClickListener();
                    setupButton.setOnClickListener(clickListener);
                    break;
                }
            }
        }
        this.endRow = (TableRow) LayoutInflater.from(activity).inflate(R.layout.device_listing_endline, null);
        listView.addView(endRow);
    }

    public ImageButton getSetupBtn() {
        return setupButton;
    }

    /**
     * Stops NSD service discovery with the activator's listener, ignoring any error from stopping,
     * waits 2 s and starts discovery again. It blocks the calling thread, and finishOff calls it
     * from its background poll.
     */
    public void refreshNetworkView() {
        try {
            NetworkServiceActivator.getInstance().getmNsdManager().stopServiceDiscovery(NetworkServiceActivator.getInstance().getDiscoveryListener());
        }catch(Exception exp){}

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        NetworkServiceActivator.getInstance().rediscover();
    }

    private class ItemClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // A discovered device needs confirmation, from this dialog or earlier through
            // setFromDlg, before the prerequisite checks, and cancelling does nothing; any other
            // device goes to setupDevice.
            if(device.getDeviceInfo().equals("DISCOVERED")) {
                if(dialogConfirmed){
                    checkSetupPrerequisites(v);
                }
                else{
                    ContextThemeWrapper ctw = new ContextThemeWrapper( activity, R.style.mdialogStyle );
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                    builder.setMessage(R.string.add_confirm).setTitle(R.string.add_device);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkSetupPrerequisites(v);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                }
            }
            else{
                setupDevice(v);
            }
        }
    }

    public void setFromDlg(){
        dialogConfirmed = true;
    }

    public void setupDevice(View v){
        Intent intent = new Intent(activity, DeviceSetup.class);
        Bundle bundle = new Bundle();
        // The device is passed to DeviceSetup serialized under the key "DEVICE".
        bundle.putSerializable("DEVICE", device);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Unregisters the store listener, then posts the row removal to handler, so the views are
     * touched on the Looper thread that built this view.
     */
    public void remove(final Device device){

        DeviceStore.getInstance().removeListener(storeListener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                TableLayout listView = (TableLayout) deviceRow.getParent();
                // The rows are removed only when the stored name (or the id, for a device without
                // a name) equals the text shown in the name cell.
                if((device.getName() == null ? device.getDeviceId() : device.getName()).equals(nameView.getText().toString())){
                    listView.removeView(deviceRow);
                    listView.removeView(endRow);
                }
            }
        });
    }

    /**
     * Posted to handler like remove. Unlike the constructor, a disconnected device always gets the
     * busy icon, even if its info is "DISCOVERED". The new device then replaces the field, so
     * later clicks and provisioning use it.
     */
    public void update(final Device device){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(device.isConnectionState()){
                    statusIcon.setImageResource(android.R.drawable.presence_online);
                }
                else{
                    statusIcon.setImageResource(android.R.drawable.presence_busy);

                }

                nameView.setText(device.getName() == null ? device.getDeviceId() : device.getName());
                DeviceView.this.device = device;
            }
        });
    }

    /**
     * Reads the global "mobile_data" setting, treating a missing value as 0, so it is true only
     * when the stored value is exactly 1.
     */
    private boolean isMobileDataOn() {
        ContentResolver content = activity.getContentResolver();
        int isEnabled = Settings.Secure.getInt(content,
                "mobile_data", 0);

        return (isEnabled == 1);
    }

    /**
     * On API 26 and above it asks TelephonyManager whether data is enabled; below 26, or without
     * the service, it returns false, and the mobile data check then never blocks setup.
     */
    private boolean isMobileDataEnabled(){
        Context context = activity.getApplicationContext();
        if(Build.VERSION.SDK_INT >= 26){
            TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyService != null && telephonyService.isDataEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The checks run in order and stop at the first that fails. Not being on the home Wi-Fi and
     * mobile data being on each end in an information dialog. A network not reported as 2.4 GHz
     * shows its SSID and asks for confirmation, and only Confirm starts provisioning.
     */
    private void checkSetupPrerequisites(final View v){
        if(!WifiStateNotifier.getInstance().isAtAhome()){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.wifi_setup_fail).setTitle(R.string.wifi_setup_fail_title);
            builder.setPositiveButton("OK", null);
            builder.create().show();
        }
        else if(isMobileDataEnabled()){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.mobile_setup_fail).setTitle(R.string.mobile_setup_fail_title);
            builder.setPositiveButton("OK", null);
            builder.create().show();
        }else if(!WifiStateNotifier.getInstance().is2_4g()){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(WifiStateNotifier.getInstance().getSSID()+"\nPlease confirm above Wifi supports 2.4 GHz\nQcenz device can connect to 2.4 GHz Wifi only").setTitle(R.string.freq_setup_fail_title);
            builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startProvisioning(v);
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.create().show();

        }
        else{
            startProvisioning(v);
        }
    }

    /**
     * Shows the non-cancelable progress dialog and pulls the row from the list on the calling
     * thread, while the Wi-Fi push and the timeout setup run on ActionExecutor.
     */
    private void startProvisioning(final View v){
        progressView = new DeviceProgressView();
        FragmentManager fm = activity.getSupportFragmentManager();
        progressView.show(fm, "DeviceProgress");
        progressView.setCancelable(false);

        ActionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Released before the push; finishOff and the timeout initialize it again on each
                // ending path. The 2 s sleep comes before the remote record is cleared and the
                // push starts.
                WifiStateNotifier.getInstance().release();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                // Any remote record under this device id is removed before Wi-Fi is pushed to the
                // device.
                StorageHandler.getInstance().getRemDeviceStorage().removeRemDevice(device.getDeviceId());
                ((DeviceManager)activity).pushWifiToDevice(device, DeviceView.this, progressView);

                // time out the provisioning if the device has not shown up
                final Handler dialogHandler = progressView.getHandler();
                // This is a 20 s timeout counted from after pushWifiToDevice returns. It acts only
                // if the dialog is still visible and finishOff has not started; it then marks the
                // view finished, so a later finishOff does nothing, and closes the dialog 4 s after
                // showing the failure text.
                dialogHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if(progressView != null && progressView.isVisible() && !finished) {
                            finished = true;
                            WifiStateNotifier.getInstance().initialize(WifiStateNotifier.getInstance().getContext());
                            progressView.status("Failed to add Device .\nPlz check Wifi frequency, name and password correctly configured in menu!!");
                            dialogHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressView.close();
                                }
                            }, 4000);
                        }
                    }
                }, 20000);

            }
        });
        // v is the setup button, so its parent is the action layout, and that layout's parent is
        // this view's device row.
        listRow = (TableRow) ((LinearLayout)v.getParent()).getParent();

        storeListener = new StoreListener();

        // Registration happens after the background task is started, and only when a gateway was
        // given.
        if(gateway != null) gateway.addListener(storeListener);


        listLayout = (TableLayout) listRow.getParent();
        TextView nameview = (TextView) listRow.getChildAt(1);
        String did = nameview.getText().toString();

        // The row leaves the list when provisioning starts.
        listLayout.removeView(listRow);


    }


    /**
     * Created during construction, so it posts to the Looper of the thread that builds this view;
     * remove and update rely on it to change the row views there.
     */
    final Handler handler = new Handler();
}
