/*
 * Shows the signed-in user's device notices in a pull-to-refresh list, fetching one page at a time
 * and appending each page to the adapter. The page counter `current` is shared by the fetch and
 * both refresh handlers. Pull-down resets it to 0 and clears the list, pull-up asks for the next
 * page, and a successful page with at least one item moves the counter forward. Tapping a notice
 * of type 0 or 1 fetches the user's devices and opens the matching one through MainActivity. Other
 * types open DeviceUserActivity for that notice's device.
 */
package com.lorredor.kqjsq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorredor.model.Device;
import com.lorredor.model.DeviceMessage;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.Constant;
import com.lorredor.utils.UrlAddress;
import com.bradatec.adapter.DeviceMessageAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备消息
 */
public class DeviceMessageActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener2<ListView> {
	private PullToRefreshListView deviceMessageList;
	private DeviceMessageAdapter mAdapter;
	/**
	 * Zero-based page number sent as pageNum. It only grows when a page returns items, so an empty
	 * last page makes the next pull-up ask for the same page again.
	 */
	private int current = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_message);
		init(getString(R.string.device_message));
		// init must run first so mAdapter exists before the response callback appends to it.
		getDeviceMessage();
	}

	protected void init(String title) {
		super.init(title);
		deviceMessageList = (PullToRefreshListView) findViewById(R.id.device_message_list);
		mAdapter = new DeviceMessageAdapter(this);
		deviceMessageList.setAdapter(mAdapter);
		deviceMessageList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// 下拉刷新列表的头部占第一个位置
						DeviceMessage message = (DeviceMessage) mAdapter.getItem(position - 1);
						Intent intent = new Intent();
						intent.putExtra("data", message.getDeviceId());
						// DeviceUserActivity reads this extra as its admin flag, and only the
						// value 1 switches its adapter into admin mode.
						intent.putExtra("extra", 1);
						// Types 0 and 1 open the device itself, so the prepared intent is used
						// only in the else branch. For example, a notice of type 2 opens the user
						// list instead.
						if (message.getType() == 0 || message.getType() == 1) {
							openDevice(message.getDeviceId());
						} else {
							intent.setClass(DeviceMessageActivity.this,
									DeviceUserActivity.class);
							startActivity(intent);
						}
					}
				});
		// BOTH turns on pull-down (reload from page 0) and pull-up (next page), and both are
		// routed to this activity's OnRefreshListener2 methods.
		deviceMessageList.setMode(PullToRefreshBase.Mode.BOTH);
		deviceMessageList.setOnRefreshListener(this);
	}

	/** 打开通知所指的设备：从我的设备列表中取得完整的设备 */
	private void openDevice(final String deviceId) {
		XHttpClient client = new XHttpClient(UrlAddress.MY_DEVICE_URL, this);
		client.putParam("sysuserid", mUserManager.getUserData().getId());
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {
			public void onSuccess(String result) {
				dismissProgress();
				try {
					JSONObject dataJsonObject = new JSONObject(result);
					// A non-success code is dropped silently here; no message is shown and no
					// device opens.
					if (dataJsonObject.getInt("code") == Constant.RET_CODE_SUCCESS) {
						JSONArray dataArr = dataJsonObject.getJSONArray("data");
						for (int index = 0; index < dataArr.length(); index++) {
							Device device = MainActivity.readDevice(dataArr.getJSONObject(index));
							// Every parsed device is compared with the notice's id. If the notice
							// had no deviceid, equals(null) is false, so nothing opens.
							if (device.getId().equals(deviceId)) {
								startActivity(MainActivity.deviceIntent(DeviceMessageActivity.this, device));
							}
						}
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

	private void getDeviceMessage() {
		XHttpClient client = new XHttpClient(
				UrlAddress.DEVICE_MESSAGE_URL, this);
		client.putParam("sysuserid", mUserManager.getUserData().getId());
		// The page is sent as a decimal string, for example "0" for the first request.
		client.putParam("pageNum", current+"");
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {
			public void onSuccess(String result) {
				dismissProgress();
				JSONObject dataJsonObject;
				try {
					dataJsonObject = new JSONObject(result);
					if (dataJsonObject.getInt("code") == Constant.RET_CODE_SUCCESS) {
						String dataStr = dataJsonObject.getString("data");
						JSONArray dataArr = new JSONArray(dataStr);
						List<DeviceMessage> data = new ArrayList<DeviceMessage>();
						int size = dataArr.length();
						// Any missing required key throws JSONException and abandons the whole
						// page. In that case nothing is added and current is not advanced.
						for (int index = 0; index < size; index++) {
							JSONObject dataJsonObject1 = dataArr
									.getJSONObject(index);
							DeviceMessage message = new DeviceMessage();
							message.setTitle(dataJsonObject1
									.getString("noticetitle"));
							String date = dataJsonObject1
									.getString("createdtime");
							message.setTime(date);
							// deviceid is optional; notices without it leave the message's device
							// id unset.
							if (dataJsonObject1.has("deviceid")) {
								message.setDeviceId(dataJsonObject1
										.getString("deviceid"));
							}
							message.setType(dataJsonObject1
									.getInt("noticetype"));
							message.setStatus(dataJsonObject1
									.getInt("noticestatus"));
							data.add(message);
						}
						// Pages are appended, not replaced; only the pull-down handler clears the
						// earlier pages.
						mAdapter.addData(data);
						// The empty panel follows the adapter's total count, not this page's size.
						if (mAdapter.getCount() != 0) {
							findViewById(R.id.no_data_panel).setVisibility(
									View.GONE);
						} else {
							findViewById(R.id.no_data_panel).setVisibility(
									View.VISIBLE);
						}
						if (data.size() != 0) {
							current++;
						}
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

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// The counter is reset before the request is built, so the reload asks for page 0.
		current = 0;
		mAdapter.clear();
		// The refresh header is hidden after 500 ms whether or not the request has finished; the
		// progress dialog covers the request itself.
		dismissRefresh();
		getDeviceMessage();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		dismissRefresh();
		getDeviceMessage();
	}

	private void dismissRefresh() {
		deviceMessageList.postDelayed(new Runnable() {
			@Override
			public void run() {
				deviceMessageList.onRefreshComplete();
			}
		}, 500);
	}
}
