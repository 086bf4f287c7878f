// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// An interstitial ad request. With no ad network to ask, a request is filled with a plain
// placeholder: it is ready on the main thread after loadAd returns, and show() has nothing to show.
package com.norlanex.mdt.sdk.ad.interstitialAd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norlanex.mdt.sdk.util.ADLogger;

public class InterstitialAd {

    private final String placementId;
    private InterstitialAdListener listener;
    private boolean ready;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(Context context) {
        ADLogger.d("interstitial request for placement ", placementId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    ready = true;
                    listener.onADReady();
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The placeholder has nothing to show; the loaded ad is used up.
     */
    public void show(Context context) {
        ADLogger.d("interstitial shown for placement ", placementId);
        ready = false;
    }

    /**
     * Drops the listener, so a load still under way reports nothing.
     */
    public void destroy(Context context) {
        listener = null;
        ready = false;
    }
}
