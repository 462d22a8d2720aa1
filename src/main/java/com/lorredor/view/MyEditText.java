/*
 * Text field that shows a clear icon at its right edge while it has focus and holds text, and
 * empties itself when that area is tapped. init saves the drawables set in the layout so later
 * updates swap only the right one. Focus changes and text edits both go through
 * setCleanIconVisible, and the hasFocus field links them.
 */
package com.lorredor.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.lorredor.kqjsq.R;

/**
 * 自定义EditText
 *
 */
public class MyEditText extends EditText implements View.OnFocusChangeListener, TextWatcher{

	// 存储4个位置的图片，左，上，右，下（0 - 3）
	private Drawable[] mCompoundDrawables;
	private Drawable mCompoundRightDrawable;
	
	private boolean hasFocus = false;

	public MyEditText(Context context) {
		super(context);
		init(context);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	// 初始化方法
	private void init(Context context) {
		// 获取TextView 默认的控件图片
		mCompoundDrawables = getCompoundDrawables();

		// 加载 自定义的图片资源
		mCompoundRightDrawable = context.getResources().getDrawable(R.drawable.ic_clear_input_white);

		// 设置 右边 这个图片的大小
		mCompoundRightDrawable.setBounds(0, 0, mCompoundRightDrawable.getMinimumWidth(),
				mCompoundRightDrawable.getMinimumHeight());

		// 设置 是否显示 右边的这个图片
		setCleanIconVisible(false);

        setOnFocusChangeListener(this);

	}

	// 是否显示右边这个清除的图片
	public void setCleanIconVisible(boolean visible) {
        // Also covers calls that arrive before init has loaded the drawable, while the saved array
        // is still unset.
        if (mCompoundRightDrawable != null) {
            // The icon shows only when both the focus flag and the requested visibility are true.
            visible = hasFocus && visible ? visible : false;
            setCompoundDrawablesWithIntrinsicBounds(mCompoundDrawables[0],
                    mCompoundDrawables[1], visible ? mCompoundRightDrawable : null,
                    mCompoundDrawables[3]);
        }
    }
	
	public void setCompoundRightDrawable(Drawable drawable) {
		mCompoundRightDrawable = drawable;
		// Unlike setCleanIconVisible, this shows the new drawable whenever there is text, without
		// checking focus.
		setCompoundDrawablesWithIntrinsicBounds(mCompoundDrawables[0],
				mCompoundDrawables[1], getText().length() > 0 ? mCompoundRightDrawable : null, mCompoundDrawables[3]);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// This signature also overrides TextView's own protected text-change hook, so it runs on
		// each edit through TextView itself.
		setCleanIconVisible(s.toString().length() > 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res;
		switch ( event.getAction() ) {
		case MotionEvent.ACTION_UP:

			// 判断 清空
			if (mCompoundRightDrawable != null && getWidth() - getCompoundPaddingRight() < event.getX()
                    && getWidth() - getPaddingRight() > event.getX()) {
                setText("");
                setCleanIconVisible(false);
                res = true;
			} else {
				res = super.onTouchEvent(event);
			}
			
			break;
		default:
			res = super.onTouchEvent(event);
		}

		return res;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
        // Stored before the update below because setCleanIconVisible reads it.
        this.hasFocus = hasFocus;
        if (hasFocus) {
            setCleanIconVisible(getText().length() > 0);
        } else {
            setCleanIconVisible(false);
        }
}

}
