/*
 * Maps values between device form and display form; both methods return their argument unchanged.
 */
package com.jalbenix.app.quarkifihome.util;

public class IVFHelper {
    public static int getDeviceValue(int displayValue)
    {
        return displayValue;
    }
    public static int getDisplayValue(int deviceValue)
    {
        return deviceValue;
    }
}
