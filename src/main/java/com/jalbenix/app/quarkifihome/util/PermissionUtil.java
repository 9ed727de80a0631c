/*
 * Answers runtime permission checks for an activity: below API 23 every check returns true, and
 * from API 23 on each permission is tested with checkSelfPermission.
 */
package com.jalbenix.app.quarkifihome.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public abstract class PermissionUtil {

    public static boolean isMNC() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasSelfPermission(Activity act, String permission) {
        if (!isMNC()) return true;
        return act.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasSelfPermission(Activity act, String[] permission) {
        if (!isMNC()) return true;
        for (String p : permission) {
            if (act.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty array returns true, and a single non-granted entry makes the result false.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}
