// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// A native ad request. With no ad network to ask, a request is filled with a plain placeholder ad
// whose text names the placement and which has no image; it arrives on the main thread after
// loadAd returns, as a network answer would.
package com.norlanex.mdt.sdk.ad.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norlanex.mdt.sdk.bean.AdInfo;
import com.norlanex.mdt.sdk.util.ADLogger;

public class NativeAd {

    /**
     * AdInfo type of the placeholder: filled by the SDK itself, not by a mediation network.
     */
    public static final int TYPE_PLACEHOLDER = 0;

    private final String placementId;
    private NativeAdListener listener;
    private AdInfo adInfo;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(Context context) {
        ADLogger.d("native ad request for placement ", placementId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adInfo = new AdInfo("Ad: " + placementId, "Placeholder ad for placement " + placementId,
                        "Open", null, null, TYPE_PLACEHOLDER);
                if (listener != null) {
                    listener.onADReady(adInfo);
                }
            }
        });
    }

    /**
     * Returns a new container for this ad's views.
     */
    public NativeAdView getNativeAdView(Context context) {
        return new NativeAdView(context, this);
    }

    // a click on one of the ad's call-to-action views
    void onClick() {
        ADLogger.d("native ad click for placement ", placementId);
        if (listener != null) {
            listener.onADClick(adInfo);
        }
    }
}
