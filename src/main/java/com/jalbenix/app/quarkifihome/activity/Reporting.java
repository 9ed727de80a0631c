/*
 * Shows a line chart of recorded states for one device channel over a chosen time window. onCreate
 * fills the channel spinner from stored devices, switch channels first and then sensor channels,
 * and records a "deviceId.channelKey" entry in commandMap for each label. Any selection on either
 * spinner calls loadReport, which turns the chosen range into start and end timestamps, shows a
 * progress dialog and runs a ReportingJob for the device id alone. The job's completion is posted
 * through handler; there the dialog is dismissed, and showReport keeps only the selected channel's
 * states and hands axis labels and values to the chart. While the dialog is showing, further
 * selections are dropped.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.cloudsvc.ReportingJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.OperationState;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.ui.controller.reporting.QLineView;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class Reporting extends AppCompatActivity {

    private Spinner switchSpinner;
    private ArrayAdapter<CharSequence> switchAdapter;
    private ArrayAdapter<CharSequence> timeAdapter;
    private Spinner timeSpinner;
    private ProgressDialog progressDialog;
    private QLineView lineView;
    /**
     * Created in onCreate, so completions posted to it run on the main thread.
     */
    private Handler handler;
    /**
     * Maps a plotted value, as text, to the label the chart popup shows for it. It is filled only
     * for switch channels and cleared before each plot.
     */
    private HashMap<String,String> popupDisplayMap = new HashMap<String,String>();
    /**
     * Maps each channel spinner label to "deviceId.channelKey". loadReport uses the first
     * dot-separated token as the device id, and showReport uses the second as the channel to plot.
     * A label built twice keeps only its last entry.
     */
    private HashMap<String,String> commandMap = new HashMap<String,String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporting);
        lineView =  (QLineView) findViewById(R.id.line_view);
        lineView.setDrawDotLine(false);//optional, whether to draw a dotted line
        lineView.setShowPopup(1);//optional, which popups to display
        handler = new Handler();
        switchSpinner = (Spinner) findViewById(R.id.switchallselect_spinner);
        timeSpinner = (Spinner) findViewById(R.id.timeselect_spinner);
        getResources();
        // An empty array, wrapped below in a new ArrayList so that each adapter gets a list that
        // accepts add(). The fixed-size list from Arrays.asList alone would throw on add.
        String[] items = new String[0];
        switchAdapter = new ArrayAdapter(this, R.layout.spinner_item,
                new ArrayList(Arrays.asList(items)));
        switchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Order matters for the spinner: switch channels are added before sensor channels.
        populateSwitches();
        populateSensors();
        switchAdapter.notifyDataSetChanged();
        switchSpinner.setAdapter(switchAdapter);
        timeAdapter = new ArrayAdapter(this, R.layout.spinner_item,
                new ArrayList(Arrays.asList(items)));
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        populateTimeRanges();
        timeAdapter.notifyDataSetChanged();
        timeSpinner.setAdapter(timeAdapter);
        // Both spinners do the same thing on selection: a change of channel or of range reloads
        // the report with the current values of both.
        switchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                loadReport();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                loadReport();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void loadReport() {
        // A selection made while a report is loading is dropped, not queued, because the dialog is
        // still showing.
        if(progressDialog != null && progressDialog.isShowing() ) {
            return;
        }
        // No selection, as when no stored device yields a channel, means there is nothing to load.
        if(switchSpinner.getSelectedItemPosition() < 0) {
            return;
        }
        String sensorSelected = switchAdapter.getItem(switchSpinner.getSelectedItemPosition()).toString();
        String deviceCommand = commandMap.get(sensorSelected);
        if(deviceCommand == null) {
            return;
        }
        // For a command such as "abc.switch_1", the first token "abc" is the device id. The
        // channel token is skipped here because the job is asked for the whole device.
        StringTokenizer st =new StringTokenizer(deviceCommand, ".");
        String deviceId = st.nextToken();
        st.nextToken();
        long endts = 0;
        long startts = 0;
        long now = System.currentTimeMillis();
        String timeRange = timeAdapter.getItem(timeSpinner.getSelectedItemPosition()).toString();
        // If the range text matches none of the cases, both timestamps stay 0 and the job is sent
        // that window.
        switch(timeRange) {
            case "Past Hour":
                endts = now;
                // One hour: 60 * 60 * 1000 = 3,600,000 ms before now.
                startts = now - (60 * 60 * 1000);
                break;
            case "Past 24 Hours":
                endts = now;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int and well inside its range.
                startts = now - (24 * 60 * 60 * 1000);
                break;
            case "Yesterday":
                now = System.currentTimeMillis();
                // endts becomes 00:00 local time today and startts 00:00 local time yesterday.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(now);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                endts = cal.getTimeInMillis();
                // Going back one calendar day, rather than subtracting 24 hours, keeps the window
                // on local midnight. On a daylight-saving change it therefore spans 23 or 25
                // hours.
                cal.add(Calendar.DAY_OF_MONTH, -1);
                startts = cal.getTimeInMillis();
                break;
            case"Last 7 Days":
                endts = now;
                // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. The int product fits, since the int
                // limit is about 2,147,000,000.
                startts = now - (7 * 24 * 60 * 60 * 1000);
                break;
        }
        // Only the device id and the window are sent; filtering to the chosen channel happens in
        // showReport.
        ReportingJob job = new ReportingJob("OPER", startts, endts, deviceId);
        // A new dialog is made for each request. Its isShowing state is what the check at the top
        // of this method reads.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Retrieving Report...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        job.setReporter(new SynchJobListener() {
            @Override
            public void synchStarted() {

            }

            @Override
            public void synchCompleted(SynchReport report) {
                // The result is handed over through handler so that the dialog and chart are
                // touched on the main thread, whatever thread reports completion.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any failure here is swallowed. The dialog is dismissed first, so a
                        // drawing failure cannot leave it up.
                        try {
                            progressDialog.dismiss();
                            //show graph
                            showReport(report.getOperationStateList());
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                });
            }
        });
        ActionExecutor.execute(job);
    }

    /**
     * Plots the states of the channel selected in the spinner, in list order, up to 42 points: a
     * point is added while count runs from 0 to 41, and the break comes after the 42nd. An empty
     * result, or one with no parseable state for the channel, shows a "no data" alert and leaves
     * the chart's data as it was.
     */
    private void showReport(List<OperationState> operationsStateList) {
        ArrayList<String> bottomTextList = new ArrayList();//x-axis coordinates
        ArrayList<Integer> random = new ArrayList<>();//data point coordinates
        //data source
        ArrayList<ArrayList<Integer>> dataList = new ArrayList<ArrayList<Integer>>();

        if(operationsStateList == null || operationsStateList.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.report_nodata).setTitle(R.string.report_title);
            builder.setPositiveButton("OK", null);
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }
        // Cleared first so that a non-switch channel is not shown with the On/Off labels from an
        // earlier switch plot; the chart held this same map object.
        lineView.setPopupDisplayMap(null);
        popupDisplayMap.clear();
        // The channel is read again from the spinner at the moment the result arrives.
        String sensorSelected = switchAdapter.getItem(switchSpinner.getSelectedItemPosition()).toString();
        String deviceCommand = commandMap.get(sensorSelected);
        if(deviceCommand == null) {
            return;
        }
        StringTokenizer st =new StringTokenizer(deviceCommand, ".");
        st.nextToken();
        String subDeviceId = st.nextToken();
        // Any channel key containing "switch", including the calling bell's "switch_1", plots 0
        // and 1 with Off and On popups.
        if(subDeviceId.contains("switch")) {
            popupDisplayMap.put("0", "Off");
            popupDisplayMap.put("1", "On");
            lineView.setPopupDisplayMap(popupDisplayMap);
        }
        int count =0;
        for(OperationState operationState : operationsStateList) {
            // The job returns states for the whole device, so entries for other channels are
            // dropped here.
            if(!operationState.getSubDeviceId().equals(subDeviceId)) {
                continue;
            }
            Date d = new Date(operationState.getEndts());
            // The x-axis label comes from the entry's end time: day, short month name and 24-hour
            // time.
            DateFormat df = new SimpleDateFormat("d MMM HH:mm");
            String dateText = df.format(d);
            // An entry whose newState does not parse as an integer is skipped.
            int state;
            try {
                state = Integer.parseInt(operationState.getNewState());
            } catch (NumberFormatException e) {
                continue;
            }
            bottomTextList.add(dateText);
            random.add(state);
            if(count > 40) {
                break;
            }
            count++;
        }
        if(bottomTextList.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.report_nodata).setTitle(R.string.report_title);
            builder.setPositiveButton("OK", null);
            builder.create().show();
            return;
        }
        // One series only, drawn in the single colour set below.
        dataList.add(random);
        lineView.setBottomTextList(bottomTextList);
        int[] ainolLineColor = {Color.parseColor("#6582d2")};
        lineView.setColorArray(ainolLineColor);
        lineView.setDataList(dataList);
    }

    private void populateTimeRanges() {
        // These texts must match the case labels in loadReport exactly; otherwise the window falls
        // back to 0 to 0.
        timeAdapter.add("Past Hour");
        timeAdapter.add("Past 24 Hours");
        timeAdapter.add("Yesterday");
        timeAdapter.add("Last 7 Days");
    }
    /**
     * Adds up to three labels for each device whose type contains SENSOR, one for each of GAS,
     * MOTION and CALLING found in the type. Each label is mapped to the device id plus a fixed
     * channel key.
     */
    private void populateSensors() {
        List<Device> deviceList = StorageHandler.getInstance().getDeviceStorage().getDevices();
        for(Device device : deviceList) {
            if(!device.getDeviceType().contains("SENSOR")) {
                continue;
            }
            if(device.getDeviceType().contains("GAS")) {
                switchAdapter.add(device.getDeviceLocation() + "-" + device.getName() + "-GasLeak");
                commandMap.put(device.getDeviceLocation() + "-" + device.getName() + "-GasLeak",device.getDeviceId() + ".gas");
            }
            if(device.getDeviceType().contains("MOTION")) {
                switchAdapter.add(device.getDeviceLocation() + "-" + device.getName() + "-Motion");
                commandMap.put(device.getDeviceLocation() + "-" + device.getName() + "-Motion",device.getDeviceId() + ".motion");
            }
            if(device.getDeviceType().contains("CALLING")) {
                switchAdapter.add(device.getDeviceLocation() + "-" + device.getName() + "-CallingBell");
                commandMap.put(device.getDeviceLocation() + "-" + device.getName() + "-CallingBell",device.getDeviceId() + ".switch_1");
            }
        }
    }

    /**
     * Adds one label per channel for each device whose type contains SWITCH; parseDeviceStates
     * records the matching commandMap entries. A type containing both SWITCH and SENSOR gets both
     * kinds of label.
     */
    private void populateSwitches() {
        List<Device> deviceList = StorageHandler.getInstance().getDeviceStorage().getDevices();
        for(Device device : deviceList) {
            if(!device.getDeviceType().contains("SWITCH")) {
                continue;
            }
            List<String> subDeviceList = parseDeviceStates(device);
            for(String subDeviceName : subDeviceList) {
                switchAdapter.add(device.getDeviceLocation() + "-" + device.getName() + "-" + subDeviceName);
            }
        }
    }

    /**
     * Reads the device info as a JSON object whose keys are channel keys and whose string values
     * are display names. For each key it records "location-name-displayName" to "deviceId.key" in
     * commandMap, in the order keys() returns. On failure the error is logged and whatever was
     * collected before it is returned, so info that is not a JSON object adds no labels.
     */
    private List<String> parseDeviceStates(Device device) {
        List<String> subDevices = new ArrayList<String>();
        String deviceInfo = device.getDeviceInfo();
        try {
            JSONObject jsonDeviceInfo = new JSONObject(deviceInfo);
            Iterator<String> kIterator = jsonDeviceInfo.keys();
            while (kIterator.hasNext()) {
                String jk = kIterator.next();
                String subDeviceName = jsonDeviceInfo.getString(jk);
                commandMap.put(device.getDeviceLocation() + "-" + device.getName() + "-" + subDeviceName,device.getDeviceId() + "." + jk);
                subDevices.add(subDeviceName);
            }
        } catch (Exception e) {
            Log.e("RuleMgr", "FAiled to parse device state");
        }
        return subDevices;
    }
}
