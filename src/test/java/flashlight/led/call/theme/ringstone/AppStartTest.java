/*
 * Runs the whole start once: launcher intent, splash, 8 s of countdown, then the main screen built
 * from the splash's recorded start. It checks the splash finished and the next screen is
 * MainActivity.
 */
package flashlight.led.call.theme.ringstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import flashlight.led.call.theme.ringstone.activity.SplashActivity;

/** The app's start (README's start command): the launcher opens the splash, which counts down into the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherReachesMainScreen() {
        Host.startServer();
        Activity splash = Host.launchFromLauncher();
        assertTrue(splash instanceof SplashActivity);
        // 8 s is long enough for the splash countdown to end and the splash to finish itself.
        Host.idle(8000);
        assertTrue(splash.isFinishing());
        Activity main = Host.openNext();
        assertEquals(MainActivity.class, main.getClass());
        Host.idle(1000);
        // Prints the visible view tree for reading in the test log; nothing is asserted on it.
        System.out.println(Host.screen(main));
    }
}
