package com.jalbenix.app.quarkifihome.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.SplashHandler;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.ui.usermgmt.impl.GoogleLoginHandler;
import com.jalbenix.app.quarkifihome.util.DataControl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import cloud.CloudStandIn;
import device.DeviceStandIn;

/**
 * Voice commands from the home bottom bar, the rooms and room screens' buttons and the scenes screen's
 * bottom bar, at home with a signed-in user: a 2-switch in the Hall ("Hall Light", "Fan") and one in the
 * Bedroom ("Lamp", "Fan") on the device stand-in, and the scene "Movie".
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {
    static final String HALL = "100001";
    static final String BEDROOM = "100002";
    final CloudStandIn cloud = new CloudStandIn();
    final DeviceStandIn devices = new DeviceStandIn();
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void spokenCommandsSwitchNamedOutputsAndStartScenes() throws Exception {
        setUpHome();
        // The splash screen is driven as on a real start, and next builds whatever it starts.
        Activity home = next(Robolectric.buildActivity(SplashHandler.class).setup().get());
        BottomNavigationView bar = home.findViewById(R.id.bottom_navigation);

        // English; the first alternative names the Fan of both devices and is passed over.
        bar.setSelectedItemId(R.id.tab_voice);
        hear(home, "turn on fan", "turn on hall light");
        // Hall switch_1 must turn on, while both Fans stay at "0".
        AppHost.waitFor(() -> "1".equals(state(HALL, "switch_1")), 15000);
        assertEquals("0", state(HALL, "switch_2"));
        assertEquals("0", state(BEDROOM, "switch_2"));

        bar.setSelectedItemId(R.id.tab_rooms);
        Activity rooms = next(home);
        // The floating button opens the voice dialog that hear waits for.
        rooms.findViewById(R.id.floatingActionButton).performClick();
        hear(rooms, "hall light band karo");
        // The wait expects this phrase to turn Hall switch_1 back to "0".
        AppHost.waitFor(() -> "0".equals(state(HALL, "switch_1")), 15000);

        bar.setSelectedItemId(R.id.tab_scenes);
        Activity scenes = next(home);
        ((BottomNavigationView) scenes.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_voice);
        hear(scenes, "activate movie scene");
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Movie's only member sets Hall switch_2 to 1, and the Bedroom device must stay untouched.
        AppHost.waitFor(() -> "1".equals(state(HALL, "switch_2")), 15000);
        assertEquals("0", state(BEDROOM, "switch_2"));

        // A label renamed in the store, as device setup saves it, is heard by its new name.
        Device bedroom = StorageHandler.getInstance().getDeviceStorage().getDevice(BEDROOM);
        // Bedroom switch_1 is renamed to "Desk Lamp", and idle(300) gives the rooms screen time to
        // take up the update.
        bedroom.setDeviceInfo("{\"switch_1\":\"Desk Lamp\",\"switch_2\":\"Fan\"}");
        DeviceStore.getInstance().updateDevice(bedroom);
        AppHost.idle(300);
        ViewGroup roomCards = rooms.findViewById(R.id.mainroomsholder);
        for (int i = 0; i < roomCards.getChildCount(); i++) {
            ViewGroup card = (ViewGroup) roomCards.getChildAt(i);
            // Each room card has the room name as its second child and a clickable first child;
            // only the Bedroom card is tapped.
            if ("Bedroom".contentEquals(((TextView) card.getChildAt(1)).getText())) {
                card.getChildAt(0).performClick();
            }
        }
        Activity room = next(rooms);
        // The room screen gets its room through the "location" extra.
        assertEquals("Bedroom", room.getIntent().getStringExtra("location"));
        room.findViewById(R.id.floatingActionButton).performClick();
        // "desk lamp" exists only under the new label, so switch_1 turning on shows the rename was
        // heard.
        hear(room, "switch on desk lamp");
        AppHost.waitFor(() -> "1".equals(state(BEDROOM, "switch_1")), 15000);
        devices.stop();
        cloud.stop();
    }

    /** The recognizer the voice dialog started hears the given alternatives. */
    static void hear(Activity screen, String... texts) {
        // hear waits until both the dialog fragment and a recognizer exist; triggering results any
        // earlier would hit a null recognizer.
        AppHost.waitFor(() -> ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag("dialogVoiceRecognizer") != null && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, 5000);
        Bundle results = new Bundle();
        // Alternatives are passed in the given order, with the first taken as the recognizer's
        // best guess.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        ((ShadowSpeechRecognizer) Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())).triggerOnResults(results);
        // The reset clears the latest recognizer, so the next hear waits for a new one instead of
        // answering this one again.
        ShadowSpeechRecognizer.reset();
    }

    String state(String id, String key) {
        try {
            // A key missing from the state reads as "", which never matches the "0" or "1" a wait
            // expects.
            return new JSONObject(devices.getDevice(id).getState()).optString(key);
        } catch (Exception e) {
            // The JSON parsing exception is checked, so it is rethrown unchecked, which lets state
            // be called inside the waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    static Activity next(Activity from) {
        // 600 ms on the main looper lets delayed starts come due before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The target class is loaded by the name in the intent's component and must be an
            // Activity subclass.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // Gives background work started by the new screen time to run before the test uses it.
            AppHost.idle(300);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The phone at home: signed in, on the home WiFi, microphone allowed, a recognizer installed. */
    void setUpHome() throws Exception {
        AppHost.pointAtThisMachine("http://127.0.0.1:" + cloud.start(0));
        // One key is shared by both devices and is also stored as the home key.
        String key = DataControl.generatekey();
        devices.addDevice("SWITCH2", HALL, "{\"switch_1\":\"0\",\"switch_2\":\"0\"}", "127.0.0.1", key);
        devices.addDevice("SWITCH2", BEDROOM, "{\"switch_1\":\"0\",\"switch_2\":\"0\"}", "127.0.0.2", key);
        devices.start();
        AppHost.connectWifi("HomeNet");
        // The microphone permission is granted up front, so voice input is not held up by it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "host.speech";
        recognizer.serviceInfo.name = "host.speech.Recognizer";
        // A query for RecognitionService.SERVICE_INTERFACE, the kind
        // SpeechRecognizer.isRecognitionAvailable makes, now finds this recognition service.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);

        AppHost.signIn("g-7", "ann@example.com", "Ann");
        AppHost.startGateway();
        AppHost.storeHome(key);
        StorageHandler storage = StorageHandler.getInstance();
        storage.getDeviceStorage().addDevice(device(HALL, "127.0.0.1", "Hall", "{\"switch_1\":\"Hall Light\",\"switch_2\":\"Fan\"}"));
        storage.getDeviceStorage().addDevice(device(BEDROOM, "127.0.0.2", "Bedroom", "{\"switch_1\":\"Lamp\",\"switch_2\":\"Fan\"}"));
        Scene movie = new Scene("Movie", "Movie");
        // The scene is stored with the LOCAL synch state.
        movie.setSynchState(Scene.LOCAL);
        storage.getSceneInfoStorage().addScene("Movie", movie);
        Device member = device(HALL, "127.0.0.1", "Hall", "{\"switch_1\":\"Hall Light\",\"switch_2\":\"Fan\"}");
        member.setMake("SCENE");
        // Marked with make SCENE, the member carries the target state that activation must apply:
        // switch_1 off and switch_2 on.
        member.setDeviceState("{\"switch_1\":\"0\",\"switch_2\":\"1\"}");
        storage.getSceneStorage().setDevices("Movie", new ArrayList<>(Collections.singletonList(member)));
        // setUpHome returns only once sign-in has produced a token.
        AppHost.waitFor(() -> GoogleLoginHandler.getInstance().getToken() != null, 5000);
    }

    static Device device(String id, String host, String room, String info) {
        return AppHost.homeDevice(id, "SWITCH2", host, room, info, "{\"switch_1\":\"0\",\"switch_2\":\"0\"}");
    }
}
