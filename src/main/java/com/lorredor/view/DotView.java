/*
 * Draws a row of indicator dots centered in the view, with the dot at currentDotId in the theme
 * color and the rest grey. setDotNum and setCurrentId store their values and request a redraw.
 * drawDot places each dot from the count and the size cached by onMeasure. Dots are 60 pixels
 * apart, and even and odd counts use different formulas so the row stays centered either way.
 */
package com.lorredor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorredor.kqjsq.R;

/**
 * 自定义圆点控件
 */
public class DotView extends View {

    private int mWidth = DEFAULT_WIDTH;
    private int mHeight = DEFAULT_HEIGHT;

    /**
     * 圆点半径
     */
    private static final int RADIUS = 12;
    private static final int DEFAULT_WIDTH = 280;
    private static final int DEFAULT_HEIGHT = 60;
    private static final int DOT_SPACE = 60;

    private int dotNum = 3;
    /**
     * Only the dot whose index equals this value is highlighted; a value outside 0 to dotNum minus
     * 1 leaves every dot grey.
     */
    private int currentDotId = 0;
    /**
     * Both constructors replace this with the theme_color resource, so the literal only holds
     * until construction finishes.
     */
    private int checkedColor = Color.parseColor("#ee500c");
    private int uncheckedColor = Color.parseColor("#cccccc");
    private Paint paint;

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkedColor = context.getResources().getColor(R.color.theme_color);
        init();
    }

    public DotView(Context context) {
        super(context);
        checkedColor = context.getResources().getColor(R.color.theme_color);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(uncheckedColor);
    }

    public void setDotNum(int dotNum) {
        this.dotNum = dotNum;
        postInvalidate();
    }

    public int getCurrentId() {
        return currentDotId;
    }

    public void setCurrentId(int currentDotId) {
        this.currentDotId = currentDotId;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawDot(canvas);
    }

    /**
     * 绘制点
     * @param canvas
     */
    private void drawDot(Canvas canvas) {
        //x中心坐标
        int xCenter = mWidth / 2;
        //y的坐标
        int yCoor = mHeight / 2;
        //偶数个点时，中间两点距中心的距离
        int borderSize = DOT_SPACE / 2;
        //点所在的坐标
        int xCoor = 0;
        //取得点数的一半（向下取整），用于计算各点相对中心的位置
        int tmpSize = dotNum / 2;
        //判断是否为偶数个点
        boolean isEven = dotNum % 2 == 0 ? true : false;

        // Even count: no dot sits on the center, and the two inner dots are 30 pixels either side
        // of it. With 4 dots in a 280 wide view, tmpSize is 2 and the x positions are 50, 110, 170
        // and 230. A count of 0 also takes this branch and draws nothing.
        if(isEven) {
            for (int i = 0; i < dotNum; i++) {
                if (i < tmpSize) {
                    xCoor = xCenter - (tmpSize - i - 1) * DOT_SPACE - borderSize;
                } else {
                    xCoor = xCenter + (i - tmpSize) * DOT_SPACE + borderSize;
                }
                // The color is reset for each dot because the same paint is used for every circle
                // in the loop.
                if (i == currentDotId) {
                    paint.setColor(checkedColor);
                } else {
                    paint.setColor(uncheckedColor);
                }
                canvas.drawCircle(xCoor, yCoor, RADIUS, paint);
            }
        } else {
            // Odd count: the middle dot sits on the center. With 3 dots in a 280 wide view,
            // tmpSize is 1 and the x positions are 80, 140 and 200.
            for (int i = 0; i < dotNum; i++) {
                if (i < tmpSize) {
                    xCoor = xCenter - (tmpSize - i) * DOT_SPACE;
                } else {
                    xCoor = xCenter + (i - tmpSize) * DOT_SPACE;
                }
                if (i == currentDotId) {
                    paint.setColor(checkedColor);
                } else {
                    paint.setColor(uncheckedColor);
                }
                canvas.drawCircle(xCoor, yCoor, RADIUS, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Wrap-content falls back to 280 by 60 pixels, wide enough for five dots of radius 12 (x
        // from 20 to 260); exact sizes are used as given.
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
