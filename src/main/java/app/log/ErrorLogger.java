/*
 * Writes a throwable with its stack trace to Android's error log under one fixed tag; a null
 * message is printed as the text null.
 */
package app.log;

import android.util.Log;

public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    public static void log(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
