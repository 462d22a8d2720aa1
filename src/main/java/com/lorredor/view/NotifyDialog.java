/*
 * Notification dialog that applies the shared dialog theme and inflates the notify layout in each
 * constructor, so both constructors produce the same view.
 */
package com.lorredor.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.lorredor.kqjsq.R;

/**
 * 自定义通知提示框
 *
 */
public class NotifyDialog extends Dialog implements View.OnClickListener{

	public NotifyDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_notify);
		
	}
	
	public NotifyDialog(Context context, String title, String content) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_notify);
		
	}

	@Override
	public void onClick(View v) {
		
	}
	
}
