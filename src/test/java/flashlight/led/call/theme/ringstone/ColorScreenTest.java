/*
 * Covers the colour-screen list and the light screens it opens. openLight picks a row and builds
 * the FrontLightActivity it starts, and swing samples a view property over one second to measure
 * an animation's range. Results travel back by hand through FlashSkinTest.returnTo, from light to
 * list to main, which is how the main screen receives the ad placement key it stores. The
 * party-light test reads the view's private fields currentColor, colors, previousIndex and
 * currentIndex, so it depends on those names.
 */
package flashlight.led.call.theme.ringstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dalnevan.base.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import flashlight.led.call.theme.ringstone.business.flashlight.ColorScreenActivity;
import flashlight.led.call.theme.ringstone.business.flashlight.FrontLightActivity;
import flashlight.led.call.theme.ringstone.views.PartyLightView;

/** Colour screen: the list of screen lights, each light's animation, and the result back to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ColorScreenTest {

    private static Activity openLight(Activity list, int row) {
        RecyclerView rows = list.findViewById(R.id.color_screen_list);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
        // is scrolled into view and given time to bind first.
        rows.scrollToPosition(row);
        Host.idle(200);
        // The click target is the row's R.id.flash_theme_fl, not the row itself.
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.flash_theme_fl).performClick();
        Activity light = Host.openNext();
        assertEquals(FrontLightActivity.class, light.getClass());
        return light;
    }

    /** The lowest and highest value a property of the view takes over one second. */
    private static float[] swing(View view, String property) {
        // Starting from the extremes means the first sample replaces both bounds.
        float[] range = {Float.MAX_VALUE, -Float.MAX_VALUE};
        // 20 samples, 50 ms apart, cover one second of animation.
        for (int i = 0; i < 20; i++) {
            Host.idle(50);
            // Any property name other than "rotation" reads scaleY.
            float v = property.equals("rotation") ? view.getRotation() : view.getScaleY();
            range[0] = Math.min(range[0], v);
            range[1] = Math.max(range[1], v);
        }
        return range;
    }

    @Test
    public void fluoroLightReturnsItsAdToMainScreen() {
        MainActivity main = FlashSkinTest.startMain();
        main.findViewById(R.id.menu_color_screen).performClick();
        Activity list = Host.openNext();
        assertEquals(ColorScreenActivity.class, list.getClass());
        Host.idle(500);

        Activity light = openLight(list, 0);
        // Row 0 starts the light with light_type 0.
        assertEquals(0, light.getIntent().getIntExtra("light_type", -1));
        View fluoro = light.findViewById(R.id.front_light_fluoro);
        float[] range = swing(fluoro, "rotation");
        // The fluoro light swings through at least -25 to 25 degrees of rotation while its
        // vertical scale stays at 1.
        assertTrue(range[0] <= -25f && range[1] >= 25f);
        assertEquals(1f, fluoro.getScaleY(), 0f);

        // Back on the light screen sets its result; returnTo hands it to the list, and the list's
        // own back hands it on to main.
        light.onBackPressed();
        FlashSkinTest.returnTo(list, light);
        list.onBackPressed();
        FlashSkinTest.returnTo(main, list);
        // The ad placement of the result reaches the main screen's 12-hour rule, which records it.
        assertTrue(PrefUtil.getLong(main, "1582", 0L) > 0);
    }

    @Test
    public void colourfulLightPulsesCyclesAndHidesBack() {
        Host.startServer();
        // Launching the list directly skips the splash and main screen.
        Activity list = Host.launch(ColorScreenActivity.class, new Intent());
        Host.idle(500);
        // Row 2 starts the light with light_type 1.
        Activity light = openLight(list, 2);
        assertEquals(1, light.getIntent().getIntExtra("light_type", -1));
        View fluoro = light.findViewById(R.id.front_light_fluoro);
        View party = light.findViewById(R.id.front_light_bg);
        View back = light.findViewById(R.id.toolbar_back);
        float[] range = swing(fluoro, "scaleY");
        // This light pulses its vertical scale from at most 0.2 up to at least 1.1, without
        // rotating.
        assertTrue(range[0] <= 0.2f && range[1] >= 1.1f);
        assertEquals(0f, fluoro.getRotation(), 0f);

        // The party background's colour must change within one 100 ms tick.
        int color = ReflectionHelpers.getField(party, "currentColor");
        Host.idle(100);
        assertNotEquals(color, (int) ReflectionHelpers.getField(party, "currentColor"));

        // Each tap on the party view toggles the back button between gone and visible.
        party.performClick();
        assertEquals(View.GONE, back.getVisibility());
        party.performClick();
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        assertTrue(light.isFinishing());
        // Finishing through the back button puts the ad placement key "1582" in the result's adtId
        // extra.
        assertEquals("1582", org.robolectric.Shadows.shadowOf(light).getResultIntent().getStringExtra("adtId"));
    }

    @Test
    public void flashActionOpensColourScreen() {
        Host.startServer();
        // The "flash" action makes the main screen start the colour screen at once.
        Host.launch(MainActivity.class, new Intent("flash"));
        assertEquals(ColorScreenActivity.class, Host.openNext().getClass());
    }

    /**
     * The unchecked generic return of getField is unboxed to int here, so the field must hold an
     * int.
     */
    private static int field(View view, String name) {
        return ReflectionHelpers.getField(view, name);
    }

    @Test
    public void partyLightBlendsInRangeOneLoopOnlyWhileAttached() {
        Host.startServer();
        Activity list = Host.launch(ColorScreenActivity.class, new Intent());
        Host.idle(500);
        PartyLightView party = openLight(list, 0).findViewById(R.id.front_light_bg);
        // Each colour of the palette's blend lies, channel by channel, between the two it blends.
        for (int tick = 0; tick < 30 || field(party, "currentIndex") < 2; tick++) {
            // Runs at least 30 ticks, and further until currentIndex has reached 2, so the checked
            // blends cover more than the first palette step.
            Host.idle(100);
            int[] colors = ReflectionHelpers.getField(party, "colors");
            int from = colors[field(party, "previousIndex")], to = colors[field(party, "currentIndex")];
            // Shifts 0, 8, 16 and 24 take blue, green, red and alpha. The mask drops sign bits, so
            // 0xFF00FF00 >> 24 & 0xff gives 255.
            for (int shift = 0; shift < 32; shift += 8) {
                int c = field(party, "currentColor") >> shift & 0xff, a = from >> shift & 0xff, b = to >> shift & 0xff;
                assertTrue(c >= Math.min(a, b) && c <= Math.max(a, b));
            }
        }
        // The strobe, set on top: white and black swap at each 100 ms tick, and rest while detached.
        party.setMode(1);
        Host.idle(100);
        int color = field(party, "currentColor");
        for (int tick = 0; tick < 3; tick++) {
            Host.idle(100);
            // The first argument is read before the assignment, so each check compares the
            // previous colour with the new one and keeps the new one for the next tick.
            assertNotEquals(color, color = field(party, "currentColor"));
        }
        ViewGroup parent = (ViewGroup) party.getParent();
        // Detaching must stop the strobe; after 100 ms the colour is the one last seen.
        parent.removeView(party);
        Host.idle(100);
        assertEquals(color, field(party, "currentColor"));
        // Re-attached, the strobe must resume within 50 ms.
        parent.addView(party, 0);
        Host.idle(50);
        assertNotEquals(color, field(party, "currentColor"));
    }
}
