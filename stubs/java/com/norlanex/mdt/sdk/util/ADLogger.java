// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// The SDK's debug log.
package com.norlanex.mdt.sdk.util;

import android.util.Log;

public class ADLogger {

    private static final String TAG = "ADLogger";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * A throwable detail is logged with its stack trace, anything else is appended to the message.
     */
    public static void d(String msg, Object detail) {
        if (detail instanceof Throwable) {
            Log.d(TAG, msg, (Throwable) detail);
        } else {
            Log.d(TAG, msg + detail);
        }
    }
}
