/*
 * Static helpers with no shared state: the pixel size of the screen, dp-to-pixel rounding, and the
 * check and settings request for drawing over other apps.
 */
package flashlight.led.call.theme.ringstone.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import flashlight.led.call.theme.ringstone.activity.PermissionTipActivity;

/**
 * Screen size, dp conversion and the overlay ("float window") permission.
 */
public class DisplayUtils {

    /**
     * Screen width and height in pixels, as x and y.
     */
    public static Point getScreenSize() {
        // System resources need no context, so this can run before any activity exists.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // plus 0.5 gives 5 px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Whether the app may draw over other apps. Below M the permission is granted at install.
     */
    public static boolean checkFloatPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /**
     * Opens this app's overlay settings; the result comes back to the activity with request code 1.
     * The tip screen is shown over the settings until the user taps it.
     */
    public static void requestFloatPermission(Activity activity) {
        // The package URI opens this app's own entry instead of the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 1);
        // Started after the settings intent so the tip opens on top of it.
        activity.startActivity(new Intent(activity, PermissionTipActivity.class));
    }
}
