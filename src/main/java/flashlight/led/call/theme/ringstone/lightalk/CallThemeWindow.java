/*
 * Manages one full-screen overlay view, shared across calls through a static field. show()
 * inflates and adds the view on first use, picks the media path from the saved "call_theme" URL,
 * and wires the answer and end buttons to CallAnswer; on every call it also fills in the caller's
 * name. dismiss() stops the media, removes the view and clears the field, so the next show()
 * builds the view again. dismiss() is the only place the field is cleared.
 */
package flashlight.led.call.theme.ringstone.lightalk;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalnevan.base.util.PrefUtil;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.lightalk.bean.ContactInfo;
import flashlight.led.call.theme.ringstone.lightalk.bean.ThemeItem;
import flashlight.led.call.theme.ringstone.lightalk.download.CallAnswer;
import flashlight.led.call.theme.ringstone.lightalk.download.CallRecordManager;
import flashlight.led.call.theme.ringstone.lightalk.download.ContactCache;
import flashlight.led.call.theme.ringstone.lightalk.download.ThemeLoader;
import flashlight.led.call.theme.ringstone.lightalk.view.CallThemeBackView;
import flashlight.led.call.theme.ringstone.util.DisplayUtils;

/**
 * The incoming-call screen: the saved "call_theme" media full screen over other apps (the overlay
 * permission the call theme asks for), the caller's name, and answer and hang-up buttons.
 */
public class CallThemeWindow {

    /**
     * Non-null exactly while the overlay is attached. Until dismiss() runs, it keeps the view, and
     * through the click listeners the context of the first show(), reachable.
     */
    private static View window;

    /**
     * Adds the window once per call; a later broadcast of the same call only fills in the caller.
     */
    public static void show(final Context context, String number) {
        if (window == null) {
            window = LayoutInflater.from(context).inflate(R.layout.call_theme_window, null);
            String url = PrefUtil.getString(context, "call_theme");
            // The saved URL serves as the theme's key for the record lookup.
            ThemeItem theme = CallRecordManager.getInstance().findRecord(url);
            // The built-in "Bubble" and "Chicken" themes of LightalkActivity are not in the records.
            String path = theme != null ? theme.getLocalPath() : TextUtils.equals(url, "defaultimgurl")
                    ? ThemeLoader.imgDir + "defaultimg.jpg" : ThemeLoader.videoDir + "defaultvideo.mp4";
            ((CallThemeBackView) window.findViewById(R.id.call_window_back)).showMedia(path, DisplayUtils.getScreenSize());
            window.findViewById(R.id.call_window_answer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallAnswer.answerCall(context);
                }
            });
            window.findViewById(R.id.call_window_end).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallAnswer.endCall();
                }
            });
            // TYPE_APPLICATION_OVERLAY is the overlay type required from Android 8 (O), and
            // TYPE_PHONE serves older versions. FLAG_SHOW_WHEN_LOCKED places the window above the
            // lock screen, and FLAG_LAYOUT_IN_SCREEN lets it lay out over the whole screen,
            // including the status bar area.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(window, params);
        }
        if (!TextUtils.isEmpty(number)) {
            // ContactCache keys numbers without spaces, '+' and '-'.
            ContactInfo contact = ContactCache.getInstance().getContact(number.replaceAll(" ", "").replaceAll("\\+", "").replaceAll("-", ""));
            ((TextView) window.findViewById(R.id.call_window_name)).setText(contact != null ? contact.getName() : number);
        }
    }

    public static void dismiss(Context context) {
        if (window != null) {
            ((CallThemeBackView) window.findViewById(R.id.call_window_back)).hideMedia();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(window);
            window = null;
        }
    }
}
