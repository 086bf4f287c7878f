// Stand-in for the Facebook SDK (com.facebook): a social sign-in/share service that can't be reached here.
// Initialising it needs nothing here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /**
     * Empty here; the SDK's version reads the app ID from the manifest.
     */
    public static synchronized void sdkInitialize(Context context) {
    }
}
