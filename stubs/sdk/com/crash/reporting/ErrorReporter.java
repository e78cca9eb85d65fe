// Stand-in for the crash-reporting SDK (not served by any registry): reports go to the log.
package com.crash.reporting;

import android.util.Log;

public class ErrorReporter {

    public static void report(Throwable throwable) {
        Log.e("ErrorReporter", "reported: " + throwable, throwable);
    }
}
