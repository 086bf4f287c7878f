/*
 * Checks the flashlight's ongoing notification, the unlock notification, and the event reports the
 * app sends to the stub server. device() gives the run its own ANDROID_ID and one camera, starts
 * the server and resets the static light flag. mainScreen() waits for the start-up notify_show
 * report and clears notifications, so each test sees only what it causes. Reports are read back
 * from the server log by imei, parsed from their p parameter and counted by type.
 */
package flashlight.led.call.theme.ringstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalnevan.base.util.PrefUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.List;

import flashlight.led.call.theme.ringstone.activity.SplashActivity;
import flashlight.led.call.theme.ringstone.util.FlashlightController;
import flashlight.led.call.theme.ringstone.util.NotificationHelper;
import stubserver.StubServer;

/** The ongoing and unlock notifications, and the event reports the stub server receives. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /** This run's device id: the reports carry it as imei, which tells them from other tests'. */
    private final String imei = "e7e" + Long.toHexString(System.nanoTime());
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Before
    public void device() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, imei);
        // Registers camera 0 with default characteristics in the shadow camera service, so the app
        // finds a camera when it toggles the light.
        Shadows.shadowOf(app.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Host.startServer();
        // A new process starts with the light off; the flag is static and outlives a test here.
        FlashlightController.enabled = false;
    }

    private Activity mainScreen() {
        Host.launchFromLauncher();
        Host.idle(8000);
        Activity main = Host.openNext();
        Host.idle(1000);
        // The theme list the start loads in the background unlocks its free themes, with a notification and a
        // report of its own: let them come, then clear the notification, so a test sees what it does itself.
        Host.waitFor(() -> count("notify_show") > 0, 10000);
        manager.cancelAll();
        return main;
    }

    /** The JSON p of each report this run sent, oldest first; each must be a GET. */
    private List<JSONObject> reports() {
        List<JSONObject> out = new ArrayList<>();
        for (StubServer.Request r : Host.server.requests()) {
            // Only report requests whose query contains this run's imei are kept. Each must be a
            // GET whose p parameter parses as JSON, or the test fails with the query in the
            // message.
            if (r.path.equals(StubServer.REPORT_PATH) && r.query.contains(imei)) {
                assertEquals("GET", r.method);
                try {
                    out.add(new JSONObject(r.param("p")));
                } catch (JSONException e) {
                    throw new AssertionError(r.query, e);
                }
            }
        }
        return out;
    }

    private int count(String type) {
        int n = 0;
        for (JSONObject p : reports()) {
            // optString gives an empty string for a missing type, so such a report never matches.
            n += type.equals(p.optString("type")) ? 1 : 0;
        }
        return n;
    }

    private static int iconOf(Notification notification, Context context) {
        // Inflates the notification's RemoteViews into a throwaway parent and returns the resource
        // id the notify_app image was made from, which tells the dark icon from the light one.
        View view = notification.contentView.apply(context, new FrameLayout(context));
        return Shadows.shadowOf(((ImageView) view.findViewById(R.id.notify_app)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void ongoingNotificationFollowsTheLightAndItsButtonsOpenTheirScreens() throws Exception {
        Activity main = mainScreen();
        View light = main.findViewById(R.id.main_light_open);
        PrefUtil.putBoolean(app, "all_notify", false);
        // With all_notify false this click still toggles the light but posts nothing.
        light.performClick();
        assertTrue(Shadows.shadowOf(manager).getAllNotifications().isEmpty());

        PrefUtil.putBoolean(app, "all_notify", true);
        // The earlier click already turned the light on, so this one turns it off: notification 20
        // on channel "1" shows the dark icon. The next click turns it back on, with the light icon
        // and the ongoing flag.
        light.performClick();
        Notification off = Shadows.shadowOf(manager).getNotification(20);
        assertEquals("1", off.getChannelId());
        assertTrue(manager.getNotificationChannel("1") != null);
        assertEquals(R.mipmap.icon_flashlight_dark, iconOf(off, app));
        light.performClick();
        Notification on = Shadows.shadowOf(manager).getNotification(20);
        assertEquals(R.mipmap.icon_flashlight_light, iconOf(on, app));
        assertTrue((on.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Showing it again adds no receiver for the ad button, so one tap is handled once.
        Intent adTap = new Intent("notify_click");
        // Counted before two more toggles and compared after, so posting the notification again
        // must not add a notify_click receiver.
        int receivers = Shadows.shadowOf((android.app.Application) app).getReceiversForIntent(adTap).size();
        light.performClick();
        light.performClick();
        assertEquals(receivers, Shadows.shadowOf((android.app.Application) app).getReceiversForIntent(adTap).size());

        View content = on.contentView.apply(app, new FrameLayout(app));
        int[] buttons = {R.id.notify_call_theme, R.id.notify_app, R.id.notify_flash_skin};
        String[] actions = {"call", "light_toggle", "flash"};
        // Cleared so each button click's intent is the next one read; buttons[i] pairs with
        // actions[i], and each opens SplashActivity carrying that action.
        Shadows.shadowOf((android.app.Application) app).clearNextStartedActivities();
        for (int i = 0; i < buttons.length; i++) {
            content.findViewById(buttons[i]).performClick();
            Intent opened = Shadows.shadowOf((android.app.Application) app).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(actions[i], opened.getAction());
        }
        content.findViewById(R.id.notify_flash_ad).performClick();
        Host.idle(100); // the broadcast is handed over on the main thread, behind the next frame
        // The ad button's tap is seen only as a notify_ad_click report.
        assertTrue(Host.waitFor(() -> count("notify_ad_click") > 0, 5000));
    }

    @Test
    public void unlockNotificationOpensMainAndReportsTheClick() throws Exception {
        mainScreen();
        // Taken after mainScreen's own notify_show, so the wait below expects exactly one more
        // show and exactly one click report.
        int shown = count("notify_show");
        // What ThemeLoader calls when a theme's lock time has passed.
        NotificationHelper.showUnlockNotification();
        Notification unlock = Shadows.shadowOf(manager).getNotification(21);
        assertTrue((unlock.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Sending the content intent does what a tap does: it opens MainActivity with the
        // unlock_click action.
        unlock.contentIntent.send();
        Activity opened = Host.openNext();
        assertEquals(MainActivity.class, opened.getClass());
        assertEquals("unlock_click", opened.getIntent().getAction());
        assertTrue(Host.waitFor(() -> count("notify_show") == shown + 1 && count("notify_click") == 1, 5000));
    }

    @Test
    public void everyEventReachesTheReportEndpointOnceWithItsFields() throws Exception {
        Activity main = mainScreen();
        main.findViewById(R.id.main_light_open).performClick();
        // Its condition holds only if some event was reported twice, so normally the wait runs its
        // full 3000, giving late duplicates time to arrive before the exact counts below.
        Host.waitFor(() -> count("light_fm") + count("start") + count("install") > 3, 3000);
        assertEquals(reports().toString(), 1, count("light_fm"));
        assertEquals(1, count("start"));
        assertEquals(1, count("install"));
        // Every report must carry the package, dot true, this run's imei and versionName "1.0";
        // only light_fm is checked for extra.mode "0".
        for (JSONObject p : reports()) {
            assertEquals(p.toString(), app.getPackageName(), p.getString("pkg"));
            assertTrue(p.toString(), p.getBoolean("dot"));
            assertEquals(p.toString(), imei, p.getString("imei"));
            assertEquals(p.toString(), "1.0", p.getString("versionName"));
            if (p.getString("type").equals("light_fm")) {
                assertEquals("0", p.getJSONObject("extra").getString("mode"));
            }
        }
    }
}
