/*
 * Shows a consent dialog on the shared toast layout, with a title bar, a body text with the
 * agreement name tinted, and two buttons. A tap on the body reports onProctolPressed. Each button
 * dismisses the dialog and then reports refusal or agreement, but only once setProctolListener has
 * supplied a listener.
 */
package com.lorredor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.lorredor.kqjsq.R;
import com.lorredor.utils.TextUtil;

public class ProctolDialog extends Dialog implements View.OnClickListener {
	private ProctolListener mProctolListener;
	
	public interface ProctolListener{
		void onProctolPressed();
		void OnConfirm();
		void onDisappoint();
	}

	public ProctolDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_toast);
		init(context.getString(R.string.proctol_and_privacy),
				context.getString(R.string.proctol_alert));
	}

	public void setProctolListener(ProctolListener listener) {
		mProctolListener = listener;
	}

	private void init(String title, String content) {
		// With empty content nothing is set up: the title stays as the layout has it and the
		// buttons get no listeners.
		if (!TextUtil.isEmpty(content)) {
			TextView contentTxt = (TextView) findViewById(R.id.content_txt);
			TextView titleTxt = (TextView) findViewById(R.id.title_txt);
			findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
			titleTxt.setText(title);
			contentTxt.setTextSize(14);
			// setTextSize with a bare number uses sp, but setPadding takes raw pixels that do not
			// scale with screen density.
			contentTxt.setPadding(30, 16, 30, 30);
			
			SpannableString ss = new SpannableString(content);
			String proctolName = getContext().getString(R.string.proctol_name);
			// Only the first match is tinted. When the name is absent, the body gets no click
			// listener.
			int index = content.indexOf(proctolName);
			if (index>=0) {
				int end = index + proctolName.length();
				ForegroundColorSpan fcs = new ForegroundColorSpan(getContext().getColor(R.color.theme_color)); 
				ss.setSpan(fcs, index, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE); 
				// The listener covers the whole text view, so a tap anywhere in the body counts,
				// not just a tap on the tinted name.
				contentTxt.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mProctolListener!=null) {
							mProctolListener.onProctolPressed();
						}
					}
				});
			}
			contentTxt.setText(ss);
			
			TextView exitBtn = (TextView) findViewById(R.id.exit_btn);
			TextView confirmBtn = (TextView) findViewById(R.id.confirm_btn);
			exitBtn.setOnClickListener(this);
			confirmBtn.setOnClickListener(this);
			exitBtn.setText("暂不使用");
			confirmBtn.setText("同意");
		}
	}

	@Override
	public void onClick(View v) {
		dismiss();
		switch (v.getId()) {
		case R.id.exit_btn:
			if (mProctolListener != null) {
				mProctolListener.onDisappoint();
			}
			break;
		case R.id.confirm_btn:
			if (mProctolListener != null) {
				mProctolListener.OnConfirm();
			}
			break;
		default:
			break;
		}
	}

}
