/*
 * Stand-in for the InkBook device SDK, which is not available here. It has only what the app
 * calls: the device check, read from android.os.Build.MANUFACTURER, and the RAPID refresh mode,
 * which only means something on the e-ink screen of the device.
 */
package com.artatech.sdk;

import android.app.Activity;
import android.os.Build;

public class InkBookSDK {

    public static boolean isInkBook() {
        return "InkBook".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void setRAPIDMode(Activity activity) {
        // Off the device there is no e-ink refresh mode to set.
    }
}
