/*
 * Clips an ImageView's drawing to a rectangle with rounded corners, 8 dp by default. onLayout
 * sizes the clip rectangle to the view. draw paints a rounded-rectangle mask in one layer, then
 * composites the image over it with SRC_IN, so only image pixels inside the mask survive.
 */
package com.galvotor.interstitial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galvotor.proguard.CommonUtils;

/**
 * 四角全圆角的 ImageView
 */
public class RoundImageView extends ImageView
{
    /**
     * The bounds are reset in onLayout, so until the first layout they are empty and draw shows
     * nothing.
     */
    public final RectF rect = new RectF();
    public final Paint layerPaint = new Paint();
    public final Paint fillPaint = new Paint();
    public float rectRadius;

    public RoundImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public RoundImageView(Context context)
    {
        super(context);
        init(context);
    }

    public final void init(Context context)
    {
        layerPaint.setAntiAlias(true);
        // SRC_IN keeps source pixels only where the layer beneath has alpha, which makes the
        // rounded rectangle act as a mask.
        layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(0xffe3e3e3);
        rectRadius = CommonUtils.dpToPx(context, 8.0F);  // 设置rectRadius
    }

    @Override
    public void draw(Canvas canvas)
    {
        // The outer layer holds only the opaque rounded rectangle, which is the mask the image
        // layer is composited against on restore.
        canvas.saveLayer(rect, fillPaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(rect, rectRadius, rectRadius, fillPaint);
        // Restoring this layer applies layerPaint's SRC_IN to everything super.draw paints, which
        // trims the square corners.
        canvas.saveLayer(rect, layerPaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        // Both layers are restored: the inner one, then the mask.
        canvas.restore();
        canvas.restore();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        int w = getWidth();
        int h = getHeight();
        rect.set(0, 0, w, h);
    }

    public void setRectRadius(float rectRadius)
    {
        this.rectRadius = rectRadius;
        // invalidate is needed because the radius is read only in draw.
        invalidate();
    }
}
