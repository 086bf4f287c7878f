// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// Entry point: init answers success at once (there is no ad server to register with), and the
// app key is read from the manifest's meta-data.
package com.norlanex.mdt.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.norlanex.mdt.sdk.util.ADLogger;

public class AdtAds {

    /**
     * Name of the manifest meta-data entry that holds the app key.
     */
    public static final String APP_KEY_META = "ADT_APP_KEY";

    public static void init(Context context, String appKey, Callback callback) {
        ADLogger.d("init with app key ", appKey);
        callback.onSuccess();
    }

    /**
     * Returns the app key declared in the manifest, or "" when the manifest declares none.
     */
    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(APP_KEY_META) != null) {
                return String.valueOf(info.metaData.get(APP_KEY_META));
            }
        } catch (PackageManager.NameNotFoundException e) {
            ADLogger.d("app key not readable", e);
        }
        return "";
    }
}
