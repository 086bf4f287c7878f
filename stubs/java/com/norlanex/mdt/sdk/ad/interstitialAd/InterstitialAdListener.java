// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// Events of an interstitial ad request.
package com.norlanex.mdt.sdk.ad.interstitialAd;

public interface InterstitialAdListener {

    void onADReady();

    void onADClick();

    void onADFail(String error);

    void onADClose();
}
