/*
 * Lists the users of one device, whose id arrives in the "data" extra, and lets an admin approve
 * or remove them. An "extra" value of 1 puts the adapter in admin mode before the list is
 * attached. The adapter's delete and approve callbacks post the device id and user id to the
 * server. On success they clear the adapter and reload the whole list through getDeviceUser; on a
 * non-success code they toast the server's msg.
 */
package com.lorredor.kqjsq;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lorredor.model.DeviceUser;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.Constant;
import com.lorredor.utils.UrlAddress;
import com.bradatec.adapter.DeviceUserAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备用户
 */
public class DeviceUserActivity extends BaseActivity {
	/**
	 * Device id from the "data" extra; it is sent as deviceid on every request this screen makes.
	 */
	private String id;
	private DeviceUserAdapter mDeviceUserAdapter;
	/**
	 * This is -1 when the extra is absent, and only 1 enables admin mode.
	 */
	private int isAdmin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_user);
		id = getIntent().getStringExtra("data");
		isAdmin = getIntent().getIntExtra("extra", -1);
		// Both extras must be read before init, because init decides admin mode from isAdmin.
		init(getString(R.string.device_user));
		getDeviceUser();
	}

	protected void init(String title) {
		super.init(title);
		ListView deviceUserList = (ListView) findViewById(R.id.device_user_list);
		mDeviceUserAdapter = new DeviceUserAdapter(this);
		if (isAdmin == 1) {
			mDeviceUserAdapter.setAdminMode();
		}
		mDeviceUserAdapter
				.setUserListener(new DeviceUserAdapter.UserListener() {
					@Override
					public void onUserDelete(int position) {
						// The position is used directly because this plain ListView has no refresh
						// header offsetting the rows.
						DeviceUser user = (DeviceUser) mDeviceUserAdapter
								.getItem(position);
						deleteUser(user.getId());
					}

					@Override
					public void onUserApproval(int position) {
						DeviceUser user = (DeviceUser) mDeviceUserAdapter
								.getItem(position);
						acceptUser(user.getId());
					}
				});
		deviceUserList.setAdapter(mDeviceUserAdapter);
	}

	private void getDeviceUser() {
		XHttpClient client = new XHttpClient(
				UrlAddress.DEVICE_USER_URL, this);
		client.putParam("deviceid", id);
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {
			@Override
			public void onSuccess(final String result) {
				dismissProgress();
				JSONObject dataJsonObject;
				try {
					dataJsonObject = new JSONObject(result);
					if (dataJsonObject.getInt("code") == Constant.RET_CODE_SUCCESS) {
						String dataStr = dataJsonObject.getString("data");
						JSONArray dataArr = new JSONArray(dataStr);
						List<DeviceUser> data = new ArrayList<DeviceUser>();
						int size = dataArr.length();
						for (int index = 0; index < size; index++) {
							JSONObject dataJsonObject1 = dataArr
									.getJSONObject(index);
							DeviceUser user = new DeviceUser();
							user.setId(dataJsonObject1.getString("sysuserid"));
							user.setNickname(dataJsonObject1
									.getString("sysusernickname"));
							// The avatar URL is optional and left unset when the key is missing.
							if (dataJsonObject1.has("sysuserimageurl")) {
								user.setAvatar(dataJsonObject1
										.getString("sysuserimageurl"));
							}
							// The server's isadmin value becomes the user's type for the adapter.
							user.setType(dataJsonObject1.getInt("isadmin"));
							data.add(user);
						}
						// addData appends, which is why accept and delete clear the adapter before
						// reloading.
						mDeviceUserAdapter.addData(data);
						if (mDeviceUserAdapter.getCount() != 0) {
							findViewById(R.id.no_data_panel).setVisibility(
									View.GONE);
						} else {
							findViewById(R.id.no_data_panel).setVisibility(
									View.VISIBLE);
						}
					} else {
						showToast(dataJsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String error) {
				dismissProgress();
			}
		});
	}

	private void acceptUser(String userId) {
		XHttpClient client = new XHttpClient(
				UrlAddress.ACCEPT_DEVICE_USER_URL, this);
		client.putParam("deviceid", id);
		client.putParam("sysuserid", userId);
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {
			public void onSuccess(String result) {
				dismissProgress();
				JSONObject dataJsonObject;
				try {
					dataJsonObject = new JSONObject(result);
					if (dataJsonObject.getInt("code") == Constant.RET_CODE_SUCCESS) {
						// Clearing first keeps the reloaded list from being appended after the old
						// rows, which would show every user twice.
						mDeviceUserAdapter.clear();
						getDeviceUser();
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

	private void deleteUser(String userId) {
		XHttpClient client = new XHttpClient(
				UrlAddress.DELETE_DEVICE_USER_URL, this);
		client.putParam("deviceid", id);
		client.putParam("sysuserid", userId);
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {
			public void onSuccess(String result) {
				dismissProgress();
				JSONObject dataJsonObject;
				try {
					dataJsonObject = new JSONObject(result);
					if (dataJsonObject.getInt("code") == Constant.RET_CODE_SUCCESS) {
						// Same clear-then-reload as approval, so the removed user disappears only
						// once the server confirms.
						mDeviceUserAdapter.clear();
						getDeviceUser();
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
