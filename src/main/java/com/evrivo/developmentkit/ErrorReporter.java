/*
 * Logs a security error code with the package name at error level. It only logs; ending the
 * process is left to the caller.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.util.Log;

/**
 * Records a fatal security error (56: the device looks rooted) before the caller ends the process.
 */
final class ErrorReporter {
    private ErrorReporter() {
    }

    static void report(Context context, int code) {
        // A null context is logged as "?".
        Log.e("ArcBlue", "security error " + code + " in " + (context == null ? "?" : context.getPackageName()));
    }
}
