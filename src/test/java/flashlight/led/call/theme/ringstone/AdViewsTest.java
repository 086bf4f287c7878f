/*
 * Checks every ad placement the app fills: the main banner, the splash ad, the exit screen, and
 * the custom rows on the colour-screen and theme lists. Each test first starts the stub server
 * through Host so ad requests are answered locally. It then reaches the screen through the
 * launcher, the splash countdown and openNext, and asserts the title each ad view shows. It also
 * asserts how the view reacts to its close button, the countdown or row visibility. The sweep
 * check reads a private field called animator by reflection and is shared with MainScreenTest, so
 * both suites depend on that field name.
 */
package flashlight.led.call.theme.ringstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import flashlight.led.call.theme.ringstone.activity.ExitActivity;
import flashlight.led.call.theme.ringstone.business.flashlight.ColorScreenActivity;
import flashlight.led.call.theme.ringstone.lightalk.LightalkActivity;

/** The four ad views in the screens and list rows that hold them, filled through the ad SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {

    /**
     * Shared start path: 8 s of main-looper time lets the splash countdown run out and start the
     * main screen, which openNext then builds. The last 500 ms gives the main screen time to fill
     * its banner.
     */
    static Activity startMain() {
        Host.startServer();
        Host.launchFromLauncher();
        Host.idle(8000);
        Activity main = Host.openNext();
        Host.idle(500);
        return main;
    }

    /**
     * Every ad layout here keeps its title in R.id.ad_title; the cast throws if that id is not a
     * TextView.
     */
    private static String adTitle(View holder) {
        return ((TextView) holder.findViewById(R.id.ad_title)).getText().toString();
    }

    @Test
    public void mainBannerShowsAdAndItsCloseButtonHidesIt() {
        Activity main = startMain();
        View banner = main.findViewById(R.id.main_banner_ad);
        assertEquals("Ad: admobi_banner", adTitle(banner));
        banner.findViewById(R.id.ad_close).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void splashAdRestartsCountdownAtFive() {
        Host.startServer();
        Activity splash = Host.launchFromLauncher();
        TextView skip = splash.findViewById(R.id.act_splash_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals("5", skip.getText().toString());
        assertEquals("Ad: admobi_splash", adTitle(splash.findViewById(R.id.act_splash_ad)));
        // Without the ad the splash would count down from 7.
        Host.idle(4500);
        // Counting from 5, the splash must still be open at 4.5 s and finishing by 5.5 s; a count
        // from 7 would fail the second check.
        assertFalse(splash.isFinishing());
        Host.idle(1000);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void exitScreenShowsAd() {
        Activity main = startMain();
        // On the main screen, back starts the exit screen instead of closing, and openNext builds
        // it from the recorded start.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Activity exit = Host.openNext();
        assertEquals(ExitActivity.class, exit.getClass());
        // The title is searched from the content root, because the exit screen's ad has no
        // container id looked up here.
        assertEquals("Ad: admobi_exit", adTitle(exit.findViewById(android.R.id.content)));
    }

    @Test
    public void colourScreenAndThemeListAdRowsShowOnceAdLoads() {
        Activity main = startMain();
        // Opens the side menu so its colour-screen entry can be clicked.
        main.findViewById(R.id.toolbar_iv_re).performClick();
        main.findViewById(R.id.menu_color_screen).performClick();
        Activity colours = Host.openNext();
        assertEquals(ColorScreenActivity.class, colours.getClass());
        // Both screens are started from the same main activity; openNext takes recorded starts in
        // order, colour screen first.
        main.findViewById(R.id.home_call_themes).performClick();
        Activity themes = Host.openNext();
        assertEquals(LightalkActivity.class, themes.getClass());
        // The ad rows stay hidden until their ad has loaded, which this idle time allows.
        Host.idle(500);
        for (Activity screen : new Activity[] {colours, themes}) {
            View row = screen.findViewById(R.id.ad_fl_root);
            assertEquals(View.VISIBLE, row.getVisibility());
            assertEquals("Ad: admobi_custom", adTitle(row));
        }
    }

    /** A sweeping text view: a new size replaces its sweep, detaching stops it, attaching again starts it. */
    static void assertSweepFollowsSizeAndWindow(View text) {
        ValueAnimator first = ReflectionHelpers.getField(text, "animator");
        assertTrue(first.isStarted());
        // Laying out 10 px wider counts as a new size, so the animator started for the old size
        // must have stopped.
        text.layout(0, 0, text.getWidth() + 10, text.getHeight());
        assertFalse(first.isStarted());
        ViewGroup parent = (ViewGroup) text.getParent();
        int at = parent.indexOfChild(text);
        parent.removeView(text);
        // The field is read again because the size change may have put a different animator there;
        // removing the view detaches it, and the sweep must not run then.
        assertFalse(((ValueAnimator) ReflectionHelpers.getField(text, "animator")).isStarted());
        // Re-adding at the old index restores the layout; attaching must start the sweep again.
        parent.addView(text, at);
        assertTrue(((ValueAnimator) ReflectionHelpers.getField(text, "animator")).isStarted());
    }

    @Test
    public void bannerButtonSweepsOnlyWhileAttached() {
        assertSweepFollowsSizeAndWindow(startMain().findViewById(R.id.main_banner_ad).findViewById(R.id.ad_open));
    }
}
