// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// Sets up the Admob mediation network. Admob's SDK is not part of this build (AdEventImp only calls
// this when its classes load), so there is nothing to set up and it is only logged.
package com.norlanex.mdt.imp;

import android.content.Context;

import com.norlanex.mdt.sdk.bean.ShellConfig;
import com.norlanex.mdt.sdk.util.ADLogger;

public class AdmobUtil {

    public static void setupAdmob(Context ctx, ShellConfig sc) {
        ADLogger.d("admob app: ", sc.getMapps().get("admob"));
    }
}
