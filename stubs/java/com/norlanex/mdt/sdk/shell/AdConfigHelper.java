// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// The ad server's configuration: there is no ad server here, so there is never a config.
package com.norlanex.mdt.sdk.shell;

import android.content.Context;

import com.norlanex.mdt.sdk.bean.ShellConfig;

public class AdConfigHelper {

    /**
     * Returns null: no configuration has been fetched from an ad server.
     */
    public static ShellConfig getShellConfig(Context context) {
        return null;
    }
}
