/*
 * Application subclass that keeps a static reference to itself. On process start it initialises
 * the ad SDK, starts GuardService and reloads the contact cache. Its public fields are plain
 * shared state that other screens read and write through getInstance().
 */
package flashlight.led.call.theme.ringstone.application;

import android.app.Application;
import android.content.Intent;

import com.dalnevan.base.guard.GuardService;
import com.norlanex.mdt.sdk.AdtAds;
import com.norlanex.mdt.sdk.Callback;

import flashlight.led.call.theme.ringstone.lightalk.download.ContactCache;

/**
 * The app's Application. It starts what runs for the whole app: the ad SDK, the guard service and
 * the contact cache.
 */
public class MainApplication extends Application {

    /**
     * Set at the start of onCreate, so getInstance() returns null only before the Application has
     * been created.
     */
    private static MainApplication instance;

    /**
     * Read once by FlashlightController when it loads.
     */
    public boolean isFlashEnabled = false;
    /**
     * Held as text, not as an int; it starts as "0".
     */
    public String currentMode = "0";
    /**
     * FrontLightActivity clears it while it is resumed and sets it again on pause.
     */
    public boolean isFirstLaunch = true;
    /**
     * Set once the ad SDK's init succeeds; until then NativeAdDialog inits the SDK itself.
     */
    public boolean isAdInitialized = false;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        AdtAds.init(this, AdtAds.getAppKey(this), new Callback() {
            @Override
            public void onSuccess() {
                // Runs from the SDK callback. onError leaves the flag false, so this is the only
                // place it changes from false to true.
                isAdInitialized = true;
            }

            @Override
            public void onError(String error) {

            }
        });

        startService(new Intent(this, GuardService.class));

        // The contacts are loaded on a background thread, so incoming calls can show the caller's
        // name.
        ContactCache.getInstance().reloadContacts();
    }
}
