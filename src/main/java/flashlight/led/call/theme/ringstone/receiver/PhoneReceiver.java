/*
 * Maps phone-state broadcasts onto the flashlight controller and the call theme window. Ringing
 * triggers the call alert and possibly the theme, any other phone state restores the light and
 * closes the window, and every other action is handled as an SMS.
 */
package flashlight.led.call.theme.ringstone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalnevan.base.util.PrefUtil;

import flashlight.led.call.theme.ringstone.lightalk.CallThemeWindow;
import flashlight.led.call.theme.ringstone.util.DisplayUtils;
import flashlight.led.call.theme.ringstone.util.FlashlightController;

/**
 * Incoming calls and SMS. A ringing call starts the call alert and, with the call theme on, shows
 * the saved theme over other apps; once it is answered or ends, the light returns to its mode and
 * the theme closes. An SMS blinks the light. FlashlightController checks the alert settings.
 */
public class PhoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                FlashlightController.getInstance().onCallReceived(context);
                // All three must hold: the "call" preference on, a non-empty saved theme and
                // overlay permission; otherwise only the light alert runs.
                if (PrefUtil.getBoolean(context, "call", false) && !TextUtils.isEmpty(PrefUtil.getString(context, "call_theme"))
                        && DisplayUtils.checkFloatPermission(context)) {
                    // From API 28 the number comes only with READ_CALL_LOG, in a second broadcast.
                    CallThemeWindow.show(context.getApplicationContext(), intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
                }
            } else {
                // Covers both OFFHOOK and IDLE, so answering and ending the call are handled
                // alike.
                FlashlightController.getInstance().onCallAlertMode(context);
                CallThemeWindow.dismiss(context.getApplicationContext());
            }
        } else {
            // There is no action check here: any broadcast other than a phone state change is
            // taken as an SMS.
            FlashlightController.getInstance().onSmsReceived(context);
        }
    }
}
