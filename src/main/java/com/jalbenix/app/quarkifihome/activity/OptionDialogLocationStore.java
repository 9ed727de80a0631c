package com.jalbenix.app.quarkifihome.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.jalbenix.app.quarkifihome.R;

/**
 * Option Dialog to update location
 */
public class OptionDialogLocationStore extends DialogFragment {

    //Dialog view
    private View locationView;
    //Handle to the DeviceSetup activity object
    private DeviceSetup deviceSetup;

    /**
     * setUpHandle must be called before OK is pressed, since the OK handler calls deviceSetup.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Context theme wrapper for dialog
        ContextThemeWrapper newContext = new ContextThemeWrapper(getActivity(), R.style.mdialogStyle);
        AlertDialog.Builder builder = new AlertDialog.Builder(newContext);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        locationView = inflater.inflate(R.layout.location_names, null);
        View title = inflater.inflate(R.layout.location_title, null);
        builder.setView(locationView)
                // Add action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        TextInputEditText location = locationView.findViewById(R.id.selectedlocation);
                        // The text is passed on as typed, and it may be empty.
                        String locationName = location.getText().toString();
                        deviceSetup.addLocation(locationName);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Cancel the location dialog
                        OptionDialogLocationStore.this.getDialog().cancel();
                    }
                });

        builder.setCustomTitle(title);
        return builder.create();
    }

    /**
     * This stores the activity that receives the location name entered here.
     */
    public void setUpHandle(DeviceSetup deviceSetup) {
        this.deviceSetup = deviceSetup;
    }
}
