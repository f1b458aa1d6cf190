/*
 * Draws a filled half-oval in one colour, for use as a curved edge. The constructor sizes an oval
 * from the screen width and the ArcLevel attribute, and onDraw paints its top half. An oval that
 * spills past both screen edges keeps the visible curve shallow at the sides.
 */
package com.galvotor.interstitial;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galvotor.common.tough.R;

/**
 * 圆弧view 根据屏幕宽度的一定比例生成椭圆来实现圆弧效果
 *     如果没有设定圆弧比例 默认为10，比例限制在1到1000之间
 */
public class ArcView extends View
{
    public RectF arcRect;
    public Paint arcPaint;

    public ArcView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ArcView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        int width = context.getResources().getDisplayMetrics().widthPixels;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Arc);
        int arcLevel = typedArray.getInt(R.styleable.Arc_ArcLevel, 10);
        // ArcLevel is clamped to 1..1000, and a missing attribute counts as 10, so the division
        // below never sees zero.
        arcLevel = Math.max(arcLevel, 1);
        arcLevel = Math.min(arcLevel, 1000);

        /**
         * 屏幕宽度/设定的比例 为椭圆左右两侧超出屏幕的宽度
         */
        int adjustment = width / arcLevel;
        // For a 1080 px screen at level 10, the adjustment is 108, so the oval spans -108..1188
        // horizontally and 0..540 vertically.
        int left = -adjustment;
        int right = width + adjustment;
        // 椭圆高度是屏幕宽度的一半
        int top = 0;
        int bottom = width / 2;

        arcRect = new RectF(left, top, right, bottom);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);//去掉锯齿
        int color = typedArray.getColor(R.styleable.Arc_ArcColor, Color.WHITE);
        arcPaint.setColor(color);
        arcPaint.setStyle(Paint.Style.FILL);

        typedArray.recycle();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // With useCenter false and FILL style, drawArc from 180 to 360 degrees fills the area
        // between the upper half of the oval and its horizontal chord at y = width / 4.
        canvas.drawColor(Color.TRANSPARENT);
        // 从180度开始绘制180度的弧 实现半圆效果
        canvas.drawArc(arcRect, 180, 180, false, arcPaint);
    }
}
