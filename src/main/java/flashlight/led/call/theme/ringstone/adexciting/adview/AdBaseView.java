/*
 * Base class for views that show one native ad. Construction reads the layoutId attribute,
 * inflates the subclass's getLayout() into this view, lets the subclass wire its close button, and
 * starts the ad request; the placement id is the layout's resource entry name. When the SDK
 * reports the ad ready, the listener hears onAdLoaded. The ad's texts and images then go into
 * whichever known child views exist, the whole inflated content moves into the SDK's NativeAdView,
 * and onAdShown follows.
 */
package flashlight.led.call.theme.ringstone.adexciting.adview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlanex.mdt.sdk.ad.nativead.NativeAd;
import com.norlanex.mdt.sdk.ad.nativead.NativeAdListener;
import com.norlanex.mdt.sdk.ad.nativead.NativeAdView;
import com.norlanex.mdt.sdk.bean.AdInfo;
import com.squareup.picasso.Picasso;

import flashlight.led.call.theme.ringstone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the ad views. It inflates getLayout(), sets up the close button, requests a native ad
 * for the placement named by the layout, binds the ad into the layout's views (ad_title, ad_desc,
 * ad_open, ad_icon, ad_image, each optional) and tells its AdEventListener.
 */
public abstract class AdBaseView extends FrameLayout {

    /**
     * The layout named by the layoutId XML attribute; AdCustom inflates it.
     */
    protected int layoutId;

    /**
     * Resource entry name of getLayout(); set in requestAd and passed to onAdLoaded.
     */
    private String placementId;
    /**
     * Kept so that bindAd asks the same ad object for its container view.
     */
    private NativeAd nativeAd;
    /**
     * May be null; every notification checks it first.
     */
    private AdEventListener listener;

    public AdBaseView(Context context) {
        this(context, null);
    }

    public AdBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdBaseView);
        layoutId = a.getResourceId(R.styleable.AdBaseView_layoutId, 0);
        a.recycle();

        // getLayout() runs here, inside this constructor. A subclass's getLayout() therefore sees
        // layoutId already read, but none of the subclass's own fields initialised yet.
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        setupCloseButton();
        // The ad is requested only after inflation, because bindAd later looks up the inflated
        // child views.
        requestAd();
    }

    protected abstract int getLayout();

    /**
     * Views with a close button set it up here.
     */
    protected void setupCloseButton() {
    }

    /**
     * The ad arrives after the constructor has returned, so a listener set right after
     * construction hears about it.
     */
    public void setOnAdListener(AdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Called when the user closes the ad.
     */
    protected void notifyAdClosed() {
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    private void requestAd() {
        // Each ad layout is one placement, named by the layout's resource name.
        placementId = getResources().getResourceEntryName(getLayout());
        nativeAd = new NativeAd(getContext(), placementId);
        nativeAd.setListener(new NativeAdListener() {
            @Override
            public void onADReady(AdInfo adInfo) {
                // onAdLoaded fires before binding and onAdShown after it, each only if a listener
                // is set at that moment.
                if (listener != null) {
                    listener.onAdLoaded(placementId);
                }
                bindAd(adInfo);
                if (listener != null) {
                    listener.onAdShown(adInfo.getType());
                }
            }

            @Override
            public void onADClick(AdInfo adInfo) {
            }

            @Override
            public void onADFail(String error) {
                if (listener != null) {
                    listener.onAdFailed(error);
                }
            }
        });
        nativeAd.loadAd(getContext());
    }

    private void bindAd(AdInfo adInfo) {
        // findViewById returns null for any id the layout lacks. Each view is therefore optional,
        // and only the views present are filled and made clickable.
        TextView titleView = (TextView) findViewById(R.id.ad_title);
        TextView descView = (TextView) findViewById(R.id.ad_desc);
        TextView openButton = (TextView) findViewById(R.id.ad_open);
        ImageView iconView = (ImageView) findViewById(R.id.ad_icon);
        ImageView imageView = (ImageView) findViewById(R.id.ad_image);

        List<View> clickViews = new ArrayList<>();
        if (titleView != null) {
            titleView.setText(adInfo.getTitle());
            clickViews.add(titleView);
        }
        if (descView != null) {
            descView.setText(adInfo.getDesc());
            clickViews.add(descView);
        }
        if (openButton != null) {
            openButton.setText(adInfo.getCallToActionText());
            clickViews.add(openButton);
        }
        if (iconView != null) {
            // Without an icon URL the view keeps its current image, but it is still registered as
            // clickable.
            if (adInfo.getIconUrl() != null) {
                Picasso.with(getContext()).load(adInfo.getIconUrl()).into(iconView);
            }
            clickViews.add(iconView);
        }
        if (imageView != null) {
            // getImg() is checked before getUrl(), because the ad may carry no image object at
            // all.
            if (adInfo.getImg() != null && adInfo.getImg().getUrl() != null) {
                Picasso.with(getContext()).load(adInfo.getImg().getUrl()).into(imageView);
            }
            clickViews.add(imageView);
        }

        // The inflated layout moves into the SDK's ad container, which takes the ad's clicks.
        NativeAdView nativeAdView = nativeAd.getNativeAdView(getContext());
        // Always taking index 0 moves the children in their original order. Removing each child
        // first leaves it without a parent, and addAdView needs that, because a view can have only
        // one parent.
        while (getChildCount() > 0) {
            View content = getChildAt(0);
            removeViewAt(0);
            nativeAdView.addAdView(content);
        }
        nativeAdView.setCallToActionViews(clickViews);
        // After this, the view's only child is the NativeAdView, with the original layout inside
        // it.
        addView(nativeAdView);
    }

    /**
     * Events of an ad view; override the ones needed.
     */
    public abstract static class AdEventListener {

        /**
         * The ad for placementId has arrived.
         */
        public void onAdLoaded(String placementId) {
        }

        /**
         * The ad is bound into the view; type is the ad network that filled it.
         */
        public void onAdShown(int type) {
        }

        /**
         * Receives the SDK's error text unchanged.
         */
        public void onAdFailed(String error) {
        }

        /**
         * The user closed the ad.
         */
        public void onAdClosed() {
        }
    }
}
