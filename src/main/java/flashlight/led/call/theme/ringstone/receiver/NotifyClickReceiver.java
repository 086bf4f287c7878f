/*
 * Logs a click event and loads an interstitial for placement "1576" whenever its broadcast
 * arrives.
 */
package flashlight.led.call.theme.ringstone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import flashlight.led.call.theme.ringstone.adexciting.adview.InterstitialAdManager;
import flashlight.led.call.theme.ringstone.util.StatReporter;

/**
 * Receives the "notify_click" broadcast of the notification's ad button and shows the same
 * interstitial as the main screen's ad image.
 */
public class NotifyClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StatReporter.reportEvent("notify_ad_click");
        // The application context outlives this call, which matters because the ad load finishes
        // after onReceive returns.
        new InterstitialAdManager(context.getApplicationContext()).loadAd("1576");
    }
}
