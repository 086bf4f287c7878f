// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// Events of a native ad request.
package com.norlanex.mdt.sdk.ad.nativead;

import com.norlanex.mdt.sdk.bean.AdInfo;

public interface NativeAdListener {

    void onADReady(AdInfo adInfo);

    void onADClick(AdInfo adInfo);

    void onADFail(String error);
}
