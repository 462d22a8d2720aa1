/*
 * Draws a circular progress ring: a fixed grey track circle plus an arc in the current color whose
 * sweep is progress divided by max. The setters store their values and call postInvalidate, so
 * they can be called from any thread and the next onDraw picks them up. onMeasure caches the final
 * size in mWidth and mHeight, which onDraw reads to place both shapes.
 */
package com.lorredor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress extends View {

    private int mWidth = DEFAULT_WIDTH;
    private int mHeight = DEFAULT_HEIGHT;

    private static final int DEFAULT_WIDTH = 60;
    private static final int DEFAULT_HEIGHT = 60;

    private int color = Color.parseColor("#00b6ff");
    private int progress = 0;
    private int max = 0;
    /**
     * One paint is reused for both shapes, and onDraw resets its color on each pass, so the color
     * set in the constructors is replaced on the first draw.
     */
    private Paint paint;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint =  new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
    }

    public CircleProgress(Context context) {
        super(context);
        paint =  new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
    }

    public void setProgress(int progress, int max) {
        this.progress = progress;
        this.max = max;
        postInvalidate();
    }
    
    public void setProgress(int progress, int max, int color) {
        this.progress = progress;
        this.max = max;
        this.color = color;
        postInvalidate();
    }

    public void setColor(int color) {
        this.color = color;
        postInvalidate();
    }
    
    public void setColor(String color) {
        this.color = Color.parseColor(color);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        	paint.setStrokeWidth(10);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.parseColor("#EEEFF1"));
            // Half the smaller side, found by integer division before widening to float, so a 60
            // by 61 view gives 30.
            float minWH = mWidth > mHeight ? mHeight / 2 : mWidth / 2;//获取圆形的半径

            canvas.drawCircle(mWidth / 2, mHeight / 2, minWH - 10, paint);

            paint.setColor(color);
            // Inset by 10 so the arc lines up with the track: on a 60 by 60 view the track has
            // radius 20 around (30, 30), spanning 10 to 50, the same as this rectangle.
            RectF rectF = new RectF(10, 10, mWidth - 10, mHeight - 10);
            // Float division, so 25 of 100 gives 0.25, a 90 degree sweep that starts at 0 degrees
            // (the three o'clock position) and runs clockwise.
            float p = (float) progress / max;
            canvas.drawArc(rectF, 0, (int) (360 * p), false, paint);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Wrap-content and unspecified sizes fall back to 60 pixels and become an exact spec so
        // super records that size; an exact size from the layout is used as given.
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
