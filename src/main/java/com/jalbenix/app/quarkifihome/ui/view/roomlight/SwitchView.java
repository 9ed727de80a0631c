package com.jalbenix.app.quarkifihome.ui.view.roomlight;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.OptionDialog;
import com.jalbenix.app.quarkifihome.activity.OptionTimeDialog;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.ui.controller.roomlight.RoomLightsManager;
import com.jalbenix.app.quarkifihome.ui.controller.scene.SwitchLauncher;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.SwitchState;

import org.json.JSONObject;

/**
 * The view of one switch output, dimmer or door lock in a room panel. It binds the row layouts
 * room_lighting_panel_switch_snapshot, room_lighting_panel_dimmer_snapshot and
 * room_lighting_panel_switchyl_snapshot: the name, the on/off switch, the dimmer bar (dimmer rows
 * only), the lock icons (lock rows only), the follow and timer buttons and the timer label.
 *
 * Without a gateway set through setDevGw (the room pages) a change is sent through
 * RoomLightsManager, which shows the progress and reports errors. With one (DeviceInputAction) it
 * is sent through SwitchLauncher. A lock always goes through SwitchLauncher in lock mode, and only
 * after the user has confirmed the device credential (request code 1, see finishOff).
 */
public class SwitchView {

    /**
     * Dimmer levels run from 0 (off) to 6, the levels the snapshot images show.
     */
    private static final int DIMMER_MAX = 6;

    private SwitchState switchState;
    private Activity activity;
    private DeviceGateway devGw;

    private TextView nameView;
    private Switch toggle;
    private SeekBar dimmerBar;
    private ImageView lockStateView;
    private ImageView lockErrorView;
    private TextView followView;
    private TextView timerView;

    private final CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (lockStateView != null) {
                // The switch only asks for the lock operation; it shows the lock's state again
                // until the device reports the change.
                setChecked(!isChecked);
                startLockOperation();
            } else if (dimmerBar != null) {
                if (isChecked) {
                    int level = RoomLightsManager.getInstance().getLastDimmer(switchState.getDeviceId(), switchState.getSwitchId());
                    if (level == 0) {
                        level = DIMMER_MAX;
                    }
                    sendValue(Integer.toString(level));
                } else {
                    RoomLightsManager.getInstance().setLastDimmer(switchState.getDeviceId(), switchState.getSwitchId(), dimmerBar.getProgress());
                    sendValue("0");
                }
            } else {
                sendValue(isChecked ? "1" : "0");
            }
        }
    };

    public SwitchView(SwitchState switchState, View view) {
        this.switchState = switchState;
        this.activity = findActivity(view.getContext());

        nameView = view.findViewById(R.id.switchName);
        toggle = view.findViewById(R.id.switchToggle);
        dimmerBar = view.findViewById(R.id.dimmerLevel);
        lockStateView = view.findViewById(R.id.lockState);
        lockErrorView = view.findViewById(R.id.lockError);
        followView = view.findViewById(R.id.switchFollowButton);
        timerView = view.findViewById(R.id.switchTimer);

        nameView.setText(switchState.getSwitchName());
        if (dimmerBar != null) {
            dimmerBar.setMax(DIMMER_MAX);
            dimmerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Only the level the user lets go at is sent.
                    if (seekBar.getProgress() > 0) {
                        RoomLightsManager.getInstance().setLastDimmer(SwitchView.this.switchState.getDeviceId(),
                                SwitchView.this.switchState.getSwitchId(), seekBar.getProgress());
                    }
                    sendValue(Integer.toString(seekBar.getProgress()));
                }
            });
        }

        followView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionDialog optionDialog = new OptionDialog();
                optionDialog.setDeviceId(SwitchView.this.switchState, SwitchView.this);
                optionDialog.show(activity.getFragmentManager(), "OptionDialog");
            }
        });
        view.findViewById(R.id.switchTimerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionTimeDialog optionDialog = new OptionTimeDialog();
                optionDialog.setDeviceId(SwitchView.this.switchState, SwitchView.this);
                optionDialog.show(activity.getFragmentManager(), "OptionTimeDialog");
            }
        });

        updateSwitchView(switchState);
    }

    /**
     * Called once the user has confirmed the device credential: toggles the lock, switch_1 "0"
     * being locked and any other value open.
     */
    public void finishOff() {
        Device device = getGateway().getDeviceStorage().getDevice(switchState.getDeviceId());
        if (device == null) {
            return;
        }
        String target = switchState.getSwitchState().equals("0") ? "1" : "0";
        SwitchLauncher launcher = new SwitchLauncher(activity, getGateway());
        launcher.setLock(true);
        launcher.triggerSwitch(switchState.getSwitchId(), device, target);
    }

    /**
     * The level the rule dialogs give a dimmer: the bar's level, 0 when the row has no bar.
     */
    public int getDimmerValue() {
        if (dimmerBar == null) {
            return 0;
        }
        return dimmerBar.getProgress();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The gateway is also handed to RoomLightsManager, whose network service the rule dialogs
     * read.
     */
    public void setDevGw(DeviceGateway devGw) {
        this.devGw = devGw;
        RoomLightsManager.getInstance().setNetworkService(devGw);
    }

    /**
     * Marks the switch as following another switch or a sensor.
     */
    public void setFollow() {
        followView.setText(R.string.switch_following);
    }

    /**
     * Shows the timer start, e.g. "7:5", or clears it with "".
     */
    public void setTimer(String timer) {
        timerView.setText(timer);
    }

    public void updateSwitchView(SwitchState switchState) {
        this.switchState = switchState;
        nameView.setText(switchState.getSwitchName());
        boolean on = !switchState.getSwitchState().equals("0");
        setChecked(on);
        if (dimmerBar != null) {
            dimmerBar.setProgress(switchState.getValue());
        }
        if (lockStateView != null) {
            lockStateView.setImageResource(on ? R.drawable.ic_lock_open_orange_700_36dp : R.drawable.ic_lock_outline_green_600_36dp);
            if (RoomLightsManager.getInstance().getLockErrorMapData(switchState.getDeviceId())) {
                lockErrorView.setImageResource(R.drawable.ic_error_outline_red_600_36dp);
                lockErrorView.setVisibility(View.VISIBLE);
            } else {
                lockErrorView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private DeviceGateway getGateway() {
        return (devGw != null) ? devGw : RoomLightsManager.getInstance().getNetworkService();
    }

    /**
     * Sets the switch without sending anything.
     */
    private void setChecked(boolean checked) {
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener(toggleListener);
    }

    private void sendValue(String value) {
        String deviceId = switchState.getDeviceId();
        if (devGw == null) {
            try {
                JSONObject action = new JSONObject();
                action.put(switchState.getSwitchId(), value);
                RoomLightsManager.getInstance().showProgress(deviceId);
                RoomLightsManager.getInstance().updateNetworkSwitch(deviceId, action.toString());
            } catch (Exception e) {
                Log.e("SwitchView", "failed to send switch action" + e.getMessage());
            }
        } else {
            Device device = devGw.getDeviceStorage().getDevice(deviceId);
            if (device == null) {
                return;
            }
            SwitchLauncher launcher = new SwitchLauncher(activity, devGw);
            launcher.triggerSwitch(switchState.getSwitchId(), device, value);
        }
    }

    /**
     * Asks for the device credential first when the phone has a secure lock screen. Without one
     * the lock operation goes ahead at once.
     */
    private void startLockOperation() {
        RoomLightsManager.getInstance().setOngoingLockOperationView(this);
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                activity.getString(R.string.lock_confirm_title), switchState.getSwitchName());
        if (intent == null) {
            finishOff();
        } else {
            activity.startActivityForResult(intent, 1);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
