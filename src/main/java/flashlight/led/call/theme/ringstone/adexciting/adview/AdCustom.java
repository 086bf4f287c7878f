/*
 * Returns the inherited layoutId field as its layout, so unlike the fixed-resource subclasses it
 * has no layout of its own.
 */
package flashlight.led.call.theme.ringstone.adexciting.adview;

import android.content.Context;
import android.util.AttributeSet;

public class AdCustom extends AdBaseView {

    public AdCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdCustom(Context context) {
        super(context);
    }

    @Override
    protected int getLayout() {
        return layoutId;
    }
}
