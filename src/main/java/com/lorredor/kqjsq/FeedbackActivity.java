/*
 * Collects a phone number and feedback text, requires both to be non-empty, and posts them with
 * the user's id. The screen closes only when the server answers with the success code.
 */
package com.lorredor.kqjsq;

import android.os.Bundle;
import android.view.View;

import com.lorredor.utils.Constant;
import com.lorredor.utils.TextUtil;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.UrlAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		init(getString(R.string.feedback));
	}

	@Override
	protected void init(String title) {
		super.init(title);
		findViewById(R.id.post_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_btn:
			String phone = getTextFromView(R.id.phone_edt);
			String content = getTextFromView(R.id.content_edt);
			// Phone is checked first, so if both fields are empty only the phone hint is shown.
			if (TextUtil.isEmpty(phone)) {
				showToast(getString(R.string.feedback_phone_hint));
				return;
			}
			if (TextUtil.isEmpty(content)) {
				showToast(getString(R.string.feedback_content_hint));
				return;
			}
			saveData();
			break;
		}
	}

	private void saveData() {
		// The fields are read again here, so saveData relies on onClick having already validated
		// them.
		String phone = getTextFromView(R.id.phone_edt);
		String content = getTextFromView(R.id.content_edt);
		XHttpClient client = new XHttpClient(
				UrlAddress.FEEDBACK_URL, this);
		client.putParam("mobile", phone);
		client.putParam("feedbackcontent", content);
		client.putParam("sysuserid", mUserManager.getUserData().getId());
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {
			public void onSuccess(String result) {
				dismissProgress();
				JSONObject dataJsonObject;
				try {
					dataJsonObject = new JSONObject(result);
					if (dataJsonObject.getInt("code") == Constant.RET_CODE_SUCCESS) {
						showToast(getString(R.string.post_feedback_success));
						// The screen closes only on success; on an error code it stays open with
						// the text intact so it can be resent.
						finish();
					} else {
						showToast(dataJsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onError(String error) {
				dismissProgress();
			}
		});
	}
}
