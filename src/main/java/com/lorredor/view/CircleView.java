/*
 * Draws a filled color dot inside a thin outline ring, sized to the smaller side of the view,
 * underneath any image ImageView draws. setColor stores the fill color and redraws, and getColor
 * returns it as a six-digit hex RGB string. onMeasure stores the final size, which onDraw uses to
 * center both circles.
 */
package com.lorredor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * 自定义控件绘制圆形
 *
 */
public class CircleView extends ImageView {

    private int mWidth = DEFAULT_WIDTH;
    private int mHeight = DEFAULT_HEIGHT;
    private static final int RADIUS = 30;
    private static final int DEFAULT_WIDTH = 60;
    private static final int DEFAULT_HEIGHT = 60;

    private int color = Color.WHITE;
    private Paint paint;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint =  new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
    }

    public CircleView(Context context) {
        super(context);
        paint =  new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
    }

    public void setColor(int color) {
        this.color = color;
        postInvalidate();
    }
    
    public String getColor() {
    	// Pads to eight hex digits with alpha first, then keeps the last six: Color.WHITE gives
    	// "ffffffff" and returns "FFFFFF", and 0x00123456 gives "00123456" and returns "123456".
    	String colorHex =String.format("%08x", color);
        return colorHex.substring(2,8).toUpperCase();//去除前2个字符，因为前两个字符为透明度
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	paint.setStyle(Paint.Style.STROKE);
    	paint.setStrokeWidth(2);//设置画笔的线宽为2
    	paint.setColor(Color.parseColor("#33000000"));
        
    	float minWH = mWidth > mHeight ? mHeight / 2 : mWidth / 2;//获取圆形的半径
        // A stroke of 2 centered 1 pixel inside the edge, so on a 60 by 60 view the ring covers
        // radius 28 to 30 and stays within the bounds.
        canvas.drawCircle(mWidth / 2, mHeight / 2, minWH - 1, paint);
        
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // On a 60 by 60 view the fill stops at radius 27, leaving a one pixel gap inside the ring.
        canvas.drawCircle(mWidth / 2, mHeight / 2, minWH - 3, paint);
        
        // super.onDraw runs last so the ImageView's drawable is painted over the circles.
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Wrap-content and unspecified sizes fall back to 60 pixels as an exact spec; an exact
        // size from the layout is kept.
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(DEFAULT_WIDTH, MeasureSpec.EXACTLY);
            mWidth = DEFAULT_WIDTH;
        } else {
            mWidth = widthSize;
        }
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(DEFAULT_HEIGHT, MeasureSpec.EXACTLY);
            mHeight = DEFAULT_HEIGHT;
        } else {
            mHeight = heightSize;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
