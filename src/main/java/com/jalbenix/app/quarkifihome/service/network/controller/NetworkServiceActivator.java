/*
 * Process-wide singleton that starts and stops local network discovery and the services that
 * depend on it. setupHandlers must run first: it acquires a Wi-Fi multicast lock, which Android
 * needs before it delivers the multicast traffic DNS-SD uses, and starts discovery of "_http._tcp"
 * services. It then starts the message receiver, the device monitor thread, six alarm managers and
 * the Wi-Fi state notifier. rediscover, releaseMcast and shutdown dereference fields that only
 * setupHandlers assigns. Resolved services are cached by name in a concurrent map.
 */
package com.jalbenix.app.quarkifihome.service.network.controller;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.network.controller.alarms.AlarmManager;
import com.jalbenix.app.quarkifihome.service.network.controller.alarms.impl.CallingBellAlarmManager;
import com.jalbenix.app.quarkifihome.service.network.controller.alarms.impl.FireAlarmManager;
import com.jalbenix.app.quarkifihome.service.network.controller.alarms.impl.GasAlarmManager;
import com.jalbenix.app.quarkifihome.service.network.controller.alarms.impl.IVFAlarmManager;
import com.jalbenix.app.quarkifihome.service.network.controller.alarms.impl.MotionAlarmManager;
import com.jalbenix.app.quarkifihome.service.network.controller.alarms.impl.TemperatureAlarmManager;
import com.jalbenix.app.quarkifihome.service.network.endpoint.DiscoveryListener;
import com.jalbenix.app.quarkifihome.service.network.endpoint.MessageReceiver;
import com.jalbenix.app.quarkifihome.service.network.endpoint.ResolutionListener;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;

import java.util.concurrent.ConcurrentHashMap;

public class NetworkServiceActivator {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static NetworkServiceActivator instance = new NetworkServiceActivator();

    private ConcurrentHashMap<String, NsdServiceInfo> serviceInfoMap;
    private WifiManager.MulticastLock multicastLock;
    private NsdManager nsdManager;
    private NsdManager.ResolveListener resolveListener;
    private NsdManager.DiscoveryListener discoveryListener;
    private NetworkMonitor networkMonitor;
    private Context currentContext;

    private NetworkServiceActivator() {
        serviceInfoMap = new ConcurrentHashMap<>();
    }

    public static NetworkServiceActivator getInstance() {
        return instance;
    }

    public Context getCurrentContext() {
        return currentContext;
    }

    public NsdManager.DiscoveryListener getDiscoveryListener() {
        return this.discoveryListener;
    }

    public NsdServiceInfo getServiceInfo(String serviceName) {
        return serviceInfoMap.get(serviceName);
    }

    public NsdManager getmNsdManager() {
        return nsdManager;
    }

    public NsdManager.ResolveListener getmResolveListener() {
        return resolveListener;
    }

    /**
     * Reuses the same discovery listener; NsdManager rejects a listener that is already in use, so
     * the earlier discovery must have stopped first.
     */
    public void rediscover() {
        nsdManager.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD
                , discoveryListener);
        Log.e("NetworkServiceActivator"
                , "discovery triggerred " + nsdManager.hashCode());
    }

    /**
     * Releases the multicast lock once, matching the single acquire in setupHandlers under
     * reference counting.
     */
    public void releaseMcast() {
        multicastLock.release();
        WifiStateNotifier.getInstance().release();
        nsdManager.stopServiceDiscovery(discoveryListener);
    }

    public void setCurrentContext(Context context) {
        this.currentContext = context;
    }

    /**
     * Stores the service info under the given service name.
     * @param serviceInfo
     *                  the service info to store; null is ignored
     */
    public void setServiceInfo(String serviceName, NsdServiceInfo serviceInfo) {
        // ConcurrentHashMap does not accept null values, hence the early return.
        if (serviceInfo == null) return;
        serviceInfoMap.put(serviceName, serviceInfo);
    }

    public void setupHandlers(final Context context) {
        // Set first so that sockets the JVM creates after this point prefer IPv4.
        System.setProperty("java.net.preferIPv4Stack" ,"true");
        currentContext = context;
        WifiManager wifi =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock =
                wifi.createMulticastLock("HeeereDnssdLock");
        if (multicastLock.isHeld()) {
            multicastLock.release();
        }
        // With reference counting on, each acquire needs its own release; releaseMcast supplies
        // the one for this acquire.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
        nsdManager = (NsdManager)
                context.getSystemService(Context.NSD_SERVICE);
        Log.e("NetworkServiceActivator", "NSD manager found with " + nsdManager.hashCode());
        resolveListener = new ResolutionListener();
        discoveryListener = new DiscoveryListener(resolveListener, nsdManager);
        nsdManager.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD
                    , discoveryListener);
        Log.e("NetworkServiceActivator", "discovery triggerred " + nsdManager.hashCode());
        // The result is discarded; the call only makes sure the store singleton exists before the
        // receiver and monitor start.
        DeviceStore.getInstance();
        MessageReceiver.getInstance().initialize(currentContext);
        networkMonitor = new NetworkMonitor();
        // As a daemon thread, the monitor does not keep the JVM alive on its own.
        networkMonitor.setDaemon(true);
        networkMonitor.setPriority(Thread.MAX_PRIORITY);
        networkMonitor.start();
        AlarmManager firAlm = FireAlarmManager.getInstance();
        AlarmManager gasAlm = GasAlarmManager.getInstance();
        AlarmManager motAlm = MotionAlarmManager.getInstance();
        AlarmManager tmpAlm = TemperatureAlarmManager.getInstance();
        AlarmManager callingBellAlm = CallingBellAlarmManager.getInstance();
        AlarmManager ivfAlm = IVFAlarmManager.getInstance();
        firAlm.initiate(currentContext);
        gasAlm.initiate(currentContext);
        motAlm.initiate(currentContext);
        tmpAlm.initiate(currentContext);
        callingBellAlm.initiate(currentContext);
        ivfAlm.initiate(currentContext);
        WifiStateNotifier.getInstance().initialize(context);
    }

    /**
     * Stops the monitor loop, then the message receiver, then releases the lock, the Wi-Fi
     * notifier and discovery.
     */
    public void shutdown() {
        networkMonitor.stopMonitor();
        MessageReceiver.getInstance().stopListening(true);
        releaseMcast();
    }

}
