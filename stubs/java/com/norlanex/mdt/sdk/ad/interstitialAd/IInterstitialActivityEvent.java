// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// Event interface of the interstitial's activity; the app names it as a type only.
package com.norlanex.mdt.sdk.ad.interstitialAd;

public interface IInterstitialActivityEvent {
}
