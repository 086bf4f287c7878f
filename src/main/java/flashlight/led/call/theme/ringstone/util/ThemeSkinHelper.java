/*
 * Stores the chosen light and dark skin drawable names in preferences and resolves them to
 * resource ids through SkinResolver. When nothing is saved it falls back to the built-in
 * home_img_light and home_img_dark drawables. It also shows a native ad dialog at most once every
 * 12 hours for each location id, keeping the last show time in preferences.
 */
package flashlight.led.call.theme.ringstone.util;

import android.content.Context;
import android.text.TextUtils;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.adexciting.adview.NativeAdDialog;

import com.dalnevan.base.util.PrefUtil;

public class ThemeSkinHelper {
    /**
     * Preference keys under which the skin drawable names are saved.
     */
    public static String lightSkinKey = "flash_skin_light";
    public static String darkSkinKey = "flash_skin_dark";

    public static int getLightSkinResId(Context context) {
        String skinName = PrefUtil.getString(context, lightSkinKey);
        if (TextUtils.isEmpty(skinName)) {
            return R.drawable.home_img_light;
        } else {
            // A saved name is resolved through SkinResolver; an unset or empty value uses the
            // built-in drawable.
            return SkinResolver.getDrawableId(context, skinName);
        }
    }

    public static int getDarkSkinResId(Context context) {
        String skinName = PrefUtil.getString(context, darkSkinKey);
        if (TextUtils.isEmpty(skinName)) {
            return R.drawable.home_img_dark;
        } else {
            return SkinResolver.getDrawableId(context, skinName);
        }
    }

    public static String getLightSkinName(Context context) {
        String skinName = PrefUtil.getString(context, lightSkinKey);
        if (TextUtils.isEmpty(skinName)) {
            // This default matches the name of the fallback drawable returned by
            // getLightSkinResId.
            return "home_img_light";
        } else {
            return skinName;
        }
    }

    /**
     * Both names are written together, so a caller changing one must pass the other too.
     */
    public static void saveSkin(Context context, String lightSkinName, String darkSkinName) {
        PrefUtil.putString(context, lightSkinKey, lightSkinName);
        PrefUtil.putString(context, darkSkinKey, darkSkinName);

    }

    /**
     * The location id serves as both the preference key and the ad id. The first call only records
     * the time and shows no ad. Later calls show the dialog once 12 hours (43,200,000 ms) have
     * passed and restart the interval.
     */
    public static void showAdWithInterval(Context context, String locationId) {
        long current = System.currentTimeMillis();
        long lastShowTime = PrefUtil.getLong(context, locationId, 0L);
        if (lastShowTime == 0) {
            PrefUtil.putLong(context, locationId, System.currentTimeMillis());
        } else {
            if (current - lastShowTime >= 12 * 60 * 60 * 1000) {
                new NativeAdDialog(context).setAdId(locationId).loadAd();
                PrefUtil.putLong(context, locationId, System.currentTimeMillis());
            }
        }

    }
}
