/*
 * Bound Android service that starts the app's background subsystems and then acts as a facade over
 * them. onCreate hands one task to ActionExecutor, which initializes storage, message handling,
 * timed rules, the rule service and the network handlers, in that order. After those steps it
 * refreshes the login token and registers sync listeners. Clients bind and get MyBinder, whose
 * getService blocks until StorageHandler's migration flag clears. The clients then reach storage
 * objects, DeviceStore listeners and NSD discovery through this class. All working state lives in
 * those singletons rather than in the service, and onDestroy shuts the network activator down.
 */
package com.jalbenix.app.quarkifihome.service.gateway;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchManager;
import com.jalbenix.app.quarkifihome.service.dao.DeviceStorage;
import com.jalbenix.app.quarkifihome.service.dao.EventRulesStorage;
import com.jalbenix.app.quarkifihome.service.dao.PropertyStorage;
import com.jalbenix.app.quarkifihome.service.dao.SceneInfoStorage;
import com.jalbenix.app.quarkifihome.service.dao.SceneStorage;
import com.jalbenix.app.quarkifihome.service.dao.TimedRulesStorage;
import com.jalbenix.app.quarkifihome.service.dao.WifiHandler;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.network.controller.NetworkServiceActivator;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.service.rulesvc.msg.MessageHandler;
import com.jalbenix.app.quarkifihome.service.rulesvc.timedrules.TimedRulesHandler;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;

public class DeviceGateway extends Service{

    /**
     * One binder instance is created with the service and returned for every bind.
     */
    private final IBinder binder= new MyBinder();


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // The application context, not the service itself, is what the initializers receive.
        Context context = this.getApplicationContext();
        // onCreate returns without waiting, so the initialization below may still be running when
        // a client binds; within the task the steps run strictly in the order written.
        ActionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                StorageHandler.getInstance().initialize(context);
                MessageHandler.getInstance().init();
                TimedRulesHandler.getInstance().init(context);
                RuleSvcManager.getInstance().initialize();
                NetworkServiceActivator.getInstance().setupHandlers(context);
                // The token refresh only happens when the user handler already reports a non-null
                // user id; otherwise it is skipped and sync listeners are still added.
                if(UserManager.getInstance().getHandler().getUserId()!=null){
                    UserManager.getInstance().getHandler().refreshToken(true);
                }
                SynchManager.getInstance().addListeners();
            }
        });
    }

    /**
     * Any exception thrown by stopServiceDiscovery reaches the caller here, unlike
     * refreshNetworkView, which swallows it.
     */
    public void stopDiscovery(){
        NetworkServiceActivator.getInstance().getmNsdManager().stopServiceDiscovery(NetworkServiceActivator.getInstance().getDiscoveryListener());
    }

    public void startDiscovery(){
        NetworkServiceActivator.getInstance().rediscover();
    }

    /**
     * Blocks the calling thread for about six seconds between stopping and restarting discovery,
     * so calling it from the main thread stalls the UI for that long.
     */
    public void refreshNetworkView() {

        // A failed stop is ignored on purpose, so rediscover still runs even when no discovery was
        // active.
        try {
            NetworkServiceActivator.getInstance().getmNsdManager().stopServiceDiscovery(NetworkServiceActivator.getInstance().getDiscoveryListener());
        }
        catch (Exception e){

        }

        // A fixed 6000 ms pause separates stop from restart; an interrupt ends the wait early and
        // is otherwise ignored.
        try { Thread.sleep(6000); } catch(InterruptedException ie){}


        NetworkServiceActivator.getInstance().rediscover();
    }

    @Override
    public void onDestroy() {
        NetworkServiceActivator.getInstance().shutdown();
    }


    public void addListener(DeviceStoreListener listener){
        DeviceStore.getInstance().addListener(listener);
    }

    public void removeListener(DeviceStoreListener listener){
        DeviceStore.getInstance().removeListener(listener);
    }

    /**
     * Passes the device together with its own isConnectionState flag, so the caller must set that
     * flag on the device before calling.
     */
    public void upDateConnectionState(Device deviceEntity){
        DeviceStore.getInstance().fireDeviceConnectionListeners(deviceEntity,deviceEntity.isConnectionState());
    }
    public void modifyDevice(Device deviceEntity){
        DeviceStore.getInstance().updateDevice(deviceEntity);
    }
    /**
     * Each storage getter below asks StorageHandler on every call rather than caching, so it
     * returns whatever StorageHandler holds at that moment.
     */
    public DeviceStorage getDeviceStorage(){
        return StorageHandler.getInstance().getDeviceStorage();
    }

    public WifiHandler getWifiHandler(){
        return StorageHandler.getInstance().getWifiHandler();
    }

    public PropertyStorage getPropertyStorage(){return StorageHandler.getInstance().getPropertyStorage();}

    public SceneStorage getSceneStorage(){return StorageHandler.getInstance().getSceneStorage();}

    public SceneInfoStorage getSceneInfoStorage(){return StorageHandler.getInstance().getSceneInfoStorage();}

    public EventRulesStorage getEventRuleStorage(){return StorageHandler.getInstance().getEventRulesStorage();}
    public TimedRulesStorage getTimedRulesStorage(){return StorageHandler.getInstance().getTimedRulesStorage();}

    public LocationBuilder getLocationBuilder(){return LocationBuilder.getInstance();}

    public RuleSvcManager getRuleManager() {return RuleSvcManager.getInstance();}
    public SynchManager getSynchManager() {return SynchManager.getInstance();}

    public class MyBinder extends Binder{
        public DeviceGateway getService(){

            // Waits until the storage migration has finished before handing out the service.
            try {
                // This 200 ms pause happens on every getService call, even when no migration is
                // running.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            // Polls every 100 ms with no time limit; interrupts are swallowed, so the caller stays
            // blocked until migrationProcessOn reads false.
            while(StorageHandler.getInstance().migrationProcessOn){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            return DeviceGateway.this;
        }
    }

}
