/*
 * GridView that measures itself tall enough to show every row instead of scrolling within a
 * bounded height.
 */
package com.lorredor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 不能滚动的GridView
 *
 */
public class ExpanableGridView extends GridView {

	public ExpanableGridView(Context context) {
		super(context);
	}

	public ExpanableGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ExpanableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 设置大小
        int expendSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        // The limit is shifted right by 2 because MeasureSpec keeps the mode in the top two bits.
        // AT_MOST with this large limit lets the grid report its full content height.
        super.onMeasure(widthMeasureSpec, expendSpec);
	}
	
}
