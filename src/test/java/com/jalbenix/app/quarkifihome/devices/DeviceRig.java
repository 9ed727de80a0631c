/*
 * Test helper for the device-list tests. It starts a local cloud server object and a set of
 * simulated devices, points the app at the cloud, and opens the DeviceManager screen. It plays
 * mDNS discovery by calling the app's own discovery and resolve listeners directly, and reads back
 * the device table as drawn. Call startStandIns before openDeviceList. Call openDeviceList before
 * shown or typeIcon, because both read from screen, which stays null until then. stop shuts down
 * both servers.
 */
package com.jalbenix.app.quarkifihome.devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.DeviceManager;
import com.jalbenix.app.quarkifihome.service.network.controller.NetworkServiceActivator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cloud.CloudStandIn;
import device.DeviceStandIn;

/** The host's part for the device tests: both stand-ins, the gateway, the device list screen, mDNS. */
class DeviceRig {
    final CloudStandIn cloud = new CloudStandIn();
    final DeviceStandIn devices = new DeviceStandIn();
    DeviceManager screen;

    void startStandIns() throws Exception {
        // Whatever cloud.start returns is used as the port in the base URL the app is pointed at.
        // The cloud must therefore be listening before the URL is built.
        AppHost.pointAtThisMachine("http://127.0.0.1:" + cloud.start(0));
        devices.start();
    }

    void openDeviceList() {
        // setup() takes the activity through create, start and resume. The 300 ms idle gives the
        // screen's first load time to finish before any rows are read.
        screen = Robolectric.buildActivity(DeviceManager.class).setup().get();
        AppHost.idle(300);
    }

    /** What the host does when the device announces itself: service found, then resolved. */
    void discover(String id) throws Exception {
        DeviceStandIn.Service announced = devices.service(id);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(announced.serviceName);
        info.setServiceType(announced.serviceType);
        // onServiceFound is given only a name and type, like a service that is announced but not
        // yet resolved. The same info object then gets its host and port before it goes to the
        // resolve listener.
        NetworkServiceActivator.getInstance().getDiscoveryListener().onServiceFound(info);
        info.setHost(InetAddress.getByName(announced.host));
        info.setPort(announced.port);
        NetworkServiceActivator.getInstance().getmResolveListener().onServiceResolved(info);
    }

    /** The list as shown: name of each device row mapped to its status icon's resource id. */
    Map<String, Integer> shown() {
        Map<String, Integer> rows = new LinkedHashMap<>();
        TableLayout list = screen.findViewById(R.id.devicelisting);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only table rows with exactly four children count as device rows; any other child of
            // the table is skipped. Child 1 holds the name, and child 2 is a LinearLayout whose
            // first child is the status icon. If two rows share a name, the later icon replaces
            // the earlier one but keeps the first row's position in the map.
            if (row instanceof TableRow && ((TableRow) row).getChildCount() == 4) {
                ImageView status = (ImageView) ((LinearLayout) ((TableRow) row).getChildAt(2)).getChildAt(0);
                rows.put(((TextView) ((TableRow) row).getChildAt(1)).getText().toString(),
                        shadowOf(status.getDrawable()).getCreatedFromResId());
            }
        }
        return rows;
    }

    int typeIcon(String name) {
        TableLayout list = screen.findViewById(R.id.devicelisting);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TableRow && ((TableRow) row).getChildCount() == 4
                    && ((TextView) ((TableRow) row).getChildAt(1)).getText().toString().equals(name)) {
                // Child 0 of a device row is the device-type icon.
                return shadowOf(((ImageView) ((TableRow) row).getChildAt(0)).getDrawable()).getCreatedFromResId();
            }
        }
        // Returns 0 when no row has that name; Android never assigns 0 as a resource id.
        return 0;
    }

    /** Whether the app's discovery listener is registered with the NsdManager for its service type. */
    static boolean discovering() {
        NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
        List<NsdManager.DiscoveryListener> listeners = shadowOf(nsd).getDiscoveryListeners(DeviceStandIn.SERVICE_TYPE);
        // The shadow returns null when no listener is registered for the type, so that case counts
        // as not discovering.
        return listeners != null && listeners.contains(NetworkServiceActivator.getInstance().getDiscoveryListener());
    }

    void stop() {
        devices.stop();
        cloud.stop();
    }
}
