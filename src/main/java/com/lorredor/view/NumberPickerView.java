/*
 * Shows three rows taken from the android:entries labels, with the selected label in black between
 * grey neighbours. Taps on the upper or lower half, and vertical flings, step the selection by
 * one. All touch events go to a GestureDetector, and move clamps the index and redraws.
 */
package com.lorredor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 数值选择：显示android:entries中的一项，点上半/下半部分或上下滑动切换
 */
public class NumberPickerView extends View {
	private CharSequence[] mLabels;
	private int mValue;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GestureDetector mDetector;

	public NumberPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads only the entries attribute. getTextArray gives null when the layout sets none.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.entries });
		mLabels = a.getTextArray(0);
		a.recycle();
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(20 * getResources().getDisplayMetrics().scaledDensity);
		mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector see the rest of the gesture, so taps
				// and flings reach it.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				move(e.getY() < getHeight() / 2 ? -1 : 1);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A downward fling (positive velocity) steps to the previous label, and an upward
				// one to the next.
				move(velocityY > 0 ? -1 : 1);
				return true;
			}
		});
	}

	public int getValue() {
		return mValue;
	}

	private void move(int step) {
		// Example: with 5 labels at index 4, a step of +1 stays at 4, and at 0 a step of -1 stays
		// at 0.
		mValue = Math.max(0, Math.min(mLabels.length - 1, mValue + step));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float row = getHeight() / 3f;
		// Ascent is negative and descent positive, so subtracting their average centres the text
		// vertically. row * (i + 1.5) puts the three centres at 0.5, 1.5 and 2.5 thirds of the
		// height.
		float offset = (mPaint.ascent() + mPaint.descent()) / 2;
		// 上一项、当前项、下一项
		for (int i = -1; i <= 1; i++) {
			int index = mValue + i;
			if (index >= 0 && index < mLabels.length) {
				mPaint.setColor(i == 0 ? Color.BLACK : Color.LTGRAY);
				canvas.drawText(mLabels[index].toString(), getWidth() / 2f, row * (i + 1.5f) - offset, mPaint);
			}
		}
	}
}
