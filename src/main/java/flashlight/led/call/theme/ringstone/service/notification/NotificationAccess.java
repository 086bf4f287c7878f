/*
 * Checks and requests notification-listener access for NotiService: isEnabled reads the secure
 * setting directly, and requestAccess sends the user to the system list.
 */
package flashlight.led.call.theme.ringstone.service.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import flashlight.led.call.theme.ringstone.activity.PermissionTipActivity;
import flashlight.led.call.theme.ringstone.service.NotiService;

/**
 * Notification access: whether NotiService is an enabled notification listener, and the settings
 * screen that turns it on.
 */
public class NotificationAccess {

    // Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, which the SDK names only from API 22
    private static final String ACTION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    /**
     * The setting holds flattened component names separated by colons. Comparing parsed
     * ComponentNames matches both the full and the short ".Class" form, and an unparseable entry
     * yields null and never matches.
     */
    public static boolean isEnabled(Context context) {
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (TextUtils.isEmpty(listeners)) {
            return false;
        }
        ComponentName service = new ComponentName(context, NotiService.class);
        for (String name : listeners.split(":")) {
            if (service.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the notification listener settings; the result comes back to the activity with request
     * code 3. The tip screen is shown over the settings until the user taps it.
     */
    public static void requestAccess(Activity activity) {
        // Started in this order so the tip activity lands on top of the settings screen; code 3
        // keeps this result apart from the overlay request's code 1 in DisplayUtils.
        activity.startActivityForResult(new Intent(ACTION_LISTENER_SETTINGS), 3);
        activity.startActivity(new Intent(activity, PermissionTipActivity.class));
    }
}
