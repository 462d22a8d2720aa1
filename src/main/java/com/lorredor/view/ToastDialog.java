/*
 * Shows a two-button dialog on the shared toast layout, with a caller-given title and body, or
 * empty texts from the one-argument constructor. Either button dismisses the dialog and then calls
 * onExit or OnConfirm on the listener set through setOnOptionListener, if there is one.
 */
package com.lorredor.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lorredor.kqjsq.R;

public class ToastDialog extends Dialog implements View.OnClickListener{
	private OnOptionListener mOnOptionListener;
	
	public interface OnOptionListener{
		void onExit();
		void OnConfirm();
	}
	
	public ToastDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_toast);
		init();
	}
	
	public void setOnOptionListener(OnOptionListener onOptionListener){
		mOnOptionListener = onOptionListener;
	}
	
	public ToastDialog(Context context, String title, String content) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_toast);
		
		init(title, content);
	}
	
	private void init(){
		init("", "");
	}
	
	private void init(String title, String content) {
		
		TextView contentTxt = (TextView) findViewById(R.id.content_txt);
		TextView titleTxt = (TextView) findViewById(R.id.title_txt);
		titleTxt.setText(title);
		// getDimension resolves the value in pixels for the current density, and the cast to int
		// truncates it.
		int padding_16 = (int)getContext().getResources().getDimension(R.dimen.padding_16);
		contentTxt.setPadding(padding_16, padding_16, padding_16, padding_16);
		contentTxt.setText(content);
		
		findViewById(R.id.exit_btn).setOnClickListener(this);
		findViewById(R.id.confirm_btn).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Dismissal comes first, so the listener always runs after the dialog has closed.
		dismiss();
		switch (v.getId()) {
		case R.id.exit_btn:
			if (mOnOptionListener!=null) {
				mOnOptionListener.onExit();
			}
			break;
		case R.id.confirm_btn:
			if (mOnOptionListener!=null) {
				mOnOptionListener.OnConfirm();
			}
			break;
		default:
			break;
		}
	}
	
}
