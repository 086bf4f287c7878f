/*
 * Draws a download icon stretched into a square box, with a progress arc over it that starts at
 * twelve o'clock and runs clockwise. setAngle takes a percentage, loads the default icon and shows
 * the arc on first use, and hides the arc once it reaches a full circle. setBitmap swaps the icon,
 * and stopProgress hides the arc while leaving the icon shown.
 */
package flashlight.led.call.theme.ringstone.lightalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import flashlight.led.call.theme.ringstone.R;

/**
 * 下载状态控制的自定义view，在未下载时候显示下载图标，在下载中显示起环形进度条
 */
public class DownloadView extends View {
    private RectF bounds;
    private Paint arcPaint; // 环形进度条画笔
    private Paint bitmapPaint;
    private Bitmap bitmap;

    /**
     * The arc's sweep is in degrees, from 0 up to 360.
     */
    private Float angle = 0.0f;
    private Float size = 72.0f;
    private Float strokeWidth = 2.0f;
    private Boolean showBitmap = false;
    private Boolean showArc = false;

    public DownloadView(Context context){
        this(context,null);
    }
    public DownloadView(Context context, AttributeSet attrs){
        this(context,attrs,0);
    }
    public DownloadView(Context context, AttributeSet attrs,int defStyleAttr){
        super(context,attrs,defStyleAttr);
        arcPaint = new Paint();
        arcPaint.setDither(true);
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(getResources().getColor(R.color.download_circle_back));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        bitmapPaint = new Paint();
        bitmapPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);
        // The box is inset by the stroke width on each side. With the defaults it runs from (2,2)
        // to (74,74), centred in the 76 px view.
        bounds = new RectF(strokeWidth,strokeWidth,size+strokeWidth,size+strokeWidth);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored, so the view is always 72 + 2 × 2 = 76 px square.
        setMeasuredDimension((int)(size+strokeWidth*2),(int)(size+strokeWidth*2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showBitmap) {
            // A null source rectangle draws the whole bitmap scaled into the bounds box.
            canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
        }

        if (showArc) {
            // A start of -90° is the top of the circle, and a positive sweep runs clockwise.
            // Passing false draws only the arc, with no wedge lines to the centre.
            canvas.drawArc(bounds, -90.0f, angle, false, arcPaint);
        }
    }

    public void setAngle(Float percent) {

        // The first call after the arc is hidden reloads the default icon, replacing any icon set
        // through setBitmap.
        if(!showArc){
            showBitmap = true;
            bitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.icon_download);
            showArc = true;
        }

        // The percentage is mapped to degrees, so 50 gives 180° (half a circle).
        this.angle = percent*3.6f;

        // At 100 % or more the arc is hidden while the icon stays visible.
        if (this.angle >= 360.0f) {
            showArc = false;
        }

        invalidate();//重绘
    }

    public void setBitmap(int drawableId) {
        showBitmap = true;
        bitmap = BitmapFactory.decodeResource(getResources(),drawableId);
        invalidate();
    }

    public void stopProgress(){
        showArc = false;
        invalidate();
    }
}
