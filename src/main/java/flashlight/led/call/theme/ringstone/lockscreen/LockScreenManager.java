/*
 * Keeps one lazily created instance whose only job is to store the no-notify flag in the app's
 * preferences.
 */
package flashlight.led.call.theme.ringstone.lockscreen;

import com.dalnevan.base.util.PrefUtil;

import flashlight.led.call.theme.ringstone.application.MainApplication;

public class LockScreenManager {
    private static final String NO_NOTIFY_STATE_KEY = "no_notify_state";

    private static LockScreenManager instance = null;

    public static LockScreenManager getInstance() {
        if (instance == null) {
            instance = new LockScreenManager();
        }
        return instance;
    }

    /**
     * Saved in the preferences, so the state outlives the process.
     */
    public void setNoNotifyState(boolean state) {
        // Uses the application instance rather than a caller's context, so it works from anywhere
        // once MainApplication has been created.
        PrefUtil.putBoolean(MainApplication.getInstance(), NO_NOTIFY_STATE_KEY, state);
    }
}
