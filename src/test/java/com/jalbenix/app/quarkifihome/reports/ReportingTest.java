package com.jalbenix.app.quarkifihome.reports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Spinner;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.JalbenixHome;
import com.jalbenix.app.quarkifihome.activity.Reporting;
import com.jalbenix.app.quarkifihome.service.cloudsvc.RESTUtil;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Property;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.ui.controller.reporting.QLineView;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import cloud.CloudStandIn;

/** Reports: from the home's power card to the Reporting screen, charted from the cloud's state history. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    @Test
    public void past24HoursChartsAnOutputsHistoryAndNoHistoryShowsNoData() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        // start(0) binds a free port and returns it, and the app is pointed at that port on this
        // machine.
        AppHost.pointAtThisMachine("http://127.0.0.1:" + cloud.start(0));
        Context app = RuntimeEnvironment.getApplication();
        GoogleSignInApi.setAccountForRun("g-13", "ann@example.com", "Ann");
        // An ID token is taken from a Google sign-in intent and given to Firebase as a credential.
        // The wait below holds until GoogleLoginHandler has a token.
        GoogleApiClient client = new GoogleApiClient.Builder(app)
                .addApi(Auth.GOOGLE_SIGN_IN_API, GoogleLoginHandler.getInstance().getGoogleOptions(app)).build();
        String idToken = Auth.GoogleSignInApi.getSignInResultFromIntent(Auth.GoogleSignInApi.getSignInIntent(client))
                .getSignInAccount().getIdToken();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null));
        AppHost.startGateway();
        AppHost.waitFor(() -> GoogleLoginHandler.getInstance().getToken() != null, 5000);
        StorageHandler storage = StorageHandler.getInstance();
        storage.getWifiHandler().setWifi(new WiFiConnectionInfo("HomeNet", "secret"));
        Property home = new Property();
        home.setPropertyId("home-13");
        // The stored WiFi and the property "home-13" make up the home. The devices built below
        // carry the same property id.
        storage.getPropertyStorage().setProperty("myhome", home);
        storage.getDeviceStorage().addDevice(device("130001", "SWITCH2", "{\"switch_1\":\"Lamp\",\"switch_2\":\"Fan\"}"));
        storage.getDeviceStorage().addDevice(device("130002", "MOTIONSENSOR", "{}"));

        // the app keeps both devices in the cloud; then the switch's states reach it over time, as
        // another phone of this user posts them
        String userId = GoogleLoginHandler.getInstance().getUserId();
        // Up to 20 s is allowed for the app's sync to place both devices in this user's cloud
        // store.
        AppHost.waitFor(() -> {
            synchronized (cloud) {
                return cloud.store(userId).devices.keySet().containsAll(Arrays.asList("130001", "130002"));
            }
        }, 20000);
        // The states are single-quoted JSON, which org.json's JSONObject accepts. Each is posted
        // as a SET with the user's id and current token, and the next waits a second.
        for (String state : new String[] {"{switch_1:'1',switch_2:'0'}", "{switch_1:'0',switch_2:'1'}"}) {
            RESTUtil.sendPostRequest("https://api.cloud-service.example/api/device", new JSONObject()
                    .put("userId", userId).put("token", GoogleLoginHandler.getInstance().getToken()).put("action", "SET")
                    .put("device", new JSONObject().put("deviceId", "130001").put("deviceState", new JSONObject(state)))
                    .toString());
            AppHost.idle(1000);
        }
        List<String> labels = new ArrayList<>();
        synchronized (cloud) {
            // Only the switch's records are kept. Its time is cut to whole seconds (1234567
            // becomes 1234000) and formatted "d MMM HH:mm", the form the chart's labels are
            // compared in.
            for (CloudStandIn.StateRecord r : cloud.store(userId).stateHistory) {
                if (r.deviceId.equals("130001")) {
                    labels.add(new SimpleDateFormat("d MMM HH:mm").format(new Date(r.time / 1000 * 1000)));
                }
            }
        }

        // the home's power card opens the report screen
        Activity dashboard = Robolectric.buildActivity(JalbenixHome.class).setup().get();
        // The power card is built after the home loads its devices, so the button is polled for up
        // to 10 s.
        AppHost.waitFor(() -> dashboard.findViewById(R.id.button8) != null, 10000);
        dashboard.findViewById(R.id.button8).performClick();
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Reporting.class.getName(), opened.getComponent().getClassName());
        // Reporting is built from the intent the card started, so it gets the same extras.
        Reporting reporting = Robolectric.buildActivity(Reporting.class, opened).setup().get();
        Spinner outputs = reporting.findViewById(R.id.switchallselect_spinner);
        // Each label is location, device name and output name. The switch's outputs come from its
        // info, Lamp and Fan, and the sensor shows as Motion.
        assertEquals(Arrays.asList("Hall-Hall 130001-Lamp", "Hall-Hall 130001-Fan", "Hall-Hall 130002-Motion"),
                Arrays.asList(outputs.getItemAtPosition(0), outputs.getItemAtPosition(1), outputs.getItemAtPosition(2)));

        // the Lamp over the past 24 hours: off, on, off, at the times the cloud received them
        select(reporting, R.id.timeselect_spinner, 1);
        select(reporting, R.id.switchallselect_spinner, 0);
        QLineView chart = reporting.findViewById(R.id.line_view);
        // The canvas takes the chart's laid-out size. Bitmap.createBitmap throws on a zero width
        // or height, so the chart must already be laid out.
        Drawn drawn = new Drawn(chart.getWidth(), chart.getHeight());
        chart.draw(drawn);
        assertEquals(3, drawn.dots.size());
        List<String> expected = new ArrayList<>(labels);
        expected.addAll(Arrays.asList("Off", "On", "Off"));
        // Texts are compared in draw order: the time labels from the history first, then the state
        // labels.
        assertEquals(expected, drawn.texts);
        // Index 1 of a dot is its y. Both Off dots share a height, the On dot sits higher (smaller
        // y), and the first two dots move right in time.
        float off = drawn.dots.get(0)[1];
        assertEquals(off, drawn.dots.get(2)[1], 0.01);
        assertEquals(true, drawn.dots.get(1)[1] < off && drawn.dots.get(0)[0] < drawn.dots.get(1)[0]);

        // the motion sensor has no state history in the cloud
        select(reporting, R.id.switchallselect_spinner, 2);
        // The sensor has no history in the cloud, so an alert with the report_nodata text is
        // expected.
        assertEquals(reporting.getString(R.string.report_nodata),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // "Yesterday" asks the cloud for the previous day between local midnights
        TimeZone zone = TimeZone.getDefault();
        try {
            // The zone is set for the request built below and put back in the finally block, so
            // later tests keep their default zone.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // select first waits for the latest dialog to be hidden, so the open no-data alert is
            // dismissed before the next choice.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            select(reporting, R.id.switchallselect_spinner, 0);
            select(reporting, R.id.timeselect_spinner, 2);
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            String asked = null;
            // The last request containing DEVICE_OPERATION is the one made for Yesterday. Its JSON
            // body starts after the first space.
            for (String r : cloud.requests()) {
                if (r.contains("DEVICE_OPERATION")) {
                    asked = r;
                }
            }
            JSONObject window = new JSONObject(asked.substring(asked.indexOf(' ') + 1));
            // Both bounds are local midnights in seconds: endTime is today's and startTime is one
            // day earlier, for example 18:30 UTC on the two previous days in Kolkata.
            assertEquals(midnight.getTimeInMillis() / 1000, window.getLong("endTime"));
            midnight.add(Calendar.DAY_OF_MONTH, -1);
            assertEquals(midnight.getTimeInMillis() / 1000, window.getLong("startTime"));
        } finally {
            TimeZone.setDefault(zone);
        }
        cloud.stop();
    }

    /** Picks a spinner item the way a tap does, then waits for the report's progress dialog to go. */
    static void select(Reporting reporting, int spinnerId, int position) {
        // Any earlier dialog must be gone first, so the dialog read after the selection is the one
        // this choice opened.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 10000);
        Spinner spinner = reporting.findViewById(spinnerId);
        spinner.setSelection(position);
        // The listener is also called directly so the report reacts at once, with the position
        // used as the row id.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        Dialog progress = ShadowDialog.getLatestDialog();
        AppHost.waitFor(() -> !progress.isShowing(), 10000);
        // A short idle lets the screen finish updating after the progress dialog closes.
        AppHost.idle(100);
    }

    static Device device(String id, String type, String info) {
        Device device = new Device();
        device.setDeviceId(id);
        device.setDeviceType(type);
        device.setHostName("127.0.0." + (id.charAt(5) - '0'));
        device.setName("Hall " + id);
        device.setDeviceLocation("Hall");
        device.setDeviceInfo(info);
        // Switch types start with both outputs "0". Every other type starts with an empty JSON
        // state.
        device.setDeviceState(type.startsWith("SWITCH") ? "{\"switch_1\":\"0\",\"switch_2\":\"0\"}" : "{}");
        device.setPropertyId("home-13");
        return device;
    }

    /** A canvas that keeps the texts and dots a view draws on it. */
    static class Drawn extends Canvas {
        /**
         * Texts are kept in the order the view draws them.
         */
        final List<String> texts = new ArrayList<>();
        /**
         * Each dot is kept as its centre, x at index 0 and y at index 1, and the radius is
         * dropped.
         */
        final List<float[]> dots = new ArrayList<>();

        Drawn(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Only this drawText overload and drawCircle are recorded, and neither draws anything
            // onto the bitmap.
            texts.add(text);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            dots.add(new float[] {cx, cy});
        }
    }
}
