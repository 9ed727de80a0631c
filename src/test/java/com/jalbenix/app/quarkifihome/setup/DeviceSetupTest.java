/*
 * Gives every test its own IR blaster, whose id is taken from the test's method name. The blaster
 * is announced with the home key, discovered, and its first state packet is awaited until the
 * stored device has an address. Tests open DeviceSetup from the device list, change the form and
 * save through the menu. They then check the stored Device, the device side's record of cloud and
 * factory reset commands, and the saved locations. Cloud mode fails for a blaster with no address
 * yet and succeeds once it has one. The other tests cover renaming with a new room and model
 * picks, refusing an empty name or the room placeholder, keeping a sensor's info after a switch,
 * keeping IV weight and threshold, and deleting on factory reset.
 */
package com.jalbenix.app.quarkifihome.setup;

import static com.jalbenix.app.quarkifihome.setup.SetupRig.dialogTitled;
import static com.jalbenix.app.quarkifihome.setup.SetupRig.stored;
import static com.jalbenix.app.quarkifihome.setup.SetupRig.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.ACSelector;
import com.jalbenix.app.quarkifihome.activity.DeviceManager;
import com.jalbenix.app.quarkifihome.activity.DeviceSetup;
import com.jalbenix.app.quarkifihome.activity.MultimediaSelector;
import com.jalbenix.app.quarkifihome.activity.ProjectorSelector;
import com.jalbenix.app.quarkifihome.activity.STBSelector;
import com.jalbenix.app.quarkifihome.activity.ScreenSelector;
import com.jalbenix.app.quarkifihome.activity.TVSelector;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.util.IRJSONHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import device.DeviceStandIn;

/** Configuring one device in DeviceSetup, with the device and cloud stand-ins running. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {
    /**
     * TestName supplies the running method's name, from which each test's device id is cut.
     */
    @Rule
    public final TestName test = new TestName();
    /**
     * JUnit builds a new instance for every test, so each test gets a fresh rig, started in start
     * and stopped in stop.
     */
    final SetupRig rig = new SetupRig();
    /** Storage outlives a test in this process: each test has a device of its own. */
    String ID;

    @Before
    public void start() throws Exception {
        // For example renamesMovesToNewRoomPicksModelsAndEnablesCloud gives "renamesM" and
        // factoryResetDeletesTheDevice gives "factoryR". The five tests give five different
        // prefixes, so devices left in storage never collide.
        ID = test.getMethodName().substring(0, 8);
        rig.start();
        // an IR blaster that already joined the home network (it holds the home key) announces itself
        rig.devices.addDevice("IRBLAST", ID, "{}", "127.0.0.1", rig.home.getKey());
        rig.devices.start();
        rig.discover(ID);
        // The device is stored right after discovery; its address only arrives with the state
        // packet below.
        assertNotNull(stored(ID));
        // its first state packet tells the app its address
        rig.devices.pushState(ID);
        // Until the host name is stored the device cannot be reached, which the cloud case in the
        // first test relies on.
        waitUntil(() -> "127.0.0.1".equals(stored(ID).getHostName()), 10000);
    }

    @After
    public void stop() {
        // Stopping after every test lets the next rig start on free ports, while storage keeps
        // earlier devices, which is why ids differ.
        rig.stop();
    }

    /** From the device list: the device's row opens its setup screen. */
    ActivityController<DeviceSetup> open() {
        return openFrom(SetupRig.openDeviceList(), ID);
    }

    /**
     * Taps the row named row, copies the intent the list started through a Parcel, and builds
     * DeviceSetup from the copy. Extras therefore have to survive parcelling. It returns only once
     * the room spinner has an adapter, so callers can select rooms at once.
     */
    static ActivityController<DeviceSetup> openFrom(DeviceManager list, String row) {
        SetupRig.tapRow(list, row);
        // the host hands the screen a parcelled copy of the intent, as Android does
        Parcel parcel = Parcel.obtain();
        shadowOf(list).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Without this loader the copy could not read back the app's own Parcelable extras.
        intent.setExtrasClassLoader(DeviceSetup.class.getClassLoader());
        ActivityController<DeviceSetup> c = Robolectric.buildActivity(DeviceSetup.class, intent).setup();
        waitUntil(() -> ((Spinner) c.get().findViewById(R.id.roomselect_spinner)).getAdapter() != null, 5000);
        return c;
    }

    /**
     * A second blaster on another address: listed before its first state packet, it is reached
     * by nothing until that packet; set up from the same list after it, it is.
     */
    @Test
    public void renamesMovesToNewRoomPicksModelsAndEnablesCloud() throws Exception {
        String second = ID + "2";
        rig.devices.addDevice("IRBLAST", second, "{}", "127.0.0.2", rig.home.getKey());
        rig.discover(second);
        Device d = stored(second);
        // Make is set to "normal" first, so a later "CLOUD" make can only come from this test's
        // save.
        d.setMake("normal");
        StorageHandler.getInstance().getDeviceStorage().modifyDevice(d);
        DeviceManager list = SetupRig.openDeviceList();
        // This form is opened before the second blaster has an address, so its cloud save has
        // nowhere to go.
        DeviceSetup early = openFrom(list, second).get();
        ((Spinner) early.findViewById(R.id.roomselect_spinner)).setSelection(1);
        ((CheckBox) early.findViewById(R.id.applycloud)).setChecked(true);
        early.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        dialogTitled(R.string.cloud_device).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The longer 15 s wait gives the failed attempt time to end in the toast.
        waitUntil(() -> "Device not reachable!!!".equals(ShadowToast.getTextOfLatestToast()), 15000);
        // Neither blaster got a cloud command: the attempt reached nothing, and the first blaster
        // was never a target.
        assertNull(rig.devices.getDevice(ID).getLastCloud());
        assertNull(rig.devices.getDevice(second).getLastCloud());

        rig.devices.pushState(second);
        waitUntil(() -> "127.0.0.2".equals(stored(second).getHostName()), 10000);
        ActivityController<DeviceSetup> c = openFrom(list, second);
        DeviceSetup setup = c.get();
        ((EditText) setup.findViewById(R.id.device_friendly_name)).setText("Den Blaster");
        // a new room through "Type your own.."
        Spinner rooms = setup.findViewById(R.id.roomselect_spinner);
        // The last entry is "Type your own..", which opens LocationDialog instead of picking a
        // room.
        rooms.setSelection(rooms.getCount() - 1);
        waitUntil(() -> setup.getFragmentManager().findFragmentByTag("LocationDialog") != null, 3000);
        DialogFragment roomDialog = (DialogFragment) setup.getFragmentManager().findFragmentByTag("LocationDialog");
        AlertDialog ad = (AlertDialog) roomDialog.getDialog();
        ((TextView) ad.findViewById(R.id.selectedlocation)).setText("Attic");
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK rebuilds the room list and selects the typed name.
        waitUntil(() -> "Attic".equals(rooms.getSelectedItem()), 5000);
        // the rebuilt list keeps its placeholder, so the first room can still be picked
        assertEquals("Select Device Location", rooms.getItemAtPosition(0));
        // each model button opens its picker (the AC one among them); the pick comes back to the form
        int[][] buttonAndPick = {{R.id.imageButtonAC, R.id.radioButtonLG}, {R.id.imageButtonmmd, R.id.radioButtonYamaha},
                {R.id.imageButtonstb, R.id.radioButtonTataSky}, {R.id.imageButtontv, R.id.radioButtonLGTV},
                {R.id.imageButtonproj, R.id.radioButtonBenq}, {R.id.imageButtonscreen, R.id.radioButtonEliteScreen}};
        Class<?>[] pickers = {ACSelector.class, MultimediaSelector.class, STBSelector.class, TVSelector.class,
                ProjectorSelector.class, ScreenSelector.class};
        for (int i = 0; i < pickers.length; i++) {
            setup.findViewById(buttonAndPick[i][0]).performClick();
            Intent next = shadowOf(setup).getNextStartedActivity();
            assertEquals(pickers[i].getName(), next.getComponent().getClassName());
            Activity picker = Robolectric.buildActivity(pickers[i].asSubclass(Activity.class), next).setup().get();
            picker.findViewById(buttonAndPick[i][1]).performClick();
            assertTrue(picker.isFinishing());
            // pause then resume brings the form back to the front as when a picker closes, so it
            // can show the pick. Only the AC label is checked on screen; the other picks are
            // checked in the saved info.
            c.pause().resume();
        }
        assertEquals("AC Model - LG", ((TextView) setup.findViewById(R.id.textViewAC)).getText().toString());
        // cloud mode, then save
        ((CheckBox) setup.findViewById(R.id.applycloud)).setChecked(true);
        setup.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        dialogTitled(R.string.cloud_device).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceStandIn.Device blaster = rig.devices.getDevice(second);
        // Both the command reaching the device and the stored make turning "CLOUD" are needed
        // before the asserts.
        waitUntil(() -> blaster.getLastCloud() != null && "CLOUD".equals(stored(second).getMake()), 10000);
        assertTrue(blaster.getLastCloud().getBoolean("isEnable"));
        // The cloud command went only to the device being saved.
        assertNull(rig.devices.getDevice(ID).getLastCloud());
        Device saved = stored(second);
        assertEquals("127.0.0.2", saved.getHostName());
        assertEquals("Den Blaster", saved.getName());
        assertEquals("Attic", saved.getDeviceLocation());
        JSONObject models = new JSONObject(saved.getDeviceInfo());
        // keys and picked are parallel. Each stored value, passed through IRJSONHelper.upmapNL,
        // must equal the label picked for that key; for example "cable" gives "Tata Sky".
        String[] keys = {"ac", "multi", "cable", "tv", "proj", "scr"};
        String[] picked = {"LG", "Yamaha", "Tata Sky", "LG TV", "Benq", "Elite Screen"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(picked[i], IRJSONHelper.upmapNL(models.getString(keys[i])));
        }
        // A room typed in the dialog is also added to location storage.
        assertTrue(StorageHandler.getInstance().getLocationStorage().getLocations().contains("Attic"));
    }

    @Test
    public void refusesAnEmptyNameAndAMissingRoom() {
        DeviceSetup setup = open().get();
        EditText name = setup.findViewById(R.id.device_friendly_name);
        Spinner rooms = setup.findViewById(R.id.roomselect_spinner);
        name.setText("");
        // A valid room is chosen so that only the empty name can fail.
        rooms.setSelection(2);
        setup.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        assertEquals("Please enter a value", String.valueOf(name.getError()));
        // a name but still the "Select Device Location" placeholder
        name.setText("Porch");
        // Position 0 is the placeholder, which counts as no room.
        rooms.setSelection(0);
        setup.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        // The name now passes, so the only error left is on the spinner's selected view.
        assertNull(name.getError());
        assertEquals("Select Device Location", String.valueOf(((TextView) rooms.getSelectedView()).getError()));
        assertFalse(setup.isFinishing());
        // Nothing was saved: the form stays open and the stored name is still the id, as set at
        // discovery.
        assertEquals(ID, stored(ID).getName());
    }

    /** A sensor set up after a two-switch device is saved with its own info, not the switch labels. */
    @Test
    public void sensorAfterASwitchKeepsItsOwnInfo() throws Exception {
        String sw = ID + "S", sensor = ID + "F";
        rig.devices.addDevice("SWITCH2", sw, "{}", "127.0.0.3", rig.home.getKey());
        rig.devices.addDevice("TFSENSOR", sensor, "{}", "127.0.0.4", rig.home.getKey());
        rig.discover(sw);
        rig.discover(sensor);
        DeviceManager list = SetupRig.openDeviceList();
        // The switch's form is opened and left unsaved, so any switch labels it builds must not
        // reach the sensor saved next.
        openFrom(list, sw);
        DeviceSetup setup = openFrom(list, sensor).get();
        ((EditText) setup.findViewById(R.id.device_friendly_name)).setText("Kitchen Fire");
        ((Spinner) setup.findViewById(R.id.roomselect_spinner)).setSelection(1);
        setup.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        waitUntil(() -> "Kitchen Fire".equals(stored(sensor).getName()), 5000);
        // A switch label key in the sensor's info would mean the switch's data leaked into it.
        assertFalse(new JSONObject(stored(sensor).getDeviceInfo()).has("switch_1"));
    }

    /** The IV sensor's stored weight and threshold are saved back as they were. */
    @Test
    public void ivSensorSavesItsStoredWeightAndThreshold() throws Exception {
        String ivf = ID + "V";
        rig.devices.addDevice("SENSORIVF", ivf, "{}", "127.0.0.5", rig.home.getKey());
        rig.discover(ivf);
        Device d = stored(ivf);
        // Weight and threshold are stored as strings. org.json's getInt reads numeric strings too,
        // so 300 and 120 compare below.
        d.setDeviceInfo("{\"weight\":\"300\",\"threshold\":\"120\"}");
        StorageHandler.getInstance().getDeviceStorage().modifyDevice(d);
        DeviceSetup setup = openFrom(SetupRig.openDeviceList(), ivf).get();
        ((Spinner) setup.findViewById(R.id.roomselect_spinner)).setSelection(1);
        setup.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        // isArmed is added by the save, so its presence shows this save finished.
        waitUntil(() -> stored(ivf).getDeviceInfo().contains("isArmed"), 5000);
        JSONObject info = new JSONObject(stored(ivf).getDeviceInfo());
        assertEquals(300, info.getInt("weight"));
        assertEquals(120, info.getInt("threshold"));
    }

    @Test
    public void factoryResetDeletesTheDevice() throws Exception {
        Device d = stored(ID);
        // The renamed device's row is found by the name "Porch" rather than by its id.
        d.setName("Porch");
        StorageHandler.getInstance().getDeviceStorage().modifyDevice(d);
        DeviceManager list = SetupRig.openDeviceList();
        SetupRig.tapRow(list, "Porch");
        // Unlike openFrom, this uses the started intent directly, without a parcel copy.
        DeviceSetup setup = Robolectric.buildActivity(DeviceSetup.class, shadowOf(list).getNextStartedActivity()).setup().get();
        waitUntil(() -> ((Spinner) setup.findViewById(R.id.roomselect_spinner)).getAdapter() != null, 5000);
        ((Spinner) setup.findViewById(R.id.roomselect_spinner)).setSelection(1);
        ((CheckBox) setup.findViewById(R.id.applyfactory)).setChecked(true);
        setup.onOptionsItemSelected(new RoboMenuItem(R.id.save_form));
        // The factory reset runs only after this dialog is confirmed.
        dialogTitled(R.string.fac_device).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the stored device and its row in the open list must be gone.
        waitUntil(() -> stored(ID) == null && SetupRig.row(list, "Porch") == null, 10000);
        // Exactly one reset reached the device, so the confirm sent a single command.
        assertEquals(1, rig.devices.getDevice(ID).getFactoryResets());
        // The deleted id is kept in the removed-device storage.
        assertNotNull(StorageHandler.getInstance().getRemDeviceStorage().getRemDevice(ID));
        assertTrue(setup.isFinishing());
    }
}
