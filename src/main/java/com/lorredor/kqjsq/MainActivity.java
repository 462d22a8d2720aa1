/*
 * Shows the signed-in user's devices from the server, a side drawer of account screens, and an
 * add-device flow. In that flow the user enters a device name, Wi-Fi name and password and picks a
 * model and a transmit mode. SettingWifiThread then runs an EsptouchTask that pushes the
 * credentials to the device. On the first successful result the UI thread opens a
 * MultipleTaskController over "udp" to the device's IP and reads its name. createVirtualDevice
 * then posts everything to the server and reloads the list. A broadcast receiver keeps the Wi-Fi
 * name field and mWifiBssid current, and a QR scan leads to AddDeviceActivity; isConfiguring,
 * mSettingWifiThread, mEsptouchTask and mDeviceController are shared between the UI thread and the
 * worker.
 */
package com.lorredor.kqjsq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorredor.device.DeviceListener;
import com.lorredor.device.MultipleTaskController;
import com.lorredor.model.Device;
import com.lorredor.user.UserDataUtil;
import com.lorredor.utils.Constant;
import com.lorredor.utils.ImageUtils;
import com.lorredor.utils.LogUtility;
import com.lorredor.utils.TextUtil;
import com.lorredor.view.ToastDialog;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.UrlAddress;
import com.bradatec.adapter.DeviceAdapter;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every button and as the pull-to-refresh listener for the
 * device list.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	/**
	 * Used when opening a device screen; a RESULT_OK reply to this code clears the list and
	 * fetches it again.
	 */
	public static final int REQUEST_CODE_DEVICE = 1;
	/**
	 * onActivityResult treats any request code other than REQUEST_CODE_DEVICE as a scan result.
	 */
	private static final int REQUEST_CODE_CAPTURE = 2;
	private String scanResult = "";
	/**
	 * "DEFAULT" makes the worker call setPackageBroadcast(false); any other value ("BACKUP") makes
	 * it call setPackageBroadcast(true).
	 */
	private String connectType = "DEFAULT";
	/**
	 * Sent verbatim as "devicetype" to the server and mapped to a controller type in
	 * connectDevice, where any unmatched value falls back to S9.
	 */
	private String deviceType = "DEVICE_TYPE_S9";
	/**
	 * Lets onDestroy unregister mReceiver only after registerBroadcastReceiver has run.
	 */
	private boolean mReceiverRegistered = false;
	/**
	 * BSSID of the network the phone is on, kept by onWifiChanged and empty while disconnected; it
	 * is passed to EsptouchTask when configuration starts.
	 */
	private String mWifiBssid = "";
	private DrawerLayout drawer;
	private MultipleTaskController mDeviceController;
	private PullToRefreshListView deviceList;
	private DeviceAdapter mDeviceAdapter;
	/**
	 * True from a confirmed start until cancel or the server's reply; while true, the confirm
	 * button acts as cancel.
	 */
	private boolean isConfiguring = false;
	/**
	 * Cleared on cancel, and by the thread itself when it finishes, but only if it is still the
	 * current one.
	 */
	private SettingWifiThread mSettingWifiThread;
	/**
	 * Written by the worker thread and read by SettingWifiThread.cancel on the UI thread, so
	 * cancel stops whichever task was created last.
	 */
	private IEsptouchTask mEsptouchTask;
	private IEsptouchListener esptouchListener = new IEsptouchListener() {

		@Override
		public void onEsptouchResultAdded(final IEsptouchResult result) {
			// The result is passed on to a method that posts its work to the UI thread, so the
			// task may call this from any thread.
			onEsptoucResultAddedPerform(result);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The views must be bound before the receiver is registered, because onWifiChanged writes
		// into ap_name_edt.
		init(getString(R.string.app_name));
		hideDevider();
		registerBroadcastReceiver();
		// Started early so that LocationService already has coordinates when createVirtualDevice
		// reads them.
		startAcquireLocation();
		getMyDevice();
	}

	/**
	 * Starts LocationService; onDestroy stops it with a matching intent.
	 */
	private void startAcquireLocation() {
		Intent intent = new Intent();
		intent.setClass(this, LocationService.class);
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		// Tears down in reverse: the location service, the receiver, any running configuration,
		// then the device connection, all before super.onDestroy.
		Intent intent = new Intent();
		intent.setClass(this, LocationService.class);
		stopService(intent);
		if (mReceiverRegistered) {
			unregisterReceiver(mReceiver);
		}
		if (mSettingWifiThread != null) {
			mSettingWifiThread.cancel();
		}
		if (mDeviceController != null) {
			mDeviceController.disconnect();
		}
		super.onDestroy();
	}

	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// On newer platforms a change in location providers also rereads the Wi-Fi info, because
		// the SSID can read as "<unknown ssid>" while location is off, and onWifiChanged treats
		// that as disconnected.
		if (isSDKAtLeastP()) {
			filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		}
		registerReceiver(mReceiver, filter);
		mReceiverRegistered = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so changes made on other screens show up when the user returns.
		// The avatar URL is the server base joined to the stored relative path.
		getTextView(R.id.nickname_txt).setText(mUserManager.getUserData().getNickName());
		// With an empty avatar path nothing is loaded and the view keeps its current image.
		if (!TextUtil.isEmpty(mUserManager.getUserData().getAvatar())) {
			ImageUtils imageUtils = new ImageUtils(this);
			imageUtils.loadCirlcePicture(UrlAddress.SERVICE_SERVER_URL + mUserManager.getUserData().getAvatar(), getImageView(R.id.avatar_img),
					R.drawable.default_avatar);
		}
	}

	@Override
	protected void init(String title) {
		super.init(title);
		hideBack();
		getImageView(R.id.left_btn).setImageResource(R.drawable.ic_usercenter);
		getImageView(R.id.right_btn).setImageResource(R.drawable.ic_add_device);
		findViewById(R.id.left_btn).setOnClickListener(this);
		findViewById(R.id.right_btn).setOnClickListener(this);
		drawer = (DrawerLayout) findViewById(R.id.drawer);
		findViewById(R.id.file_manage_btn).setOnClickListener(this);
		findViewById(R.id.collection_btn).setOnClickListener(this);
		findViewById(R.id.device_message_btn).setOnClickListener(this);
		findViewById(R.id.system_message_btn).setOnClickListener(this);
		findViewById(R.id.setting_btn).setOnClickListener(this);
		findViewById(R.id.faq_btn).setOnClickListener(this);
		findViewById(R.id.feedback_btn).setOnClickListener(this);
		findViewById(R.id.logout_btn).setOnClickListener(this);
		findViewById(R.id.right_menu).setOnClickListener(this);
		findViewById(R.id.menu_container).setOnClickListener(this);
		findViewById(R.id.add_device_btn).setOnClickListener(this);
		findViewById(R.id.saoyisao_btn).setOnClickListener(this);
		findViewById(R.id.userinfo_panel).setOnClickListener(this);
		findViewById(R.id.add_device_container).setOnClickListener(this);
		findViewById(R.id.add_device_panel).setOnClickListener(this);
		deviceList = (PullToRefreshListView) findViewById(R.id.device_list);
		// BOTH lets the list be pulled from either end; only a pull down reloads data.
		deviceList.setMode(PullToRefreshBase.Mode.BOTH);
		deviceList.setOnRefreshListener(this);
		mDeviceAdapter = new DeviceAdapter(this);
		deviceList.setAdapter(mDeviceAdapter);
		// Positions from the ListView go straight to jumpToDevice, which subtracts one before
		// indexing the adapter; for example, position 1 opens adapter item 0.
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				jumpToDevice(position);
			}
		});
		mDeviceAdapter.setOnItemClickListener(new DeviceAdapter.OnItemClickListener() {

			@Override
			public void onItemDelete(int position) {
				// The device is captured before the dialog opens, so confirming deletes the row
				// that was tapped even if the list changes meanwhile.
				final Device device = (Device) mDeviceAdapter.getItem(position);
				showToast(getString(R.string.alert), getString(R.string.delete_device_alert),
						new ToastDialog.OnOptionListener() {

							@Override
							public void onExit() {
							}

							@Override
							public void OnConfirm() {
								deleteDevice(device);
							}
						});
			}

			@Override
			public void onItemClick(int position) {
				// The adapter reports its own index, so one is added to match the shift in
				// jumpToDevice: item 0 becomes 1, then 0 again.
				jumpToDevice(position + 1);
			}
		});
		findViewById(R.id.device_confirm_btn).setOnClickListener(this);
		findViewById(R.id.type_s9_btn).setOnClickListener(this);
		findViewById(R.id.type_c7_btn).setOnClickListener(this);
		findViewById(R.id.type_c9_btn).setOnClickListener(this);
		findViewById(R.id.type_default_btn).setOnClickListener(this);
		findViewById(R.id.type_backup_btn).setOnClickListener(this);
		findViewById(R.id.device_close_btn).setOnClickListener(this);
	}

	/**
	 * Posts the device id and user id. On a success code it clears the adapter and refetches, and
	 * on any other code it shows the server's "msg". A malformed reply is only logged, and a
	 * network error only hides the progress indicator.
	 */
	private void deleteDevice(final Device device) {
		XHttpClient client = new XHttpClient(UrlAddress.DELETE_DEVICE_URL, this);
		client.putParam("deviceid", device.getId());
		client.putParam("sysuserid", mUserManager.getUserData().getId());
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {

			@Override
			public void onSuccess(String result) {
				dismissProgress();
				try {
					JSONObject dataJsonObject = new JSONObject(result);
					if (dataJsonObject.getInt("code") != Constant.RET_CODE_SUCCESS) {
						showToast(dataJsonObject.getString("msg"));
					} else {
						showToast(getString(R.string.delete_device_success));
						// Clearing is required because getMyDevice appends to the adapter instead
						// of replacing its contents.
						mDeviceAdapter.clear();
						getMyDevice();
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

	private void jumpToDevice(int position) {
		// Subtracts one to turn a ListView position into an adapter index; see the list click
		// listener.
		Device device = (Device) mDeviceAdapter.getItem(position - 1);
		startActivityForResult(deviceIntent(this, device), REQUEST_CODE_DEVICE);
	}

	/**
	 * Picks the screen by the short type that readDevice leaves after removing the "DEVICE_TYPE_"
	 * prefix, and attaches the device itself as the "data" extra.
	 */
	static Intent deviceIntent(Context context, Device device) {
		Intent intent = new Intent();
		if (device.getType().equals("S9")) {
			intent.setClass(context, S9DeviceActivity.class);
		} else if (device.getType().equals("C9")) {
			intent.setClass(context, C9DeviceActivity.class);
		} else if (device.getType().equals("C7")) {
			intent.setClass(context, C7DeviceActivity.class);
		}
		intent.putExtra("data", device);
		return intent;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Toggles the add-device menu overlay.
		case R.id.right_btn:
			View rightMenu = findViewById(R.id.menu_container);
			if (rightMenu.getVisibility() == View.VISIBLE) {
				rightMenu.setVisibility(View.GONE);
			} else {
				rightMenu.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.menu_container:
			findViewById(R.id.menu_container).setVisibility(View.GONE);
			break;
		// The two transmit-mode buttons are exclusive. Only connectType is read later, when the
		// worker thread starts.
		case R.id.type_default_btn:
			getTextView(R.id.type_default_btn).setTextColor(getResources().getColor(R.color.theme_color));
			getTextView(R.id.type_default_btn).setBackgroundResource(R.drawable.type_select_bg);
			getTextView(R.id.type_backup_btn).setTextColor(getResources().getColor(R.color.black));
			getTextView(R.id.type_backup_btn).setBackgroundResource(R.drawable.type_unselected_bg);
			connectType = "DEFAULT";
			break;
		case R.id.type_backup_btn:
			getTextView(R.id.type_backup_btn).setTextColor(getResources().getColor(R.color.theme_color));
			getTextView(R.id.type_backup_btn).setBackgroundResource(R.drawable.type_select_bg);
			getTextView(R.id.type_default_btn).setTextColor(getResources().getColor(R.color.black));
			getTextView(R.id.type_default_btn).setBackgroundResource(R.drawable.type_unselected_bg);
			connectType = "BACKUP";
			break;
		case R.id.left_btn:
			drawer.openDrawer(Gravity.START);
			break;
		// Opens the add-device form on its input panel. If a configuration is running, it is
		// cancelled and the form reset to its idle state.
		case R.id.add_device_btn:
			findViewById(R.id.add_device_container).setVisibility(View.VISIBLE);
			findViewById(R.id.menu_container).setVisibility(View.GONE);
			findViewById(R.id.loading_panel).setVisibility(View.GONE);
			findViewById(R.id.device_info_panel).setVisibility(View.VISIBLE);
			if (isConfiguring) {
				if (mSettingWifiThread != null) {
					mSettingWifiThread.cancel();
					mSettingWifiThread = null;
				}
				isConfiguring = false;
				findViewById(R.id.loading_panel).setVisibility(View.GONE);
				findViewById(R.id.device_info_panel).setVisibility(View.VISIBLE);
				getImageView(R.id.loadding).setAnimation(null);
				getTextView(R.id.device_confirm_btn).setText(R.string.confirm);
			}
			break;
		case R.id.saoyisao_btn:
			findViewById(R.id.menu_container).setVisibility(View.GONE);
			capture();
			break;
		// A tap on the backdrop only hides the form; unlike device_close_btn, it leaves a running
		// configuration going.
		case R.id.add_device_container:
			v.setVisibility(View.GONE);
			break;
		case R.id.device_confirm_btn:
			// The fields are checked in order (name, Wi-Fi name, password) and the first empty one
			// stops with its hint, so a network with an empty password cannot be set up here.
			String deviceName = getTextFromView(R.id.device_name_edt);
			String apName = getTextFromView(R.id.ap_name_edt);
			String apPassword = getTextFromView(R.id.ap_password_edt);
			if (TextUtil.isEmpty(deviceName)) {
				showToast(getString(R.string.device_name_hint));
				break;
			}
			if (TextUtil.isEmpty(apName)) {
				showToast(getString(R.string.ap_name_hint));
				break;
			}
			if (TextUtil.isEmpty(apPassword)) {
				showToast(getString(R.string.ap_password_hint));
				break;
			}
			// The same button starts a configuration or cancels the running one, depending on
			// isConfiguring.
			if (isConfiguring) {
				if (mSettingWifiThread != null) {
					mSettingWifiThread.cancel();
					mSettingWifiThread = null;
				}
				isConfiguring = false;
				findViewById(R.id.loading_panel).setVisibility(View.GONE);
				findViewById(R.id.device_info_panel).setVisibility(View.VISIBLE);
				getImageView(R.id.loadding).setAnimation(null);
				getTextView(R.id.device_confirm_btn).setText(R.string.confirm);
			} else {
				// The SSID comes from the editable field, while the BSSID is whatever the last
				// Wi-Fi broadcast reported.
				mSettingWifiThread = new SettingWifiThread(apName, mWifiBssid, apPassword);
				isConfiguring = true;
				findViewById(R.id.loading_panel).setVisibility(View.VISIBLE);
				findViewById(R.id.device_info_panel).setVisibility(View.GONE);
				getTextView(R.id.alert_txt).setText(R.string.setting_wifi);
				// The spinner animation is attached here and removed again by every cancel path.
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.loading_dialog_progressbar);
				getImageView(R.id.loadding).setAnimation(anim);
				mSettingWifiThread.start();
				getTextView(R.id.device_confirm_btn).setText(R.string.cancel);
			}
			break;
		case R.id.device_close_btn:
			// Hides the form and, if a configuration is running, cancels it and restores the idle
			// form.
			findViewById(R.id.add_device_container).setVisibility(View.GONE);
			if (isConfiguring) {
				if (mSettingWifiThread != null) {
					mSettingWifiThread.cancel();
					mSettingWifiThread = null;
				}
				isConfiguring = false;
				findViewById(R.id.loading_panel).setVisibility(View.GONE);
				findViewById(R.id.device_info_panel).setVisibility(View.VISIBLE);
				getImageView(R.id.loadding).setAnimation(null);
				getTextView(R.id.device_confirm_btn).setText(R.string.confirm);
			}
			break;
		// The three model buttons are exclusive; each sets deviceType to the full "DEVICE_TYPE_"
		// string that is sent to the server.
		case R.id.type_s9_btn:
			getTextView(R.id.type_s9_btn).setTextColor(getResources().getColor(R.color.theme_color));
			getTextView(R.id.type_s9_btn).setBackgroundResource(R.drawable.type_select_bg);
			getTextView(R.id.type_c7_btn).setTextColor(getResources().getColor(R.color.black));
			getTextView(R.id.type_c7_btn).setBackgroundResource(R.drawable.type_unselected_bg);
			getTextView(R.id.type_c9_btn).setTextColor(getResources().getColor(R.color.black));
			getTextView(R.id.type_c9_btn).setBackgroundResource(R.drawable.type_unselected_bg);
			deviceType = "DEVICE_TYPE_S9";
			break;
		case R.id.type_c7_btn:
			getTextView(R.id.type_c7_btn).setTextColor(getResources().getColor(R.color.theme_color));
			getTextView(R.id.type_c7_btn).setBackgroundResource(R.drawable.type_select_bg);
			getTextView(R.id.type_s9_btn).setTextColor(getResources().getColor(R.color.black));
			getTextView(R.id.type_s9_btn).setBackgroundResource(R.drawable.type_unselected_bg);
			getTextView(R.id.type_c9_btn).setTextColor(getResources().getColor(R.color.black));
			getTextView(R.id.type_c9_btn).setBackgroundResource(R.drawable.type_unselected_bg);
			deviceType = "DEVICE_TYPE_C7";
			break;
		case R.id.type_c9_btn:
			getTextView(R.id.type_c9_btn).setTextColor(getResources().getColor(R.color.theme_color));
			getTextView(R.id.type_c9_btn).setBackgroundResource(R.drawable.type_select_bg);
			getTextView(R.id.type_c7_btn).setTextColor(getResources().getColor(R.color.black));
			getTextView(R.id.type_c7_btn).setBackgroundResource(R.drawable.type_unselected_bg);
			getTextView(R.id.type_s9_btn).setTextColor(getResources().getColor(R.color.black));
			getTextView(R.id.type_s9_btn).setBackgroundResource(R.drawable.type_unselected_bg);
			deviceType = "DEVICE_TYPE_C9";
			break;
		case R.id.userinfo_panel:
			jumpToEditUser();
			break;
		case R.id.file_manage_btn:
			jumpToFileManage();
			break;
		case R.id.collection_btn:
			jumpToCollection();
			break;
		case R.id.device_message_btn:
			jumpToDeviceMessage();
			break;
		case R.id.system_message_btn:
			jumpToSystemMessage();
			break;
		case R.id.setting_btn:
			jumpToSetting();
			break;
		case R.id.faq_btn:
			jumpToFAQ();
			break;
		case R.id.feedback_btn:
			jumpToFeedback();
			break;
		case R.id.logout_btn:
			// Only after confirmation does it clear the stored user data, open the login screen
			// and close all open activities.
			showToast(getString(R.string.warning), getString(R.string.logout_alert), new ToastDialog.OnOptionListener() {

				@Override
				public void onExit() {
				}

				@Override
				public void OnConfirm() {
					UserDataUtil userDataUtil = new UserDataUtil(MainActivity.this);
					userDataUtil.logout();
					jumpToLogin();
					closeAllActivity();
				}
			});
			break;
		default:
			break;
		}
	}

	private void jumpToEditUser() {
		Intent intent = new Intent();
		intent.setClass(this, UserinfoActivity.class);
		startActivity(intent);
	}

	private void jumpToFileManage() {
		Intent intent = new Intent();
		intent.setClass(this, FileManageActivity.class);
		startActivity(intent);
	}

	private void jumpToCollection() {
		Intent intent = new Intent();
		intent.setClass(this, CollectionActivity.class);
		startActivity(intent);
	}

	private void jumpToDeviceMessage() {
		Intent intent = new Intent();
		intent.setClass(this, DeviceMessageActivity.class);
		startActivity(intent);
	}

	private void jumpToSystemMessage() {
		Intent intent = new Intent();
		intent.setClass(this, SystemMessageActivity.class);
		startActivity(intent);
	}

	private void jumpToSetting() {
		Intent intent = new Intent();
		intent.setClass(this, SettingActivity.class);
		startActivity(intent);
	}

	private void jumpToFAQ() {
		Intent intent = new Intent();
		intent.setClass(this, FaqActivity.class);
		startActivity(intent);
	}

	private void jumpToFeedback() {
		Intent intent = new Intent();
		intent.setClass(this, FeedbackActivity.class);
		startActivity(intent);
	}

	private void jumpToLogin() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
	}

	private void capture() {
		// The scanner's answer returns to onActivityResult under REQUEST_CODE_CAPTURE.
		Intent openCameraIntent = new Intent(this, CaptureActivity.class);
		startActivityForResult(openCameraIntent, REQUEST_CODE_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored for both request codes.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_DEVICE) {
				mDeviceAdapter.clear();
				getMyDevice();
			} else {
				// The scan must be a JSON object whose KEY_TYPE value equals TYPE_DEVICE and whose
				// KEY_CONTENT holds the device id and name. Text that is not JSON, a missing key
				// or another type all end in the qrcode_error toast.
				scanResult = data.getExtras().getString("result");
				try {
					JSONObject dataJson = new JSONObject(scanResult);
					String type = dataJson.getString(KEY_TYPE);
					if (type.equals(TYPE_DEVICE)) {
						Intent intent = new Intent();
						intent.setClass(this, AddDeviceActivity.class);
						// Reading the content with getString and then parsing it accepts both a
						// nested object and a JSON-encoded string, since org.json's getString
						// renders a nested object as text.
						JSONObject contentJson = new JSONObject(dataJson.getString(KEY_CONTENT));
						intent.putExtra("data", contentJson.getString(KEY_DEVICE_ID));
						intent.putExtra("extra", contentJson.getString(KEY_DEVICE_NAME));
						startActivity(intent);
					} else {
						showToast(getString(R.string.qrcode_error));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(getString(R.string.qrcode_error));
				}
			}
		}
	}

	/**
	 * Holds one set of credentials and is started once; cancel is the only way to stop it early.
	 */
	private class SettingWifiThread extends Thread {
		private String apBssid;
		private String apSsid;
		private String apPassword;

		public SettingWifiThread(String apSsid, String apBssid, String apPassword) {
			this.apBssid = apBssid;
			this.apSsid = apSsid;
			this.apPassword = apPassword;
		}

		public void cancel() {
			// Interrupting only the thread would not stop the blocking Esptouch call, so the task
			// is interrupted too.
			this.interrupt();
			if (mEsptouchTask != null) {
				mEsptouchTask.interrupt();
			}
		}

		@Override
		public void run() {
			try {
				mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, MainActivity.this);
				// The mode is read when the thread runs, not when it is created.
				if (connectType.equals("DEFAULT")) {
					mEsptouchTask.setPackageBroadcast(false);
				} else {
					mEsptouchTask.setPackageBroadcast(true);
				}
				mEsptouchTask.setEsptouchListener(esptouchListener);
				// executeForResults(1) blocks until one device answers or the task ends. Only the
				// first result in the list is examined.
				final IEsptouchResult firstResult = mEsptouchTask.executeForResults(1).get(0);
				// A cancelled result means the user already reset the form, so the UI is left
				// alone.
				if (!firstResult.isCancelled()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							LogUtility.LOGI("pairing", "配对返回结果:" + firstResult.isSuc());
							if (firstResult.isSuc()) {
								getTextView(R.id.alert_txt).setText(getString(R.string.connecting_device));
								// Written on the UI thread here and read later by onGetDeviceName
								// when the device record is created.
								mDeviceBssid = firstResult.getBssid();
								mDeviceIp = firstResult.getInetAddress().getHostAddress();
								LogUtility.LOGI("pairing",
										"配对返回结果:[mac" + mDeviceBssid + "]," + "[ip" + firstResult.getInetAddress().getHostAddress());
								connectDevice(mDeviceIp);
							} else {
								getTextView(R.id.alert_txt).setText(getString(R.string.set_device_wifi_failed));
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						getTextView(R.id.alert_txt).setText(getString(R.string.set_device_wifi_failed));
					}
				});
			}
			// Clears the field only if no newer thread has replaced this one since a cancel.
			if (mSettingWifiThread == this) {
				mSettingWifiThread = null;
			}
		}
	}

	private void onEsptoucResultAddedPerform(final IEsptouchResult result) {
		// Shows a success toast for each device the task reports, on the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showToast(getString(R.string.set_device_wifi_success));
			}
		});
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Intents without an action are ignored before the Wi-Fi manager is queried.
			if (action == null) {
				return;
			}
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
			assert wifiManager != null;
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				WifiInfo wifiInfo;
				// The Wi-Fi info in the broadcast is preferred, and the manager is queried only
				// when the broadcast has none.
				if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
					wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
				} else {
					wifiInfo = wifiManager.getConnectionInfo();
				}
				onWifiChanged(wifiInfo);
			} else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				// A location change brings no Wi-Fi info of its own, so the current connection is
				// read again.
				onWifiChanged(wifiManager.getConnectionInfo());
			}
		}
	};

	private void onWifiChanged(WifiInfo info) {
		// Counts as connected only with non-null info, a network id other than -1, and a readable
		// SSID.
		boolean isWifiConnected = info != null && info.getNetworkId() != -1
				&& !"<unknown ssid>".equals(info.getSSID());
		if (isWifiConnected) {
			String ssid = info.getSSID();
			// The platform reports SSIDs in quotes; "\"HomeNet\"" becomes HomeNet, and an unquoted
			// SSID is kept as is.
			if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}
			// Overwrites anything the user typed in the Wi-Fi name field.
			getTextView(R.id.ap_name_edt).setText(ssid);
			mWifiBssid = info.getBSSID();
		} else {
			// wifi Disconnected
			getTextView(R.id.ap_name_edt).setText("");
			mWifiBssid = "";
		}
	}

	/**
	 * Maps deviceType to the controller's model constant and drops any earlier controller before
	 * opening a new one. Once connect is called, the rest of the flow is driven by
	 * mDeviceListener.
	 */
	private void connectDevice(String deviceIp) {
		int type = com.lorredor.device.Constant.DEVICE_TYPE_S9;
		if ("DEVICE_TYPE_C9".equals(deviceType)) {
			type = com.lorredor.device.Constant.DEVICE_TYPE_C9;
		} else if ("DEVICE_TYPE_C7".equals(deviceType)) {
			type = com.lorredor.device.Constant.DEVICE_TYPE_C7;
		}
		if (mDeviceController != null) {
			mDeviceController.disconnect();
		}
		mDeviceController = new MultipleTaskController("udp", deviceIp, type);
		mDeviceController.setDeviceListener(mDeviceListener);
		// The meaning of this timeout value is defined by MultipleTaskController.
		mDeviceController.setTimeOut(30);
		mDeviceController.connect();
	}

	/**
	 * Only onConnected and onGetDeviceName act. Failures, timeouts and disconnects do nothing, so
	 * in those cases the loading panel stays up until the user cancels.
	 */
	private DeviceListener mDeviceListener = new DeviceListener() {

		@Override
		public void onSetTimerSuccess(int type) {
		}

		@Override
		public void onSetSpeedSuccess(int type) {
		}

		@Override
		public void onSetPowerSuccess(boolean isOn) {
		}

		@Override
		public void onSetMuteSuucess(boolean isOn) {
		}

		@Override
		public void onSetModeSuccess(int type) {
		}

		@Override
		public void onSetLockSuccess(boolean isOn) {
		}

		@Override
		public void onSetLightSuccess(int type, int brightness, String color) {
		}

		@Override
		public void onOperationTimeOut(byte type) {
		}

		@Override
		public void onOperationFailed(byte type) {
		}

		@Override
		public void onGetStatus(byte[] data) {
		}

		@Override
		public void onDisconnected() {
		}

		@Override
		public void onConnectedFailed() {
		}

		@Override
		public void onConnected() {
			getTextView(R.id.alert_txt).setText(getString(R.string.getting_device_name));
			// The device name is requested only once the connection is up; its reply arrives in
			// onGetDeviceName.
			mDeviceController.getDeviceName();
		}

		@Override
		public void onGetDeviceName(String deviceName) {
			getTextView(R.id.alert_txt).setText(getString(R.string.creating_device_info));
			// The name read from the device is sent as "devicepin", together with the BSSID and IP
			// saved from the Esptouch result.
			createVirtualDevice(mDeviceBssid, mDeviceIp, deviceName);
			// The controller is closed and dropped once the name is known, so a later
			// connectDevice starts fresh.
			mDeviceController.disconnect();
			mDeviceController.setDeviceListener(null);
			mDeviceController = null;
		}

		@Override
		public void onGetRawData(String data) {
		}
	};
	/**
	 * Set from the first Esptouch result and read back when the device record is created.
	 */
	private String mDeviceBssid;
	private String mDeviceIp;

	private void createVirtualDevice(String bssid, String hostAdress, String devicePin) {
		// The form is read again at this point, so edits made during configuration are what the
		// server receives.
		String deviceName = getTextFromView(R.id.device_name_edt);
		String apName = getTextFromView(R.id.ap_name_edt);
		String apPassword = getTextFromView(R.id.ap_password_edt);
		XHttpClient client = new XHttpClient(UrlAddress.ADD_DEVICE_URL, this);
		client.putParam("devicetype", deviceType);
		client.putParam("devicename", deviceName);
		client.putParam("wifiname", apName);
		client.putParam("wifipwd", apPassword);
		client.putParam("devicemac", bssid);
		client.putParam("deviceip", hostAdress);
		client.putParam("devicepin", devicePin);
		client.putParam("sysuserid", mUserManager.getUserData().getId());
		// A latitude of exactly 0 is treated as no fix, and then longitude, latitude and address
		// are all left out.
		if (LocationService.currentLatitude != 0) {
			client.putParam("longitude", LocationService.currentLongitude);
			client.putParam("latitude", LocationService.currentLatitude);
			client.putParam("deviceaddress", LocationService.address);
		}
		client.request(XHttpClient.TYPE_POST, new TextCallback() {

			@Override
			public void onSuccess(String result) {
				// Any server reply ends configuration and hides the form. A non-success code also
				// resets the panels and shows the server's "msg".
				isConfiguring = false;
				findViewById(R.id.add_device_container).setVisibility(View.GONE);
				try {
					JSONObject dataJsonObject = new JSONObject(result);
					if (dataJsonObject.getInt("code") != Constant.RET_CODE_SUCCESS) {
						findViewById(R.id.loading_panel).setVisibility(View.GONE);
						findViewById(R.id.device_info_panel).setVisibility(View.VISIBLE);
						showToast(dataJsonObject.getString("msg"));
					} else {
						showToast(getString(R.string.create_device_success));
						// Clears before reloading, because getMyDevice appends.
						mDeviceAdapter.clear();
						getMyDevice();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String error) {
				// On a network error the form stays open with the input panel shown, so the user
				// can try again.
				findViewById(R.id.loading_panel).setVisibility(View.GONE);
				findViewById(R.id.device_info_panel).setVisibility(View.VISIBLE);
				showToast(getString(R.string.create_device_failed));
				isConfiguring = false;
			}
		});
	}

	/**
	 * Posts the user id and appends each device in the reply to the adapter. Callers clear the
	 * adapter first, or rows would be duplicated. no_data_panel is shown only when the adapter
	 * ends up empty.
	 */
	private void getMyDevice() {
		XHttpClient client = new XHttpClient(UrlAddress.MY_DEVICE_URL, this);
		client.putParam("sysuserid", mUserManager.getUserData().getId());
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {

			@Override
			public void onSuccess(String result) {
				try {
					dismissProgress();
					JSONObject dataJsonObject = new JSONObject(result);
					if (dataJsonObject.getInt("code") == Constant.RET_CODE_SUCCESS) {
						// "data" is read as text and parsed as an array, which also works when the
						// server nests the array directly.
						String dataStr = dataJsonObject.getString("data");
						JSONArray dataArr = new JSONArray(dataStr);
						List<Device> data = new ArrayList<Device>();
						int size = dataArr.length();
						for (int index = 0; index < size; index++) {
							data.add(readDevice(dataArr.getJSONObject(index)));
						}
						mDeviceAdapter.addData(data);
						if (mDeviceAdapter.getCount() != 0) {
							findViewById(R.id.no_data_panel).setVisibility(View.GONE);
						} else {
							findViewById(R.id.no_data_panel).setVisibility(View.VISIBLE);
						}
					} else {
						// A non-success code leaves the list unchanged and shows the server's
						// message.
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

	/**
	 * Id, name and type are required and throw JSONException when missing. The other fields are
	 * copied only if present, and the type loses its prefix, so "DEVICE_TYPE_C7" becomes "C7".
	 */
	static Device readDevice(JSONObject deviceJson) throws JSONException {
		Device device = new Device();
		device.setId(deviceJson.getString("deviceid"));
		device.setName(deviceJson.getString("devicename"));
		device.setType(deviceJson.getString("devicetype").replaceAll("DEVICE_TYPE_", ""));
		if (deviceJson.has("deviceip")) {
			device.setIp(deviceJson.getString("deviceip"));
		}
		if (deviceJson.has("wifiname")) {
			device.setApName(deviceJson.getString("wifiname"));
		}
		if (deviceJson.has("devicemac")) {
			device.setMac(deviceJson.getString("devicemac"));
		}
		if (deviceJson.has("isadmin")) {
			device.setAdmin(deviceJson.getInt("isadmin"));
		}
		if (deviceJson.has("devicepin")) {
			device.setDevicePin(deviceJson.getString("devicepin"));
		}
		return device;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Reloads from scratch. The refresh indicator is closed on a timer and does not wait for
		// the request.
		mDeviceAdapter.clear();
		getMyDevice();
		dismissRefresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pulling up loads nothing; it only closes the indicator.
		dismissRefresh();
	}

	private void dismissRefresh() {
		// Closes the refresh indicator 200 ms after the pull, on the list's message queue.
		deviceList.postDelayed(new Runnable() {

			@Override
			public void run() {
				deviceList.onRefreshComplete();
			}
		}, 200);
	}
}
