/*
 * ViewPager that reports a tap on its current page to a listener while still passing every touch
 * on for normal paging. A down event records the time and position, an up event compares against
 * them, and a quick, short touch is reported with the current item's index.
 */
package com.lorredor.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorredor.utils.LogUtility;

/**
 *   自定义ViewPager控件
 *
 */
public class MyViewPager extends ViewPager {

	private float xCoor;
    private float yCoor;
    private long downTime;
    private boolean isChildClick = false;

    public interface OnChildClickListener {
        void onChildClick(int position);
    }
    
    private OnChildClickListener mChildClickListener;
    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChildClickListener(OnChildClickListener onChildClickListener) {
        this.mChildClickListener = onChildClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int ev_action = ev.getAction();
        switch (ev_action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            isChildClick = false;
            downTime = System.currentTimeMillis();
            xCoor = ev.getX();
            yCoor = ev.getY();
            break;

        case MotionEvent.ACTION_UP:
        	float tmpX = ev.getX();
            float tmpY = ev.getY();
            long tmpTime = System.currentTimeMillis();
            double distance = Math.sqrt(Math.pow(tmpX - xCoor, 2) + Math.pow(tmpY - yCoor, 2));
            // A tap is an up event less than 300 ms after the down and less than 50 pixels away
            // from it: lifting after 120 ms having moved 30 pixels counts, lifting after 400 ms
            // does not. The non-negative check rejects a wall clock that moved backwards.
            if (tmpTime - downTime < 300 && (tmpTime - downTime) >= 0 && distance < 50) {
                LogUtility.LOGI("devtag", "child is click");
                isChildClick = true;
            }
            break;
        default:
            break;
        }
        // isChildClick stays set after the up event until the next down event clears it.
        if (isChildClick) {
            if (mChildClickListener != null) {
                mChildClickListener.onChildClick(getCurrentItem());
            }
        }
        return super.onTouchEvent(ev);
    }
}
