/*
 * Shows the device name passed in by the launching intent and, when confirm is pressed, posts that
 * device's id together with the signed-in user's id to the bind endpoint. The response is JSON
 * whose "code" decides between showing the server's "msg" and closing the screen with a success
 * toast. The progress dialog shown before the request is dismissed in both callbacks.
 */
package com.lorredor.kqjsq;

import android.os.Bundle;
import android.view.View;

import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.Constant;
import com.lorredor.utils.UrlAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceActivity extends BaseActivity implements
		View.OnClickListener {
	
	private String deviceId;
	private String deviceName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);
		// The caller passes the device id under "data" and its display name under "extra"; both
		// are read before init, because init writes deviceName into the label.
		deviceId = getIntent().getStringExtra("data");
		deviceName = getIntent().getStringExtra("extra");
		init(getString(R.string.add_device));
	}

	@Override
	protected void init(String title) {
		super.init(title);
		getTextView(R.id.device_name_txt).setText(deviceName);
		findViewById(R.id.confirm_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn:
			bindDevice();
			break;

		default:
			break;
		}
	}
	
	private void bindDevice() {
		String url = UrlAddress.BIND_DEVICE_URL;
		XHttpClient client = new XHttpClient(url, this);
		client.putParam("deviceid", deviceId);
		// The user data must already be set, either from login or from BaseActivity's restore
		// after recreation, or this call fails.
		client.putParam("sysuserid", mUserManager.getUserData().getId());
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {

			@Override
			public void onSuccess(String result) {
				dismissProgress();
				try {
					JSONObject dataJsonObject = new JSONObject(result);
					// Any code other than RET_CODE_SUCCESS keeps the screen open and shows the
					// server's msg; a body that is not JSON, or lacks code or msg, goes to the
					// catch below.
					if (dataJsonObject.getInt("code") != Constant.RET_CODE_SUCCESS) {
						showToast(dataJsonObject.getString("msg"));
					} else {
						showToast(getString(R.string.post_use_device_success));
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getString(R.string.request_error));
				}
			}

			@Override
			public void onError(String error) {
				// On a transport error only the dialog is closed, and the screen stays open so the
				// user can press confirm again.
				dismissProgress();
			}
		});
	}
}
