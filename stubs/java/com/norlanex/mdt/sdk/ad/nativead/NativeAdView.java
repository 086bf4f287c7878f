// Stand-in for the ad SDK (com.norlanex.mdt): an ad service that can't be reached here.
// The container a native ad's views are put in; clicks on its call-to-action views are the ad's
// clicks. The placeholder ad has no landing page, so a click is only reported to the listener.
package com.norlanex.mdt.sdk.ad.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

public class NativeAdView extends FrameLayout {

    private final NativeAd nativeAd;

    NativeAdView(Context context, NativeAd nativeAd) {
        super(context);
        this.nativeAd = nativeAd;
    }

    public void addAdView(View adView) {
        addView(adView);
    }

    public void setCallToActionViews(List<View> views) {
        for (View view : views) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    nativeAd.onClick();
                }
            });
        }
    }
}
