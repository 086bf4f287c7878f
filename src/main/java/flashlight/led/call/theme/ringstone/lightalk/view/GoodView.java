/*
 * Animates glint bitmaps that fly out from their origins while growing and fading, over a view
 * measured to the full screen. A caller hands a Glint to handler as message 1, with the glint as
 * obj; message 0 only forces a redraw. animateGlint runs a 1.2 s animator from 0 to 5 that moves,
 * scales and fades the glint on each frame and removes it from glints at the end. The handler is
 * bound to the looper of the thread that built the view, and the animator is started there, so the
 * glints list is touched only on that thread.
 */
package flashlight.led.call.theme.ringstone.lightalk.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import flashlight.led.call.theme.ringstone.R;
import flashlight.led.call.theme.ringstone.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义GoodView，从中心点扩散的闪光粒子动画
 */
public class GoodView extends View {
    private boolean enabled = true;
    private Paint paint;
    private int iconWidth;
    private int iconHeight;
    private int iconMargin;
    private int centerX;
    private int centerY;
    private float startX;
    private float startY;
    private Bitmap glintBitmap;
    private List<Glint> glints;
    private Point screenSize;

    /**
     * Message 1 must carry a Glint in obj, or the cast in handleMessage fails.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                invalidate();
            } else if (msg.what == 1) {
                // animate the particular glint
                animateGlint((Glint) msg.obj);
            }
        }
    };

    public GoodView(Context context) {
        this(context,null);
    }

    public GoodView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public GoodView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        screenSize = DisplayUtils.getScreenSize();
        centerX = screenSize.x/2; //初始点
        centerY = screenSize.y/2;
        iconWidth = 50;
        iconHeight = 50;
        iconMargin = 30;
        paint = new Paint();
        glints = new ArrayList<>();
        glintBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.glint_img_rallball);
        startX = centerX;
        startY = centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int count = glints.size();
        for (int i = 0; i < count; i++) {
            // Only the first 40 glints in the list are drawn; later ones still animate, unseen,
            // until earlier ones are removed.
            if (i < 40) {
                final Glint glint = glints.get(i);

                if (glint != null) {

                    // Scaling is applied before translating, so the bitmap grows from its top-left
                    // corner, which sits at position. At scale 0 it is invisible.
                    final Matrix matrix = new Matrix();
                    matrix.postScale(glint.scale, glint.scale);
                    matrix.postTranslate(glint.position.x, glint.position.y);

                    // Alpha is truncated to an int in the range 0–255.
                    paint.setAlpha((int) glint.alpha);

                    canvas.drawBitmap(glint.bitmap, matrix, paint);
                }
            }
        }
    }

    private void animateGlint(final Glint glint) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 5);
        animator.setDuration(1200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Positions are always recomputed from the origin rather than accumulated. At dt =
                // 2, position is the origin plus twice the velocity, scale is 2 and alpha is 255 −
                // 102 = 153; at dt = 5 alpha reaches 0.
                final float dt = (float)animation.getAnimatedValue();
                glint.position.x = glint.originX + glint.velocityX * dt;
                glint.position.y = glint.originY + glint.velocityY * dt;
                glint.scale = dt;
                glint.alpha = 255.0f - 51 * dt;
                invalidate();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // glint object will be removed from list
                glints.remove(glint);
                invalidate();
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // The glint is added before start, so the first update frame already finds it in the list.
        glints.add(glint);
        animator.start();

    }
    /**
     * Being an inner class, a Glint must be created through a GoodView instance. The caller must
     * set originX/Y, a non-null position, the velocities and bitmap; scale and alpha are set by
     * the animator.
     */
    public class Glint{
        public float  originX;//圆点位置
        public float  originY;
        // position of the glint
        public PointF position;
        // velocity of the glint, in x and y directions
        public float velocityX;
        public float velocityY;
        public float alpha;
        public float scale;
        // bitmap of the glint
        public Bitmap bitmap;

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always the full screen size, whatever the parent allows.
        setMeasuredDimension(screenSize.x,screenSize.y);
    }


}
