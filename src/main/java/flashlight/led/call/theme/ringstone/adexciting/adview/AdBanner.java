/*
 * Gives AdBaseView the banner layout and wires its close icon, so a tap hides the banner and then
 * tells the base class that the ad closed.
 */
package flashlight.led.call.theme.ringstone.adexciting.adview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import flashlight.led.call.theme.ringstone.R;

public class AdBanner extends AdBaseView {

    private ImageView mClose;

    public AdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdBanner(Context context) {
        super(context);
    }

    @Override
    protected int getLayout() {
        return R.layout.admobi_banner;
    }

    @Override
    protected void setupCloseButton() {
        mClose = (ImageView) findViewById(R.id.ad_close);
        mClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // GONE, unlike INVISIBLE, also gives up the banner's layout space, and the hiding
                // happens before the close notification.
                AdBanner.this.setVisibility(GONE);
                notifyAdClosed();
            }
        });
    }
}
