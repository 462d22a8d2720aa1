/*
 * Shows and controls one device, reaching it two ways: a MultipleTaskController over UDP to the
 * device's IP when it is on the same network, and a RemoteDeviceController through the server
 * otherwise. canNearbyControl is set by mDeviceListener's connect callbacks and picks the path for
 * each command. Local replies arrive as DeviceListener callbacks, while remote mode polls status
 * every 5 s through getStatus. Both paths feed the same fixed-layout ASCII status frame to
 * handleDeviceStatus, which refreshes the views and the isPowerOn, isLocked, isMute and isLightOn
 * flags that the toggle buttons read. It also renames or deletes the device on the server, shows a
 * QR code, and pushes Wi-Fi credentials to the device with an ESPTouch task on a background
 * thread, then reports the new IP to the server and reconnects.
 */
package com.lorredor.kqjsq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RatingBar;
import android.widget.TextView;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchListener;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.lorredor.device.DeviceListener;
import com.lorredor.device.IDeviceController;
import com.lorredor.device.MultipleTaskController;
import com.lorredor.device.RemoteCommandListener;
import com.lorredor.device.RemoteDeviceController;
import com.lorredor.model.Device;
import com.lorredor.utils.Constant;
import com.lorredor.utils.TextUtil;
import com.lorredor.view.CircleProgress;
import com.lorredor.view.CircleView;
import com.lorredor.view.ColorPicker;
import com.lorredor.view.NumberPickerView;
import com.lorredor.view.ToastDialog;
import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;
import com.lorredor.utils.UrlAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * c9风机控制界面
 */
public class C9DeviceActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Comes from the "data" extra. Its IP, pin, id, name and AP name feed both controllers and
	 * every server request.
	 */
	private Device device;
	/**
	 * Local UDP controller. reconnect() replaces it with a new instance, so the listener is
	 * attached again there.
	 */
	private MultipleTaskController mDeviceController;
	/**
	 * Server-side controller used for every command while canNearbyControl is false.
	 */
	private IDeviceController mRemoteDeviceController;
	private IEsptouchTask mEsptouchTask;
	/**
	 * The running credential-push thread, or null. The thread clears this itself on exit, but only
	 * while it is still the current one.
	 */
	private SettingWifiThread mSettingWifiThread;
	/**
	 * The status-poll Runnable posted but not yet run. It is kept so that a new poll, onConnected
	 * or onDestroy can cancel it, and it is nulled once its request completes.
	 */
	private Runnable mStatusCallback;
	private RatingBar speedRating;
	
	/**
	 * Set by the two type buttons. "DEFAULT" makes the ESPTouch task use
	 * setPackageBroadcast(false) and "BACKUP" uses true.
	 */
	private String connectType = "DEFAULT";
	/**
	 * BSSID of the phone's current Wi-Fi as last seen by onWifiChanged, handed to
	 * SettingWifiThread. Empty when not connected.
	 */
	private String bssid = "";
	
	/**
	 * True while a credential push runs. A second press on the network confirm button then cancels
	 * instead of starting.
	 */
	private boolean isConfiguring = false;
	private boolean mReceiverRegistered = false;
	/**
	 * Set first in onDestroy so that poll callbacks finishing afterwards stop rescheduling
	 * themselves.
	 */
	private boolean mDestroyed = false;
	/**
	 * These mirror the last reported device state. Each toggle button sends the opposite of its
	 * flag.
	 */
	private boolean isLocked = false;
	private boolean isPowerOn = false;
	private boolean isMute = false;
	/**
	 * Hex colour string last chosen or reported. Empty means no selection, and nothing is sent.
	 */
	private String selectColor = "";
	/**
	 * Which swatch is highlighted: "red", "blue", "yellow", "green", "purple", "free" for the
	 * picker, or empty. Tapping the same swatch again clears it.
	 */
	private String selectColorType = "";
	private CircleView colorSelector;
	/**
	 * Last brightness reported by onSetLightSuccess.
	 */
	private int currentBrightness = 0;
	private boolean isLightOn = false;
	/**
	 * True only between onConnected and the next onConnectedFailed or onDisconnected. While true,
	 * commands go over local UDP instead of the server.
	 */
	private boolean canNearbyControl = false;
	/**
	 * Built while the activity is constructed on the main thread, so posted polls run where views
	 * may be touched.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_c9);
		// Registered before device is read. Its callbacks only touch ap_name_edt and bssid, and
		// those exist once the layout is set.
		registerBroadcastReceiver();

		// Must be read before init(), which shows its name, and before initDevice(), which builds
		// both controllers from it.
		device = getIntent().getParcelableExtra("data");
		init();
		initDevice();
	}
	
	private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // When isSDKAtLeastP() is true, location-provider changes are delivered too. The receiver
        // answers them by re-reading the current connection.
        if (isSDKAtLeastP()) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        registerReceiver(mReceiver, filter);

        // Recorded so onDestroy unregisters only a receiver that was actually registered.
        mReceiverRegistered = true;
    }
    
	@Override
	protected void onDestroy() {
		mDestroyed = true;
		if (mReceiverRegistered) {
			unregisterReceiver(mReceiver);
		}
		if (mSettingWifiThread != null) {
			// Interrupts both the thread and its ESPTouch task.
			mSettingWifiThread.cancel();
		}
		// initDevice sets mDeviceController during onCreate, and reconnect replaces it, so a
		// controller is present here.
		mDeviceController.disconnect();
		// Drops a poll that is posted but not yet run. A request already in flight is kept from
		// rescheduling by mDestroyed.
		if (mStatusCallback != null) {
			mHandler.removeCallbacks(mStatusCallback);
		}
		super.onDestroy();
	}
	
	@Override
	protected void init() {
		super.init();
		setTitle(device.getName());
		getTextView(R.id.device_name_edt).setText(device.getName());
		findViewById(R.id.right_btn).setOnClickListener(this);
		findViewById(R.id.right_menu).setOnClickListener(this);
		findViewById(R.id.menu_container).setOnClickListener(this);
		findViewById(R.id.device_user_btn).setOnClickListener(this);
		findViewById(R.id.change_name_btn).setOnClickListener(this);

		findViewById(R.id.light_btn).setOnClickListener(this);
		// A long press opens the light panel. Returning true consumes the press, so the
		// short-click handler does not also fire.
		findViewById(R.id.light_btn).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				findViewById(R.id.light_container).setVisibility(View.VISIBLE);
				return true;
			}
		});
		findViewById(R.id.set_time_btn).setOnClickListener(this);
		findViewById(R.id.network_btn).setOnClickListener(this);
		
		// Inner panels get this listener too. Their ids fall to the default branch of onClick, so
		// a tap inside a panel is consumed there and never reaches the container behind it, which
		// closes itself on tap.
		findViewById(R.id.light_panel).setOnClickListener(this);
		findViewById(R.id.light_container).setOnClickListener(this);
		findViewById(R.id.device_name_container).setOnClickListener(this);
		findViewById(R.id.device_name_panel).setOnClickListener(this);
		findViewById(R.id.network_container).setOnClickListener(this);
		findViewById(R.id.network_panel).setOnClickListener(this);
		findViewById(R.id.time_container).setOnClickListener(this);
		findViewById(R.id.time_panel).setOnClickListener(this);
		
		findViewById(R.id.device_name_confirm_btn).setOnClickListener(this);
		findViewById(R.id.light_confirm_btn).setOnClickListener(this);
		findViewById(R.id.time_confirm_btn).setOnClickListener(this);
		findViewById(R.id.network_confirm_btn).setOnClickListener(this);
		findViewById(R.id.user_guide_btn).setOnClickListener(this);
		
		findViewById(R.id.power_btn).setOnClickListener(this);
		findViewById(R.id.kids_lock_btn).setOnClickListener(this);
		findViewById(R.id.delete_btn).setOnClickListener(this);
		findViewById(R.id.mute_btn).setOnClickListener(this);
		findViewById(R.id.network_diagnose_btn).setOnClickListener(this);
		
		// Same panel-and-container pairing for brightness: the panel swallows taps, and the
		// container closes itself when tapped.
		findViewById(R.id.light_brightness_panel).setOnClickListener(this);
		findViewById(R.id.light_brightness_container).setOnClickListener(this);	
		findViewById(R.id.brightness_confirm_btn).setOnClickListener(this);
		
		findViewById(R.id.type_default_btn).setOnClickListener(this);
		findViewById(R.id.type_backup_btn).setOnClickListener(this);
		
		colorSelector = (CircleView) findViewById(R.id.color_selector);
		
		ColorPicker colorPicker = (ColorPicker) findViewById(R.id.color_picker);
		// onColorSelecting only updates the preview swatch. onColorSelected does the same and also
		// sends the colour to the device.
		colorPicker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
			@Override
			public void onColorSelecting(int red, int green, int blue) {
				clearColorSelect();
				int color = Color.rgb(red, green, blue);
				colorSelector.setColor(color);
				findViewById(R.id.color_selector_btn).setBackgroundResource(R.drawable.semi_circle);
				colorSelector.setImageResource(R.drawable.ic_color_selected);
				// The string sent to the device is whatever CircleView.getColor() returns for the
				// colour just set.
				selectColor = colorSelector.getColor();
				selectColorType = "free";	
			}
			
			@Override
			public void onColorSelected(int red, int green, int blue) {
				clearColorSelect();
				int color = Color.rgb(red, green, blue);
				colorSelector.setColor(color);
				findViewById(R.id.color_selector_btn).setBackgroundResource(R.drawable.semi_circle);
				colorSelector.setImageResource(R.drawable.ic_color_selected);
				selectColor = colorSelector.getColor();
				selectColorType = "free";
				// Sends over local UDP when nearby. Otherwise it goes through the server behind a
				// progress dialog that closes on success or failure. An empty colour string is
				// never sent.
				if (!TextUtil.isEmpty(selectColor) && canNearbyControl) {
					mDeviceController.setLightColor(selectColor);	
				} else if (!TextUtil.isEmpty(selectColor)){
					showProgress();
					mRemoteDeviceController.setColor(selectColor, new RemoteCommandListener() {
						@Override
						public void onSuccess(String content) {
							dismissProgress();
						}
						@Override
						public void onFailed(String reason) {
							dismissProgress();
						}
						@Override
						public void onCanceled() {
								
						}
					});
				}	
			}
		});
		
		speedRating = (RatingBar) findViewById(R.id.speed_rating);
		// fromUser filters out the setRating calls made by status handling, so only user changes
		// send a speed. The float rating is truncated, e.g. 3.0 becomes 3.
		speedRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if (fromUser && canNearbyControl) {
					mDeviceController.setSpeed((int)rating);
				} else if (fromUser){
					showProgress();
					mRemoteDeviceController.setSpeed((int)rating, new RemoteCommandListener() {
						@Override
						public void onSuccess(String content) {
							dismissProgress();
						}
						
						@Override
						public void onFailed(String reason) {
							dismissProgress();
						}
						
						@Override
						public void onCanceled() {
							
						}
					});
				}
			}
		});
		
		findViewById(R.id.qcode_container).setOnClickListener(this);
		findViewById(R.id.qcode_btn).setOnClickListener(this);
		
		// All six colour buttons share colorListener. The picker's preview button acts as the
		// sixth, "free", swatch.
		findViewById(R.id.red_btn).setOnClickListener(colorListener);
		findViewById(R.id.blue_btn).setOnClickListener(colorListener);
		findViewById(R.id.yellow_btn).setOnClickListener(colorListener);
		findViewById(R.id.green_btn).setOnClickListener(colorListener);
		findViewById(R.id.purple_btn).setOnClickListener(colorListener);
		findViewById(R.id.color_selector_btn).setOnClickListener(colorListener);
	}
	
    private View.OnClickListener colorListener = new View.OnClickListener() {
        @Override
		public void onClick(View arg0) {
        	// Every tap first clears all highlights, so only the tapped swatch is highlighted
        	// again below.
        	clearColorSelect();
			switch(arg0.getId()) {
				case R.id.red_btn:						
					// Tapping the swatch that is already selected deselects it and returns before
					// the send step, leaving nothing highlighted. For example, red then red again
					// sends only once.
					if (selectColorType.equals("red")) {
						selectColor = "";
						selectColorType = "";
						return;
					} else {
						findViewById(R.id.red_btn).setBackgroundResource(R.drawable.semi_circle);
					    getImageView(R.id.red_img).setImageResource(R.drawable.ic_color_selected);
					    selectColor = "D81E06";
					    selectColorType = "red";
					}	
					
					break;
				case R.id.blue_btn:
					if (selectColorType.equals("blue")) {
						selectColor = "";
						selectColorType = "";
						return;
					} else {
						findViewById(R.id.blue_btn).setBackgroundResource(R.drawable.semi_circle);
						getImageView(R.id.blue_img).setImageResource(R.drawable.ic_color_selected);
						selectColor = "0080FF";
						selectColorType = "blue";
					}
					
					break;
				case R.id.yellow_btn:
					if (selectColorType.equals("yellow")) {
						selectColor = "";
						selectColorType = "";
						return;
					} else {
						findViewById(R.id.yellow_btn).setBackgroundResource(R.drawable.semi_circle);
						getImageView(R.id.yellow_img).setImageResource(R.drawable.ic_color_selected);
						selectColor = "FFE600";
						selectColorType = "yellow";
					}
					
					break;
				case R.id.green_btn:
					if (selectColorType.equals("green")) {
						selectColor = "";
						selectColorType = "";
						return;
					} else {
						findViewById(R.id.green_btn).setBackgroundResource(R.drawable.semi_circle);
						getImageView(R.id.green_img).setImageResource(R.drawable.ic_color_selected);
						selectColor = "1D953F";
						selectColorType = "green";
					}
					
					break;
				case R.id.purple_btn:
					if (selectColorType.equals("purple")) {
						selectColor = "";
						selectColorType = "";
						return;
					} else {
						findViewById(R.id.purple_btn).setBackgroundResource(R.drawable.semi_circle);
						getImageView(R.id.purple_img).setImageResource(R.drawable.ic_color_selected);
						selectColor = "D4237A";
						selectColorType = "purple";
					}
					
					break;
				case R.id.color_selector_btn:
					if (selectColorType.equals("free")) {
						selectColor = "";
						selectColorType = "";
						return;
					} else {
						findViewById(R.id.color_selector_btn).setBackgroundResource(R.drawable.semi_circle);
						colorSelector.setImageResource(R.drawable.ic_color_selected);
						// Reuses whatever colour the picker last placed on colorSelector.
						selectColor = colorSelector.getColor();
						selectColorType = "free";
					}
					
			}
			// Same send step as the picker: local UDP when nearby, otherwise the server with a
			// progress dialog.
			if (!TextUtil.isEmpty(selectColor) && canNearbyControl) {
				mDeviceController.setLightColor(selectColor);	
			} else if (!TextUtil.isEmpty(selectColor)){
				showProgress();
				mRemoteDeviceController.setColor(selectColor, new RemoteCommandListener() {
					@Override
					public void onSuccess(String content) {
						dismissProgress();
					}
					@Override
					public void onFailed(String reason) {
						dismissProgress();
					}
					@Override
					public void onCanceled() {
							
					}
				});
			}
		}
    };
	
	/**
	 * Resets every swatch to the white ring and blanks every tick image, including the picker
	 * preview.
	 */
	private void clearColorSelect() {
		findViewById(R.id.red_btn).setBackgroundResource(R.drawable.white_color_circle);
		findViewById(R.id.blue_btn).setBackgroundResource(R.drawable.white_color_circle);
		findViewById(R.id.yellow_btn).setBackgroundResource(R.drawable.white_color_circle);
		findViewById(R.id.green_btn).setBackgroundResource(R.drawable.white_color_circle);
		findViewById(R.id.purple_btn).setBackgroundResource(R.drawable.white_color_circle);
		findViewById(R.id.color_selector_btn).setBackgroundResource(R.drawable.white_color_circle);
		
		getImageView(R.id.red_img).setImageResource(R.color.transparent);
		getImageView(R.id.purple_img).setImageResource(R.color.transparent);
		getImageView(R.id.blue_img).setImageResource(R.color.transparent);
		getImageView(R.id.green_img).setImageResource(R.color.transparent);
		getImageView(R.id.yellow_img).setImageResource(R.color.transparent);
		
		colorSelector.setImageResource(R.color.transparent);
	}
	
	private void initDevice() {
		// Opens the UDP channel to the stored IP with setTimeOut(30). Connect results come back
		// through mDeviceListener, which sets canNearbyControl.
		mDeviceController = new MultipleTaskController("udp", device.getIp(), com.lorredor.device.Constant.DEVICE_TYPE_C9);
		mDeviceController.setDeviceListener(mDeviceListener);
		mDeviceController.setTimeOut(30);
		mDeviceController.connect();
		
		mRemoteDeviceController = new RemoteDeviceController(this, device.getDevicePin(), device.getId(), "DEVICE_TYPE_C9");
		
		// First status fetch runs at once over the server and shows a progress dialog. It keeps
		// polling until a local connection takes over.
		getStatus(0, true);
	}
	
	/**
	 * Schedules one remote status fetch after delay ms, replacing any poll that has not yet run.
	 * When that fetch succeeds or fails, and the screen is still remote and alive, it schedules
	 * the next one 5000 ms later, which gives a 5 s poll loop.
	 */
	private void getStatus(int delay, boolean showProgress) {
		if (mStatusCallback != null) {
			mHandler.removeCallbacks(mStatusCallback);
		}
		
		if (showProgress) {
			showProgress();
		}
		mStatusCallback = new Runnable() {
			@Override
			public void run() {
				mRemoteDeviceController.getStatus(new RemoteCommandListener() {
					@Override
					public void onSuccess(String content) {
						// Only the first call passes showProgress as true. The repeating polls run
						// without a dialog.
						if (showProgress) {
							dismissProgress();
						}
						try {
							// Parse errors are caught here so a bad frame does not break the poll
							// loop.
							handleDeviceStatus(content.getBytes());
						} catch (Throwable e) {
							e.printStackTrace();
						}
						// Cleared because this Runnable has already run, so onConnected and
						// onDestroy have nothing to cancel.
						mStatusCallback = null;
						// 广域网状态每隔5s轮询一次
						if (!canNearbyControl && !mDestroyed) {
							getStatus(5000, false);
						}
					}
					
					@Override
					public void onFailed(String reason) {
						if (showProgress) {
							dismissProgress();
						}
						mStatusCallback = null;
						// 广域网状态每隔5s轮询一次
						if (!canNearbyControl && !mDestroyed) {
							getStatus(5000, false);
						}
					}
					
					@Override
					public void onCanceled() {
						
					}
				});
			}
		};
		mHandler.postDelayed(mStatusCallback, delay);
	}
	
	/**
	 * Closes the old UDP link and opens a new one to device's current IP. updateDeviceWifi calls
	 * it after storing the new address.
	 */
	private void reconnect() {
		mDeviceController.disconnect();
		mDeviceController = new MultipleTaskController("udp", device.getIp(), com.lorredor.device.Constant.DEVICE_TYPE_C9);	
		mDeviceController.setDeviceListener(mDeviceListener);
		mDeviceController.connect();
	}
	
	//处理设备返回的status
	private void handleDeviceStatus(byte[] buffer) {
		if (buffer == null || buffer.length < 34) {
			return;
		}
		// Byte 5 is power. '1' means running, and the power button then shows the off icon, since
		// a tap would switch it off.
		byte statusByte = buffer[5]; 
		if (statusByte == 0x31) {
			getImageView(R.id.running_status_img).setVisibility(View.VISIBLE);
			getImageView(R.id.power_btn).setImageResource(R.drawable.ic_power_off);
			isPowerOn = true;
		} else {
			getImageView(R.id.running_status_img).setVisibility(View.INVISIBLE);
			getImageView(R.id.power_btn).setImageResource(R.drawable.ic_green_power_on);
			isPowerOn = false;
		}
		
		// Byte 6 is the child lock. '1' shows the lock badge and the "on" label.
		statusByte = buffer[6]; 
		if (statusByte == 0x31) {
			getImageView(R.id.lock_status_img).setVisibility(View.VISIBLE);
			getTextView(R.id.lock_status_txt).setText(R.string.kids_lock_on);
			isLocked = true;
		} else {
			getImageView(R.id.lock_status_img).setVisibility(View.INVISIBLE);
			getTextView(R.id.lock_status_txt).setText(R.string.kids_lock);
			isLocked = false;
		}
		
		// Byte 8 is the speed digit. '0' gives rating 0; '1' gives rating 1 and is shown as mute.
		// Any other digit d gives rating d with mute off, e.g. '3' gives 3.0.
		statusByte = buffer[8]; 
		if (statusByte == 0x30) {
			speedRating.setRating(0);
			getImageView(R.id.mute_status_img).setImageResource(R.drawable.ic_mute_off);
			isMute = false;
		} else if (statusByte == 0x31) {
			speedRating.setRating(1);
			getImageView(R.id.mute_status_img).setImageResource(R.drawable.green_mute_btn);
			isMute = true;
		} else {
			float value = statusByte - 0x30;
			speedRating.setRating(value);
			getImageView(R.id.mute_status_img).setImageResource(R.drawable.ic_mute_off);
			isMute = false;
		}
		
		byte[] pm25Data;
		// PM2.5 is three digits at offsets 10–12, and a leading '0' is dropped. For example, "085"
		// becomes "85", which is 85 and falls in the ≤150 tier.
		statusByte = buffer[10];
		if (statusByte == 0x30) {
			pm25Data = copy(buffer, 11, 13);
		} else{
			 pm25Data = copy(buffer, 10, 13);
		}	
		String pm25 = new String(pm25Data);
		TextView pm25State = getTextView(R.id.air_status_txt);
		getTextView(R.id.pm25_txt).setText(pm25);
		
		CircleProgress pm25Progress = (CircleProgress)findViewById(R.id.pm25_circle);
		// The tiers are ≤35, ≤75, ≤150 and above. The ring uses 500 as its maximum. A non-digit
		// here throws NumberFormatException, which the remote path catches in getStatus.
		int pm25Value = Integer.parseInt(pm25);
		if (pm25Value <= 35) {
			pm25State.setBackgroundResource(R.drawable.air_best_bg);
			pm25State.setText(R.string.air_best);
			pm25Progress.setProgress(pm25Value, 500, getResources().getColor(R.color.air_best));
		} else if (pm25Value <= 75) {
			pm25State.setBackgroundResource(R.drawable.air_good_bg);
			pm25State.setText(R.string.air_good);
			pm25Progress.setProgress(pm25Value, 500, getResources().getColor(R.color.air_good));
		} else if (pm25Value <= 150) {
			pm25State.setBackgroundResource(R.drawable.air_bad_bg);
			pm25State.setText(R.string.air_bad);
			pm25Progress.setProgress(pm25Value, 500, getResources().getColor(R.color.air_bad));
		} else {
			pm25State.setBackgroundResource(R.drawable.air_worse_bg);
			pm25State.setText(R.string.air_worse);
			pm25Progress.setProgress(pm25Value, 500, getResources().getColor(R.color.air_worse));
		}
		
		byte[] shiduData;
		// Humidity is two digits at offsets 21–22, and a leading '0' is dropped, e.g. "07" becomes
		// "7".
		statusByte = buffer[21];
		if (statusByte == 0x30) {
			shiduData = copy(buffer, 22, 23);
		} else {
			shiduData = copy(buffer, 21, 23);
		}
		String shidu = new String(shiduData);
		getTextView(R.id.shidu_txt).setText(shidu);

		byte[] shuiweiData;
		// Water level is three digits at offsets 24–26, with up to two leading zeros dropped.
		// "007" becomes "7", "045" becomes "45", and "100" stays as it is.
		statusByte = buffer[24];
		if (statusByte == 0x30 && buffer[25] != 0x30) {
			shuiweiData = copy(buffer, 25, 27);
		} else if (statusByte == 0x30 && buffer[25] == 0x30){
			shuiweiData = copy(buffer, 26, 27);
		} else {
			shuiweiData = copy(buffer, 24, 27);
		}	
		String shuiwei = new String(shuiweiData);
		getTextView(R.id.shuiwei_txt).setText(shuiwei + "%");

		byte[] lvxingData;
		// Filter status is three digits at offsets 28–30, and one leading zero is dropped, e.g.
		// "080" becomes "80".
		statusByte = buffer[28];
		if (statusByte == 0x30) {
			lvxingData = copy(buffer, 29, 31);
		} else {
			lvxingData = copy(buffer, 28, 31);
		}
		String lvxingStatus = new String(lvxingData);
		getTextView(R.id.lvxing_status_txt).setText(lvxingStatus + "%");
		
		// Byte 31 is the light. '1' shows the lit icon and the "close light" label.
		statusByte = buffer[31]; 
		if (statusByte == 0x31) {
			getImageView(R.id.light_img).setImageResource(R.drawable.green_light_btn);
			getTextView(R.id.light_txt).setText(R.string.close_light);
			isLightOn = true;
		} else {
			getImageView(R.id.light_img).setImageResource(R.drawable.ic_light_off);
			getTextView(R.id.light_txt).setText(R.string.open_light);
			isLightOn = false;
		}
		
		// Byte 32 is a digit used as an index into R.array.times, e.g. '2' gives times[2]. Values
		// outside the array leave the text unchanged.
		statusByte = (byte) (buffer[32] - 0x30);
		String[] times = getResources().getStringArray(R.array.times);
		if (statusByte >= 0 && statusByte < times.length) {
			getTextView(R.id.time_txt).setText(times[statusByte]);
		}
		
		// Byte 33 shows or hides sj_status_img.
		statusByte = buffer[33];
		if (statusByte == 0x31) {
			findViewById(R.id.sj_status_img).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.sj_status_img).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Returns bytes [begin, end) as a new array. end is exclusive, so copy(b, 11, 13) yields two
	 * bytes.
	 */
	private byte[] copy(byte[] buffer, int begin, int end) {
		byte[] data = new byte[end - begin];
		for(int i = begin; i < end; i++) {
			data[i - begin] = buffer[i];
		}
		return data;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.power_btn:
			// When nearby, this sends the opposite of isPowerOn and leaves the UI to
			// onSetPowerSuccess. When remote, a successful reply flips the flag and icons at once
			// instead of waiting for the next poll.
			if (canNearbyControl) {
				if (isPowerOn) {
					mDeviceController.powerOff();
				} else {
					mDeviceController.powerOn();
				}
			} else {
				showProgress();
				mRemoteDeviceController.setPower(!isPowerOn, new RemoteCommandListener() {
					@Override
					public void onSuccess(String content) {
						dismissProgress();
						isPowerOn = !isPowerOn;
						if (isPowerOn) {
							getImageView(R.id.running_status_img).setVisibility(View.VISIBLE);
							getImageView(R.id.power_btn).setImageResource(R.drawable.ic_power_off);
							isPowerOn = true;
						} else {
							getImageView(R.id.running_status_img).setVisibility(View.INVISIBLE);
							getImageView(R.id.power_btn).setImageResource(R.drawable.ic_green_power_on);
							isPowerOn = false;
						}
					}
					@Override
					public void onFailed(String reason) {
						dismissProgress();
					}
					@Override
					public void onCanceled() {
						
					}
				});
			}	
			break;
			
		case R.id.light_btn:
			// When remote, success only closes the dialog. isLightOn and the icon catch up on the
			// next status poll.
			if (canNearbyControl) {
				if (isLightOn) {
					mDeviceController.lightOff();
				} else {
					mDeviceController.lightOn();
				}
			} else {
				showProgress();
				mRemoteDeviceController.controllLight(!isLightOn, new RemoteCommandListener() {
					@Override
					public void onSuccess(String content) {
						dismissProgress();
					}
					@Override
					public void onFailed(String reason) {
						dismissProgress();
					}
					@Override
					public void onCanceled() {
						
					}
				});
			}
			break;
		
		case R.id.set_time_btn:
			findViewById(R.id.time_container).setVisibility(View.VISIBLE);
			break;
		case R.id.network_btn:
			findViewById(R.id.network_container).setVisibility(View.VISIBLE);
			break;
		case R.id.mute_btn:
			if (canNearbyControl) {
				if (isMute) {
					mDeviceController.muteOff();
				} else {
					mDeviceController.muteOn();
				}
			} else {
				showProgress();
				// When remote, success flips isMute only. The mute icon waits for the next status
				// poll.
				mRemoteDeviceController.setMuted(!isMute, new RemoteCommandListener() {
					@Override
					public void onSuccess(String content) {
						dismissProgress();
						isMute = !isMute;
					}
					@Override
					public void onFailed(String reason) {
						dismissProgress();
					}
					@Override
					public void onCanceled() {
						
					}
				});
			}
			break;
		case R.id.right_btn:
			View menuContainer = findViewById(R.id.menu_container);
			if (menuContainer.getVisibility() == View.VISIBLE) {
				menuContainer.setVisibility(View.GONE);
			} else {
				menuContainer.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.menu_container:
			findViewById(R.id.menu_container).setVisibility(View.GONE);
			break;
		case R.id.device_user_btn:
			jumpToDeviceUser();
			break;
		case R.id.change_name_btn:
			findViewById(R.id.device_name_container).setVisibility(View.VISIBLE);
			findViewById(R.id.menu_container).setVisibility(View.GONE);
			break;
		case R.id.kids_lock_btn:
			if (canNearbyControl) {
				if (isLocked) {
					mDeviceController.childLockOff();
				} else {
					mDeviceController.childLockOn();
				}
			} else {
				showProgress();
				// When remote, success flips isLocked and updates the lock badge and label right
				// away.
				mRemoteDeviceController.setLocked(!isLocked, new RemoteCommandListener() {
					@Override
					public void onSuccess(String content) {
						dismissProgress();
						isLocked = !isLocked;
						if (isLocked) {
							getImageView(R.id.lock_status_img).setVisibility(View.VISIBLE);
							getTextView(R.id.lock_status_txt).setText(R.string.kids_lock_on);
						} else {
							getImageView(R.id.lock_status_img).setVisibility(View.INVISIBLE);
							getTextView(R.id.lock_status_txt).setText(R.string.kids_lock);
						}
					}
					@Override
					public void onFailed(String reason) {
						dismissProgress();
					}
					@Override
					public void onCanceled() {
						
					}
				});
			}
			break;
			
		case R.id.network_diagnose_btn:
			// Compares the phone's current SSID, filled by onWifiChanged, with the AP stored for
			// the device. There are three outcomes: no Wi-Fi, a different network (its message
			// names the device's AP via String.format), or the same network, and each shows its
			// own alert.
			String apName = getTextFromView(R.id.ap_name_edt);
			if (TextUtil.isEmpty(apName)) {
				showToast(getString(R.string.alert), getString(R.string.please_connect_wifi), new ToastDialog.OnOptionListener() {
					@Override
					public void onExit() {
						
					}
					@Override
					public void OnConfirm() {
						
					}
				});
				break;
			}
			if (!apName.equals(device.getApName())) {
				String alert = getString(R.string.different_wifi);
				alert = String.format(alert, device.getApName());
				showToast(getString(R.string.alert), alert, new ToastDialog.OnOptionListener() {
					@Override
					public void onExit() {
						
					}
					@Override
					public void OnConfirm() {
						
					}
				});
				break;
			}
			showToast(getString(R.string.alert), getString(R.string.cant_find_wifi_problem), new ToastDialog.OnOptionListener() {
				@Override
				public void onExit() {
					
				}
				@Override
				public void OnConfirm() {
					
				}
			});
			break;
		case R.id.delete_btn:
			showToast(getString(R.string.alert), getString(R.string.delete_device_alert), new ToastDialog.OnOptionListener() {
				@Override
				public void onExit() {
					
				}
				@Override
				public void OnConfirm() {
					// Only the dialog's confirm option deletes. Exit does nothing.
					deleteDevice();
				}
			});
			break;
		case R.id.user_guide_btn:
			jumpToUserGuide();
			break;
		case R.id.light_container:
		case R.id.time_container:
		case R.id.network_container:
		case R.id.device_name_container:
			// Backdrop containers close themselves when tapped outside their inner panels.
			v.setVisibility(View.GONE);
			break;
		case R.id.light_confirm_btn:
			findViewById(R.id.light_container).setVisibility(View.GONE);
			break;
		
		case R.id.brightness_confirm_btn:
			findViewById(R.id.light_brightness_container).setVisibility(View.GONE);
			break;
			
		case R.id.time_confirm_btn:
			// The hour picker's value goes as an int locally and as its decimal string remotely.
			// The panel closes at once without waiting for a reply.
			NumberPickerView numberPicker = (NumberPickerView) findViewById(R.id.picker_hour);
			if (canNearbyControl) {
				mDeviceController.setTimer(numberPicker.getValue());
			} else {
				showProgress();
				int count = numberPicker.getValue();
				mRemoteDeviceController.setTimeCount(Integer.toString(count), new RemoteCommandListener() {
					@Override
					public void onSuccess(String content) {
						dismissProgress();
					}
					@Override
					public void onFailed(String reason) {
						dismissProgress();
					}
					@Override
					public void onCanceled() {
						
					}
				});
			}
			findViewById(R.id.time_container).setVisibility(View.GONE);
			break;
			
		case R.id.network_confirm_btn:
			String apSsid = getTextFromView(R.id.ap_name_edt);
			String apPassword = getTextFromView(R.id.ap_password_edt);
			// Both SSID and password must be non-empty before a push can start or be cancelled.
			if (TextUtil.isEmpty(apSsid)) {
				showToast(getString(R.string.ap_name_hint));
				break;
			}
			if (TextUtil.isEmpty(apPassword)) {
				showToast(getString(R.string.ap_password_hint));
				break;
			}
			
			// A press while configuring cancels the push: it interrupts the thread and its
			// ESPTouch task, then restores the info panel and the confirm label.
			if (isConfiguring) {
				if (mSettingWifiThread != null) {
					mSettingWifiThread.cancel();
					mSettingWifiThread = null;
				}
				isConfiguring = false;
				findViewById(R.id.loading_panel).setVisibility(View.GONE);
				findViewById(R.id.device_info_panel).setVisibility(View.VISIBLE);
				getImageView(R.id.loadding).setAnimation(null);
				getTextView(R.id.network_confirm_btn).setText(R.string.confirm);
				break;
			}
			isConfiguring = true;
			
			findViewById(R.id.loading_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.device_info_panel).setVisibility(View.GONE);
			getTextView(R.id.alert_txt).setText(R.string.setting_wifi);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.loading_dialog_progressbar);
			getImageView(R.id.loadding).setAnimation(anim);
			getTextView(R.id.network_confirm_btn).setText(R.string.cancel);
			
			// bssid is the phone's current AP as last seen by the receiver. The thread reports
			// back through runOnUiThread.
			mSettingWifiThread = new SettingWifiThread(apSsid, bssid, apPassword);
			mSettingWifiThread.start();
			
			break;
		case R.id.type_default_btn:
			getTextView(R.id.type_default_btn).setTextColor(getResources().getColor(R.color.theme_color));	
			getTextView(R.id.type_default_btn).setBackgroundResource(R.drawable.type_select_bg);
			getTextView(R.id.type_backup_btn).setTextColor(getResources().getColor(R.color.black));	
			getTextView(R.id.type_backup_btn).setBackgroundResource(R.drawable.type_unselected_bg);
			// Only records the choice. It takes effect when the next SettingWifiThread builds its
			// task.
			connectType = "DEFAULT";
			break;
		case R.id.type_backup_btn:
			getTextView(R.id.type_backup_btn).setTextColor(getResources().getColor(R.color.theme_color));	
			getTextView(R.id.type_backup_btn).setBackgroundResource(R.drawable.type_select_bg);
			getTextView(R.id.type_default_btn).setTextColor(getResources().getColor(R.color.black));	
			getTextView(R.id.type_default_btn).setBackgroundResource(R.drawable.type_unselected_bg);
			connectType = "BACKUP";
			break;
		case R.id.qcode_container:
			findViewById(R.id.qcode_container).setVisibility(View.GONE);
			break;
		case R.id.qcode_btn:
			findViewById(R.id.qcode_container).setVisibility(View.VISIBLE);
			// The QR code is drawn 200 ms after the container is shown. Its payload is a JSON
			// object holding the device id and name.
			findViewById(R.id.qcode_container).postDelayed(new Runnable() {
				@Override
				public void run() {
					JSONObject deviceInfo = new JSONObject();
					try {
							deviceInfo.put(KEY_DEVICE_ID, device.getId());
							deviceInfo.put(KEY_DEVICE_NAME, device.getName());
							getTextView(R.id.device_name_txt).setText(device.getName());
							genQcode(getImageView(R.id.qcode_img), TYPE_DEVICE, deviceInfo.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}, 200);
			break;
			
		case R.id.device_name_confirm_btn:
			String deviceName = getTextFromView(R.id.device_name_edt);
			// Empty names are rejected before any request is made.
			if (TextUtil.isEmpty(deviceName)) {
				showToast(getString(R.string.device_name_hint));
				break;
			}
			findViewById(R.id.device_name_container).setVisibility(View.GONE);
			updateDeviceName(deviceName);
			break;
		default:
			break;
		}
	}
	
	private void jumpToDeviceUser() {
		Intent intent = new Intent();
		intent.setClass(this, DeviceUserActivity.class);
		// Passes the device id and the admin flag to the user list screen.
		intent.putExtra("data", device.getId());
		intent.putExtra("extra", device.isAdmin());
		startActivity(intent);
	}
	
	private void jumpToUserGuide() {
		Intent intent = new Intent();
		// Guide text and device type travel as the "data" and "extra" extras.
		intent.putExtra("data", getString(R.string.c9_user_guide));
		intent.putExtra("extra", "DEVICE_TYPE_C9");
		intent.setClass(this, UserGuideActivity.class);
		startActivity(intent);
		findViewById(R.id.menu_container).setVisibility(View.GONE);
	}
	
	private void deleteDevice() {
		// POSTs the device and user ids. A reply whose "code" equals Constant.RET_CODE_SUCCESS
		// closes the screen with RESULT_OK; any other code shows the server's "msg". A reply that
		// is not valid JSON is only logged.
		XHttpClient client = new XHttpClient(UrlAddress.DELETE_DEVICE_URL, this);
		client.putParam("deviceid", device.getId());
		client.putParam("sysuserid", mUserManager.getUserData().getId());
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {
			@Override
			public void onSuccess(String result) {
				dismissProgress();
				JSONObject dataJsonObject;
				try {
					dataJsonObject = new JSONObject(result);
					int code = dataJsonObject.getInt("code");
					if(code != Constant.RET_CODE_SUCCESS) {
						showToast(dataJsonObject.getString("msg"));
					} else {
						showToast(getString(R.string.delete_device_success));
						setResult(RESULT_OK);
						finish();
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
	
	private void updateDeviceName(final String deviceName) {
		// On a success code it retitles the screen and sets RESULT_OK but stays open, so the
		// caller sees the change once the user leaves. Other codes show the server's "msg".
		XHttpClient client = new XHttpClient(UrlAddress.UPDATE_DEVICE_URL, this);
		client.putParam("deviceid", device.getId());
		client.putParam("devicename", deviceName);
		client.putParam("sysuserid", mUserManager.getUserData().getId());
		showProgress();
		client.request(XHttpClient.TYPE_POST, new TextCallback() {
			@Override
			public void onSuccess(String result) {
				dismissProgress();
				JSONObject dataJsonObject;
				try {
					dataJsonObject = new JSONObject(result);
					int code = dataJsonObject.getInt("code");
					if(code != Constant.RET_CODE_SUCCESS) {
						showToast(dataJsonObject.getString("msg"));
					} else {
						showToast(getString(R.string.update_device_success));
						setTitle(deviceName);
						setResult(RESULT_OK);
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
	 * 局域网下配网成功后通知服务器更新device的ip
	 */
	private void updateDeviceWifi(String deviceMac, final String deviceIp) {
		// Called after ESPTouch succeeds, with the device's BSSID sent as its MAC. Only a success
		// code stores the new IP in device and reopens the UDP link. Other codes, and network
		// errors, restore the info panel and reset the confirm button.
		XHttpClient client = new XHttpClient(UrlAddress.UPDATE_DEVICE_BYMAC_URL, this);
		client.putParam("devicemac", deviceMac);
		client.putParam("deviceip", deviceIp);
		client.request(XHttpClient.TYPE_POST, new TextCallback() {
			@Override
			public void onSuccess(String result) {
				
				JSONObject dataJsonObject;
				try {
					dataJsonObject = new JSONObject(result);
					int code = dataJsonObject.getInt("code");
					if(code != Constant.RET_CODE_SUCCESS) {
						findViewById(R.id.loading_panel).setVisibility(View.GONE);
						findViewById(R.id.device_info_panel).setVisibility(View.VISIBLE);
						showToast(dataJsonObject.getString("msg"));
						isConfiguring = false;
						getTextView(R.id.network_confirm_btn).setText(R.string.confirm);
					} else {
						showToast(getString(R.string.set_network_success));
						findViewById(R.id.network_container).setVisibility(View.GONE);
						findViewById(R.id.loading_panel).setVisibility(View.GONE);
						findViewById(R.id.device_info_panel).setVisibility(View.VISIBLE);
						getTextView(R.id.network_confirm_btn).setText(R.string.confirm);
						isConfiguring = false;
						device.setIp(deviceIp);
						reconnect();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(String error) {
				dismissProgress();
				findViewById(R.id.loading_panel).setVisibility(View.GONE);
				findViewById(R.id.device_info_panel).setVisibility(View.VISIBLE);
				showToast(getString(R.string.set_device_wifi_failed));
				isConfiguring = false;
				getTextView(R.id.network_confirm_btn).setText(R.string.confirm);
			}
		});
		
	}
	
    /**
     * Receives local UDP events. The flag and view updates here mirror handleDeviceStatus, so both
     * paths leave the same state.
     */
    private DeviceListener mDeviceListener = new DeviceListener() {
		@Override
		public void onConnectedFailed() {
			canNearbyControl = false;
		}
		
		@Override
		public void onConnected() {
			// Stops a remote poll that is waiting to run. A request already in flight sees
			// canNearbyControl and does not reschedule.
			canNearbyControl = true;
			if (mStatusCallback != null) {
				mHandler.removeCallbacks(mStatusCallback);
			}
			getImageView(R.id.connect_status_img).setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onDisconnected() {
			canNearbyControl = false;
			// Falls back to remote polling, with the first fetch 5 s later.
			getStatus(5000, false);
			getImageView(R.id.connect_status_img).setVisibility(View.INVISIBLE);
		}

		@Override
		public void onGetStatus(byte[] status) {
			handleDeviceStatus(status);	
		}
		
		@Override
		public void onGetRawData(String raw) { }
		
		@Override
		public void onOperationFailed(byte state) {
			
		}

		@Override
		public void onOperationTimeOut(byte type) {
			
		}

		@Override
		public void onSetPowerSuccess(boolean status) {
			if (status) {
				getImageView(R.id.running_status_img).setVisibility(View.VISIBLE);
				getImageView(R.id.power_btn).setImageResource(R.drawable.ic_power_off);
				isPowerOn = true;
			} else {
				getImageView(R.id.running_status_img).setVisibility(View.INVISIBLE);
				getImageView(R.id.power_btn).setImageResource(R.drawable.ic_green_power_on);
				isPowerOn = false;
			}
		}

		@Override
		public void onSetLockSuccess(boolean status) {
			if (status) {
				getImageView(R.id.lock_status_img).setVisibility(View.VISIBLE);
				getTextView(R.id.lock_status_txt).setText(R.string.kids_lock_on);
				isLocked = true;
			} else {
				getImageView(R.id.lock_status_img).setVisibility(View.INVISIBLE);
				getTextView(R.id.lock_status_txt).setText(R.string.kids_lock);
				isLocked = false;
			}
		}

		@Override
		public void onSetMuteSuucess(boolean status) {
			if (status) {
				speedRating.setRating(1);
				getImageView(R.id.mute_status_img).setImageResource(R.drawable.green_mute_btn);
				isMute = true;
			} else {
				getImageView(R.id.mute_status_img).setImageResource(R.drawable.ic_mute_off);
				isMute = false;
			}
		}

		@Override
		public void onSetSpeedSuccess(int speed) {
			// speed is an ASCII digit mapped as in handleDeviceStatus: '0' gives rating 0, '1'
			// gives rating 1 with mute on, and another digit d gives rating d.
			if (speed == 0x30) {
				speedRating.setRating(0);
				getImageView(R.id.mute_status_img).setImageResource(R.drawable.ic_mute_off);
				isMute = false;
			} else if (speed == 0x31) {
				speedRating.setRating(1);
				getImageView(R.id.mute_status_img).setImageResource(R.drawable.ic_mute_on);
				isMute = true;
			} else {
				float value = speed - 0x30;
				speedRating.setRating(value);
				getImageView(R.id.mute_status_img).setImageResource(R.drawable.ic_mute_off);
				isMute = false;
			}		
		}

		@Override
		public void onSetTimerSuccess(int time) {
			// time is an ASCII digit. Subtracting 0x30 indexes a fixed table, e.g. '3' gives
			// "04:00". Values outside 0–4 are ignored.
			byte value = (byte) (time - 0x30);
			String[] times = {"00:00", "01:00", "02:00", "04:00", "08:00"};
			if (value >= 0 && value < times.length) {
				getTextView(R.id.time_txt).setText(times[value]);
			}
		}

		@Override
		public void onGetDeviceName(String deviceName) {
			
		}

		@Override
		public void onSetModeSuccess(int mode) {
			
		}

		@Override
		public void onSetLightSuccess(int state, int brightness, String color) {
			// -1 marks a reply without brightness and keeps the shown value. A state other than
			// 0x30 or 0x31 leaves the light display as it is.
			if (brightness != -1) {
				getTextView(R.id.light_brightness_txt).setText(Integer.toString(brightness));
				currentBrightness = brightness;
			}
			if (state == 0x31) {
				getImageView(R.id.light_img).setImageResource(R.drawable.green_light_btn);
				getTextView(R.id.light_txt).setText(R.string.close_light);
				isLightOn = true;
			} else if (state == 0x30) {
				getImageView(R.id.light_img).setImageResource(R.drawable.ic_light_off);
				getTextView(R.id.light_txt).setText(R.string.open_light);
				isLightOn = false;
			}
			
			// Colour text starting with "49" replaces selectColor, and text starting with "48"
			// clears it. Anything else leaves it unchanged.
			if(color.startsWith("49")) {
				selectColor = color;
			} else if (color.startsWith("48")) {
				selectColor = "";
			}
		}
    };

    /**
     * Called for each device the ESPTouch task reports. The toast is posted onto the UI thread.
     */
    private IEsptouchListener esptouchListener = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(final IEsptouchResult result) {
            onEsptoucResultAddedPerform(result);
        }
    };

    private void onEsptoucResultAddedPerform(final IEsptouchResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(getString(R.string.set_device_wifi_success));
            }
        });
    }

    /**
     * Runs the blocking ESPTouch push off the UI thread with the credentials captured at start.
     * Every view change is posted through runOnUiThread.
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

        /**
         * Interrupts this thread and also the task, since the task does the waiting.
         */
        public void cancel() {
            interrupt();
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
            }
        }
        
        @Override
        public void run() {
            try {
            	mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, C9DeviceActivity.this);
                // connectType is read when the thread runs, not when it was created.
                if (connectType.equals("DEFAULT")) {
                	mEsptouchTask.setPackageBroadcast(false);	
                } else {
                	mEsptouchTask.setPackageBroadcast(true);	
                }
                mEsptouchTask.setEsptouchListener(esptouchListener);
                // executeForResults(1) blocks until one device answers or the task ends, and the
                // first result is taken. A cancelled result, as after cancel(), produces no UI
                // update.
                final IEsptouchResult firstResult = mEsptouchTask.executeForResults(1).get(0);
                if (!firstResult.isCancelled()) {
                    runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (firstResult.isSuc()) {
								getTextView(R.id.alert_txt).setText(getString(R.string.update_network_in_server));
								// On success it moves on to the server update, passing the
								// result's BSSID and IP.
								updateDeviceWifi(firstResult.getBssid(), firstResult.getInetAddress().getHostAddress());
							} else {
								getTextView(R.id.alert_txt).setText(getString(R.string.set_device_wifi_failed));
							}
						}
                    });
                }
            } catch (Exception e) {
                // Any exception during the push shows the failure text. isConfiguring and the
                // confirm label stay as they are until the user presses cancel.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getTextView(R.id.alert_txt).setText(getString(R.string.set_device_wifi_failed));
                    }
                });
            }
            
            // Cleared only if no newer thread has replaced this one, so a cancel followed by a
            // restart keeps the new reference.
            if (mSettingWifiThread == this) {
                mSettingWifiThread = null;
            }
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts without an action are ignored.
            if (action == null) {
                return;
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            assert wifiManager != null;

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                WifiInfo wifiInfo;
                // Prefers the WifiInfo carried in the broadcast and falls back to asking
                // WifiManager.
                if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
                    wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                } else {
                    wifiInfo = wifiManager.getConnectionInfo();
                }
                onWifiChanged(wifiInfo);
            } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            	onWifiChanged(wifiManager.getConnectionInfo());
            }
        }
    };

    private void onWifiChanged(WifiInfo info) {
        // Counts as connected only with a WifiInfo, a real network id (not -1) and an SSID other
        // than "<unknown ssid>".
        boolean isConnected = !(info == null || info.getNetworkId() == -1 || "<unknown ssid>".equals(info.getSSID()));

        if (isConnected) {
            String ssid = info.getSSID();
            // Strips surrounding double quotes, so the quoted form "Home" becomes Home.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")){
                ssid = ssid.substring(1, ssid.length()-1);
            }
            getTextView(R.id.ap_name_edt).setText(ssid);
            bssid = info.getBSSID();
        }else {
            // Clearing the field makes network diagnose report no Wi-Fi and blocks the credential
            // push.
            getTextView(R.id.ap_name_edt).setText("");
            bssid = "";
        }
    }
    
}
