/*
 * A round hue picker. A sweep gradient fills the largest circle that fits the view, and each touch
 * turns the angle from the centre into a fully saturated, full-brightness colour. The shader is
 * rebuilt in onSizeChanged because the gradient's centre depends on the size.
 */
package com.lorredor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 色环取色：拖动时回调onColorSelecting，抬起时回调onColorSelected
 */
public class ColorPicker extends View {
	/**
	 * Ending with red again closes the ring, so there is no seam where the sweep starts.
	 */
	private static final int[] COLORS = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
			Color.MAGENTA, Color.RED };
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnColorSelectedListener mListener;

	public interface OnColorSelectedListener {
		void onColorSelecting(int r, int g, int b);
		void onColorSelected(int r, int g, int b);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mPaint.setShader(new SweepGradient(w / 2f, h / 2f, COLORS, null));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 色相即触点相对圆心的角度（与SweepGradient一致，顺时针从3点钟方向开始）
		double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
		// atan2 yields -180 to 180, and adding 360 then taking the remainder maps that to 0 to
		// 360. Example: a touch straight above the centre gives -90, so hue 270, between blue and
		// magenta.
		int color = Color.HSVToColor(new float[] { (float) (angle + 360) % 360, 1, 1 });
		if (mListener != null) {
			// A touch outside the circle still picks a colour by its angle. Down and move events
			// report onColorSelecting.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mListener.onColorSelected(Color.red(color), Color.green(color), Color.blue(color));
			} else {
				mListener.onColorSelecting(Color.red(color), Color.green(color), Color.blue(color));
			}
		}
		return true;
	}
}
