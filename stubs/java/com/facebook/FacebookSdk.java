// Stand-in for the Facebook SDK (com.facebook): a social sign-in/share service that can't be reached here.
// Keeps the application context the SDK was initialised with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
