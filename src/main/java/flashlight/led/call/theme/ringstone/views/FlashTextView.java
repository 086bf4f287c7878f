/*
 * Sweeps a tilted translucent white band across the text in a repeating loop. It follows the same
 * cycle as the 16 dp shimmer view: onSizeChanged starts a pass, each pass's end listener starts
 * the next, detaching cancels and attaching restarts. The differences are a 12 dp band of even
 * faint colour, drawn before the text rather than after it, whose alpha falls as it moves right.
 */
package flashlight.led.call.theme.ringstone.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.dalnevan.base.util.ScreenUtil;

public class FlashTextView extends AppCompatTextView
{
    private ValueAnimator animator;

    private Paint paint;

    private int viewWidth;

    private int viewHeight;

    private int gradientWidth;

    private float shimmerX;

    public FlashTextView(Context context)
    {
        this(context, null);
    }

    public FlashTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaint();
    }

    private void initPaint()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        // Band width in pixels, 12 dp. The start offset of each sweep is minus twice this width.
        gradientWidth = ScreenUtil.dp(getContext(), 12);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        this.viewWidth = w;
        this.viewHeight = h;
        // All three stops share alpha 0x33, so the band is an even faint white with no soft edges.
        // The alpha set in onDraw then scales it further.
        LinearGradient shader = new LinearGradient(0, 0, gradientWidth, 0,
                new int[]{0x33ffffff, 0x33ffffff, 0x33ffffff}, null, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        // For example, 12 dp at a density of 3 gives 36 px and a start of -72, which keeps the
        // band off the left edge until a pass begins.
        shimmerX = -gradientWidth * 2;
        // Cancelling first keeps a single loop running when the size changes again.
        stopShimmer();
        startShimmer();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // A view that was laid out before it was detached starts its sweep again.
        if (animator != null)
            startShimmer();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        stopShimmer();
    }

    private void stopShimmer()
    {
        if (animator != null)
        {
            // The listener goes first, so that cancelling the pass does not build the next one.
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.save();
        canvas.translate(shimmerX, 0);
        canvas.rotate(45);
        // Alpha falls by a quarter of the offset. For example, at shimmerX 400 it is 255 - 100 =
        // 155. It stays 0 from an offset of 1020 on. Offsets of zero or less leave the alpha that
        // was last set.
        if(shimmerX >0)
            paint.setAlpha(Math.max(0, (int) (0xff - (shimmerX*300)/1200)));
        canvas.drawRect(0, -viewHeight * 2, gradientWidth, viewHeight * 2, paint);
        canvas.restore();
        // The text is drawn after the band, so it stays on top of it.
        super.onDraw(canvas);
    }

    private void startShimmer()
    {
        // The range runs from minus two band widths to twice the view width, so the tilted band
        // leaves the view on the right before the pass ends.
        animator = ValueAnimator.ofFloat(-gradientWidth * 2, viewWidth * 2);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                shimmerX = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // Each pass waits 1.2 s and then sweeps for 1.8 s, a 3 s cycle.
        animator.setStartDelay(1200);
        animator.setDuration(1800);
        animator.start();
        // Added after start(). When the pass ends, startShimmer builds the next pass and stores it
        // in the animator field.
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                startShimmer();
            }
        });
    }
}
