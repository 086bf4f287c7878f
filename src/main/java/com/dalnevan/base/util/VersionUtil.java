/*
 * Reads the app's own version from its PackageInfo, and reads a device identifier. When the
 * package lookup fails, the version methods print the stack trace and fall back to "" or 0.
 * getImei tries the telephony device id first and falls back to ANDROID_ID.
 */
package com.dalnevan.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class VersionUtil {

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        // Flags 0 asks for no extra sections; versionName and versionCode are filled without them.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * The app's versionName, or "" when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The app's versionCode, or 0 when the package can't be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The phone's device id (IMEI). Where the platform refuses it (no READ_PHONE_STATE, or
     * Android 10 and later) or there is none, the ANDROID_ID stands in for it.
     */
    public static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only a SecurityException is caught. In that case imei stays null and the check below
            // supplies ANDROID_ID.
            imei = tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // TextUtils.isEmpty covers both a null id and an empty one.
        if (TextUtils.isEmpty(imei)) {
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return imei;
    }
}
