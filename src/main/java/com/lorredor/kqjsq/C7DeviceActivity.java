/*
 * Runs the control screen for one C7 device. It shows the status record the device reports and
 * sends power, lock, mute, light, colour, speed, timer and mode commands. Each command goes
 * through the local UDP controller while canNearbyControl is true, and otherwise through the
 * remote controller behind a progress dialog. The remote path also polls status every 5000 ms
 * until a local connection succeeds or the activity is destroyed. Both paths feed the same
 * fixed-offset parser, which also refreshes the cached flags that decide which way each toggle
 * goes. A Wi-Fi setup flow runs an EsptouchTask on a worker thread, reports the device's new IP to
 * the server and then rebuilds the local controller.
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

import java.util.List;

/**
 * Handles its own plain clicks through onClick. Colour swatches, the colour picker and the speed
 * rating each have their own listener, and every one of them chooses between the local and the
 * remote controller in the same way.
 */
public class C7DeviceActivity extends BaseActivity implements  View.OnClickListener {
    /**
     * Local UDP controller for the device's stored IP. It is replaced by reconnect after the
     * device joins a new network, so never keep a separate reference to it.
     */
    private  MultipleTaskController mDeviceController;
    /**
     * Server-side controller, used whenever canNearbyControl is false. Every call takes a
     * RemoteCommandListener, and those listeners dismiss the progress dialog the caller showed.
     */
    private  IDeviceController mRemoteDeviceController;
    /**
     * Either "DEFAULT" or "BACKUP", set by the two type buttons. SettingWifiThread reads it when
     * it builds the EsptouchTask to choose the packet mode.
     */
    private  String connectType ="DEFAULT";
    /**
     * BSSID of the phone's current access point, kept current by onWifiChanged. It is empty when
     * no Wi-Fi network is connected, and it is passed to the EsptouchTask when setup starts.
     */
    private  String bssid="";
    /**
     * True while Wi-Fi setup is running. It switches network_confirm_btn from "start" to "cancel",
     * and it is reset on cancel and on both server outcomes in updateDeviceWifi.
     */
    private  boolean isConfiguring =false;
    private  Device device;
    /**
     * Records that registerReceiver succeeded, so onDestroy unregisters only a receiver that was
     * actually registered.
     */
    private  boolean mReceiverRegistered = false;
    /**
     * Handler on the main thread that runs the delayed status poll. It is created in onCreate
     * before anything can schedule a poll.
     */
    private  Handler mHandler;
    /**
     * The one pending status poll, if any. getStatus removes the old poll before posting a new
     * one, and onConnected and onDestroy remove it too, so at most one poll loop runs at a time.
     */
    private  Runnable mStatusCallback;
    /**
     * Set first thing in onDestroy. Remote status replies that arrive afterwards then do not
     * schedule another poll.
     */
    private  boolean mDestroyed = false;
    /**
     * Cached child-lock state taken from the last status record or success callback. The lock
     * button sends its opposite.
     */
    private boolean isLocked = false;
    /**
     * Cached power state. The power button sends its opposite: powerOff when true, powerOn when
     * false.
     */
    private  boolean isPowerOn = false;
    /**
     * Cached mute state. handleDeviceStatus and onSetSpeedSuccess set it whenever the speed digit
     * is '1'.
     */
    private boolean isMute = false;
    /**
     * Six-digit hex colour string sent to the device, or "" when no colour is selected. The
     * swatches, the picker and onSetLightSuccess write it.
     */
    private  String selectColor="";
    /**
     * Names the highlighted swatch: "red", "blue", "yellow", "green", "purple" or "free" for the
     * picker circle, or "". Tapping the swatch it already names clears the selection.
     */
    private  String selectColorType="";
    private  int currentBrightness = 0;
    /**
     * Cached light state from byte 31 of the status record or from onSetLightSuccess. It decides
     * between lightOn and lightOff.
     */
    private boolean isLightOn =false;
    /**
     * Shows the fan speed. Status updates call setRating on it, so its listener checks fromUser to
     * avoid sending those values back to the device.
     */
    private  RatingBar speedRating;
    /**
     * True only between onConnected and onDisconnected or onConnectedFailed. It routes every
     * command to the local controller and stops remote polling.
     */
    private boolean canNearbyControl = false;
    /**
     * Circle that holds the colour chosen on the picker. Its getColor() result becomes selectColor
     * for the "free" choice.
     */
    private  CircleView colorSelector;
    /**
     * Shared between the worker thread that creates it and cancel(), which may run on the UI
     * thread, so cancel interrupts whichever task is current.
     */
    private  IEsptouchTask mEsptouchTask;
    /**
     * The running setup thread, or null. The thread clears this itself on exit, but only while it
     * is still the current one.
     */
    private SettingWifiThread mSettingWifiThread;

    /**
     * Shared by the five fixed swatches and the picker circle. Highlights are always cleared
     * first. A tap on the swatch already selected leaves everything cleared and returns without
     * sending anything. For example, red tapped once sends "D81E06"; red tapped again clears the
     * highlight, empties selectColor and sends nothing.
     */
    private View.OnClickListener colorListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearColorSelect();
            switch (view.getId()){
                case R.id.red_btn:
                    // Both selection fields are emptied before returning, so the next tap on this
                    // swatch counts as a fresh selection.
                    if(selectColorType.equals("red")){
                        selectColor = "";
                        selectColorType="";
                        return;
                    }
                    findViewById(R.id.red_btn).setBackgroundResource(R.drawable.semi_circle);
                    getImageView(R.id.red_img).setImageResource(R.drawable.ic_color_selected);
                    selectColor = "D81E06";
                    selectColorType="red";
                    break;
                case R.id.blue_btn:
                    if(selectColorType.equals("blue")){
                        selectColor = "";
                        selectColorType="";
                        return;
                    }
                    findViewById(R.id.blue_btn).setBackgroundResource(R.drawable.semi_circle);
                    getImageView(R.id.blue_img).setImageResource(R.drawable.ic_color_selected);
                    selectColor = "0080FF";
                    selectColorType="blue";
                    break;
                case R.id.yellow_btn:
                    if(selectColorType.equals("yellow")){
                        selectColor = "";
                        selectColorType="";
                        return;
                    }
                    findViewById(R.id.yellow_btn).setBackgroundResource(R.drawable.semi_circle);
                    getImageView(R.id.yellow_img).setImageResource(R.drawable.ic_color_selected);
                    selectColor = "FFE600";
                    selectColorType="yellow";
                    break;
                case R.id.green_btn:
                    if(selectColorType.equals("green")){
                        selectColor = "";
                        selectColorType="";
                        return;
                    }
                    findViewById(R.id.green_btn).setBackgroundResource(R.drawable.semi_circle);
                    getImageView(R.id.green_img).setImageResource(R.drawable.ic_color_selected);
                    selectColor = "1D953F";
                    selectColorType="green";
                    break;
                case R.id.purple_btn:
                    if(selectColorType.equals("purple")){
                        selectColor = "";
                        selectColorType="";
                        return;
                    }
                    findViewById(R.id.purple_btn).setBackgroundResource(R.drawable.semi_circle);
                    getImageView(R.id.purple_img).setImageResource(R.drawable.ic_color_selected);
                    selectColor = "D4237A";
                    selectColorType="purple";
                    break;
                // Sends whatever colour the picker last put into the circle, not a fixed value.
                case R.id.color_selector_btn:
                    if(selectColorType.equals("free")){
                        selectColor = "";
                        selectColorType="";
                        return;
                    }
                    findViewById(R.id.color_selector_btn).setBackgroundResource(R.drawable.semi_circle);
                    colorSelector.setImageResource(R.drawable.ic_color_selected);
                    selectColor = colorSelector.getColor();
                    selectColorType="free";
                    break;
                default:
                    break;
            }
            // Reached with an empty colour only through the default branch. When the local link is
            // up the colour goes over UDP with no dialog; otherwise the remote call shows progress
            // until it succeeds or fails.
            if(!TextUtil.isEmpty(selectColor) && canNearbyControl){
                mDeviceController.setLightColor(selectColor);
            }else if(!TextUtil.isEmpty(selectColor)){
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
     * Order matters: the layout is set before the receiver registers because onWifiChanged writes
     * to ap_name_edt. The device extra is read before init and initDevice, which need its name,
     * IP, pin and id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_c7);
        // Must exist before initDevice, whose first getStatus posts to it.
        mHandler = new Handler();
        registerBroadcastReceiver();
        device = getIntent().getParcelableExtra("data");
        init();
        initDevice();
    }



    /**
     * Listens for Wi-Fi network state changes. On Android P and later (as reported by
     * isSDKAtLeastP) it also listens for location provider changes, and both events lead to
     * onWifiChanged. The network-state broadcast is sticky, so the SSID field is usually filled
     * right after registration.
     */
    private void registerBroadcastReceiver(){
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if(isSDKAtLeastP()){
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        registerReceiver(mReceiver,filter);
        mReceiverRegistered = true;
    }

    /**
     * mDestroyed is set before anything else so that a remote status reply already in flight does
     * not post a new poll. The receiver, the setup thread, the local link and any pending poll are
     * then released before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        mDestroyed = true;
        if(mReceiverRegistered){
            unregisterReceiver(mReceiver);
        }
        if(mSettingWifiThread != null){
            mSettingWifiThread.cancel();
        }
        mDeviceController.disconnect();
        if(mStatusCallback != null){
            mHandler.removeCallbacks(mStatusCallback);
        }
        super.onDestroy();
    }

    /**
     * Wires every control. The *_container views are full-screen overlays that close when tapped
     * through onClick. The *_panel views inside them also get this listener but have no case in
     * onClick, so a tap on a panel is consumed there instead of reaching the container and closing
     * it.
     */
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
        // A long press opens the light overlay instead of toggling the light. Returning true stops
        // the ordinary click from also firing.
        findViewById(R.id.light_btn).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                findViewById(R.id.light_container).setVisibility(View.VISIBLE);
                return true;
            }
        });
        findViewById(R.id.set_time_btn).setOnClickListener(this);
        findViewById(R.id.network_btn).setOnClickListener(this);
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
        findViewById(R.id.mode_confirm_btn).setOnClickListener(this);
        findViewById(R.id.mode_btn).setOnClickListener(this);
        findViewById(R.id.mode_container).setOnClickListener(this);
        findViewById(R.id.network_confirm_btn).setOnClickListener(this);
        findViewById(R.id.user_guide_btn).setOnClickListener(this);
        findViewById(R.id.power_btn).setOnClickListener(this);
        findViewById(R.id.kids_lock_btn).setOnClickListener(this);
        findViewById(R.id.delete_btn).setOnClickListener(this);
        findViewById(R.id.mute_btn).setOnClickListener(this);
        findViewById(R.id.network_diagnose_btn).setOnClickListener(this);
        findViewById(R.id.light_brightness_panel).setOnClickListener(this);
        findViewById(R.id.light_brightness_container).setOnClickListener(this);
        findViewById(R.id.brightness_confirm_btn).setOnClickListener(this);
        findViewById(R.id.type_default_btn).setOnClickListener(this);
        findViewById(R.id.type_backup_btn).setOnClickListener(this);
        colorSelector = (CircleView)findViewById(R.id.color_selector);
        ColorPicker picker = (ColorPicker)findViewById(R.id.color_picker);
        // While the user drags, onColorSelecting only moves the selection to the picker circle.
        // onColorSelected, on release, does the same and then sends the colour. This way dragging
        // sends no stream of commands.
        picker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
            @Override
            public void onColorSelecting(int r, int g, int b) {
                clearColorSelect();
                int color = Color.rgb(r,g,b);
                colorSelector.setColor(color);
                findViewById(R.id.color_selector_btn).setBackgroundResource(R.drawable.semi_circle);
                colorSelector.setImageResource(R.drawable.ic_color_selected);
                // getColor() returns the colour as the string the device expects, and that string
                // is sent unchanged.
                selectColor = colorSelector.getColor();
                selectColorType="free";
            }

            @Override
            public void onColorSelected(int r, int g, int b) {
                clearColorSelect();
                int color = Color.rgb(r,g,b);
                colorSelector.setColor(color);
                findViewById(R.id.color_selector_btn).setBackgroundResource(R.drawable.semi_circle);
                colorSelector.setImageResource(R.drawable.ic_color_selected);
                selectColor = colorSelector.getColor();
                selectColorType="free";
                if(!TextUtil.isEmpty(selectColor) && canNearbyControl){
                    mDeviceController.setLightColor(selectColor);
                }else if(!TextUtil.isEmpty(selectColor)){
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
        speedRating = (RatingBar)findViewById(R.id.speed_rating);
        // fromUser filters out the setRating calls made by status parsing and by speed or mute
        // callbacks. The float rating is cast to int before sending, so a half star is dropped:
        // 2.5 becomes 2.
        speedRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if(fromUser && canNearbyControl){
                    mDeviceController.setSpeed((int)rating);
                }else if(fromUser){
                    showProgress();
                    mRemoteDeviceController.setSpeed((int)rating,new RemoteCommandListener() {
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
        findViewById(R.id.red_btn).setOnClickListener(colorListener);
        findViewById(R.id.blue_btn).setOnClickListener(colorListener);
        findViewById(R.id.yellow_btn).setOnClickListener(colorListener);
        findViewById(R.id.green_btn).setOnClickListener(colorListener);
        findViewById(R.id.purple_btn).setOnClickListener(colorListener);
        findViewById(R.id.color_selector_btn).setOnClickListener(colorListener);
    }

    private void clearColorSelect(){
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

    /**
     * The local UDP controller starts connecting with a timeout of 30 and reports through
     * mDeviceListener. Until onConnected fires, canNearbyControl stays false, so the first status
     * comes from the remote poll started here with no delay and a progress dialog.
     */
    private  void initDevice(){
        mDeviceController = new MultipleTaskController("udp", device.getIp(),com.lorredor.device.Constant.DEVICE_TYPE_C7);
        mDeviceController.setDeviceListener(mDeviceListener);
        mDeviceController.setTimeOut(30);
        mDeviceController.connect();
        // The type is passed as the string "DEVICE_TYPE_C7" here, while the local controller takes
        // a numeric constant.
        mRemoteDeviceController = new RemoteDeviceController(this,device.getDevicePin(),device.getId(),"DEVICE_TYPE_C7");
        getStatus(0,true);
    }

    /**
     * Schedules one remote status read after delay ms and drops any read still pending. Each
     * reply, success or failure, schedules the next read 5000 ms later without a dialog, unless
     * the local link is up or the activity is gone. For example, getStatus(0, true) shows progress
     * and reads at once, and every later read uses getStatus(5000, false).
     */
    private  void getStatus(int delay,final boolean showProgress){
        if(mStatusCallback != null){
            mHandler.removeCallbacks(mStatusCallback);
        }
        if(showProgress){
            showProgress();
        }
        mStatusCallback = new Runnable() {
            @Override
            public void run() {
                mRemoteDeviceController.getStatus(new RemoteCommandListener() {
                    @Override
                    public void onSuccess(String content) {
                        // Only the first poll in a chain shows a dialog, so only that one
                        // dismisses it.
                        if(showProgress) {
                            dismissProgress();
                        }
                        try {
                            // The reply text is turned into bytes with the platform default
                            // charset and parsed by the same code as local status. Any error while
                            // parsing is caught so that polling goes on.
                            handleDeviceStatus(content.getBytes());
                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                        // Clearing the field marks that no poll is pending before the next one is
                        // scheduled.
                        mStatusCallback = null;
                        if(!canNearbyControl && !mDestroyed) {
                            getStatus(5000,false);
                        }
                    }

                    @Override
                    public void onFailed(String reason) {
                        if(showProgress) {
                            dismissProgress();
                        }
                        mStatusCallback = null;
                        if(!canNearbyControl && !mDestroyed){
                            getStatus(5000,false);
                        }
                    }

                    @Override
                    public void onCanceled() {

                    }
                });
            }
        };
        mHandler.postDelayed(mStatusCallback,delay);
    }

    /**
     * Used after Wi-Fi setup has stored a new IP in device. The old link is closed before a fresh
     * controller with the same listener connects to the new address.
     */
    private  void reconnect(){
        mDeviceController.disconnect();
        mDeviceController = new MultipleTaskController("udp", device.getIp(),3);
        mDeviceController.setDeviceListener(mDeviceListener);
        mDeviceController.connect();
    }

    /**
     * Callbacks from the local controller. Success callbacks get values as character codes ('0' is
     * 48, '1' is 49) and redraw the matching control and its cached flag.
     */
    private  DeviceListener mDeviceListener = new DeviceListener() {
        @Override
        public void onOperationTimeOut(byte marker) {

        }

        @Override
        public void onOperationFailed(byte marker) {

        }

        // Local status goes through the same byte-offset parser as the remote reply.
        @Override
        public void onGetStatus(byte[] statusBytes) {
              handleDeviceStatus(statusBytes);
        }

        // Power on shows the running indicator and sets the button to its "off" image, since the
        // next press turns the device off.
        @Override
        public void onSetPowerSuccess(boolean isOn) {

            if (isOn) {
                getImageView(R.id.running_status_img).setVisibility(View.VISIBLE);
                getImageView(R.id.power_btn).setImageResource(R.drawable.ic_power_off);
                isPowerOn = true;
            } else {
                getImageView(R.id.running_status_img).setVisibility(View.INVISIBLE);
                getImageView(R.id.power_btn).setImageResource(R.drawable.ic_power_on);
                isPowerOn = false;
            }
        }

        @Override
        public void onSetMuteSuucess(boolean isOn) {
            // Mute on also forces the speed rating to 1, matching the status parser, where speed
            // '1' means muted.
            if (isOn) {
                speedRating.setRating(1);
                getImageView(R.id.mute_status_img).setImageResource(R.drawable.orange_mute_btn);
                isMute = true;
            } else {
                getImageView(R.id.mute_status_img).setImageResource(R.drawable.ic_mute_off);
                isMute = false;
            }
        }

        @Override
        public void onSetLockSuccess(boolean isOn) {
            if (isOn) {
                getImageView(R.id.lock_status_img).setVisibility(View.VISIBLE);
                getTextView(R.id.lock_status_txt).setText(R.string.kids_lock_on);
                isLocked = true;
            } else {
                getImageView(R.id.lock_status_img).setVisibility(View.INVISIBLE);
                getTextView(R.id.lock_status_txt).setText(R.string.kids_lock);
                isLocked = false;
            }
        }

        // isOn is compared with the characters '1' and '0'; any other value leaves the light
        // controls as they are. A brightness of -1 means none was reported. A colour string
        // starting with "49" is stored as the selection, one starting with "48" clears it, and any
        // other value changes nothing.
        @Override
        public void onSetLightSuccess(int isOn, int brightness, String color) {
            if(brightness != -1) {
                getTextView(R.id.light_brightness_txt).setText(Integer.toString(brightness));
                currentBrightness = brightness;
            }
            if(isOn == '1') {
                getImageView(R.id.light_img).setImageResource(R.drawable.orange_light_btn);
                getTextView(R.id.light_txt).setText(R.string.close_light);
                isLightOn = true;
            } else if(isOn == '0'){
                getImageView(R.id.light_img).setImageResource(R.drawable.ic_light_off);
                getTextView(R.id.light_txt).setText(R.string.open_light);
                isLightOn = false;
            }
            if(color.startsWith("49")){
                selectColor = color;
            }else  if(color.startsWith("48")){
                selectColor ="";
            }
        }
        // time is a character code, so subtracting 48 gives the index: '3' (51) gives 3 and shows
        // "04:00". Indexes below 0 or above 4 leave the label unchanged.
        @Override
        public void onSetTimerSuccess(int time) {
            byte timeFlag = (byte)(time - 48);
            String[] times = {"00:00","01:00","02:00","04:00","08:00"};
            if(timeFlag >= 0 && timeFlag < times.length) {
                getTextView(R.id.time_txt).setText(times[timeFlag]);
            }
        }

        // Mode characters start at '1', so subtracting 49 maps '1' to the first entry of
        // mode_list. An index outside the array throws, and the catch logs it and leaves the label
        // as it was.
        @Override
        public void onSetModeSuccess(int mode) {
            byte modeFlag = (byte)(mode - 49);
            try{
                getTextView(R.id.mode_txt).setText(getResources().getStringArray(R.array.mode_list)[modeFlag]);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // '0' means rating 0 and not muted, and '1' means rating 1 and muted. Any other digit is
        // turned into its number, so '3' gives three stars, unmuted.
        @Override
        public void onSetSpeedSuccess(int speed) {
            if(speed == '0'){
                speedRating.setRating(0);
                getImageView(R.id.mute_status_img).setImageResource(R.drawable.ic_mute_off);
                isMute = false;
            }else if(speed == '1'){
                speedRating.setRating(1);
                getImageView(R.id.mute_status_img).setImageResource(R.drawable.ic_mute_on);
                isMute = true;
            }else{
                float ratingValue = speed - 48;
                speedRating.setRating(ratingValue);
                getImageView(R.id.mute_status_img).setImageResource(R.drawable.ic_mute_off);
                isMute = false;
            }
        }

        // Losing the local link hands control back to the remote path, and remote polling resumes
        // 5000 ms later.
        @Override
        public void onDisconnected() {
                canNearbyControl = false;
                getStatus(5000,false);
                getImageView(R.id.connect_status_img).setVisibility(View.INVISIBLE);
        }

        // The local link now carries commands, so the pending remote poll is cancelled. Because
        // canNearbyControl is already true, a reply still in flight will not schedule another.
        @Override
        public void onConnected() {
              canNearbyControl = true;
              if(mStatusCallback != null){
                  mHandler.removeCallbacks(mStatusCallback);
              }
              getImageView(R.id.connect_status_img).setVisibility(View.VISIBLE);
        }

        @Override
        public void onConnectedFailed() {
              canNearbyControl = false;
        }

        @Override
        public void onGetDeviceName(String name) {

        }

        @Override
        public void onGetRawData(String data) {

        }


    };

    /**
     * Parses a fixed-layout ASCII status record. Records shorter than 34 bytes, or null, are
     * ignored. Byte 5 is power, 6 is lock, 8 is speed, 10–12 is the pm25 value, 24–26 and 28–30
     * are percentages, 31 is light, 32 is the timer index and 33 controls sj_status_img. Flags
     * count as on only when they equal '1' (49).
     */
    private void handleDeviceStatus(byte[] statusBytes){
        if(statusBytes == null || statusBytes.length < 34){
            return;
        }
        byte[] tmpData;
        if(statusBytes[5] == 49) {
            getImageView(R.id.running_status_img).setVisibility(View.VISIBLE);
            getImageView(R.id.power_btn).setImageResource(R.drawable.ic_power_off);
            isPowerOn = true;
        }else {
            getImageView(R.id.running_status_img).setVisibility(View.INVISIBLE);
            getImageView(R.id.power_btn).setImageResource(R.drawable.ic_power_on);
            isPowerOn = false;
        }
        if(statusBytes[6] == 49) {
            getImageView(R.id.lock_status_img).setVisibility(View.VISIBLE);
            getTextView(R.id.lock_status_txt).setText(R.string.kids_lock_on);
            isLocked = true;
        }else {
            getImageView(R.id.lock_status_img).setVisibility(View.INVISIBLE);
            getTextView(R.id.lock_status_txt).setText(R.string.kids_lock);
            isLocked = false;
        }
        // Speed uses the same encoding as onSetSpeedSuccess, but the muted icon here is
        // orange_mute_btn rather than ic_mute_on.
        byte speed = statusBytes[8];
        if(speed == '0'){
            speedRating.setRating(0);
            getImageView(R.id.mute_status_img).setImageResource(R.drawable.ic_mute_off);
            isMute = false;

        }else if(speed == '1'){
            speedRating.setRating(1);
            getImageView(R.id.mute_status_img).setImageResource(R.drawable.orange_mute_btn);
            isMute = true;
        }else{
            float ratingValue = speed - 48;
            speedRating.setRating(ratingValue);
            getImageView(R.id.mute_status_img).setImageResource(R.drawable.ic_mute_off);
            isMute = false;
        }
        // The value is three digits, and one leading '0' is dropped before display: "045" shows
        // "45", and "005" shows "05" but parses to 5.
        if(statusBytes[10] == '0'){
            tmpData = copy(statusBytes,11,13);
        }else{
            tmpData = copy(statusBytes,10,13);
        }
        String value = new String(tmpData);
        TextView statusTxt = getTextView(R.id.air_status_txt);
        getTextView(R.id.pm25_txt).setText(value);
        int valueNum;
        // A value that is not a number stops parsing here, so the percentages, light, timer and
        // byte 33 keep their previous display.
        try {
            valueNum = Integer.parseInt(value);
        }catch (NumberFormatException e){
            e.printStackTrace();
            return;
        }
        CircleProgress progressBar = (CircleProgress) findViewById(R.id.pm25_circle);
        // Bands, each upper limit included: up to 35, up to 75, up to 150, above 150. For example,
        // 80 falls in the third band, and the ring is drawn with 80 and 500 in that band's colour.
        if(valueNum <= 35){//excellent
            statusTxt.setBackgroundResource(R.drawable.air_orange_bg);
            statusTxt.setText(R.string.air_best);
            progressBar.setProgress(valueNum,500, getResources().getColor(R.color.air_best));
        }else if(valueNum <= 75){//good
            statusTxt.setBackgroundResource(R.drawable.air_good_bg);
            statusTxt.setText(R.string.air_good);
            progressBar.setProgress(valueNum,500,getResources().getColor(R.color.air_good));
        }else if(valueNum <= 150){//moderate
            statusTxt.setBackgroundResource(R.drawable.air_bad_bg);
            statusTxt.setText(R.string.air_bad);
            progressBar.setProgress(valueNum,500,getResources().getColor(R.color.air_bad));
        }else{//poor
            statusTxt.setBackgroundResource(R.drawable.air_worse_bg);
            statusTxt.setText(R.string.air_worse);
            progressBar.setProgress(valueNum,500,getResources().getColor(R.color.air_worse));
        }
        // water level, one to three digits
        if(statusBytes[24] == '0' && statusBytes[25] != '0'){
            //two digits
            tmpData = copy(statusBytes,25,27);
        }else if(statusBytes[24] == '0' && statusBytes[25] == '0'){
            //one digit
            tmpData = copy(statusBytes,26,27);
        } else{
            //three digits
            tmpData = copy(statusBytes,24,27);
        }
        // The digits chosen above are shown with a percent sign: "007" shows "7%", "050" shows
        // "50%" and "100" shows "100%".
        value = new String(tmpData);
        getTextView(R.id.shuiwei_txt).setText(value+"%");

        // Only one leading zero is checked here, so "008" shows "08%" and "100" shows "100%".
        if(statusBytes[28] == '0'){
            //two digits
            tmpData = copy(statusBytes,29,31);
        }else{
            //three digits
            tmpData = copy(statusBytes,28,31);
        }
        value = new String(tmpData);
        getTextView(R.id.lvxing_status_txt).setText(value+"%");
        // Same light rule as onSetLightSuccess, except that anything other than '1' counts as off.
        if(statusBytes[31] == '1') {
            getImageView(R.id.light_img).setImageResource(R.drawable.orange_light_btn);
            getTextView(R.id.light_txt).setText(R.string.close_light);
            isLightOn = true;
        }else {
            getImageView(R.id.light_img).setImageResource(R.drawable.ic_light_off);
            getTextView(R.id.light_txt).setText(R.string.open_light);
            isLightOn = false;
        }
        // The timer character becomes an index into the times resource: '2' selects entry 2. A
        // result outside the array leaves the label unchanged.
        byte timeFlag = (byte)(statusBytes[32] - 48);
        String[] times = getResources().getStringArray(R.array.times);
        if(timeFlag >= 0 && timeFlag < times.length) {
            getTextView(R.id.time_txt).setText(times[timeFlag]);
        }
        // Any value other than '1' hides the indicator.
        if(statusBytes[33]=='1'){
            findViewById(R.id.sj_status_img).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.sj_status_img).setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Copies the half-open range [start, end), so the result holds end − start bytes. The caller
     * must keep end within the array; here every call ends at 31 or lower, inside the 34-byte
     * minimum already checked.
     */
    private byte[] copy(byte[] bytes,int start ,int end){
        byte[] newData = new byte[end-start];
        for(int i = start;i < end;i++){
            newData[i-start] = bytes[i];
        }
        return newData;
    }
    /**
     * Toggle buttons choose the local or remote controller through canNearbyControl. Overlay
     * buttons only show or hide containers. Local commands update the screen later through
     * mDeviceListener, while remote ones redraw only where their onSuccess does.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.qcode_btn:
                findViewById(R.id.qcode_container).setVisibility(View.VISIBLE);
                // The QR code is built 200 ms after the container becomes visible. Its payload is
                // a JSON object with the device id and name.
                findViewById(R.id.qcode_container).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject dataJson = new JSONObject();
                        try {
                            dataJson.put(KEY_DEVICE_ID,device.getId());
                            dataJson.put(KEY_DEVICE_NAME,device.getName());
                            getTextView(R.id.device_name_txt).setText(device.getName());
                            genQcode(getImageView(R.id.qcode_img),TYPE_DEVICE,dataJson.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },200);
                break;
            case R.id.power_btn:
                if(canNearbyControl) {
                    // The cached flag picks the direction. The screen changes only when
                    // onSetPowerSuccess reports back.
                    if (isPowerOn) {
                        mDeviceController.powerOff();
                    } else {
                        mDeviceController.powerOn();
                    }
                }else{
                    showProgress();
                    mRemoteDeviceController.setPower(!isPowerOn, new RemoteCommandListener() {

                        @Override
                        public void onSuccess(String content) {
                            dismissProgress();
                            // Remote success flips the cached flag and redraws at once, without
                            // waiting for the next status poll.
                            isPowerOn = !isPowerOn;
                            if (isPowerOn) {
                                getImageView(R.id.running_status_img).setVisibility(View.VISIBLE);
                                getImageView(R.id.power_btn).setImageResource(R.drawable.ic_power_off);
                                isPowerOn = true;
                            } else {
                                getImageView(R.id.running_status_img).setVisibility(View.INVISIBLE);
                                getImageView(R.id.power_btn).setImageResource(R.drawable.ic_power_on);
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
            case R.id.mode_btn:
                findViewById(R.id.mode_container).setVisibility(View.VISIBLE);
                findViewById(R.id.menu_container).setVisibility(View.GONE);
                break;
            case R.id.light_btn:
                if(canNearbyControl){
                      if(isLightOn) {
                          mDeviceController.lightOff();
                      }else{
                          mDeviceController.lightOn();
                      }
                }else{
                    showProgress();
                    // Remote success only closes the dialog. The light icon is refreshed by the
                    // next status record.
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
                if(canNearbyControl){
                      if(isMute){
                          mDeviceController.muteOff();
                      }else{
                          mDeviceController.muteOn();
                      }
                }else{
                    showProgress();
                    mRemoteDeviceController.setMuted(!isMute, new RemoteCommandListener() {
                        @Override
                        public void onSuccess(String content) {
                            dismissProgress();
                            // Only the flag is flipped; the mute icon is redrawn by the next
                            // status record.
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
                View rightMenu = findViewById(R.id.menu_container);
                if(rightMenu.getVisibility() == View.VISIBLE){
                    rightMenu.setVisibility(View.GONE);
                }else{
                    rightMenu.setVisibility(View.VISIBLE);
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
                if(canNearbyControl){
                    if(isLocked) {
                        mDeviceController.childLockOff();
                    }else{
                        mDeviceController.childLockOn();
                    }
                }else{
                    showProgress();
                    mRemoteDeviceController.setLocked(!isLocked, new RemoteCommandListener() {
                        @Override
                        public void onSuccess(String content) {
                            dismissProgress();
                            // The flag is flipped and the lock indicator redrawn at once, as for
                            // power.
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
                // Compares the phone's current SSID, filled in by onWifiChanged, with the access
                // point recorded for the device. It shows one of three messages: no Wi-Fi, a
                // different network (the format string receives the device's AP name), or the same
                // network.
                String name = getTextFromView(R.id.ap_name_edt);
                if(TextUtil.isEmpty(name)){
                    showToast(getString(R.string.alert), getString(R.string.please_connect_wifi), new ToastDialog.OnOptionListener() {
                        @Override
                        public void onExit() {

                        }

                        @Override
                        public void OnConfirm() {

                        }
                    });
                }else if(!name.equals(device.getApName())){
                    String alert = getString(R.string.different_wifi);
                    alert = String.format(alert,device.getApName());
                    showToast(getString(R.string.alert), alert, new ToastDialog.OnOptionListener() {
                        @Override
                        public void onExit() {

                        }

                        @Override
                        public void OnConfirm() {

                        }
                    });
                }else{
                    showToast(getString(R.string.alert), getString(R.string.cant_find_wifi_problem), new ToastDialog.OnOptionListener() {
                        @Override
                        public void onExit() {

                        }

                        @Override
                        public void OnConfirm() {

                        }
                    });
                }
                break;
            case R.id.delete_btn:
                // Deletion runs only after the user confirms in the dialog.
                showToast(getString(R.string.alert), getString(R.string.delete_device_alert), new ToastDialog.OnOptionListener() {
                    @Override
                    public void onExit() {

                    }

                    @Override
                    public void OnConfirm() {
                        deleteDevice();
                    }
                });
                break;
            case R.id.user_guide_btn:
                jumpToUserGuide();
                break;
            case R.id.brightness_confirm_btn:
                findViewById(R.id.light_brightness_container).setVisibility(View.GONE);
                break;
            case R.id.time_confirm_btn:
                // Locally the picker value is sent as an int; remotely it is sent as its decimal
                // string. The overlay closes at once in both cases, without waiting for the
                // result.
                NumberPickerView timePickerView = (NumberPickerView)findViewById(R.id.picker_hour);
                if(canNearbyControl){
                    mDeviceController.setTimer(timePickerView.getValue());
                }else{
                    showProgress();
                    int time = timePickerView.getValue();
                    mRemoteDeviceController.setTimeCount(Integer.toString(time), new RemoteCommandListener() {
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
            // Taps on an overlay backdrop close that overlay. Taps on the panel inside it are
            // consumed by the panel's own listener.
            case R.id.light_container:
            case R.id.time_container:
            case R.id.network_container:
            case R.id.device_name_container:
                view.setVisibility(View.GONE);
                break;
            case R.id.light_confirm_btn:
                findViewById(R.id.light_container).setVisibility(View.GONE);
                break;
            // The same button starts and cancels setup. An empty SSID or password is rejected
            // first. If setup is running, the thread and its task are interrupted and the form is
            // restored. Otherwise the loading view is shown, the button changes to "cancel" and a
            // new SettingWifiThread starts.
            case R.id.network_confirm_btn:
                String ssid = getTextFromView(R.id.ap_name_edt);
                String password = getTextFromView(R.id.ap_password_edt);
                if(TextUtil.isEmpty(ssid)){
                    showToast(getString(R.string.ap_name_hint));
                }else if(TextUtil.isEmpty(password)){
                    showToast(getString(R.string.ap_password_hint));
                }else if(isConfiguring){
                    if(mSettingWifiThread != null) {
                        mSettingWifiThread.cancel();
                        mSettingWifiThread = null;
                    }
                    isConfiguring = false;
                    findViewById(R.id.loading_panel).setVisibility(View.GONE);
                    findViewById(R.id.device_info_panel).setVisibility(View.VISIBLE);
                    // Clearing the animation stops the loading spinner that was started when setup
                    // began.
                    getImageView(R.id.loadding).setAnimation(null);
                    getTextView(R.id.network_confirm_btn).setText(R.string.confirm);
                }else{
                    isConfiguring = true;
                    findViewById(R.id.loading_panel).setVisibility(View.VISIBLE);
                    findViewById(R.id.device_info_panel).setVisibility(View.GONE);
                    getTextView(R.id.alert_txt).setText(R.string.setting_wifi);
                    Animation loadDialogAnimation = AnimationUtils.loadAnimation(this,R.anim.loading_dialog_progressbar);
                    getImageView(R.id.loadding).setAnimation(loadDialogAnimation);
                    getTextView(R.id.network_confirm_btn).setText(R.string.cancel);
                    // Takes the bssid captured by the receiver at this moment and the connectType
                    // chosen so far.
                    mSettingWifiThread = new SettingWifiThread(ssid,bssid,password);
                    mSettingWifiThread.start();
                }
                break;
            case R.id.type_default_btn:
                getTextView(R.id.type_default_btn).setTextColor(getResources().getColor(R.color.theme_color));
                getTextView(R.id.type_default_btn).setBackgroundResource(R.drawable.type_select_bg);
                getTextView(R.id.type_backup_btn).setTextColor(getResources().getColor(R.color.black));
                getTextView(R.id.type_backup_btn).setBackgroundResource(R.drawable.type_unselected_bg);
                // connectType "DEFAULT" makes SettingWifiThread call setPackageBroadcast(false).
                connectType = "DEFAULT";
                break;
            case R.id.type_backup_btn:
                getTextView(R.id.type_backup_btn).setTextColor(getResources().getColor(R.color.theme_color));
                getTextView(R.id.type_backup_btn).setBackgroundResource(R.drawable.type_select_bg);
                getTextView(R.id.type_default_btn).setTextColor(getResources().getColor(R.color.black));
                getTextView(R.id.type_default_btn).setBackgroundResource(R.drawable.type_unselected_bg);
                // connectType "BACKUP" makes SettingWifiThread call setPackageBroadcast(true).
                connectType = "BACKUP";
                break;
            case R.id.mode_container:
                findViewById(R.id.mode_container).setVisibility(View.GONE);
                break;
            case  R.id.mode_confirm_btn:
                // Sent raw to the local controller or as an int to the remote one, and the overlay
                // closes right away in both cases.
                NumberPickerView pickerView = (NumberPickerView)findViewById(R.id.picker_mode);
                if(canNearbyControl){
                    mDeviceController.setMode(pickerView.getValue());
                }else{
                    showProgress();
                    int mode = pickerView.getValue();
                    mRemoteDeviceController.setMode(mode, new RemoteCommandListener() {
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
                findViewById(R.id.mode_container).setVisibility(View.GONE);
                break;
            case R.id.qcode_container:
                findViewById(R.id.qcode_container).setVisibility(View.GONE);
                break;
            case R.id.device_name_confirm_btn:
                String deviceName = getTextFromView(R.id.device_name_edt);
                // An empty name is rejected with a hint, and the overlay stays open so the user
                // can correct it.
                if(TextUtil.isEmpty(deviceName)){
                    showToast(getString(R.string.device_name_hint));
                }else{
                    findViewById(R.id.device_name_container).setVisibility(View.GONE);
                    updateDeviceName(deviceName);
                }
                break;
        }
    }

    /**
     * Passes the device id and the admin flag to DeviceUserActivity under the "data" and "extra"
     * keys.
     */
    private void jumpToDeviceUser(){
        Intent intent = new Intent();
        intent.setClass(this,DeviceUserActivity.class);
        intent.putExtra("data",device.getId());
        intent.putExtra("extra",device.isAdmin());
        startActivity(intent);
    }

    /**
     * Opens the C7 guide text with the device type tag and closes the side menu.
     */
    private  void jumpToUserGuide(){
        Intent i = new Intent();
        i.putExtra("data",getString(R.string.c7_user_guide));
        i.putExtra("extra","DEVICE_TYPE_C7");
        i.setClass(C7DeviceActivity.this,UserGuideActivity.class);
        startActivity(i);
        findViewById(R.id.menu_container).setVisibility(View.GONE);
    }

    /**
     * Posts the device id and the current user id. A response whose code differs from
     * RET_CODE_SUCCESS shows the server's msg. Success sets RESULT_OK and closes the screen. A
     * reply that is not valid JSON is only logged, after the dialog has already been dismissed.
     */
    private void deleteDevice() {
        XHttpClient client = new XHttpClient(UrlAddress.DELETE_DEVICE_URL,this);
        client.putParam("deviceid",device.getId());
        client.putParam("sysuserid",mUserManager.getUserData().getId());
        showProgress();
        client.request(XHttpClient.TYPE_POST, new TextCallback() {
            @Override
            public void onSuccess(String data) {
                dismissProgress();
                try {
                    JSONObject dataJsonObject = new JSONObject(data);
                    if(dataJsonObject.getInt("code") != Constant.RET_CODE_SUCCESS){
                        showToast(dataJsonObject.getString("msg"));
                    }else{
                        showToast(getString(R.string.delete_device_success));
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(String data) {
                dismissProgress();
            }
        });
    }

    /**
     * Same request pattern as deleteDevice, but success keeps the screen open. It updates the
     * title and sets RESULT_OK so the caller sees that something changed.
     */
    private void updateDeviceName(final String deviceName) {
        XHttpClient client = new XHttpClient(UrlAddress.UPDATE_DEVICE_URL,this);
        client.putParam("deviceid",device.getId());
        client.putParam("devicename",deviceName);
        client.putParam("sysuserid",mUserManager.getUserData().getId());
        showProgress();
        client.request(XHttpClient.TYPE_POST, new TextCallback() {
            @Override
            public void onSuccess(String data) {
                dismissProgress();
                try {
                    JSONObject dataJsonObject = new JSONObject(data);
                    if(dataJsonObject.getInt("code") != Constant.RET_CODE_SUCCESS){
                        showToast(dataJsonObject.getString("msg"));
                    }else{
                        showToast(getString(R.string.update_device_success));
                        setTitle(deviceName);
                        setResult(RESULT_OK);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(String data) {
                dismissProgress();
            }
        });
    }

    /**
     * Called on the UI thread after ESP-Touch succeeds, with the BSSID the device reported used as
     * its MAC. Success saves the new IP in device and rebuilds the local link with reconnect. A
     * non-success code and a network error both restore the form and clear isConfiguring.
     */
    private void updateDeviceWifi(String deviceMac,final String deviceIp) {
        XHttpClient client = new XHttpClient(UrlAddress.UPDATE_DEVICE_BYMAC_URL,this);
        client.putParam("devicemac",deviceMac);
        client.putParam("deviceip",deviceIp);
        client.request(XHttpClient.TYPE_POST, new TextCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject dataJsonObject = new JSONObject(data);
                    if(dataJsonObject.getInt("code") != Constant.RET_CODE_SUCCESS){
                        findViewById(R.id.loading_panel).setVisibility(View.GONE);
                        findViewById(R.id.device_info_panel).setVisibility(View.VISIBLE);
                        showToast(dataJsonObject.getString("msg"));
                        isConfiguring = false;
                        getTextView(R.id.network_confirm_btn).setText(R.string.confirm);
                    }else{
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
            public void onError(String data) {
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
     * The ESP-Touch listener may be called off the main thread, so the toast is posted to the UI
     * thread.
     */
    private void onEsptoucResultAddedPerform(final IEsptouchResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(getString(R.string.set_device_wifi_success));

            }
        });
    }


    /**
     * Called by the task each time a device answers, before executeForResults returns.
     */
    private  IEsptouchListener esptouchListener = new IEsptouchListener() {
        @Override
        public void onEsptouchResultAdded(IEsptouchResult result) {
            onEsptoucResultAddedPerform(result);
        }
    };

    /**
     * Runs the blocking ESP-Touch exchange off the UI thread. Every screen change it makes goes
     * through runOnUiThread.
     */
    private class SettingWifiThread extends Thread {
        private  String apBssid;
        private  String apSsid;
        private  String apPassword;

        public  SettingWifiThread(String ssid,String bssid,String password){
            apBssid = bssid;
            apSsid = ssid;
            apPassword = password;

        }

        /**
         * Interrupts both the thread and the task, so a blocked executeForResults returns with a
         * result marked cancelled.
         */
        public void cancel(){
            interrupt();
            if(mEsptouchTask != null){
                mEsptouchTask.interrupt();
            }
        }

        @Override
        public void run(){
            try {
                // The task is created inside run, so mEsptouchTask stays null until the thread
                // starts. cancel() checks for that.
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, C7DeviceActivity.this);
                if(connectType.equals("DEFAULT")){
                    mEsptouchTask.setPackageBroadcast(false);
                }else{
                    mEsptouchTask.setPackageBroadcast(true);
                }

                mEsptouchTask.setEsptouchListener(esptouchListener);
                // Asks for one device and blocks until it answers or the task gives up. Only the
                // first result is looked at.
                List<IEsptouchResult> resultList = mEsptouchTask.executeForResults(1);
                final IEsptouchResult firstResult = resultList.get(0);

                // A cancelled result shows nothing, because the cancel path in onClick has already
                // restored the form.
                if (!firstResult.isCancelled()) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(firstResult.isSuc()){
                                getTextView(R.id.alert_txt).setText(getString(R.string.update_network_in_server));
                                // The device's reported address is sent to the server, and
                                // updateDeviceWifi finishes the flow.
                                updateDeviceWifi(firstResult.getBssid(),firstResult.getInetAddress().getHostAddress());
                            }else{
                                getTextView(R.id.alert_txt).setText(getString(R.string.set_device_wifi_failed));
                            }
                        }
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getTextView(R.id.alert_txt).setText(getString(R.string.set_device_wifi_failed));
                    }
                });
            }
            // The reference is cleared only if no newer thread replaced this one, which can happen
            // after a cancel followed by a restart.
            if(mSettingWifiThread == this){
                mSettingWifiThread = null;
            }
        }
    }


    /**
     * Both broadcasts end in onWifiChanged with the current WifiInfo.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null){
                return;
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            assert wifiManager != null;
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                WifiInfo info;
                // The network-state broadcast may not carry WifiInfo, so
                // WifiManager.getConnectionInfo is used instead.
                if(intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
                    info = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                }else{
                    info = wifiManager.getConnectionInfo();
                }
                onWifiChanged(info);
            }else if(action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)){
                WifiInfo info = wifiManager.getConnectionInfo();
                onWifiChanged(info);
            }
        }
    };

    /**
     * Counts Wi-Fi as connected only when there is a WifiInfo, its network id is not −1 and its
     * SSID is not "<unknown ssid>", the value Android reports when the name cannot be read. Quotes
     * around the SSID are removed: "\"MyAP\"" becomes MyAP. When not connected, both the field and
     * bssid are emptied.
     */
    private void onWifiChanged(WifiInfo info) {
        boolean isWifiConnected;
        if (info == null) {
            isWifiConnected = false;
        } else {
            int netId = info.getNetworkId();
            if (netId == -1) {
                isWifiConnected = false;
            } else {
                isWifiConnected = !"<unknown ssid>".equals(info.getSSID());
            }
        }
        if (isWifiConnected) {
            String ssid = info.getSSID();
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            getTextView(R.id.ap_name_edt).setText(ssid);
            bssid = info.getBSSID();
        }else{
            getTextView(R.id.ap_name_edt).setText("");
            bssid = "";
        }
    }

}
