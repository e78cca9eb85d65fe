// Stand-in for the Crashlytics crash-reporting SDK (not served by any registry): reports go to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "reported: " + throwable, throwable);
    }
}
