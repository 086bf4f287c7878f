/*
 * Tests the main screen's features, each reached from the app's start: the torch button and its
 * dialogs, the light-mode carousel, shake, battery warnings, the update check, the side menu, red
 * dots, the exit path and the launcher actions. setUp gives the device a camera "0" and an
 * accelerometer. It resets FlashlightController, whose static state lasts across tests, and
 * records the uptime of every torch-off change in offs. offsSince turns those times into offsets,
 * so blink timing can be checked. The shake tests use real sleeps because the detector reads the
 * real clock, while everything else moves with Host.idle.
 */
package flashlight.led.call.theme.ringstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import flashlight.led.call.theme.ringstone.activity.ExitActivity;
import flashlight.led.call.theme.ringstone.activity.FeedBackActivity2;
import flashlight.led.call.theme.ringstone.activity.GuideDialog;
import flashlight.led.call.theme.ringstone.activity.PrivacyActivity;
import flashlight.led.call.theme.ringstone.activity.SettingActivity;
import flashlight.led.call.theme.ringstone.activity.SplashActivity;
import flashlight.led.call.theme.ringstone.business.flashlight.ColorScreenActivity;
import flashlight.led.call.theme.ringstone.business.flashlight.FlashSkinActivity;
import flashlight.led.call.theme.ringstone.business.share.ShareOptionsDialog;
import flashlight.led.call.theme.ringstone.lightalk.LightalkActivity;
import flashlight.led.call.theme.ringstone.lightalk.download.ThemeLoader;
import flashlight.led.call.theme.ringstone.util.FlashlightController;
import flashlight.led.call.theme.ringstone.util.ShakeDetector;
import flashlight.led.call.theme.ringstone.views.PromptDialog;
import flashlight.led.call.theme.ringstone.views.RateDialog;

import com.dalnevan.base.util.PrefUtil;

/**
 * The main screen's jobs, each from the app's start (launcher or entry action, splash, main screen),
 * and the rules they rest on: FlashlightController's loops and ShakeDetector's jolts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Each test gets its own Application; the managers below come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final CameraManager camera = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Registered with the sensor manager in setUp, so the app's shake detector finds an
     * accelerometer.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /** Uptime of each time the torch went off. */
    private final List<Long> offs = new ArrayList<>();

    @Before
    public void setUp() {
        // Paused before any screen exists, so endless animations can't stall the looper while it
        // idles.
        ShadowChoreographer.setPaused(true);
        // A camera with id "0" gives torch calls a device to switch; torchOn reads it.
        Shadows.shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Shadows.shadowOf(sensors).addSensor(accelerometer);
        // The controller's enabled flag and torch state are static, so both are reset before each
        // test.
        FlashlightController.enabled = false;
        FlashlightController.getInstance().lightOff();
        // Every change to off records the current uptime; blink counts and gaps are read from
        // these times.
        camera.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String id, boolean on) {
                if (!on) {
                    offs.add(SystemClock.uptimeMillis());
                }
            }
        }, null);
        // The store page is https, which the http proxy setting doesn't cover: the stub server gets
        // it as a tunnel, which it refuses, so the page can't be read and nothing leaves the machine.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(Host.startServer().port()));
    }

    @After
    public void tearDown() {
        // Clears the https proxy properties that setUp set.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private static MainActivity start(String action) {
        // The intent's action decides what the splash and main screen do at start.
        Host.launch(SplashActivity.class, new Intent(action));
        Host.idle(8000);
        // The screen the splash started after its countdown, as in the shared start path.
        MainActivity main = (MainActivity) Host.openNext();
        Host.idle(500);
        return main;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // 200 ms lets work posted by the click and services it started run.
        Host.idle(200);
    }

    private boolean torchOn() {
        // Reads the torch state of camera "0" from the camera shadow.
        return Shadows.shadowOf(camera).getTorchMode("0");
    }

    private static int drawn(View view) {
        return Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** The lamp icon of the ongoing notification (id 20). */
    private int notifyIcon() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's remote views are inflated into a throwaway frame to read the icon's
        // source drawable.
        return drawn(Shadows.shadowOf(nm).getNotification(20).contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.notify_app));
    }

    /** The torch, the button, the background, the small lamp and the notification's icon. */
    private void assertLight(Activity main, boolean on) {
        assertEquals(on, torchOn());
        assertEquals(on ? R.drawable.home_light_on : R.drawable.home_light_off, drawn(main.findViewById(R.id.main_light_open)));
        assertEquals(on ? R.drawable.home_img_light : R.drawable.home_img_dark, drawn(main.findViewById(R.id.main_light_bg)));
        assertEquals(on ? R.drawable.small_light_on : R.drawable.small_light_un, drawn(main.findViewById(R.id.home_light_view)));
        assertEquals(on ? R.mipmap.icon_flashlight_light : R.mipmap.icon_flashlight_dark, notifyIcon());
    }

    @Test
    public void lightButtonSwitchesTorch() {
        MainActivity main = start(Intent.ACTION_MAIN);
        // Switching on shows the guide dialog first.
        click(main, R.id.main_light_open);
        assertLight(main, true);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GuideDialog);
        click(main, R.id.main_light_open);
        assertLight(main, false);
        // The first switch-off brings no rate dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof RateDialog);
        click(main, R.id.main_light_open);
        // The third press, switching on again, shows the rate dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The times the torch went off since from, from then. */
    private List<Long> offsSince(long from) {
        // Example: offs 100, 250 and 400 with from 200 give 50 and 200.
        List<Long> at = new ArrayList<>();
        for (long t : offs) {
            if (t >= from) {
                at.add(t - from);
            }
        }
        return at;
    }

    @Test
    public void carouselPicksModeTheLightRuns() {
        MainActivity main = start(Intent.ACTION_MAIN);
        RecyclerView list = main.findViewById(R.id.main_light_recycler);
        long t = SystemClock.uptimeMillis();
        // The swipe runs along the list's vertical middle.
        int y = list.getHeight() / 2;
        // A leftward fling from x 300 to 180: ten moves of 12 px, 10 ms apart, then the release at
        // 120 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 12, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 180, y, 0));
        Host.idle(2000);
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        // Once the fling settles, the item two places after the first visible one is the picked
        // one; its label must match the controller's mode.
        TextView picked = list.getLayoutManager().findViewByPosition(first + 2).findViewById(R.id.light_text);
        assertEquals("3", FlashlightController.mode);
        assertEquals("3", picked.getText().toString());
        click(main, R.id.main_light_open);
        long on = SystemClock.uptimeMillis();
        Host.idle(3000);
        // Mode "3" blinks about three times a second, so 3 s give 9 offs, give or take one.
        assertEquals(9, offsSince(on).size(), 1);
        click(main, R.id.main_light_open);
        long off = SystemClock.uptimeMillis();
        Host.idle(3000);
        // off + 1 leaves out an off at that very moment, so only blinks after switching off are
        // counted; there must be none.
        assertEquals(0, offsSince(off + 1).size());
        assertFalse(torchOn());
    }

    /** n strong jolts after a first reading, 150 ms apart. */
    private void jolts(int n) throws InterruptedException {
        // Runs n + 1 times: the first reading sets a base, and each later one is a jolt.
        for (int i = 0; i <= n; i++) {
            // Alternating 9 and -9 on each axis moves their sum between 27 and -27, a change of 54
            // per reading.
            float v = i % 2 == 0 ? 9f : -9f;
            Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{v, v, v}).setTimestamp(0).build());
            // Real sleep, because the detector times jolts on the real clock.
            Thread.sleep(150);
        }
        // Lets the main looper run what the shake posted.
        Host.idle(100);
    }

    @Test
    public void shakeSwitchesLightUnlessTurnedOff() throws InterruptedException {
        MainActivity main = start(Intent.ACTION_MAIN);
        jolts(3);
        // Three jolts turn the light on and set the controller's enabled flag.
        assertTrue(FlashlightController.enabled);
        assertTrue(torchOn());
        click(main, R.id.toolbar_iv_re);
        click(main, R.id.menu_setting);
        // The settings screen's shake switch; after it, shaking must not switch the light.
        click(Host.openNext(), R.id.setting_shake);
        // One second without readings, so the earlier jolts can't count towards the next shake.
        Thread.sleep(1000);
        jolts(3);
        // The torch is still on, so these jolts did not switch it.
        assertTrue(torchOn());
    }

    private void battery(int level, int status) {
        // Level out of a scale of 100; level 8 means 8 %.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", 100).putExtra(BatteryManager.EXTRA_STATUS, status));
        Host.idle(100);
    }

    private static int promptsShown() {
        int n = 0;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            n += d instanceof PromptDialog ? 1 : 0;
        }
        return n;
    }

    @Test
    public void lowBatteryWarnsOnce() {
        start(Intent.ACTION_MAIN);
        // At 8 % nothing is shown.
        battery(8, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertNull(ShadowToast.getTextOfLatestToast());
        // At 7 %, even while charging, the toast appears but no prompt dialog.
        battery(7, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("电量低！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, promptsShown());
        // 7 % while discharging brings the prompt.
        battery(7, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PromptDialog);
        ShadowDialog.getLatestDialog().dismiss();
        battery(6, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Toasts at 7 % charging, 7 % discharging and 6 % make three; the prompt appears only
        // once.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(1, promptsShown());
    }

    @Test
    public void updateCheck() {
        // The server is shared, so only requests made after this point are looked at.
        int before = Host.server.requests().size();
        MainActivity main = start(Intent.ACTION_MAIN);
        // At start the check asks for the store page, can't read it, and shows nothing.
        assertTrue(Host.waitFor(() -> {
            List<?> asked = Host.server.requests();
            // A CONNECT line means the https request for the store page reached the server as a
            // tunnel.
            return asked.subList(before, asked.size()).toString().contains("CONNECT play.google.com");
        }, 10000));
        // Waits 1.5 s and expects no toast from the start-up check.
        assertFalse(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 1500));
        click(main, R.id.toolbar_iv_re);
        click(main, R.id.menu_update);
        String noUpdate = main.getString(R.string.main_no_update);
        assertTrue(Host.waitFor(() -> noUpdate.equals(ShadowToast.getTextOfLatestToast()), 10000));
        // With no active network the menu check toasts at once, without waiting.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(main, R.id.menu_update);
        assertEquals(main.getString(R.string.main_no_net), ShadowToast.getTextOfLatestToast());
    }

    private static void settle(DrawerLayout drawer) {
        // The drawer slides via computeScroll, called once by hand between the two idles.
        Host.idle(1000);
        drawer.computeScroll();
        Host.idle(1000);
    }

    @Test
    public void sideMenuOpensEachScreen() {
        MainActivity main = start(Intent.ACTION_MAIN);
        DrawerLayout drawer = main.findViewById(R.id.main_drawerlayout);
        // Colour screen and follow leave the drawer open: they don't close it.
        Object[][] entries = {{R.id.menu_calltheme, LightalkActivity.class, "call"},
                {R.id.menu_wallpaper_theme, LightalkActivity.class, "wallpaper"},
                {R.id.menu_flash_skin, FlashSkinActivity.class}, {R.id.menu_setting, SettingActivity.class},
                {R.id.menu_privacy, PrivacyActivity.class}, {R.id.menu_feedback, FeedBackActivity2.class},
                {R.id.menu_rate, RateDialog.class}, {R.id.menu_share, ShareOptionsDialog.class},
                {R.id.menu_color_screen, ColorScreenActivity.class, null, true},
                {R.id.menu_follow, null, null, true}};
        // Columns: menu id; expected class (null for the web page); expected "data" extra; and a
        // fourth column, when present, meaning the drawer stays open.
        for (Object[] entry : entries) {
            click(main, R.id.toolbar_iv_re);
            settle(drawer);
            assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
            click(main, (Integer) entry[0]);
            settle(drawer);
            // Taking the recorded start consumes it, so the next entry sees only its own.
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            Class<?> cls = (Class<?>) entry[1];
            if (cls == null) {
                assertEquals("https://www.facebook.com/example-page/", next.getDataString());
            } else if (Activity.class.isAssignableFrom(cls)) {
                assertEquals(cls.getName(), next.getComponent().getClassName());
                // Entries without a third column expect no "data" extra.
                assertEquals(entry.length > 2 ? entry[2] : null, next.getStringExtra("data"));
            } else {
                assertTrue(cls.isInstance(ShadowDialog.getLatestDialog()));
                ShadowDialog.getLatestDialog().dismiss();
            }
            // Only entries with a fourth column leave the drawer open.
            assertEquals(entry.length > 3, drawer.isDrawerOpen(Gravity.LEFT));
            // Closed by hand, so every entry starts from a closed drawer.
            drawer.closeDrawer(Gravity.LEFT);
            settle(drawer);
        }
    }

    @Test
    public void redDotsStayHiddenOnceTapped() {
        // The static theme flag is reset, so the dots' first state doesn't depend on earlier
        // tests.
        ThemeLoader.themeChanged = false;
        int[] dots = {R.id.toolbar_red_point, R.id.home_dot_color, R.id.home_dot_call, R.id.menu_toolbar_red_point};
        // Launching the main screen directly skips the splash.
        MainActivity main = Host.launch(MainActivity.class, new Intent());
        for (int dot : dots) {
            assertEquals(View.VISIBLE, main.findViewById(dot).getVisibility());
        }
        click(main, R.id.toolbar_iv_re);
        click(main, R.id.home_colorful_screen);
        click(main, R.id.home_call_themes);
        click(main, R.id.menu_calltheme);
        for (int dot : dots) {
            assertEquals(View.GONE, main.findViewById(dot).getVisibility());
        }
        // A new main screen still hides them, so the taps are stored beyond the activity.
        main = Host.launch(MainActivity.class, new Intent());
        for (int dot : dots) {
            assertEquals(View.GONE, main.findViewById(dot).getVisibility());
        }
    }

    @Test
    public void starPulseEndsWithTheScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View star = main.get().findViewById(R.id.home_flash_star);
        // The screen is paused, stopped and destroyed before any sampling.
        main.pause().stop().destroy();
        java.util.Set<Float> alphas = new java.util.HashSet<>();
        // 30 samples over 3 s; a single distinct alpha means the pulse no longer runs.
        for (int i = 0; i < 30; i++) {
            Host.idle(100);
            alphas.add(star.getAlpha());
        }
        assertEquals(1, alphas.size());
    }

    @Test
    public void splashRecreatedMidCountdownOpensMainOnce() {
        // As a rotation does: the first instance goes, a second one starts over.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().pause().stop().destroy();
        // The second instance starts the countdown over.
        Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Host.idle(8000);
        // Over 8 s only one MainActivity start may appear, so the destroyed instance's countdown
        // must not start one.
        int opened = 0;
        // Drains every recorded start, counting main-screen ones.
        for (Intent next; (next = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            opened += next.getComponent().getClassName().equals(MainActivity.class.getName()) ? 1 : 0;
        }
        assertEquals(1, opened);
    }

    @Test
    public void entryActions() {
        // "light_toggle" switches the torch on at once, before the countdown ends, and the main
        // screen then shows it on.
        Host.launch(SplashActivity.class, new Intent("light_toggle"));
        assertTrue(torchOn());
        Host.idle(8000);
        assertLight(Host.openNext(), true);
        // "shortcuts" switches the lit torch off.
        Host.launch(SplashActivity.class, new Intent("shortcuts"));
        assertFalse(torchOn());
        start("call");
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        // Class name and "data" extra are joined so one assert checks both.
        assertEquals(LightalkActivity.class.getName() + "call", next.getComponent().getClassName() + next.getStringExtra("data"));
        start("flash");
        assertEquals(ColorScreenActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static void back(Activity a) {
        // Both down and up are sent, as a real key press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle(200);
    }

    @Test
    public void backExitsThroughExitScreen() {
        MainActivity main = start(Intent.ACTION_MAIN);
        click(main, R.id.main_light_open);
        DrawerLayout drawer = main.findViewById(R.id.main_drawerlayout);
        click(main, R.id.toolbar_iv_re);
        settle(drawer);
        // With the drawer open, the first back only closes it and starts nothing.
        back(main);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertNull(Shadows.shadowOf(app).peekNextStartedActivity());
        // Two rounds. The first finishes the exit screen but its result never reaches main, so
        // main stays open. The second delivers the result and main finishes.
        for (int button : new int[]{R.id.ad_exit2, R.id.ad_exit}) {
            back(main);
            // Peeking leaves the start queued for openNext, and the peeked intent serves as the
            // request for receiveResult.
            Intent asked = Shadows.shadowOf(app).peekNextStartedActivity();
            Activity exit = Host.openNext();
            assertTrue(exit instanceof ExitActivity);
            click(exit, button);
            assertTrue(exit.isFinishing());
            // Both buttons finish with result code 2.
            assertEquals(2, Shadows.shadowOf(exit).getResultCode());
            if (button == R.id.ad_exit) {
                Shadows.shadowOf(main).receiveResult(asked, 2, null);
            }
        }
        assertTrue(main.isFinishing());
        // Finishing main clears the controller's flag, switches the torch off and removes
        // notification 20.
        assertFalse(FlashlightController.enabled);
        assertFalse(torchOn());
        assertNull(Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20));
    }

    /** Runs the mode with the light on for ms; answers the times the torch went off. */
    private List<Long> run(String mode, long ms) {
        // The flag must be set for the mode to drive the torch.
        FlashlightController.enabled = true;
        long start = SystemClock.uptimeMillis();
        // The start time is taken before the mode is set, so blinks from its first moment are
        // counted.
        FlashlightController.getInstance().setMode(mode);
        Host.idle(ms);
        return offsSince(start);
    }

    private static long averageGap(List<Long> at) {
        // Average of the gaps: 0, 500 and 1000 give (1000 - 0) / 2 = 500. One entry divides by
        // zero.
        return (at.get(at.size() - 1) - at.get(0)) / (at.size() - 1);
    }

    @Test
    public void modesRunTheirLoops() {
        // Mode "0" is steady light: no offs in 3 s, and the torch stays on.
        assertEquals(0, run("0", 3000).size());
        assertTrue(torchOn());
        for (int n = 1; n <= 3; n++) {
            // Mode n blinks every 1000 / n ms: 1000, 500 and 333, within 60 ms.
            assertEquals(1000 / n, averageGap(run("" + n, 4000)), 60);
        }
        // Party toggles every 500 ms, so it goes off once a second.
        assertEquals(1000, averageGap(run("Party", 4000)), 60);
        // SOS: three short blinks, three long, three short, again 8 s later.
        List<Long> sos = run("SOS", 16500);
        // 16.5 s hold two rounds of nine blinks each.
        assertEquals(18, sos.size());
        StringBuilder pattern = new StringBuilder();
        // Gaps between the first nine offs: those within a short group are short, and those around
        // the long blinks include a long on-time, giving "SSLLLLSS".
        for (int i = 1; i < 9; i++) {
            pattern.append(sos.get(i) - sos.get(i - 1) < 600 ? 'S' : 'L');
        }
        assertEquals("SSLLLLSS", pattern.toString());
        // The tenth off starts the second round, 8 s after the first.
        assertEquals(8000, sos.get(9) - sos.get(0), 100);
    }

    @Test
    public void lightOffStopsEveryLoop() {
        for (String mode : new String[]{"1", "2", "3", "Party", "SOS"}) {
            // Off at each moment of the first 1.2 s, 50 ms apart.
            for (int wait = 0; wait <= 1200; wait += 50) {
                // Starts the mode without idling.
                run(mode, 0);
                // The exact wait without running services, so the switch-off falls at that point
                // of the loop.
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
                FlashlightController.getInstance().lightOff();
                // The + 1 leaves out an off recorded at the switch-off itself.
                long off = SystemClock.uptimeMillis() + 1;
                // 1.5 s covers every pending step of the loops, whose periods are all under that.
                Host.idle(1500);
                assertFalse(mode + " off after " + wait, torchOn());
                assertEquals(0, offsSince(off).size());
            }
        }
    }

    /** A reading with v on each axis, then a pause (the detector reads the real clock). */
    private void reading(ShakeDetector detector, float v) throws InterruptedException {
        // Timestamps are all 0, since the detector times jolts on the real clock.
        detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{v, v, v}).setTimestamp(0).build());
        Thread.sleep(150);
    }

    @Test
    public void shakeIsThreeStrongJoltsEachWithin500ms() throws InterruptedException {
        // A detector built by hand and fed readings directly, without sensor registration.
        ShakeDetector detector = new ShakeDetector(app);
        final int[] shakes = {0};
        detector.setListener(() -> shakes[0]++);
        // Weak: the axes' sum moves by 1.5 in 150 ms, 100 on the detector's scale, under 500.
        for (int i = 0; i <= 4; i++) {
            // Readings alternate 0 and 0.5 per axis.
            reading(detector, i % 2 * 0.5f);
        }
        assertEquals(0, shakes[0]);
        // Two jolts, then 600 ms without one: the count starts over.
        reading(detector, 9);
        // The first of these zeros is the second jolt; the next four are 600 ms of quiet, which
        // resets the count.
        for (int i = 0; i < 5; i++) {
            reading(detector, 0);
        }
        // A fresh count: 9 then 0 are jolts one and two.
        reading(detector, 9);
        reading(detector, 0);
        assertEquals(0, shakes[0]);
        // The third jolt within 500 ms of the last completes one shake.
        reading(detector, 9);
        assertEquals(1, shakes[0]);
        // With the "shake" setting off it listens to nothing.
        PrefUtil.putBoolean(app, "shake", false);
        // startListening reads the "shake" preference and registers only when it is true.
        detector.startListening(app);
        assertFalse(Shadows.shadowOf(sensors).hasListener(detector));
        PrefUtil.putBoolean(app, "shake", true);
        detector.startListening(app);
        assertTrue(Shadows.shadowOf(sensors).hasListener(detector));
    }

    @Test
    public void phoneTipSweepsOnlyWhileAttached() {
        // The main screen's phone tip keeps the same sweep rule as the banner's button.
        AdViewsTest.assertSweepFollowsSizeAndWindow(start(Intent.ACTION_MAIN).findViewById(R.id.home_phone_text));
    }
}
