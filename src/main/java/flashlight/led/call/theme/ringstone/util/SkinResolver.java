/*
 * Turns a drawable name held as a string into its resource id by a run-time lookup in this app's
 * package.
 */
package flashlight.led.call.theme.ringstone.util;

import android.content.Context;

public class SkinResolver {

    /**
     * Returns the id of the drawable with this resource name, or 0 when there is none.
     */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
