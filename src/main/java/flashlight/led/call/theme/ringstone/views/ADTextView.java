/*
 * Draws a narrow white gradient band, tilted 45 degrees, over the text and sweeps it from left to
 * right again and again. onSizeChanged records the size, builds the band's shader and starts a
 * pass. Each pass is a ValueAnimator that writes shimmerX and calls invalidate, and its end
 * listener builds the next pass, so the loop keeps itself going. Detaching cancels the running
 * pass and attaching starts a new one.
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

public class ADTextView extends AppCompatTextView
{
    private ValueAnimator animator;

    private Paint paint;

    private int viewWidth;

    private int viewHeight;

    /**
     * Band width in pixels, 16 dp. Each sweep also starts at minus twice this width, so the band
     * begins fully off the left edge.
     */
    private int gradientWidth;

    /**
     * Horizontal offset of the band. The animator writes it and onDraw reads it.
     */
    private float shimmerX;

    public ADTextView(Context context)
    {
        this(context, null);
    }

    public ADTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaint();
    }

    private void initPaint()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // SRC_ATOP blends the band only where the canvas already holds content, so it lands on
        // what super.onDraw has drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        gradientWidth = ScreenUtil.dp(getContext(), 16);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        this.viewWidth = w;
        this.viewHeight = h;
        // The gradient spans exactly the band's width: alpha 0x0d at both edges and opaque white
        // in the middle, so the band has soft sides.
        LinearGradient shader = new LinearGradient(0, 0, gradientWidth, 0,
                new int[]{0x0dffffff, 0xffffffff, 0x0dffffff}, null, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        // For example, 16 dp at a density of 3 gives a 48 px band and a start offset of -96, out
        // of view until the pass moves it in.
        shimmerX = -gradientWidth * 2;
        // The running pass is cancelled first, so a later size change leaves one loop, not two.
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
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(shimmerX, 0);
        // The rotation turns around the translated origin. The rectangle is four view heights
        // tall, from -2h to 2h, so the tilted band still crosses the whole view.
        canvas.rotate(45);
        canvas.drawRect(0, -viewHeight * 2, gradientWidth, viewHeight * 2, paint);
        canvas.restore();
    }

    private void startShimmer()
    {
        // A pass runs from minus two band widths to twice the view width, which carries the
        // leaning band fully past the right edge.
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
        // Each pass waits 2.2 s and then sweeps for 1.2 s, so the band shows once every 3.4 s.
        animator.setStartDelay(2200);
        animator.setDuration(1200);
        animator.start();
        // The end listener is added after start(). Its startShimmer call replaces the animator
        // field with a fresh pass.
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
