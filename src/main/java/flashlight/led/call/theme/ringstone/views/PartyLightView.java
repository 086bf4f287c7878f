package flashlight.led.call.theme.ringstone.views;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills the whole view with one colour, which a handler changes every 100 ms.
 */
public class PartyLightView extends View
{
    private int[] colors = new int[]{
            Color.rgb(0x9d, 0x11, 0xff),  //purple
            Color.GREEN,
            Color.BLUE,
            Color.CYAN,
            Color.MAGENTA
    };

    /**
     * Mode 1 switches to a white and black strobe. Any other value cycles the default palette.
     */
    private int mode = 0;

    private ArgbEvaluator colorEvaluator;

    private int currentIndex;
    private int previousIndex;

    private float phase;

    private int currentColor;

    private Handler handler;

    /** Set once setMode has started the colour loop. */
    private boolean looping;

    public PartyLightView(Context context)
    {
        super(context);
        init();
    }

    public PartyLightView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(currentColor);
        super.onDraw(canvas);
    }

    public void setMode(int mode)
    {
        this.mode = mode;
        // Only mode 1 replaces the palette. Other modes keep whatever palette is current.
        if (mode == 1)
        {
            colors = new int[]{
                    Color.WHITE, Color.BLACK
            };
            currentIndex = 0;
        }
        // Nothing else sends the first message, so the colour loop only starts once setMode is
        // called. A loop already running is replaced, so only one ticks.
        looping = true;
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The loop that detaching stopped runs again. One still waiting for its first tick is left.
        if (looping && !handler.hasMessages(0))
            handler.sendEmptyMessage(0);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        handler.removeMessages(0);
    }

    private void init()
    {
        colorEvaluator = new ArgbEvaluator();
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // phase grows by 0.1 per tick and starts again from 0 at 1, so the blend stays
                // between the two colours.
                phase = (phase + 0.1f) % 1;

                previousIndex = currentIndex;
                currentIndex++;
                if (currentIndex >= colors.length)
                {
                    currentIndex = 0;
                }
                if (mode == 1)
                {
                    // A phase of 0 returns the start colour exactly, so mode 1 flips hard between
                    // the two colours.
                    currentColor = blendColor(0, colors[previousIndex], colors[currentIndex]);
                } else
                {
                    currentColor = blendColor(phase, colors[previousIndex], colors[currentIndex]);
                }
                postInvalidate();
                // The handler reschedules itself, which gives a 100 ms tick.
                handler.sendEmptyMessageDelayed(0, 100);
            }

        };
    }

    /**
     * Linear blend per channel. For example, phase 0.5 from R 0 to R 255 gives 127, since the int
     * cast truncates. Channels are not clamped.
     */
    private int blendColor(float phase, int startValue, int endValue)
    {
        int startA = (startValue >> 24) & 0xff;
        int startR = (startValue >> 16) & 0xff;
        int startG = (startValue >> 8) & 0xff;
        int startB = startValue & 0xff;

        int endA = (endValue >> 24) & 0xff;
        int endR = (endValue >> 16) & 0xff;
        int endG = (endValue >> 8) & 0xff;
        int endB = endValue & 0xff;

        // Move each channel from its start value towards the end value by the given phase.
        int newA = startA + (int) ((endA - startA) * phase);
        int newR = startR + (int) ((endR - startR) * phase);
        int newG = startG + (int) ((endG - startG) * phase);
        int newB = startB + (int) ((endB - startB) * phase);

        // Then return the new ARGB int.
        return newA << 24 | newR << 16 | newG << 8 | newB;
    }
}
