/*
 * Robolectric tests of when ad dialogs and interstitials appear. Tests launch the main or exit
 * screen through Host or AdViewsTest, drive clicks and stored times, then check the latest dialog,
 * the ad reports the stub server received, logs and the live drift threads. The interval time is
 * stored in the preferences under the placement id, so a test moves it back by writing an older
 * time.
 */
package flashlight.led.call.theme.ringstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnevan.base.util.PrefUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import flashlight.led.call.theme.ringstone.activity.ExitActivity;
import flashlight.led.call.theme.ringstone.adexciting.adview.InterstitialAdManager;
import flashlight.led.call.theme.ringstone.adexciting.adview.NativeAdDialog;
import flashlight.led.call.theme.ringstone.application.MainApplication;
import flashlight.led.call.theme.ringstone.business.flashlight.FlyDialog;
import flashlight.led.call.theme.ringstone.util.ThemeSkinHelper;
import stubserver.StubServer;

/** NativeAdDialog through ThemeSkinHelper.showAdWithInterval, and InterstitialAdManager. */
@RunWith(RobolectricTestRunner.class)
public class AdDialogsTest {

    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms, the gap the interval rule requires.
     */
    private static final long HOURS_12 = 12 * 60 * 60 * 1000L;

    /** Waits for the ad event report of that type and placement that the stub server received. */
    private static JSONObject adReport(String type, String adId) {
        // A one-element array, because the lambda can only capture effectively final locals but
        // must hand the match out.
        JSONObject[] found = new JSONObject[1];
        Host.waitFor(() -> {
            for (StubServer.Request r : Host.server.requests()) {
                try {
                    // Requests whose "p" is missing, is not JSON, or lacks type or extra.adId
                    // throw here and are skipped; if none matches, found[0] stays null and that is
                    // returned.
                    JSONObject p = new JSONObject(r.param("p"));
                    if (type.equals(p.getString("type")) && adId.equals(p.getJSONObject("extra").getString("adId"))) {
                        found[0] = p;
                        return true;
                    }
                } catch (Exception notAnAdReport) {
                    // another request
                }
            }
            return false;
        }, 5000);
        return found[0];
    }

    private static Dialog adDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // null covers both the case of no dialog and a dialog of another kind or already closed.
        return d instanceof NativeAdDialog && d.isShowing() ? d : null;
    }

    @Test
    public void lightToggleShowsNativeAdDialogAfter12Hours() {
        Activity main = AdViewsTest.startMain();
        View light = main.findViewById(R.id.main_light_open);
        // The first toggle shows no ad; moving the stored time for 1577 back 12 hours lets the
        // next toggle show it.
        light.performClick();
        Host.idle(500);
        assertNull(adDialog());
        PrefUtil.putLong(main, "1577", System.currentTimeMillis() - HOURS_12);
        light.performClick();
        Host.idle(2500);
        Dialog dialog = adDialog();
        assertEquals("Ad: 1577", ((TextView) dialog.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("Placeholder ad for placement 1577", ((TextView) dialog.findViewById(R.id.ad_desc)).getText().toString());
        // optInt defaults to -1, so a report without a platform fails rather than passing as 0.
        assertEquals(0, adReport("ad_load", "1577").optJSONObject("extra").optInt("platform", -1));
        dialog.findViewById(R.id.ad_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void intervalRuleAndSdkInitFirst() {
        Host.startServer();
        Activity screen = Host.launch(ExitActivity.class, new Intent());
        ThemeSkinHelper.showAdWithInterval(screen, "1583");
        // After one call a time above 0 is stored for 1583; it is the reference for the later
        // check.
        long first = PrefUtil.getLong(screen, "1583", 0L);
        assertTrue(first > 0);
        // Just short of 12 hours: nothing, and the time stays.
        long early = System.currentTimeMillis() - HOURS_12 + 60000;
        PrefUtil.putLong(screen, "1583", early);
        ThemeSkinHelper.showAdWithInterval(screen, "1583");
        Host.idle(500);
        assertNull(adDialog());
        assertEquals(early, PrefUtil.getLong(screen, "1583", 0L));
        // 12 hours on, with the SDK not yet initialised by the application: init first, then the ad.
        MainApplication.getInstance().isAdInitialized = false;
        PrefUtil.putLong(screen, "1583", System.currentTimeMillis() - HOURS_12);
        ThemeSkinHelper.showAdWithInterval(screen, "1583");
        // The stored time is renewed when the ad goes ahead, so it is at least the first one.
        assertTrue(PrefUtil.getLong(screen, "1583", 0L) >= first);
        Host.idle(500);
        assertNotNull(adDialog());
        // Only the earliest message under tag "zzzadt" is compared.
        assertEquals("success-2", ShadowLog.getLogsForTag("zzzadt").get(0).msg);
    }

    @Test
    public void mainAdImageShowsInterstitialBehindWaitingDialog() {
        Activity main = AdViewsTest.startMain();
        main.findViewById(R.id.main_ad).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof FlyDialog && waiting.isShowing());
        // The waiting dialog is already gone within 500 ms of idle time.
        Host.idle(500);
        assertFalse(waiting.isShowing());
        // The interstitial's report carries platform 4, unlike the native ad's 0 above.
        assertEquals(4, adReport("ad_load", "1576").optJSONObject("extra").optInt("platform"));
    }

    @Test
    public void interstitialLoadWithIntervalKeeps12HourRule() {
        Host.startServer();
        Activity screen = Host.launch(ExitActivity.class, new Intent());
        InterstitialAdManager manager = new InterstitialAdManager(screen);
        int[] ready = new int[1];
        manager.setListener(new InterstitialAdManager.AdListener() {
            @Override
            public void onAdReady() {
                ready[0]++;
            }

            @Override
            public void onAdFailed(int code, String msg) {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }
        });
        // Right after launch both interval loads are held back, so no ad becomes ready.
        manager.loadAdWithInterval("1576", true);
        manager.loadAdWithInterval("1576", true);
        Host.idle(500);
        assertEquals(0, ready[0]);
        PrefUtil.putLong(screen, "1576", System.currentTimeMillis() - HOURS_12);
        // With the time moved back, only the first of these two loads runs; false then skips the
        // interval check and loads again.
        manager.loadAdWithInterval("1576", true);
        Host.idle(500);
        manager.loadAdWithInterval("1576", true);
        Host.idle(500);
        assertEquals(1, ready[0]);
        manager.loadAdWithInterval("1576", false);
        Host.idle(500);
        assertEquals(2, ready[0]);
    }

    /** The live workers that move FlyDandelionView's dandelions. */
    private static long driftWorkers() throws InterruptedException {
        // Gives worker threads time to start or end before counting; any thread with
        // FlyDandelionView anywhere in its stack counts.
        Thread.sleep(200);
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> java.util.Arrays.toString(stack).contains("FlyDandelionView")).count();
    }

    @Test
    public void waitingDialogDriftsTwentyWithOneWorkerWhileShown() throws InterruptedException {
        Activity main = AdViewsTest.startMain();
        // Counted first, since threads from earlier tests may still be alive.
        long before = driftWorkers();
        main.findViewById(R.id.main_ad).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        Host.idle(500);
        // Once the interstitial flow closes the waiting dialog, no extra worker is left.
        assertEquals(before, driftWorkers());
        waiting.show();
        Host.idle(100);
        assertEquals(before + 1, driftWorkers());
        // The content root, its first child, then that child's first child: the dandelion view.
        View fly = ((ViewGroup) ((ViewGroup) waiting.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // A new size, as a turn of the device gives.
        fly.layout(0, 0, fly.getHeight(), fly.getWidth());
        // There are still 20 dandelions after the resize, and the layout starts no second worker.
        assertEquals(20, ((java.util.List<?>) ReflectionHelpers.getField(fly, "dandelions")).size());
        assertEquals(before + 1, driftWorkers());
        waiting.dismiss();
        // Dismissing ends the worker; the 200 ms sleep in driftWorkers lets it finish.
        assertEquals(before, driftWorkers());
    }
}
