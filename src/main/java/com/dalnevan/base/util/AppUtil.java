/*
 * Static helpers for small device and app tasks. They cover a character test for text that can't
 * be stored as plain XML text, a connectivity check, an intent and a store URL for links, the
 * device's ANDROID_ID, and a pinned launcher shortcut. The methods share no state; each reads what
 * it needs from the Context passed in.
 */
package com.dalnevan.base.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;

public class AppUtil {

    /**
     * True for a char outside the plain text ranges: each half of a surrogate pair (emoji above
     * U+FFFF) and the other code points XML text can't hold.
     */
    public static boolean isEmojiCharacter(char c) {
        // Example: 'A' (0x41) lies in 0x20–0xD7FF, so the method returns false. 0xD83D, the high
        // half of an emoji pair, lies between 0xD7FF and 0xE000, so it returns true. Control chars
        // such as 0x1, and the values 0xFFFE and 0xFFFF, also return true.
        return !(c == 0x0 || c == 0x9 || c == 0xA || c == 0xD
                || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD));
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, for example in airplane mode,
        // and that reads as not connected.
        return info != null && info.isConnected();
    }

    /**
     * An intent that opens the url in whatever app views it (a browser, or the app owning the link).
     */
    public static Intent getUrlIntent(Context context, String url) {
        // The context is not used. The caller must start the intent itself, and startActivity
        // throws ActivityNotFoundException when no app handles the URI.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * The user's id for this app on this device (the ANDROID_ID).
     */
    public static String getUid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * This app's page in the store.
     */
    public static String getStoreUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Asks the launcher to pin a shortcut named nameRes with icon iconRes that opens cls with the
     * action "shortcuts" (ShortcutManager from Android 8, the INSTALL_SHORTCUT broadcast before).
     */
    public static void createShortcut(Context context, int nameRes, int iconRes, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        // A shortcut intent needs an action; the launched cls receives "shortcuts" from
        // getAction().
        intent.setAction("shortcuts");
        // The class name serves as the shortcut id, so repeated calls for the same cls refer to
        // the same shortcut.
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, cls.getName())
                .setShortLabel(context.getString(nameRes))
                .setIcon(IconCompat.createWithResource(context, iconRes))
                .setIntent(intent)
                .build();
        // With a null callback the app is never told whether the user accepted the pin; the call
        // returns false when the launcher does not support pinning.
        ShortcutManagerCompat.requestPinShortcut(context, info, null);
    }
}
