// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// The SDK's core module: set up through init, it hands out the event interface of each ad kind.
package com.norlanex.mdt.sdk.core;

import android.content.Context;
import android.view.ViewGroup;

import com.norlanex.mdt.sdk.ad.bannerad.BannerAdListener;
import com.norlanex.mdt.sdk.ad.bannerad.IBannerEvent;
import com.norlanex.mdt.sdk.ad.interstitialAd.IInterstitialActivityEvent;
import com.norlanex.mdt.sdk.ad.interstitialAd.IInterstitialEvent;
import com.norlanex.mdt.sdk.ad.interstitialAd.InterstitialAdListener;
import com.norlanex.mdt.sdk.ad.nativead.INativeEvent;
import com.norlanex.mdt.sdk.ad.nativead.NativeAdListener;
import com.norlanex.mdt.sdk.ad.videoad.VideoAdListener;
import com.norlanex.mdt.sdk.ad.videoad.event.IVideoActivityEvent;
import com.norlanex.mdt.sdk.ad.videoad.event.IVideoEvent;

public interface AdEvent {

    int getVersion();

    void init(Context ctx);

    IBannerEvent getBannerEvent(ViewGroup container, String pId, BannerAdListener bannerAdListener);

    INativeEvent getNativeEvent(Context ctx, String pId, NativeAdListener nativeAdListener);

    IInterstitialEvent getInterstitialEvent(Context activity, String placementId, InterstitialAdListener listener);

    IInterstitialActivityEvent getInterstitialActivityEvent(Context ctx);

    IVideoEvent getVideoEvent(Context context, String placementId, VideoAdListener videoAdListener);

    IVideoActivityEvent getVideoActivityEvent(Context ctx);
}
