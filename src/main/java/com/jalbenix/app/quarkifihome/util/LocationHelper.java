package com.jalbenix.app.quarkifihome.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for the location permissions that WiFi scanning and device discovery need.
 */
public class LocationHelper {

    public static final int LOCATION_REQUEST_CODE = 4501;

    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private Activity activity;

    public LocationHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Requests both location permissions unless they are already granted.
     */
    public void checkLocationPermissions() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("LocationHelper", "Requesting location permissions");
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
        }
    }

    /**
     * Returns true when the result is for this helper's request and the permissions were granted.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != LOCATION_REQUEST_CODE) {
            return false;
        }
        boolean granted = grantResults.length > 0 && PermissionUtil.verifyPermissions(grantResults);
        Log.e("LocationHelper", "Location permissions granted " + granted);
        return granted;
    }
}
