/*
 * Requests an interstitial ad from the SDK for one ad id and shows it as soon as it is ready,
 * passing SDK callbacks to an optional AdListener and reporting load, click and failure through
 * StatReporter. loadAd and loadAdWithInterval both store the id before calling requestAd, which
 * keeps one InterstitialAd at a time, and destroy releases that ad. The interval variant keeps its
 * last request time in preferences.
 */
package flashlight.led.call.theme.ringstone.adexciting.adview;

import android.content.Context;
import android.util.Log;

import com.norlanex.mdt.sdk.ad.interstitialAd.InterstitialAd;
import com.norlanex.mdt.sdk.ad.interstitialAd.InterstitialAdListener;
import com.dalnevan.base.util.PrefUtil;

import flashlight.led.call.theme.ringstone.util.StatReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAdManager {

    private InterstitialAd interstitialAd;
    private AdListener listener = null;

    private Context context;
    private String adId;

    public interface AdListener {
        void onAdReady();

        void onAdFailed(int code, String msg);

        void onAdClicked();

        void onAdClosed();
    }

    public InterstitialAdManager(Context context) {
        this.context = context;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adId) {
        this.adId = adId;
        requestAd();
    }

    public void loadAdWithInterval(String adId, boolean needCheckInterval) {
        this.adId = adId;
        if (needCheckInterval) {
            long now = System.currentTimeMillis();
            // The ad id doubles as the preference key, so each id keeps its own timestamp; 0 means
            // nothing has been recorded yet.
            long lastTime = PrefUtil.getLong(context, adId, 0L);
            // 首次只记录时间，之后每隔12小时才展示一次
            if (lastTime == 0) {
                PrefUtil.putLong(context, adId, System.currentTimeMillis());
            } else {
                // 12 * 60 * 60 * 1000 is 43,200,000 ms, within int range; with lastTime 1,000, a
                // call at 43,201,000 is exactly due.
                if (now - lastTime >= 12 * 60 * 60 * 1000) {
                    requestAd();
                    // The time is written when the request starts, not when the ad shows, so a
                    // failed load still restarts the 12-hour wait.
                    PrefUtil.putLong(context, adId, System.currentTimeMillis());
                }
            }
        } else {
            requestAd();
        }
    }

    public void destroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy(context);
        }
    }

    /**
     * A null adId does nothing and fires no callback. Each call destroys the previous interstitialAd
     * and replaces it with a new instance.
     */
    public void requestAd() {
        if (adId != null) {
            Log.e("zzzadt", adId);
            // Releases the previous SDK ad before the field is overwritten by the new instance.
            destroy();
            interstitialAd = new InterstitialAd(context, adId);
            interstitialAd.setListener(new InterstitialAdListener() {
                @Override
                public void onADReady() {
                    // The ad is shown at once, and ad_load is reported only when it really was
                    // ready; the listener hears onAdReady either way.
                    if (interstitialAd != null && interstitialAd.isReady()) {
                        interstitialAd.show(context);
                        StatReporter.reportAdEvent("ad_load", 4, InterstitialAdManager.this.adId);
                    }
                    if (listener != null) {
                        listener.onAdReady();
                    }
                }

                @Override
                public void onADClick() {
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                    StatReporter.reportAdEvent("ad_click", 4, InterstitialAdManager.this.adId);
                }

                @Override
                public void onADFail(String error) {
                    Log.e("zzzadt", error);
                    if (listener != null) {
                        // Failures always reach the listener with code 1 and the SDK's message.
                        listener.onAdFailed(1, error);
                    }
                    JSONObject event = new JSONObject();
                    try {
                        event.put("adId", InterstitialAdManager.this.adId);
                        event.put("errorMsg", error);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    StatReporter.reportEventWithExtra("ad_fail", event);
                }

                @Override
                public void onADClose() {
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }
            });
            // Loading starts only after the listener is attached, so no early callback is missed.
            interstitialAd.loadAd(context);
        }
    }


}
