/*
 * Checks call and wallpaper themes from app launch against the stub server: catalogue fetch and
 * fallback, file types and lock timers, downloads, applying and the lifting of locks. freshProcess
 * clears the CallRecordManager singleton and the static ThemeLoader folders and flag, so each test
 * starts as a new launch. It also remembers how many requests the server already holds, so sent()
 * reports only this test's. Tests point the app's HTTP at another local port by changing
 * http.proxyPort and restore the shared server's port in a finally block. Waiting uses until(),
 * often joined with loaderDone(), which looks for ThemeLoader frames on every thread.
 */
package flashlight.led.call.theme.ringstone.lightalk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnevan.base.util.PrefUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import flashlight.led.call.theme.ringstone.Host;
import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.lightalk.bean.ThemeItem;
import flashlight.led.call.theme.ringstone.lightalk.db.ThemeDatabaseHelper;
import flashlight.led.call.theme.ringstone.lightalk.download.CallRecordManager;
import flashlight.led.call.theme.ringstone.lightalk.download.ThemeLoader;
import flashlight.led.call.theme.ringstone.lightalk.view.DownloadView;
import flashlight.led.call.theme.ringstone.service.NotiService;
import stubserver.StubServer;

/** Call and wallpaper themes, each job from the app's start against the stub server, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough that every row of a theme list is laid out
public class ThemesTest {
    /**
     * The URL prefix of the stub server's lock images. Records are keyed by full URL, as in
     * findRecord(IMG + "glow.gif").
     */
    private static final String IMG = StubServer.FILE_HOST + "images/lock/";
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the database directly, without going through CallRecordManager.
     */
    private ThemeDatabaseHelper store;
    /**
     * How many requests the shared server had received before this test began.
     */
    private int mark;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A launch is a new process: the last test's record store and folders go with it. */
    @Before
    public void freshProcess() throws Exception {
        // Nulling the static instance makes the next getInstance() build a new manager instead of
        // reusing the previous test's.
        Field instance = CallRecordManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The folders are static fields, so each test sets them again under the app's files
        // directory.
        String base = app.getFilesDir().getAbsolutePath() + "/download/";
        ThemeLoader.imgDir = base + "img/";
        ThemeLoader.gifDir = base + "gif/";
        ThemeLoader.videoDir = base + "video/";
        ThemeLoader.configDir = base + "config/";
        // Reset because one test asserts that it becomes true.
        ThemeLoader.themeChanged = false;
        store = new ThemeDatabaseHelper(app);
        mark = Host.startServer().requests().size();
    }

    @Test
    public void catalogueIsFetchedSavedOnceAndListed() {
        // Launching posts to the config path and fetches the theme list.
        Activity main = startApp();
        assertTrue(sent().contains("POST " + StubServer.CONFIG_PATH));
        assertTrue(sent().contains("GET /" + StubServer.THEME_LIST));
        // The stub server's catalogue saves three call themes and one wallpaper. The call list
        // adds the built-in theme first, an ad as the third row and a closing "more" row. The
        // wallpaper list starts with its built-in entry.
        assertEquals("[Glow, Pulse, Spark]", names(records(true)));
        assertEquals("[Robot]", names(records(false)));
        assertEquals("[Bubble, Glow, ad, Pulse, Spark, More call themes are coming soon]",
                rows(open(main, R.id.home_call_themes)));
        assertEquals("[Chicken, Robot, ad, More wallpapers are coming soon]", rows(open(main, R.id.menu_wallpaper_theme)));
    }

    @Test
    public void builtInListIsSavedWhenServerIsUnreachable() throws Exception {
        // The socket is bound to a free port and closed at once, so connections to that port are
        // refused and the app's requests fail quickly.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxyTo(closed.getLocalPort());
        }
        try {
            long before = System.currentTimeMillis();
            Host.launchFromLauncher();
            // Without the server, the built-in list is saved: six call themes and five wallpapers.
            assertTrue(until(() -> records(false).size() == 5 && loaderDone()));
            assertEquals("[Light, Fire, Heart, Bubble Light, Particle, Spread]", names(records(true)));
            assertEquals("[Tricky Punk, Robot, Light Bulb, Hot Rose, Doggle Horse]", names(records(false)));
            // The built-in list's lock times count from the device's clock.
            long unlock = Long.parseLong(records(true).get(4).getUnlockTime()) - 24 * HOUR;
            assertTrue(unlock >= before && unlock <= System.currentTimeMillis());
            assertEquals(0, records(true).get(4).getUnlockState());
        } finally {
            proxyTo(Host.server.port());
        }
    }

    @Test
    public void fileTypesAndLockTimesOfTheServerList() throws Exception {
        // A separate server directory is served by a second StubServer on a free port.
        File data = tmp.newFolder();
        new File(data, "config").mkdirs();
        // Each entry starts with a comma, and substring(1) drops the first one to make a valid
        // JSON array.
        String list = entry("A", "a.GIF", 0) + entry("B", "b.MP4", 2) + entry("C", "c.png", 0) + entry("D", "d.mp4", 0);
        Files.write(new File(data, StubServer.THEME_LIST).toPath(), ("[" + list.substring(1) + "]").getBytes());
        StubServer other = StubServer.start(0, data);
        proxyTo(other.port());
        try {
            // refreshConfig is called directly, and the wait ends once the single image has been
            // saved as a wallpaper and the loader is idle.
            ThemeLoader.refreshConfig(app);
            assertTrue(until(() -> records(false).size() == 1 && loaderDone()));
        } finally {
            proxyTo(Host.server.port());
            other.stop();
        }
        List<ThemeItem> call = records(true);
        // The file type comes from the extension regardless of case: a.GIF becomes gif, b.MP4 and
        // d.mp4 become video, and c.png becomes img and goes to the wallpapers. Lock time 0 saves
        // unlock time "0" with state 1, and 2 days saves service_time plus 48 hours with state 0.
        assertEquals("[A, B, D]", names(call));
        assertEquals("gif video video img", call.get(0).getFileType() + " " + call.get(1).getFileType() + " "
                + call.get(2).getFileType() + " " + records(false).get(0).getFileType());
        assertEquals("0", call.get(0).getUnlockTime());
        assertEquals(1, call.get(0).getUnlockState());
        // The server list's lock times count from the server's time.
        assertEquals(PrefUtil.getLong(app, "service_time", 0) + 48 * HOUR, Long.parseLong(call.get(1).getUnlockTime()));
        assertEquals(0, call.get(1).getUnlockState());
    }

    @Test
    public void serverListIsFetchedAgainAfterAFailedDownloadAndWhenItChanges() throws Exception {
        File data = tmp.newFolder();
        File list = new File(data, StubServer.THEME_LIST);
        list.getParentFile().mkdirs();
        // A one-entry list, written again later in the test.
        byte[] a = ("[" + entry("A", "a.gif", 0).substring(1) + "]").getBytes();
        Files.write(list.toPath(), a);
        StubServer other = StubServer.start(0, data);
        proxyTo(other.port());
        try {
            // The config is answered, but the list is gone once the download service runs.
            ThemeLoader.refreshConfig(app);
            // Plain sleeps instead of until(), so the clock and started services do not run while
            // the config request completes. The loop polls at most 500 times, 20 ms apart, up to
            // 10 s.
            for (int i = 0; i < 500 && (other.requests().isEmpty() || !loaderDone()); i++) {
                Thread.sleep(20);
            }
            // With the list deleted, the download fails and the built-in list is saved, including
            // its five wallpapers.
            list.delete();
            assertTrue(until(() -> records(false).size() == 5 && loaderDone()));
            Files.write(list.toPath(), a);
            ThemeLoader.refreshConfig(app);
            // Refreshing with the list back in place replaces the stored themes with A, so the
            // failed download did not count as fetched.
            assertTrue(until(() -> names(records(true)).equals("[A]") && loaderDone()));
            Files.write(list.toPath(), ("[" + entry("B", "b.gif", 0).substring(1) + "]").getBytes());
            ThemeLoader.refreshConfig(app);
            // Changed list content is fetched again, and B replaces A.
            assertTrue(until(() -> names(records(true)).equals("[B]") && loaderDone()));
        } finally {
            proxyTo(Host.server.port());
            other.stop();
        }
    }

    @Test
    public void downloadFromThePreview() throws Exception {
        LightalkActivity screen = open(startApp(), R.id.home_call_themes);
        TextView select = screen.findViewById(R.id.call_theme_select);
        List<String> shown = new ArrayList<>();
        // Records every text the select button shows, because the final text alone cannot prove
        // that progress was reported.
        select.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        DownloadView state = row(screen, "Glow").findViewById(R.id.theme_state);
        preview(screen, "Glow");
        assertTrue(until(() -> select.getText().toString().equals("Use")));
        // The shown text begins with "Downloading…", includes 0% and 100%, and ends at "Use".
        assertEquals("Downloading…", shown.get(0));
        assertTrue(shown.toString(), shown.contains("0%") && shown.contains("100%"));
        // The download view's private angle finishes at 360, a full circle.
        assertEquals(360f, field(state, "angle"));
        // The saved file must match the stub server's source file byte for byte.
        File file = new File(screen.getFilesDir(), "download/gif/Glow.gif");
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/images/lock/glow.gif").toPath()),
                Files.readAllBytes(file.toPath()));
        ThemeItem saved = CallRecordManager.getInstance().findRecord(IMG + "glow.gif");
        // The record is marked downloaded with its local path, and the stored order stays the
        // same.
        assertEquals(1, saved.getDownloadState());
        assertEquals(file.getPath(), saved.getLocalPath());
        assertEquals("[Glow, Pulse, Spark]", names(records(true)));
        View gif = screen.findViewById(R.id.call_theme_back_gif);
        // The preview now shows the downloaded gif.
        assertEquals(View.VISIBLE, gif.getVisibility());
        assertNotNull(((android.widget.ImageView) gif).getDrawable());
    }

    @Test
    public void listDownloadWhileItsRowIsRecycledAndAnotherThemeIsPreviewed() throws Exception {
        LightalkActivity screen = open(startApp(), R.id.home_call_themes);
        RecyclerView list = screen.findViewById(R.id.call_theme_recyclerview);
        View glow = row(screen, "Glow");
        glow.findViewById(R.id.theme_state).performClick();
        // Scrolled away, Glow's row is bound to Pulse, whose preview is then opened.
        list.getAdapter().onBindViewHolder(list.getChildViewHolder(glow), list.getChildAdapterPosition(row(screen, "Pulse")));
        preview(screen, "Pulse");
        assertTrue(until(() -> CallRecordManager.getInstance().findRecord(IMG + "glow.gif").getDownloadState() == 1));
        // When Glow finishes, the recycled row keeps angle 0, so Glow's progress is not drawn on a
        // row that now shows Pulse. Pulse's preview hides the gif.
        assertEquals(0f, field(glow.findViewById(R.id.theme_state), "angle"));
        assertEquals(View.GONE, screen.findViewById(R.id.call_theme_back_gif).getVisibility());
    }

    @Test
    public void applyWithPermissionsGranted() throws Exception {
        // With both permissions granted beforehand, select applies at once: it saves the built-in
        // URL and shows "Theme set".
        ShadowSettings.setCanDrawOverlays(true);
        grantNotificationAccess();
        LightalkActivity screen = open(startApp(), R.id.home_call_themes);
        preview(screen, "Bubble");
        screen.findViewById(R.id.call_theme_select).performClick();
        assertEquals("defaultvideourl", PrefUtil.getString(screen, "call_theme"));
        assertEquals("Theme set", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.toolbar_back).performClick();
        Host.idle(500);
        // Back in the list, the applied row's icon was decoded from theme_btn_use.
        assertEquals(R.mipmap.theme_btn_use, shownIcon(row(screen, "Bubble")));
    }

    @Test
    public void applyLeadsThroughBothSettingsScreens() {
        // Without permissions, select first opens the overlay dialog. After return code 1, a new
        // dialog asks for notification access.
        ShadowSettings.setCanDrawOverlays(false);
        LightalkActivity screen = open(startApp(), R.id.home_call_themes);
        preview(screen, "Bubble");
        screen.findViewById(R.id.call_theme_select).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.permission_float_bt).performClick();
        ShadowSettings.setCanDrawOverlays(true);
        returnFrom(screen, 1);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != first));
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_notify_bt).performClick();
        // Nothing is saved until both grants are in. Return code 3 then saves the theme and checks
        // the call switch.
        assertEquals("", PrefUtil.getString(screen, "call_theme"));
        grantNotificationAccess();
        returnFrom(screen, 3);
        assertEquals("defaultvideourl", PrefUtil.getString(screen, "call_theme"));
        assertTrue(((SwitchCompat) screen.findViewById(R.id.setting_call)).isChecked());
    }

    @Test
    public void callSwitchOnThroughSettingsAndOffAfterAsking() {
        // With overlays already granted, the call switch goes straight to the notification dialog.
        ShadowSettings.setCanDrawOverlays(true);
        LightalkActivity screen = open(startApp(), R.id.home_call_themes);
        SwitchCompat call = screen.findViewById(R.id.setting_call);
        call.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_notify_bt).performClick();
        grantNotificationAccess();
        returnFrom(screen, 3);
        assertTrue(PrefUtil.getBoolean(screen, "call", false));
        assertTrue(call.isChecked());
        assertEquals("Call theme is on. Pick a theme to use it.", ShadowToast.getTextOfLatestToast());
        PrefUtil.putString(screen, "call_theme", "defaultvideourl");
        // Turning the switch off asks first, and it stays on until OK. OK clears the saved theme
        // to "".
        call.performClick();
        assertTrue(call.isChecked() && PrefUtil.getBoolean(screen, "call", false));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertFalse(call.isChecked() || PrefUtil.getBoolean(screen, "call", true));
        assertEquals("", PrefUtil.getString(screen, "call_theme"));
    }

    @Test
    public void lockPassedAtServerTimeIsLifted() {
        // Seeds three records before launch: Spark's unlock time has passed, Glow unlocks in three
        // hours, and Robot is an image whose time has passed.
        long now = System.currentTimeMillis();
        CallRecordManager.getInstance().addRecord(locked("Spark", IMG + "spark.gif", now - 1000));
        CallRecordManager.getInstance().addRecord(locked("Glow", IMG + "glow.gif", now + 3 * HOUR));
        ThemeItem robot = locked("Robot", IMG + "robot.jpg", now - 1000);
        robot.setType("img");
        CallRecordManager.getInstance().addRecord(robot);
        Host.launchFromLauncher();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The launch waits until notification 21 is posted and the loader is idle.
        assertTrue(until(() -> Shadows.shadowOf(manager).getNotification(21) != null && loaderDone()));
        ThemeItem spark = CallRecordManager.getInstance().findRecord(IMG + "spark.gif");
        // Passed locks are lifted to state 1 with time "0", Glow stays locked, and themeChanged is
        // set.
        assertEquals(1, spark.getUnlockState());
        assertEquals("0", spark.getUnlockTime());
        assertEquals(0, CallRecordManager.getInstance().findRecord(IMG + "glow.gif").getUnlockState());
        assertEquals(1, CallRecordManager.getInstance().findRecord(IMG + "robot.jpg").getUnlockState());
        assertTrue(ThemeLoader.themeChanged);
        // The unlock is also reported to the server as a good_theme_unlock event in the p
        // parameter.
        assertTrue(until(() -> sent().contains("\"type\":\"good_theme_unlock\"")));
    }

    @Test
    public void lostNetworkCancelsTheDownload() throws Exception {
        LightalkActivity screen = open(startApp(), R.id.home_call_themes);
        TextView select = screen.findViewById(R.id.call_theme_select);
        // The network stalls: connections are taken and never answered.
        try (ServerSocket stalled = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The backlog of 5 lets the system queue connections that the test never answers.
            proxyTo(stalled.getLocalPort());
            preview(screen, "Glow");
            until(() -> true);
            // Accepting with a 10 s limit takes the download's connection and holds it open, so
            // the download hangs.
            stalled.setSoTimeout(10000);
            Socket download = stalled.accept();
            // Clearing the active network and sending the connectivity broadcast makes the app
            // cancel the download, and select returns to "Download".
            Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(until(() -> select.getText().toString().equals("Download")));
            download.close();
        } finally {
            proxyTo(Host.server.port());
        }
        // The cancelled download shows a failure toast, leaves no file and keeps download state 0.
        assertEquals("Download failed, please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(screen.getFilesDir(), "download/gif/Glow.gif").exists());
        assertEquals(0, CallRecordManager.getInstance().findRecord(IMG + "glow.gif").getDownloadState());
    }

    @Test
    public void hoursLeftRoundDownAndNeverShowBelowOne() {
        // A fixed server time of 1 500 000 000 000 ms. A unlocks half an hour later and B three
        // and a half hours later.
        long serverTime = 1_500_000_000_000L;
        PrefUtil.putLong(app, "service_time", serverTime);
        CallRecordManager.getInstance().addRecord(locked("A", "http://h.example/a.gif", serverTime + HOUR / 2));
        ThemeItem b = locked("B", "http://h.example/b.gif", serverTime + 7 * HOUR / 2);
        // B is marked downloaded, but its path points to a file that does not exist.
        b.setDownloadState(1);
        b.setLocalPath("/none/b.gif");
        CallRecordManager.getInstance().addRecord(b);
        // Opening the list directly skips launch, so no refresh changes the seeded records.
        LightalkActivity screen = Host.launch(LightalkActivity.class, new Intent().putExtra("data", "call"));
        Host.idle(1000);
        // The hours are rounded down, but never shown below one: half an hour shows as 1h, and 3.5
        // hours shows as 3h.
        assertEquals("1h left to unlock", popupAfterTapping(row(screen, "A")));
        assertEquals("3h left to unlock", popupAfterTapping(row(screen, "B")));
        // A downloaded but locked theme shows its hours in the preview, and select shows them instead of applying.
        preview(screen, "B");
        // For a downloaded but locked theme, select shows the hours left and, when clicked, toasts
        // them instead of saving the theme.
        assertEquals("Use 3h left to unlock", ((TextView) screen.findViewById(R.id.call_theme_select)).getText().toString());
        ShadowToast.reset();
        screen.findViewById(R.id.call_theme_select).performClick();
        assertEquals("3h left to unlock", ShadowToast.getTextOfLatestToast());
        assertEquals("", PrefUtil.getString(screen, "call_theme"));
        // B's file is missing: back to the list all the same.
        screen.findViewById(R.id.toolbar_back).performClick();
        // The recyclerview is visible again after back is pressed.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_theme_recyclerview).getVisibility());
    }

    @Test
    public void themeItemValuesReadBackUnderEachName() {
        // ThemeItem exposes the same values under two sets of names. For example, setUnlocked(1)
        // reads back through both getDeblocking and getUnlockState, setGoodFlag(1) through
        // getFine, and setViewType(4) through getItemType.
        ThemeItem t = locked("n", "u", 5);
        t.setNewFlag(2);
        t.setUnlocked(1);
        t.setDownloadState(1);
        t.setLocalPath("/l");
        t.setViewType(4);
        // From left to right: good flag, new flag, preview image, head portrait twice, unlock
        // time, unlock state twice, type, download state, local path, view type, URL and name.
        assertEquals("1 2 p h h 5 1 1 gif 1 /l 4 u n", t.getFine() + " " + t.getNewFile() + " " + t.getImage() + " "
                + t.getHeadIcon() + " " + t.getIconUrl() + " " + t.getLockTime() + " " + t.getDeblocking() + " "
                + t.getUnlockState() + " " + t.getFileType() + " " + t.getDownload() + " " + t.getDownloadPath() + " "
                + t.getItemType() + " " + t.getThemeId() + " " + t.getStatName());
        // Setting through the other names changes the same values.
        t.setFine(0); t.setNewFile(0); t.setImage("i"); t.setHeadIcon("x"); t.setLockTime("6");
        t.setDeblocking(0); t.setFileType("img"); t.setDownload(0); t.setDownloadPath("/d"); t.setItemType(3);
        assertEquals("0 0 i x 6 0 img 0 /d 3", t.getGoodFlag() + " " + t.getNewFlag() + " " + t.getPreviewImage() + " "
                + t.getIconUrl() + " " + t.getUnlockTime() + " " + t.getUnlockState() + " " + t.getFileType() + " "
                + t.getDownloadState() + " " + t.getLocalPath() + " " + t.getViewType());
        // The alias setters write back the same way.
        t.setIconUrl("y"); t.setUnlockState(1);
        assertEquals("y 1", t.getHeadIcon() + " " + t.getDeblocking());
    }

    @Test
    public void recordsAreAddedUpdatedAndRemoved() {
        // A round trip through the manager: add, find by URL, update, then remove.
        CallRecordManager records = CallRecordManager.getInstance();
        ThemeItem gif = locked("G", "http://h.example/g.gif", 123);
        records.addRecord(gif);
        assertEquals("[G]", names(records.getRecords(true)));
        ThemeItem back = records.findRecord(gif.getUrl());
        // After add, the record holds the name, type, preview, head portrait, good flag, unlock
        // time and state 0 from locked().
        assertEquals("G gif p h 1 123 0", back.getStatName() + " " + back.getFileType() + " " + back.getPreviewImage()
                + " " + back.getIconUrl() + " " + back.getGoodFlag() + " " + back.getUnlockTime() + " " + back.getUnlockState());
        gif.setDownloadState(1);
        gif.setLocalPath("/x/G.gif");
        gif.setNewFlag(1);
        gif.setUnlockState(1);
        gif.setUnlockTime("0");
        records.updateRecord(gif);
        back = records.findRecord(gif.getUrl());
        assertEquals("1 /x/G.gif 1 1 0", back.getDownloadState() + " " + back.getLocalPath() + " " + back.getNewFlag()
                + " " + back.getUnlockState() + " " + back.getUnlockTime());
        // An update changes the existing record in place instead of adding a second one.
        assertEquals(1, records.getRecords(true).size());
        records.removeRecord(gif);
        assertNull(records.findRecord(gif.getUrl()));
        assertEquals(0, records.getRecords(true).size());
    }

    // ---- the host's part: the system delivering started services, the clock, the screens ----

    /** Runs the clock, started services and background threads until done. */
    private boolean until(BooleanSupplier done) {
        // Gives up after 10 s and returns false.
        return Host.waitFor(done, 10000);
    }

    private Activity startApp() {
        Host.launchFromLauncher();
        // Launch is done once the stub server's one wallpaper is saved and the loader is idle. 8 s
        // of clock then run before the next started activity is taken as the main screen.
        assertTrue(until(() -> records(false).size() == 1 && loaderDone()));
        Host.idle(8000);
        return Host.openNext();
    }

    private static LightalkActivity open(Activity main, int id) {
        // Clicks the entry, takes the screen it started, and runs a second of clock so the list is
        // bound.
        main.findViewById(id).performClick();
        LightalkActivity screen = (LightalkActivity) Host.openNext();
        Host.idle(1000);
        return screen;
    }

    /** The listed rows by their text: a theme's title, the ad, the "more" row's text. */
    private static String rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = screen.findViewById(R.id.call_theme_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.theme_title);
            TextView more = list.getChildAt(i).findViewById(R.id.theme_more);
            // A row with a title shows the theme's title, a row with the "more" view shows its
            // text, and any other row is the ad.
            rows.add(title != null ? title.getText().toString() : more != null ? more.getText().toString() : "ad");
        }
        return rows.toString();
    }

    /**
     * Only rows that are laid out are searched. A name not found fails the test.
     */
    private static View row(Activity screen, String name) {
        ViewGroup list = screen.findViewById(R.id.call_theme_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.theme_title);
            if (title != null && name.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private String popupAfterTapping(View row) {
        // Tapping a locked theme's state button opens a popup with the time left, and the text is
        // read from the latest popup.
        row.findViewById(R.id.theme_state).performClick();
        View popup = Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
        return ((TextView) popup.findViewById(R.id.pop_time)).getText().toString();
    }

    private static int shownIcon(View row) throws Exception {
        // Reads the download view's private bitmap and returns the resource it was decoded from.
        android.graphics.Bitmap icon = (android.graphics.Bitmap) field(row.findViewById(R.id.theme_state), "bitmap");
        return Shadows.shadowOf(icon).getCreatedFromResId();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void preview(Activity screen, String name) {
        // Clicking the row's content opens the preview, unlike the state button.
        row(screen, name).findViewById(R.id.theme_content_re).performClick();
    }

    private static void proxyTo(int port) {
        // Only the port changes. Every test that changes it restores Host.server's port in a
        // finally block.
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** The settings screen started for requestCode returns. */
    private static void returnFrom(Activity screen, int requestCode) {
        ShadowActivity shadow = Shadows.shadowOf(screen);
        ShadowActivity.IntentForResult started;
        // Skips earlier started activities until the request code matches, and delivers RESULT_OK
        // to that one.
        do {
            started = shadow.getNextStartedActivityForResult();
        } while (started.requestCode != requestCode);
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
    }

    private void grantNotificationAccess() {
        // A grant is NotiService's component name written into the secure setting that lists
        // enabled listeners.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotiService.class).flattenToString());
    }

    /** What the stub server was sent in this test, a request a line. */
    private String sent() {
        StringBuilder out = new StringBuilder();
        // Each line holds the method, the path and the p parameter of a request received after
        // mark.
        for (StubServer.Request r : Host.server.requests().subList(mark, Host.server.requests().size())) {
            out.append(r.method).append(' ').append(r.path).append(' ').append(r.param("p")).append('\n');
        }
        return out.toString();
    }

    /** Read straight from the store. */
    private List<ThemeItem> records(boolean callThemes) {
        // Reads the call themes when the flag is true and the wallpapers when it is false.
        return store.queryThemes(callThemes);
    }

    /** No thread is in ThemeLoader's work any more. */
    private static boolean loaderDone() {
        // Any frame whose class name starts with ThemeLoader's name counts as busy, which includes
        // its nested and anonymous classes.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(ThemeLoader.class.getName())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String names(List<ThemeItem> items) {
        List<String> names = new ArrayList<>();
        for (ThemeItem item : items) {
            names.add(item.getName());
        }
        return names.toString();
    }

    private static String entry(String name, String file, int lockDays) {
        // The leading comma lets entries be joined by plain concatenation. The source file's
        // extension sets the type, and lockDays becomes the lock time.
        return ",{\"fine\":0,\"headPortrait\":\"\",\"lockTime\":" + lockDays + ",\"name\":\"" + name
                + "\",\"previewImage\":\"p\",\"sourceFile\":\"http://h.example/" + file + "\"}";
    }

    private static ThemeItem locked(String name, String url, long unlockTime) {
        // A gif call theme with the good flag set, locked until unlockTime, given as a string of
        // milliseconds.
        ThemeItem item = new ThemeItem();
        item.setUrl(url);
        item.setName(name);
        item.setType("gif");
        item.setPreviewImage("p");
        item.setHeadPortrait("h");
        item.setGoodFlag(1);
        item.setUnlocked(0);
        item.setUnlockTime(String.valueOf(unlockTime));
        return item;
    }
}
