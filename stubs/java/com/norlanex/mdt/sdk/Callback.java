// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// Result of AdtAds.init.
package com.norlanex.mdt.sdk;

public interface Callback {

    void onSuccess();

    void onError(String error);
}
