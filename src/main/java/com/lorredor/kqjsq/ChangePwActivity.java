/*
 * Password-change screen with three password fields, each with an eye button that switches it
 * between hidden and plain text. Confirm checks the input locally (all three fields non-empty, new
 * password equal to the confirmation) before resetPassword posts the user id with the old and new
 * passwords. On success the user is sent to LoginActivity and the registered screens are closed.
 * All fields are read through getTextFromView, so every space is removed before any check or
 * request.
 */
package com.lorredor.kqjsq;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.lorredor.utils.Constant;
import com.lorredor.utils.TextUtil;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.UrlAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Each flag records whether its field is currently shown as plain text; all start false, so
	 * the first tap on an eye button reveals that field.
	 */
	private boolean isShowOriginalPassword = false;
	private boolean isShowPassword = false;
	private boolean isConfirmPWShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pw);
		init(getString(R.string.change_password));
	}

	@Override
	protected void init(String title) {
		super.init(title);
		findViewById(R.id.eye_btn).setOnClickListener(this);
		findViewById(R.id.confirm_eye_btn).setOnClickListener(this);
		findViewById(R.id.original_eye_btn).setOnClickListener(this);
		findViewById(R.id.confirm_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn:
			// The checks run in order, and the first one that fails shows its hint and stops, so
			// the user sees one message at a time.
			String originalPassword = getTextFromView(R.id.original_password_edt);
			String password = getTextFromView(R.id.password_edt);
			String confirmPassoword = getTextFromView(R.id.confirm_password_edt);
			if (TextUtil.isEmpty(originalPassword)) {
				showToast(getString(R.string.original_password_hint));
				break;
			}
			if (TextUtil.isEmpty(password)) {
				showToast(getString(R.string.password_hint));
				break;
			}
			if (TextUtil.isEmpty(confirmPassoword)) {
				showToast(getString(R.string.confirm_password_hint));
				break;
			}
			// The comparison uses the space-stripped text, so "ab c" and "abc" count as equal.
			if (!password.equals(confirmPassoword)) {
				showToast(getString(R.string.password_not_same));
				break;
			}
			resetPassword();
			break;
		case R.id.original_eye_btn:
			isShowOriginalPassword = !isShowOriginalPassword;
			// The flag and the input type change together: the visible-password variation shows
			// the text, the password variation masks it, and the eye icon is swapped to match.
			if (isShowOriginalPassword) {
				getTextView(R.id.original_password_edt).setInputType(
						InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				getImageView(R.id.original_eye_btn).setImageResource(
						R.drawable.ic_eye_open);
			} else {
				getTextView(R.id.original_password_edt).setInputType(
						InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				getImageView(R.id.original_eye_btn).setImageResource(
						R.drawable.ic_eye_close);
			}
			break;
		case R.id.eye_btn:
			isShowPassword = !isShowPassword;
			if (isShowPassword) {
				getTextView(R.id.password_edt).setInputType(
						InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				getImageView(R.id.eye_btn).setImageResource(
						R.drawable.ic_eye_open);
			} else {
				getTextView(R.id.password_edt).setInputType(
						InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				getImageView(R.id.eye_btn).setImageResource(
						R.drawable.ic_eye_close);
			}
			break;
		case R.id.confirm_eye_btn:
			isConfirmPWShow = !isConfirmPWShow;
			if (isConfirmPWShow) {
				getTextView(R.id.confirm_password_edt).setInputType(
						InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				getImageView(R.id.confirm_eye_btn).setImageResource(
						R.drawable.ic_eye_open);
			} else {
				getTextView(R.id.confirm_password_edt).setInputType(
						InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				getImageView(R.id.confirm_eye_btn).setImageResource(
						R.drawable.ic_eye_close);
			}
			break;

		default:
			break;
		}
	}

	private void resetPassword() {
		// The fields are read again here rather than passed in from onClick; nothing changes them
		// between the check and this call.
		String originalPassword = getTextFromView(R.id.original_password_edt);
		String password = getTextFromView(R.id.password_edt);
		String url = UrlAddress.EDIT_PASSWORD_URL;
		XHttpClient client = new XHttpClient(url, this);
		client.putParam("sysuserid", mUserManager.getUserData().getId());
		client.putParam("oldpassword", originalPassword);
		client.putParam("newpassword", password);
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {

			@Override
			public void onSuccess(String result) {
				dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					// A code other than RET_CODE_SUCCESS shows the server's msg and leaves the
					// fields in place for another try.
					if (dataJson.getInt("code") != Constant.RET_CODE_SUCCESS) {
						String msg = dataJson.getString("msg");
						showToast(msg);
					} else {
						onResetSuccess();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getString(R.string.request_error));
				}

			}

			@Override
			public void onError(String error) {
				dismissProgress();
				showToast(getString(R.string.request_error));
			}
		});
	}

	/**
	 * Starts the login screen, then asks ActivityHelper to close the screens registered through
	 * BaseActivity, so the user has to sign in again with the new password.
	 */
	private void onResetSuccess() {
		showToast(getString(R.string.reset_password_success));
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		closeAllActivity();
	}
}
