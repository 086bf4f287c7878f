/*
 * Supplies AdBaseView with the exit-ad layout resource; since it overrides only getLayout, all
 * other behaviour comes from the base class.
 */
package flashlight.led.call.theme.ringstone.adexciting.adview;

import android.content.Context;
import android.util.AttributeSet;

import flashlight.led.call.theme.ringstone.R;

public class AdExit extends AdBaseView {

    public AdExit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdExit(Context context) {
        super(context);
    }

    @Override
    protected int getLayout() {
        return R.layout.admobi_exit;
    }
}
