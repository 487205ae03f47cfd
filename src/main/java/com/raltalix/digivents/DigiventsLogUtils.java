package com.raltalix.digivents;

import android.content.Context;
import android.util.Log;

public class DigiventsLogUtils {
    private static final String TAG = "Digivents";

    /**
     * Logs the error under the app's tag and returns its stack trace as text.
     */
    public static String traceError(Context context, Throwable error) {
        String stackTrace = Log.getStackTraceString(error);
        // Every trace is logged at error level under the single Digivents tag.
        Log.e(TAG, stackTrace);
        return stackTrace;
    }
}
