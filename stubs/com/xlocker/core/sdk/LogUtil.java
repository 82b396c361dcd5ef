/*
 * Stand-in for the lock screen app's SDK (com.xlocker.core.sdk). The app hosts this effect and is
 * not part of this project; this file holds only the calls the effect makes.
 */
package com.xlocker.core.sdk;

import android.util.Log;

public class LogUtil {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
