/*
 * Video view for the call theme background that measures to whatever size its parent offers,
 * whatever the video's own dimensions.
 */
package flashlight.led.call.theme.ringstone.lightalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The VideoView of callthemebacklayout. A VideoView keeps the video's aspect ratio when it
 * measures itself; this one takes the size its layout params give it, so the theme video fills
 * the screen.
 */
public class NewVideoView extends VideoView {

    public NewVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a default of 0, getDefaultSize returns the spec's size for EXACTLY and AT_MOST, and
        // 0 under UNSPECIFIED.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
