/*
 * Covers the settings switches that need draw-over-apps permission or notification-listener
 * access, opened with overlay permission refused. A click on such a switch opens a
 * PermissionDialog, and allow() presses the one enabled button. comeBack() checks that the tip
 * activity and the system settings screen were started, changes the shadowed permission state as
 * the user's choice, and delivers a cancelled result. Overlay outcomes arrive later on the app's
 * side, so settle() keeps idling the looper until the expected state shows. Notification outcomes
 * are checked right away.
 */
package flashlight.led.call.theme.ringstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.dalnevan.base.util.PrefUtil;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import flashlight.led.call.theme.ringstone.activity.PermissionTipActivity;
import flashlight.led.call.theme.ringstone.activity.SettingActivity;
import flashlight.led.call.theme.ringstone.service.NotiService;
import flashlight.led.call.theme.ringstone.views.PermissionDialog;

/** The settings switches that need overlay permission or notification access. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPermissionTest {
    /**
     * Holds the same action string that Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS names.
     */
    private static final String LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    private Activity settings;

    @Before
    public void open() {
        Host.startServer();
        // Refusing overlays before the screen opens makes each overlay switch ask for permission
        // first.
        ShadowSettings.setCanDrawOverlays(false);
        settings = Host.launch(SettingActivity.class, new Intent());
    }

    /** Clicks the permission dialog's button, which must be the only one enabled. */
    private void allow(int button, int other) {
        // The latest dialog must be a showing PermissionDialog. The button for the permission not
        // being requested is disabled, which proves the dialog asks for exactly one permission.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        assertFalse(dialog.findViewById(other).isClickable());
        assertTrue(dialog.findViewById(button).isClickable());
        dialog.findViewById(button).performClick();
    }

    /** The settings screen opened for the request code with the tip over it; the user comes back. */
    private void comeBack(String action, int requestCode, boolean granted) {
        ShadowActivity shadow = Shadows.shadowOf(settings);
        // The tip activity is started with a plain startActivity, ahead of the settings screen.
        assertEquals(PermissionTipActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // A plain startActivity is recorded with request code -1, so if the tip's start comes out
        // of the for-result queue first, the next entry is taken to reach the real request.
        if (request.requestCode < 0) {
            request = shadow.getNextStartedActivityForResult();
        }
        assertEquals(action, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        // The settings intent also shows up in the plain started list, after the tip, so it is
        // consumed there too.
        assertEquals(request.intent, shadow.getNextStartedActivity());
        // Request code 1 is the overlay request, and 3 is the listener request. A refused listener
        // request leaves the secure setting as it was.
        if (requestCode == 1) {
            ShadowSettings.setCanDrawOverlays(granted);
        } else if (granted) {
            Settings.Secure.putString(settings.getContentResolver(), "enabled_notification_listeners",
                    new ComponentName(settings, NotiService.class).flattenToString());
        }
        // The result is always RESULT_CANCELED, as system settings screens return it. The outcome
        // therefore depends on the permission state the app reads back, not on the result code.
        Shadows.shadowOf(settings).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    }

    /** The overlay result is checked again half a second later, from a thread: lets both clocks run. */
    private static boolean settle(BooleanSupplier done) {
        // Each poll runs 100 ms of the main looper and then tests the condition, for at most 5000
        // ms.
        return Host.waitFor(() -> {
            Host.idle(100);
            return done.getAsBoolean();
        }, 5000);
    }

    private boolean on(int id) {
        // Reuses the checked-state reader shared with SettingsTest.
        return SettingsTest.on(settings, id);
    }

    @Test
    public void overlayGrantedTurnsSwitchOnRefusedLeavesItOff() {
        // Clearing earlier toasts means the latest toast can only come from this refusal.
        ShadowToast.reset();
        settings.findViewById(R.id.setting_touch).performClick();
        allow(R.id.permission_float_bt, R.id.permission_notify_bt);
        comeBack(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 1, false);
        // After the refusal, a failure toast appears, the switch stays off, and "touch" is never
        // saved as true.
        assertTrue(settle(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(settings.getString(R.string.dialog_permission_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(on(R.id.setting_touch));
        assertFalse(PrefUtil.getBoolean(settings, "touch", false));

        settings.findViewById(R.id.setting_lockscreen).performClick();
        allow(R.id.permission_float_bt, R.id.permission_notify_bt);
        comeBack(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 1, true);
        // Granting turns the lock-screen switch on and saves it, while the touch switch refused
        // earlier stays off.
        assertTrue(settle(() -> on(R.id.setting_lockscreen)));
        assertTrue(PrefUtil.getBoolean(settings, "lockscreen", false));
        assertFalse(on(R.id.setting_touch));
    }

    @Test
    public void notificationAccessGrantedTurnsNotifyOnRefusedLeavesItOff() {
        settings.findViewById(R.id.setting_allnotify).performClick();
        allow(R.id.permission_notify_bt, R.id.permission_float_bt);
        comeBack(LISTENER_SETTINGS, 3, false);
        // The listener result is applied as soon as the screen returns, so no settle() is needed.
        // A refusal leaves the switch off and "notify" false.
        assertFalse(on(R.id.setting_allnotify));
        assertFalse(PrefUtil.getBoolean(settings, "notify", false));

        settings.findViewById(R.id.setting_allnotify).performClick();
        allow(R.id.permission_notify_bt, R.id.permission_float_bt);
        comeBack(LISTENER_SETTINGS, 3, true);
        // On a second try with access granted, the switch turns on and "notify" is saved.
        assertTrue(on(R.id.setting_allnotify));
        assertTrue(PrefUtil.getBoolean(settings, "notify", false));
    }

    @Test
    public void callThemeAsksBothPermissionsAndAsksBeforeTurningOff() {
        // The call switch starts with a plain prompt about overlay permission instead of a
        // PermissionDialog. Its OK button leads straight to the overlay settings.
        settings.findViewById(R.id.setting_call).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.dialog_float_permission),
                ((TextView) prompt.findViewById(R.id.dialog_content)).getText().toString());
        prompt.findViewById(R.id.dialog_ok).performClick();
        comeBack(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 1, true);
        // Once overlays are granted, a PermissionDialog for notification access follows. The
        // switch stays off until the listener grant arrives too.
        assertTrue(settle(() -> ShadowDialog.getLatestDialog() instanceof PermissionDialog));
        allow(R.id.permission_notify_bt, R.id.permission_float_bt);
        assertFalse(on(R.id.setting_call));
        comeBack(LISTENER_SETTINGS, 3, true);
        assertTrue(on(R.id.setting_call));
        assertTrue(PrefUtil.getBoolean(settings, "call", false));
        // With both grants, the switch turns on, "call" is saved, and a tip toast asks the user to
        // pick a theme.
        assertEquals(settings.getString(R.string.open_call_theme_tip), ShadowToast.getTextOfLatestToast());

        // Turning the call theme off asks first. Cancel leaves the switch on, and only OK turns it
        // off.
        settings.findViewById(R.id.setting_call).performClick();
        prompt = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.dialog_calltheme_cancel),
                ((TextView) prompt.findViewById(R.id.dialog_content)).getText().toString());
        assertTrue(on(R.id.setting_call));
        prompt.findViewById(R.id.dialog_cancel).performClick();
        assertTrue(on(R.id.setting_call));
        settings.findViewById(R.id.setting_call).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertFalse(on(R.id.setting_call));
        // The default true in the read proves that false was actually written.
        assertFalse(PrefUtil.getBoolean(settings, "call", true));
    }
}
