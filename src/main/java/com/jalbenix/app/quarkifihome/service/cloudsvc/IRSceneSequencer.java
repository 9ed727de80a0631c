/*
 * Builds one IR scene step from a command spinner and a delay spinner and hands it back through
 * the static IRBlastConfHolder. onCreate clears the holder, reads the scene, device, label and IR
 * target extras, then fills the spinners. The command list depends on the target: fixed AC
 * temperatures, a single WAIT_TIME entry, or button ids read from the label's JSON. The add button
 * turns the current selection into a step string, keeps it in steps and shows it as a table row
 * with a delete button. Saving joins the steps, writes them with the ids into the holder and
 * closes the screen, while the home button closes it with the holder left as onCreate cleared it.
 */
package com.jalbenix.app.quarkifihome.service.cloudsvc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.util.IRBlastConfHolder;
import com.jalbenix.app.quarkifihome.util.IRJSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IRSceneSequencer extends AppCompatActivity {


    /**
     * Device label from the intent; it is passed through IRJSONHelper.remapNL both to name the AC
     * in acMake steps and to pick the JSON that lists the buttons.
     */
    private String label;
    /**
     * IR target type; "ac" and "tmr" get their own command lists and encodings, and any other
     * value takes commands from the label's JSON. It must be non-null because setupSpinners and
     * addStep call equals on it.
     */
    private String irTarget;
    private String sceneId;
    private String deviceId;
    private TableLayout sequenceTable;
    /**
     * Encoded step strings in add order; each table row keeps its own string so its delete button
     * can remove it from here.
     */
    private List<String> steps;
    private Spinner delaySpinner;
    private Spinner commandSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared first so that closing without saving leaves no earlier multiConf, ids or trigger
        // in the shared holder.
        IRBlastConfHolder.clear();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_irscene_sequencer);
         sequenceTable  = (TableLayout)findViewById(R.id.seqtable);
        Intent receivedDataIntent = getIntent();
        this.sceneId = receivedDataIntent.getStringExtra("sceneId");
        this.deviceId = receivedDataIntent.getStringExtra("deviceId");
        this.label = receivedDataIntent.getStringExtra("label");
        // irTarget has to be read before setupSpinners runs, because that method branches on it.
        this.irTarget = receivedDataIntent.getStringExtra("irtarget");
        this.steps = new ArrayList<>();
        setupSpinners();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.form_actions, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home: {
                this.finish();
                break;
            }

            case R.id.save_form: {
                // steps are joined with '*' into a single configuration string
                String conf = "";
                // Each step is lower-cased, so a step such as "acMake:x:false:22-2" is saved as
                // "acmake:x:false:22-2"; an empty steps list saves an empty string.
                for (String step : steps){
                    if (conf.equals("")){
                        conf+=step.toLowerCase();
                    }else{
                        conf+="*"+step.toLowerCase();

                    }
                }
                // Results go to static fields rather than an activity result, for whatever reads
                // IRBlastConfHolder after this screen finishes.
                IRBlastConfHolder.multiConf = conf;
                IRBlastConfHolder.deviceId = deviceId;
                IRBlastConfHolder.sceneId = sceneId;
                IRBlastConfHolder.trig = irTarget;
                IRSceneSequencer.this.finish();

                break;
            }
        }
        return true;
    }


    /**
     * Encodes the selected command and delay as "<command part>-<delay>", appends it to steps and
     * adds a visible row plus a spacer row for it.
     */
    private void addStep() {
        String command = (String) this.commandSpinner.getSelectedItem();
        String delay = (String) this.delaySpinner.getSelectedItem();

        // Index 0 of the command list is the "Command" placeholder, so nothing is added until a
        // real command is chosen.
        if (command.contains("Command") || delay.contains("Delay")){
            return;
        }

        String conf = "";
        // AC ON choices become acMake:<label>:false:<temp>; for example "ON-22 Deg" gives
        // acMake:<label>:false:22.
        if (this.irTarget.equals("ac")&&command.contains("ON")){
            conf= "acMake:"+IRJSONHelper.remapNL(this.label)+":false:";

            switch (command){

                case "ON-18 Deg":{
                    conf+="18";
                    break;
                }

                case "ON-19 Deg":{
                    conf+="19";
                    break;
                }
                case "ON-20 Deg":{
                    conf+="20";
                    break;
                }
                case "ON-21 Deg":{
                    conf+="21";
                    break;
                }
                case "ON-22 Deg":{
                    conf+="22";
                    break;
                }
                case "ON-23 Deg":{
                    conf+="23";
                    break;
                }
                case "ON-24 Deg":{
                    conf+="24";
                    break;
                }
                case "ON-25 Deg":{
                    conf+="25";
                    break;
                }

            }

        }else if (this.irTarget.equals("ac")&&command.contains("OFF")){
            // OFF puts true in the third field and a fixed 21 as the temperature.
            conf= "acMake:"+IRJSONHelper.remapNL(this.label)+":true:21";

        }else{
            // Other targets use the button id itself, as upper-cased in setupSpinners.
            conf = command;
        }


        // For timers the command part is replaced by the delay, so a 5 second wait gives "5-5".
        if (this.irTarget.equals("tmr")){
            conf = delay;
        }

        // The delay suffix is added for every target; the delay spinner is hidden for non-timer
        // targets, so its selection stays at its first entry and those steps end in "-2".
        conf +="-"+delay;
        this.steps.add(conf);
        // The row layout's children are used by position: 0 shows the command, 1 the delay and 2
        // is the delete button, each null-checked before use.
        final TableRow row = (TableRow) ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_irscene_sequencer_row, null);
        sequenceTable.addView(row);
        // A spacer row follows each step row and is removed together with it.
        final TableRow emprow = (TableRow) ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_irscene_sequencer_row_empty, null);
        sequenceTable.addView(emprow);
        if (row.getChildAt(0)!=null) {
            ((TextView) row.getChildAt(0)).setText(command);
        }
        if (row.getChildAt(1)!=null) {
            TextView tm = ((TextView) row.getChildAt(1));
            if (this.irTarget.equals("tmr")){
                tm.setText(delay+" Secs");
            }else{
                tm.setVisibility(View.INVISIBLE);
            }

        }
        if (row.getChildAt(2)!=null){
            ImageButton but = (ImageButton) row.getChildAt(2);
            // The step string is captured so the confirm handler can remove it from steps by
            // value.
            final String target = conf;
            but.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ContextThemeWrapper ctw = new ContextThemeWrapper(IRSceneSequencer.this, R.style.mdialogStyle );

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                    builder.setMessage(R.string.delete_action_confirm)
                            .setTitle(R.string.action_delete);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // List.remove(Object) drops the first equal string, so with two
                            // identical steps the earlier one leaves the list.
                            steps.remove(target);
                            sequenceTable.removeView(row);
                            sequenceTable.removeView(emprow);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
                    builder.create().show();


                }
            });
        }



    }

    /**
     * Fills the command spinner according to the target and the delay spinner with 2 to 49
     * seconds, then wires the add button.
     */
    private void setupSpinners(){

        this.commandSpinner = (Spinner) findViewById(R.id.spinner);
        List<String> list = new ArrayList<>();
        list.add("Command");

        if (this.irTarget.equals("ac")||this.irTarget.equals("tmr")){
            if (this.irTarget.equals("ac")){
                list.add("ON-18 Deg");

                list.add("ON-19 Deg");

                list.add("ON-20 Deg");

                list.add("ON-21 Deg");

                list.add("ON-22 Deg");

                list.add("ON-23 Deg");

                list.add("ON-24 Deg");

                list.add("ON-25 Deg");

                list.add("OFF");

            }else if (this.irTarget.equals("tmr")){
                list.add("WAIT_TIME");

            }
        }else {

            try {

                // Button ids come from the "buttons" array of the JSON named by the remapped
                // label. Any read or parse failure is ignored, leaving the placeholder plus
                // whatever ids were read before the failure.
                JSONObject dc = new JSONObject(IRJSONHelper.getJSON(this, IRJSONHelper.remapNL(label)));
                JSONArray dcas = dc.getJSONArray("buttons");
                for (int z = 0; z < dcas.length(); z++) {
                    JSONObject da = (JSONObject) dcas.get(z);
                    list.add(da.getString("button_id").toUpperCase());
                }
            }catch (Exception e){
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// Apply the adapter to the spinner
        commandSpinner.setAdapter(dataAdapter);
        commandSpinner.setPadding(50,0,50,0);
        commandSpinner.setDropDownWidth(500);
        /* SETUP DELAY SPINNER */
        delaySpinner = (Spinner) findViewById(R.id.spinner2);
        List<String> tlist = new ArrayList<>();
        // 48 delay choices, "2" through "49"; the first one, "2", is the default selection.
        for (int z = 2; z < 50;z++){
            tlist.add(""+z);

        }
        // Only timer steps use a user-chosen delay, so the spinner is hidden for other targets.
        if (!this.irTarget.equals("tmr")){
            delaySpinner.setVisibility(View.INVISIBLE);
        }

        ArrayAdapter<String> tdataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tlist);

        tdataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// Apply the adapter to the spinner
        delaySpinner.setAdapter(tdataAdapter);
        delaySpinner.setPadding(50,0,50,0);
        delaySpinner.setDropDownWidth(300);
        ImageButton butAdd = (ImageButton) findViewById(R.id.imageButton12);
        butAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding is refused while any step exists, so the list holds at most one step
                // until that step is deleted.
                if (IRSceneSequencer.this.steps.size() > 0){
                    return;
                }
                addStep();

            }
        });


    }




}
