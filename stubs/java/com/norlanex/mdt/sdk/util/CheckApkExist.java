// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// Checks whether an app is installed.
package com.norlanex.mdt.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class CheckApkExist {

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    public static boolean checkFacebookExist(Context context) {
        try {
            context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
