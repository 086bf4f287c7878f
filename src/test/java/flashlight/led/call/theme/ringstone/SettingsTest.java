/*
 * Opens settings from the main screen and checks the switch defaults and that each switch saves
 * its value. It also checks how the notification switch cancels or reposts the app's notification,
 * or prompts for the channel settings once the channel is blocked. The follow and about entries
 * are covered as well. openSettings and on are static so the permission tests can reuse them.
 */
package flashlight.led.call.theme.ringstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalnevan.base.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import flashlight.led.call.theme.ringstone.activity.AboutActivity;
import flashlight.led.call.theme.ringstone.activity.SettingActivity;

/** Settings from the main screen's menu: saved switches, the notification switch, follow and about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Clicks the main screen's settings entry. Host.openNext returns whichever activity was
     * started next, and the test asserts that it is SettingActivity.
     */
    static Activity openSettings(MainActivity main) {
        main.findViewById(R.id.menu_setting).performClick();
        Activity settings = Host.openNext();
        assertEquals(SettingActivity.class, settings.getClass());
        return settings;
    }

    /**
     * The id must belong to a CompoundButton, or the cast fails.
     */
    static boolean on(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    @Test
    public void switchesShowAndSaveTheirValues() {
        // On a fresh install, the six listed switches are off and shake and notification are on.
        MainActivity main = FlashSkinTest.startMain();
        Activity settings = openSettings(main);
        int[] off = {R.id.setting_allnotify, R.id.setting_lockscreen, R.id.setting_touch, R.id.setting_call,
                R.id.setting_call_alert, R.id.setting_sms_alert};
        for (int id : off) {
            assertFalse(on(settings, id));
        }
        assertTrue(on(settings, R.id.setting_shake));
        assertTrue(on(settings, R.id.setting_notification));

        // Each read uses the default opposite to the expected value, so a pass proves the key was
        // written. For example, "shake" read with default true returns false.
        settings.findViewById(R.id.setting_shake).performClick();
        settings.findViewById(R.id.setting_call_alert).performClick();
        settings.findViewById(R.id.setting_sms_alert).performClick();
        assertFalse(PrefUtil.getBoolean(main, "shake", true));
        assertTrue(PrefUtil.getBoolean(main, "call_alert", false));
        assertTrue(PrefUtil.getBoolean(main, "sms_alert", false));

        // A newly opened settings screen shows the saved values.
        settings = openSettings(main);
        assertFalse(on(settings, R.id.setting_shake));
        assertTrue(on(settings, R.id.setting_call_alert));
        assertTrue(on(settings, R.id.setting_sms_alert));
    }

    @Test
    public void notificationSwitchCancelsShowsOrPromptsForBlockedChannel() {
        MainActivity main = FlashSkinTest.startMain();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the light button is pressed twice, notification 20 is showing.
        main.findViewById(R.id.main_light_open).performClick();
        main.findViewById(R.id.main_light_open).performClick();
        assertNotNull(Shadows.shadowOf(nm).getNotification(20));
        Activity settings = openSettings(main);

        // Switching off cancels notification 20 and saves "all_notify" as false.
        settings.findViewById(R.id.setting_notification).performClick();
        assertFalse(on(settings, R.id.setting_notification));
        assertFalse(PrefUtil.getBoolean(main, "all_notify", true));
        assertNull(Shadows.shadowOf(nm).getNotification(20));

        // Switching on again posts it again.
        settings.findViewById(R.id.setting_notification).performClick();
        assertTrue(on(settings, R.id.setting_notification));
        assertTrue(PrefUtil.getBoolean(main, "all_notify", false));
        assertNotNull(Shadows.shadowOf(nm).getNotification(20));

        // The user blocks the channel: turning the switch back on asks to open its settings instead.
        settings.findViewById(R.id.setting_notification).performClick();
        // Creating channel "1" again with IMPORTANCE_NONE is how the test marks it blocked.
        NotificationChannel channel = nm.getNotificationChannel("1");
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        nm.createNotificationChannel(channel);
        settings.findViewById(R.id.setting_notification).performClick();
        // With the channel blocked, the switch stays off and a prompt offers its settings instead.
        assertFalse(on(settings, R.id.setting_notification));
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.notify_settong_open),
                ((TextView) prompt.findViewById(R.id.dialog_content)).getText().toString());
        prompt.findViewById(R.id.dialog_ok).performClick();
        // OK starts the channel's own settings screen from the application context, with channel
        // id "1" as an extra.
        Intent open = Shadows.shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, open.getAction());
        assertEquals("1", open.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void followAndAbout() {
        MainActivity main = FlashSkinTest.startMain();
        Activity settings = openSettings(main);
        // Follow starts an ACTION_VIEW intent for the brand page from the application context.
        settings.findViewById(R.id.setting_follow).performClick();
        Intent follow = Shadows.shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, follow.getAction());
        assertEquals("https://social.example/brand-page", follow.getDataString());

        settings.findViewById(R.id.setting_about).performClick();
        Activity about = Host.openNext();
        assertEquals(AboutActivity.class, about.getClass());
        // The about screen shows the version name "1.0".
        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }
}
