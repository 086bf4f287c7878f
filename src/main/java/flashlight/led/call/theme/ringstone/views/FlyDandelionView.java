/*
 * Animates twenty copies of one drawable bitmap drifting up and to the right across the view.
 * onSizeChanged loads the bitmap, fills the list and starts a worker thread. Every 20 ms the
 * worker steps each item, or resets it once it has left past the right edge or above the top, and
 * then calls postInvalidate. onDraw scales and places the bitmap for each item. The list and the
 * view size are read by both the worker and the UI thread. Detaching interrupts the worker, and
 * attaching starts a new one.
 */
package flashlight.led.call.theme.ringstone.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import flashlight.led.call.theme.ringstone.R;

import java.util.ArrayList;
import java.util.List;

public class FlyDandelionView extends View
{
    private Paint paint;

    /**
     * One drifting copy: its top-left position, its step per tick and its size factor. reset puts
     * it back left of the view.
     */
    class Dandelion
    {
        public float x;
        public float y;

        public float dx;
        public float dy;

        public float scale;

        public Dandelion()
        {
            reset();
        }


        public void reset()
        {
            // x is from -250 to -150, so a new item needs several ticks to come into view. y falls
            // anywhere from 0 to the view height, so viewHeight must be known before items are
            // made.
            x = (float) -(100 * Math.random()) - 150;
            y = (float) Math.random() * viewHeight;
            // Math.random is in [0, 1), so dx is 2 to under 6 px and dy 2 to under 10 px per tick,
            // and scale is 0.3 to under 1.3.
            dx = (float) (2 + Math.random() * 4);
            dy = (float) (2 + Math.random() * 8);
            scale = (float) Math.random() * 1.0f + 0.3f;
        }

        public void drift()
        {
            x += dx;
            // y goes down each tick, so items rise on screen.
            y -= dy;
        }
    }

    private List<Dandelion> dandelions;
    private int viewWidth;
    private int viewHeight;
    private Bitmap dandelionBitmap;
    private Thread driftThread;

    /**
     * The worker walks exactly this many indices, so the list must hold at least this many items
     * before it starts.
     */
    private final int dandelionCount = 20;

    public FlyDandelionView(Context context)
    {
        super(context);
        paint = new Paint();
        dandelions = new ArrayList<>();
    }

    public FlyDandelionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint = new Paint();
        dandelions = new ArrayList<>();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        this.viewWidth = w;
        this.viewHeight = h;

        dandelionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.admobi_smile);
        spawnDandelions();
        startDrift();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // A view that drifted before it was detached drifts again.
        if (driftThread != null)
            startDrift();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (driftThread != null)
            driftThread.interrupt();
    }

    private void spawnDandelions()
    {
        // A later size change keeps the dandelions there are and adds none.
        for (int i = dandelions.size(); i < dandelionCount; i++)
            dandelions.add(new Dandelion());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        for (Dandelion dandelion : dandelions)
        {
            // postScale then postTranslate scales the bitmap about its top-left corner, then moves
            // that corner to (x, y).
            Matrix matrix = new Matrix();
            matrix.postScale(dandelion.scale, dandelion.scale);
            matrix.postTranslate(dandelion.x, dandelion.y);
            canvas.drawBitmap(dandelionBitmap, matrix, paint);
        }
    }

    public void startDrift()
    {
        // One worker at a time: the one before is stopped first.
        if (driftThread != null)
            driftThread.interrupt();
        // The worker loops until interrupted. An interrupt during, or before, its sleep throws
        // InterruptedException, which ends the loop.
        driftThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (true)
                    {
                        Thread.sleep(20);
                        for (int i = 0; i < dandelionCount; i++)
                        {
                            // An item counts as gone once x passes viewWidth + 100 or y drops
                            // below -100. An item that is reset does not move on that tick.
                            if (dandelions.get(i).x > viewWidth + 100 || dandelions.get(i).y < -100)
                            {
                                dandelions.get(i).reset();
                            } else
                            {
                                dandelions.get(i).drift();
                            }
                        }
                        // postInvalidate is used because this runs off the UI thread, so the
                        // redraw is queued for the UI thread.
                        postInvalidate();
                    }
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        });
        driftThread.start();
    }
}
