/*
 * Sends phone-state and SMS broadcasts the way the system does, lets the looper and background
 * work run through Host.idle, and then reads the results from shadows. The torch state comes from
 * the shadow camera, and the call window is found among the views added to the window manager.
 * setUp gives every test one camera with its torch off, so torch() reports only what the app
 * itself switched on. The call-theme test also installs a one-contact provider and a
 * TelecomManager shadow. It applies a theme through the real themes screen before ringing, then
 * checks the overlay's caller name, background and buttons.
 */
package flashlight.led.call.theme.ringstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalnevan.base.util.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

import flashlight.led.call.theme.ringstone.activity.SettingActivity;
import flashlight.led.call.theme.ringstone.lightalk.LightalkActivity;
import flashlight.led.call.theme.ringstone.lightalk.bean.ThemeItem;
import flashlight.led.call.theme.ringstone.lightalk.download.CallRecordManager;
import flashlight.led.call.theme.ringstone.lightalk.download.ContactCache;
import flashlight.led.call.theme.ringstone.lightalk.download.ThemeLoader;
import flashlight.led.call.theme.ringstone.service.NotiService;

/** Incoming calls and SMS, sent as the system sends them, reach the light and the call theme. */
@RunWith(RobolectricTestRunner.class)
public class PhoneReceiverTest {

    /**
     * The application context that every helper uses to send broadcasts and look up system
     * services.
     */
    private Application app;
    /**
     * The shadowed camera service. The torch checks read camera "0" from it.
     */
    private CameraManager camera;

    @Before
    public void setUp() throws Exception {
        // The stub server is started before each test, so any network call the app makes during
        // the test has a server to reach.
        Host.startServer();
        app = RuntimeEnvironment.getApplication();
        camera = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Robolectric's CameraManager starts with no cameras. Registering camera "0" gives
        // setTorchMode and getTorchMode a device to act on.
        Shadows.shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Records an explicit off state, so the first torch() read in a test has a value even if
        // the app never touched the torch.
        camera.setTorchMode("0", false);
    }

    /**
     * Builds the same intent the telephony stack sends, with the state and caller number as
     * extras. The number is null for idle and off-hook. The 100 ms idle lets the receiver and
     * anything it posts run before the test checks results.
     */
    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        Host.idle(100);
    }

    private boolean torch() throws Exception {
        // Returns the last torch mode the app set on camera "0" through the shadow.
        return Shadows.shadowOf(camera).getTorchMode("0");
    }

    /** The call theme's window, or null when none is shown. */
    private View callWindow() {
        // Scans every view added to the window manager. A view that contains call_window_name is
        // the call theme's window. The assertion fails the test if two such windows are showing at
        // once, so a repeated ring must not stack windows.
        View found = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.findViewById(R.id.call_window_name) != null) {
                assertTrue(found == null);
                found = view;
            }
        }
        return found;
    }

    @Test
    public void callAlertFlashesWhileRinging() throws Exception {
        // The call alert is off by default, so ringing leaves the torch dark.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        assertFalse(torch());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // Clicking the call-alert switch saves it as on. After that, ringing lights the torch and
        // going idle turns it off.
        SettingActivity settings = Host.launch(SettingActivity.class, new Intent());
        settings.findViewById(R.id.setting_call_alert).performClick();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        assertTrue(torch());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(torch());
        // No call window appears, because only the flash alert was turned on, not the call theme.
        assertNull(callWindow());
    }

    @Test
    public void smsAlertBlinks() throws Exception {
        // The intent has no extras, so the app reacts to the action alone.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        app.sendBroadcast(sms);
        // The torch is checked 400 ms after the SMS arrives, before the alert is turned on, and it
        // stays off.
        Host.idle(400);
        assertFalse(torch());

        SettingActivity settings = Host.launch(SettingActivity.class, new Intent());
        settings.findViewById(R.id.setting_sms_alert).performClick();
        app.sendBroadcast(sms);
        Host.idle(400);
        // With the alert on, the torch is lit 400 ms after the SMS, and it is dark again 300 ms
        // later, at 700 ms in total.
        assertTrue(torch());
        Host.idle(300);
        assertFalse(torch());
    }

    @Test
    @Config(shadows = EndCallShadow.class)
    public void ringingCallShowsTheCallTheme() throws Exception {
        // Registers the fake provider under the contacts authority, so the app's contact queries
        // reach it instead of a real contacts store.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ContactCache.getInstance().reloadContacts();
        // The reload runs in the background, so the test polls for up to 5000 ms. The lookup uses
        // the digits-only form 15550100 of the provider's "+1 555-0100", which shows the cache
        // stores numbers with their formatting stripped.
        assertTrue(Host.waitFor(() -> ContactCache.getInstance().getContact("15550100") != null, 5000));
        // The built-in "Bubble" theme applied from the call themes screen, with both permissions granted.
        ShadowSettings.setCanDrawOverlays(true);
        // Notification access is read from the secure setting that lists enabled listener
        // components. Writing NotiService's flattened component name there counts as a grant.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new android.content.ComponentName(app, NotiService.class).flattenToString());
        // The "data" extra "call" opens the call-theme list. Its first row is the built-in theme,
        // and clicking that row's state button applies it, which saves "defaultvideourl" as the
        // call theme.
        LightalkActivity themes = Host.launch(LightalkActivity.class, new Intent().putExtra("data", "call"));
        Host.idle(500);
        ((RecyclerView) themes.findViewById(R.id.call_theme_recyclerview)).getChildAt(0).findViewById(R.id.theme_state).performClick();
        assertEquals("defaultvideourl", PrefUtil.getString(app, "call_theme"));

        // The first ringing broadcast has no number, and the second carries the contact's
        // formatted number. If both had added a window, callWindow's single-window assertion would
        // fail.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+1 555-0100");
        View window = callWindow();
        // The formatted number matches the stored contact, so the window shows the contact's
        // display name rather than the number.
        assertEquals("Alice", ((TextView) window.findViewById(R.id.call_window_name)).getText().toString());
        VideoView video = (VideoView) window.findViewById(R.id.call_theme_back_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The built-in theme plays its video from ThemeLoader.videoDir, and the video view is
        // visible.
        assertEquals(ThemeLoader.videoDir + "defaultvideo.mp4", Shadows.shadowOf(video).getVideoPath());

        // Without notification access the answer button presses the headset key.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        // Answering dispatches a headset-hook media key through AudioManager. keys.get(0) is the
        // first key the app dispatched.
        window.findViewById(R.id.call_window_answer).performClick();
        List<KeyEvent> keys = Shadows.shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getDispatchedMediaKeyEvents();
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, keys.get(0).getKeyCode());
        // The end button goes through TelecomManager.endCall, which EndCallShadow records.
        window.findViewById(R.id.call_window_end).performClick();
        assertTrue(EndCallShadow.ended);
        // Going off-hook after the call is answered removes the overlay.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertNull(callWindow());

        // A downloaded theme from the records, and a caller who is not a contact.
        ThemeItem robot = new ThemeItem();
        // The chosen theme is stored in "call_theme" by URL. Adding a record whose URL matches,
        // with an image download path, makes an image theme the active one.
        robot.setUrl("http://img.themes.example/images/lock/a.jpg");
        robot.setDownloadPath(ThemeLoader.imgDir + "Robot.jpg");
        CallRecordManager.getInstance().addRecord(robot);
        PrefUtil.putString(app, "call_theme", robot.getUrl());
        // The caller is not a contact, so the name view shows the raw number, and the image theme
        // makes the background image visible.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550199");
        window = callWindow();
        assertEquals("5550199", ((TextView) window.findViewById(R.id.call_window_name)).getText().toString());
        assertEquals(View.VISIBLE, window.findViewById(R.id.call_theme_back_img).getVisibility());
        // Returning to idle takes the window down again.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(callWindow());
    }

    /** Records the hang-up, which Robolectric's TelecomManager drops. */
    @Implements(TelecomManager.class)
    public static class EndCallShadow extends ShadowTelecomManager {
        /**
         * Kept static so the test can read it without reaching the shadow instance that
         * Robolectric creates. Nothing here ever resets it.
         */
        static boolean ended;

        /**
         * Returns true, reporting that the hang-up succeeded.
         */
        @Implementation
        @Override
        public boolean endCall() {
            ended = true;
            return true;
        }
    }

    /** The contacts provider with one contact, Alice, on +1 555-0100. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The contacts table gets one row, with id "1". Selection and arguments are ignored,
            // so any contact id asked about gets the same phone rows.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                cursor.addRow(new Object[]{"1", "Alice"});
                return cursor;
            }
            // Every other URI gets a cursor with a single NUMBER column. Only the phone-data URI
            // gets the one number; all other URIs get an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                cursor.addRow(new Object[]{"+1 555-0100"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
