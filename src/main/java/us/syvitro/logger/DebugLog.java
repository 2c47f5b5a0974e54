/*
 * Sends error messages to a static LogWriter at Log.ERROR, and drops them while that writer is
 * null.
 */
package us.syvitro.logger;

import android.util.Log;

public final class DebugLog {

    private static LogWriter logWriter;


    public static void logError(String TAG, String msg) {
        if (logWriter != null) {
            logWriter.log(Log.ERROR, TAG, msg, null);
        }
    }

}
