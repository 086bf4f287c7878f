/*
 * Supplies AdBaseView with the splash-ad layout resource and overrides nothing else, so the rest
 * of its behaviour comes from the base class.
 */
package flashlight.led.call.theme.ringstone.adexciting.adview;

import android.content.Context;
import android.util.AttributeSet;

import flashlight.led.call.theme.ringstone.R;

public class AdSplash extends AdBaseView {

    public AdSplash(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdSplash(Context context) {
        super(context);
    }

    @Override
    protected int getLayout() {
        return R.layout.admobi_splash;
    }

}
