/*
 * Checks that the skin picked on FlashSkinActivity decides which background images the main screen
 * shows with the light off and on, and that the list marks the picked skin when reopened. It also
 * holds two helpers the other suites reuse. startMain takes the app from launcher to main screen
 * with the controller disabled. returnTo carries a finished child's result back to its parent,
 * since screens built by Host.openNext are not linked to the screen that started them.
 */
package flashlight.led.call.theme.ringstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import flashlight.led.call.theme.ringstone.business.flashlight.FlashSkinActivity;
import flashlight.led.call.theme.ringstone.util.FlashlightController;

/** Flash skin: the skin picked on its screen draws the main screen's background, on and off. */
@RunWith(RobolectricTestRunner.class)
public class FlashSkinTest {

    static MainActivity startMain() {
        Host.startServer();
        // The controller's static enabled flag is cleared before launch, so the torch starts off
        // and the background shows the dark image.
        FlashlightController.enabled = false;
        Host.launchFromLauncher();
        Host.idle(8000);
        MainActivity main = (MainActivity) Host.openNext();
        Host.idle(1000);
        return main;
    }

    static int resOf(ImageView view) {
        // Drawables are compared by the resource id they were created from, not as instances.
        return Shadows.shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Delivers the finished child's result to the screen that started it, as the system would. */
    static void returnTo(Activity parent, Activity child) {
        // Precondition: the child has finished, so its result code and intent are final.
        assertTrue(child.isFinishing());
        // The child's own intent is passed as the request, since that is the intent the parent
        // started it with.
        Shadows.shadowOf(parent).receiveResult(child.getIntent(),
                Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
        Host.idle(500);
    }

    @Test
    public void pickedSkinDrawsMainScreen() {
        MainActivity main = startMain();
        ImageView bg = main.findViewById(R.id.main_light_bg);
        assertEquals(R.drawable.home_img_dark, resOf(bg));

        main.findViewById(R.id.home_light_skin).performClick();
        Activity skin = Host.openNext();
        assertEquals(FlashSkinActivity.class, skin.getClass());
        Host.idle(500);
        RecyclerView list = skin.findViewById(R.id.flash_skin_list);
        // Before any pick, the first skin in the list is the one marked used.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.flash_skin_used).getVisibility());
        // Tapping the second row picks that skin and finishes the skin screen.
        list.getChildAt(1).performClick();
        returnTo(main, skin);
        assertEquals(R.drawable.home_img_dark2, resOf(bg));

        // The light button switches between the picked skin's light and dark images,
        // home_img_light2 and home_img_dark2.
        main.findViewById(R.id.main_light_open).performClick();
        assertEquals(R.drawable.home_img_light2, resOf(bg));
        main.findViewById(R.id.main_light_open).performClick();
        assertEquals(R.drawable.home_img_dark2, resOf(bg));

        // The menu entry opens the same list, the picked skin marked.
        main.findViewById(R.id.menu_flash_skin).performClick();
        list = Host.openNext().findViewById(R.id.flash_skin_list);
        Host.idle(500);
        // Reopened from the menu, the mark has moved from row 0 to row 1, so the pick is stored
        // beyond the closed screen.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.flash_skin_used).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.flash_skin_used).getVisibility());
    }
}
