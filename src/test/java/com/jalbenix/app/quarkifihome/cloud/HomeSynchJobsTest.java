package com.jalbenix.app.quarkifihome.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalbenix.app.quarkifihome.AppHost;
import com.jalbenix.app.quarkifihome.service.cloudsvc.PrefernceSynchJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SceneSynchJob;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.ui.usermgmt.control.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeSynchJobsTest {

    @Test
    public void homeRuleActionsScenesAndPreferencesAreKeptInTheCloud() throws Exception {
        CloudSetup s = new CloudSetup().start();
        CloudStandIn.UserStore store = s.cloud.store(s.userId);
        StorageHandler sh = StorageHandler.getInstance();

        // property sync at sign-in: a notification group with this phone's id names the home on both sides
        String home = sh.getPropertyStorage().getProperty("myhome").getPropertyId();
        synchronized (s.cloud) {
            assertTrue(store.properties.containsKey(home));
            assertTrue(s.cloud.notificationGroups().get(home).registrationIds.contains(UserManager.getInstance().getFirebaseId()));
        }

        // an added switch registers its on/off actions with the rule service, which syncs them
        s.discover("SWITCH1", "90210");
        AppHost.waitFor(() -> s.cloudHas("90210") && count(s, store) == 2, 20000);

        // a scene saved as SceneConfig does: unknown to the cloud, so the scene sync creates it
        sh.getSceneInfoStorage().addScene("Night", scene("Night"));
        Device member = sh.getDeviceStorage().getDevice("90210");
        member.setDeviceState("{\"switch_1\":\"1\"}");
        member.setSynchState(0);
        member.setMake("SCENE");
        sh.getSceneStorage().setDevices("Night", Collections.singletonList(member));
        run(new SceneSynchJob("SYNCH"), "Night");
        synchronized (s.cloud) {
            assertEquals("1", store.scenes.get(s.userId + "_Night").getJSONObject("deviceStates")
                    .getJSONObject("90210").getString("switch_1"));
        }
        assertEquals(1, sh.getSceneInfoStorage().getScene("Night").getSynchState());

        // deleted on the phone; a second delete is answered "not found" (status 401), which still drops the list
        run(new SceneSynchJob("DEL"), "Night");
        synchronized (s.cloud) {
            assertTrue(store.scenes.isEmpty());
        }
        sh.getSceneStorage().setDevices("Night", Collections.singletonList(member));
        run(new SceneSynchJob("DEL"), "Night");
        assertNull(sh.getSceneStorage().getDevices("Night"));

        // notification preferences saved as DeviceNotifySelection does go up; a cloud copy comes down
        sh.getJSONStorage().setStorage("NOTIF-90210", new JSONObject("{switch_1:{notif:true,highpwr:false},synchState:'LOCAL'}"));
        run(pref("NOTIF-90210"), null);
        synchronized (s.cloud) {
            assertTrue(new JSONObject(store.preferences.get("NOTIF-90210").toString()).getJSONObject("switch_1").getBoolean("notif"));
            store.preferences.put("NOTIF-90210", new JSONObject("{switch_1:{notif:false,highpwr:true}}"));
        }
        sh.getJSONStorage().setStorage("NOTIF-90210", new JSONObject("{synchState:'CLOUD'}"));
        run(pref("NOTIF-90210"), null);
        JSONObject local = sh.getJSONStorage().getStorage("NOTIF-90210");
        assertTrue(local.getJSONObject("switch_1").getBoolean("highpwr"));
        assertEquals("CLOUD", local.getString("synchState"));
    }

    static int count(CloudSetup s, CloudStandIn.UserStore store) {
        synchronized (s.cloud) {
            return (int) store.ruleActions.values().stream().filter(a -> "90210".equals(a.optString("deviceId"))).count();
        }
    }

    static Scene scene(String name) {
        Scene scene = new Scene();
        scene.setSynchState(0);
        scene.setScene(name);
        scene.setSceneId(name);
        return scene;
    }

    static PrefernceSynchJob pref(String key) {
        PrefernceSynchJob job = new PrefernceSynchJob();
        job.setSynchKey(key);
        return job;
    }

    /** Runs a job to its end on a background thread, as ActionExecutor does. */
    static void run(Runnable job, String sceneId) throws InterruptedException {
        if (sceneId != null) {
            ((SceneSynchJob) job).setSceneId(sceneId);
        }
        Thread t = new Thread(job);
        t.start();
        t.join(20000);
    }
}
