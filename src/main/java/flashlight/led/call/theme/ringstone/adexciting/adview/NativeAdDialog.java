/*
 * Shows an SDK native ad in a full-screen dialog once the ad has loaded. Callers set the ad id and
 * call loadAd, and requestAd builds the NativeAd, first initializing the SDK if the application
 * flag says it is not ready. When the ad is ready, initViews shows the dialog and finds its views.
 * These are filled from AdInfo, moved into the SDK's NativeAdView and placed in sideFrame; load,
 * click and failure go to StatReporter.
 */
package flashlight.led.call.theme.ringstone.adexciting.adview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlanex.mdt.sdk.AdtAds;
import com.norlanex.mdt.sdk.Callback;
import com.norlanex.mdt.sdk.ad.nativead.NativeAd;
import com.norlanex.mdt.sdk.ad.nativead.NativeAdListener;
import com.norlanex.mdt.sdk.ad.nativead.NativeAdView;
import com.norlanex.mdt.sdk.bean.AdInfo;
import com.squareup.picasso.Picasso;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.application.MainApplication;
import flashlight.led.call.theme.ringstone.util.StatReporter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeAdDialog extends Dialog {

    private NativeAd nativeAd;
    private NativeAdView nativeAdView;

    private Context context;
    private String adId;

    private FrameLayout sideFrame;
    private LinearLayout contentLayout;
    private FrameLayout adFrame;
    private ImageView iconView;
    private ImageView adChoicesView;
    private ImageView imageAd;
    private TextView titleView;
    private TextView descView;
    private TextView openButton;
    private ImageView closeButton;

    public NativeAdDialog(Context context) {
        super(context, R.style.dialog_admobi);
        this.context = context;
    }

    /**
     * Returns this so calls chain, as in setAdId(id).loadAd(); the id must be set before loadAd.
     */
    public NativeAdDialog setAdId(String adId) {
        this.adId = adId;
        return this;
    }

    public void loadAd() {
        requestAd(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admobi_dialog);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        //对话框铺满整个屏幕
        params.width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        params.height = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        // The edited attributes take effect only once they are written back to the window.
        window.setAttributes(params);
    }

    /**
     * Calls show() first because that triggers onCreate, which inflates the layout and sizes the
     * window; before that, findViewById finds nothing. Any exception, such as a bad window token
     * after the activity has finished or a view of another type than the cast, makes it return
     * false.
     */
    public boolean initViews() {
        boolean success = true;
        try {
            show();

            sideFrame = (FrameLayout) findViewById(R.id.ad_side_fl);
            contentLayout = (LinearLayout) findViewById(R.id.ad_ll);
            adFrame = (FrameLayout) findViewById(R.id.ad_fl);
            iconView = (ImageView) findViewById(R.id.ad_icon);
            adChoicesView = (ImageView) findViewById(R.id.ad_choices);
            imageAd = (ImageView) findViewById(R.id.ad_image);
            titleView = (TextView) findViewById(R.id.ad_title);
            descView = (TextView) findViewById(R.id.ad_desc);
            openButton = (TextView) findViewById(R.id.ad_open);
            closeButton = (ImageView) findViewById(R.id.ad_close);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NativeAdDialog.this.dismiss();
                }
            });

            // The close button is made visible 2000 ms after the dialog opens, posted through the
            // button so it runs on the UI thread.
            closeButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }, 2000);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public void requestAd(final Context context) {
        // The NativeAd is built from the id held now, while the callbacks below read the field
        // when they fire.
        final String adId = this.adId;
        nativeAd = new NativeAd(context, adId);
        nativeAd.setListener(new NativeAdListener() {
            @Override
            public void onADReady(AdInfo adInfo) {
                // A failed show (for example, the activity has finished) leaves the views unset, so
                // nothing more is done.
                if (!initViews()) {
                    return;
                }
                // The SDK view is fetched only after the dialog views exist, since they are bound
                // into it below.
                nativeAdView = nativeAd.getNativeAdView(context);

                if (titleView != null) {
                    titleView.setText(adInfo.getTitle());
                }
                if (descView != null) {
                    descView.setText(adInfo.getDesc());
                }
                if (openButton != null) {
                    openButton.setText(adInfo.getCallToActionText());
                }
                // Images load asynchronously through Picasso and only when a URL is present; a
                // missing URL leaves the view's current image.
                if (imageAd != null && adInfo.getImg() != null && adInfo.getImg().getUrl() != null) {
                    Picasso.with(context).load(adInfo.getImg().getUrl()).into(imageAd);
                }
                if (iconView != null && adInfo.getIconUrl() != null) {
                    Picasso.with(context).load(adInfo.getIconUrl()).into(iconView);
                }

                //绑定广告内容主视图
                if (contentLayout.getParent() != null) {
                    ((FrameLayout) contentLayout.getParent()).removeAllViews();
                }
                // A view that already has a parent cannot be added elsewhere, so the lines above
                // clear contentLayout's FrameLayout parent, which removes its siblings too, before
                // it moves into the SDK view.
                nativeAdView.addAdView(contentLayout);

                //可点击的广告视图
                List<View> clickViews = new ArrayList<>();
                // Only views that were found are registered as click targets for the SDK.
                if (openButton != null) {
                    clickViews.add(openButton);
                }
                if (iconView != null) {
                    clickViews.add(iconView);
                }
                if (imageAd != null) {
                    clickViews.add(imageAd);
                }
                if (titleView != null) {
                    clickViews.add(titleView);
                }
                if (descView != null) {
                    clickViews.add(descView);
                }
                //设置广告点击view
                nativeAdView.setCallToActionViews(clickViews);

                //将广告视图添加到容器中
                sideFrame.addView(nativeAdView);

                // Reported only after the ad view has been placed into sideFrame, tagged with the
                // SDK's ad type.
                StatReporter.reportAdEvent("ad_load", adInfo.getType(), NativeAdDialog.this.adId);
            }

            @Override
            public void onADClick(AdInfo adInfo) {
                StatReporter.reportAdEvent("ad_click", adInfo.getType(), NativeAdDialog.this.adId);
            }

            @Override
            public void onADFail(String error) {
                JSONObject event = new JSONObject();
                try {
                    event.put("adId", NativeAdDialog.this.adId);
                    event.put("errorMsg", error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StatReporter.reportEventWithExtra("ad_fail", event);

                // Failures reach no listener here; the dialog stays unshown, and the failure is
                // only logged and reported.
                Log.e("zzzadt", error);
            }
        });
        // When the application flag says the SDK is not ready, it is initialized here and the load
        // starts only on success; on an initialization error no load or event follows, and the
        // flag is not changed here.
        if (MainApplication.getInstance().isAdInitialized) {
            nativeAd.loadAd(context);
        } else {
            AdtAds.init(context, AdtAds.getAppKey(context), new Callback() {
                @Override
                public void onSuccess() {
                    Log.e("zzzadt", "success-2");
                    nativeAd.loadAd(context);
                }

                @Override
                public void onError(String error) {

                }
            });
        }
    }

}
