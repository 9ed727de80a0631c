/*
 * Stand-in for Crashlytics, not the library: a kit that reports nothing (no crash reports
 * leave this machine).
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
