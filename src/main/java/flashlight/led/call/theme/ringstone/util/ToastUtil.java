/*
 * Shows short messages through one shared Toast, so a new message replaces the visible text
 * instead of queuing; the duration is applied only when that Toast is first created.
 */
package flashlight.led.call.theme.ringstone.util;

import android.widget.Toast;

import flashlight.led.call.theme.ringstone.application.MainApplication;

public class ToastUtil {

    private static Toast toast;

    public static void showToast(int res) {
        showToast(MainApplication.getInstance().getString(res), Toast.LENGTH_SHORT);
    }

    public static void showToast(CharSequence text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public static void showToast(CharSequence text, int duration) {
        if (toast == null) {
            toast = Toast.makeText(MainApplication.getInstance(), text, duration);
        } else {
            toast.setText(text);
        }

        toast.show();
    }
}
