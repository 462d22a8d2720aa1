/*
 * Drives MainActivity under Robolectric against a server reached through Stand. Each test signs in
 * through Stand.signIn and seeds or clears that user's devices over the device API. It then opens
 * the activity and checks the device list, the side drawer, the Wi-Fi provisioning panel or the
 * QR-code apply flow. Every activity opened through open has its controller recorded, so close can
 * tear them all down and clear the esptouch properties the provisioning tests set. The view
 * helpers read through the field main, so openMain must run before any of them. Server replies
 * arrive asynchronously, so assertions on loaded data wait through Stand.waitFor.
 */
package com.lorredor.kqjsq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradatec.adapter.DeviceAdapter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorredor.model.Device;
import com.lorredor.user.User;
import com.zxing.activity.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	/**
	 * The Robolectric application, used here for string resources, system services, shared
	 * preferences and broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers of every activity opened through open, kept so close can pause, stop and destroy
	 * each one after the test.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	private User user;
	private MainActivity main;

	/**
	 * Runs after every test. It clears the provisioning properties so a later test does not
	 * inherit the device address or timeout an earlier one set.
	 */
	@After
	public void close() {
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		System.clearProperty("esptouch.device");
		System.clearProperty("esptouch.timeout");
	}

	/**
	 * setup takes the activity through create, start and resume before it is returned, so its
	 * views exist and its first requests have been started.
	 */
	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	private void openMain() {
		main = open(MainActivity.class, null);
	}

	/**
	 * Posts the add request, then reads the user's devices back and returns the id of the last
	 * entry, which relies on the server listing the new device last. For example, type "S9" gives
	 * devicetype "DEVICE_TYPE_S9" and devicepin "S9PIN". The IP and Wi-Fi name are fixed, and the
	 * first test asserts on both.
	 */
	private String addDevice(String type, String name, String mac) {
		Stand.post("/api/device/adddevice/", "sysuserid", user.getId(), "devicetype", "DEVICE_TYPE_" + type, "devicename", name,
				"devicemac", mac, "deviceip", "10.211.77.99", "wifiname", "HomeNet", "wifipwd", "secret88", "devicepin", type + "PIN");
		return myDevices().optJSONObject(myDevices().length() - 1).optString("deviceid");
	}

	private void deleteDevice(String id) {
		Stand.post("/api/device/deletedevice/", "deviceid", id, "sysuserid", user.getId());
	}

	/**
	 * optJSONArray yields null when the reply has no "data" array.
	 */
	private JSONArray myDevices() {
		return Stand.post("/api/device/getmydevice/", "sysuserid", user.getId()).optJSONArray("data");
	}

	/**
	 * Reads the list once, then deletes each device by id. The finally blocks use it so a failing
	 * test leaves no devices behind.
	 */
	private void deleteMyDevices() {
		JSONArray mine = myDevices();
		for (int i = 0; i < mine.length(); i++) {
			deleteDevice(mine.optJSONObject(i).optString("deviceid"));
		}
	}

	/**
	 * "ee" plus the new phone number without its first digit, so each call gives a different value
	 * as long as Stand.newPhone does.
	 */
	private static String mac() {
		return "ee" + Stand.newPhone().substring(1);
	}

	/**
	 * The plain ListView inside the pull-to-refresh wrapper. Click positions on it count the
	 * refresh header as position 0.
	 */
	private ListView list() {
		return ((PullToRefreshListView) main.findViewById(R.id.device_list)).getRefreshableView();
	}

	/**
	 * The activity's own adapter, unwrapped from HeaderViewListAdapter, so its position 0 is list
	 * position 1.
	 */
	private DeviceAdapter rows() {
		return (DeviceAdapter) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private Device row(int position) {
		return (Device) rows().getItem(position);
	}

	private void click(int id) {
		main.findViewById(id).performClick();
	}

	private void type(int id, String text) {
		((TextView) main.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void confirmDialog(boolean confirm) {
		ShadowDialog.getLatestDialog().findViewById(confirm ? R.id.confirm_btn : R.id.exit_btn).performClick();
	}

	/**
	 * Builds a fresh row view and clicks its delete button, which depends on getView attaching the
	 * listener. It then answers the confirm dialog that opens.
	 */
	private void deleteRow(int position, boolean confirm) {
		rows().getView(position, null, list()).findViewById(R.id.delete_btn).performClick();
		confirmDialog(confirm);
	}

	/**
	 * Synthesises a pull-down gesture: down at y 20, then 19 moves in 20-pixel steps from 40 to
	 * 400, then up at 400. That is a 380-pixel drag whose event times run from t to t + 500.
	 */
	private void pullDown() {
		View v = main.findViewById(R.id.device_list);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 400; y += 20) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	private static void waitForToast(String text) {
		Stand.waitFor(() -> ShadowToast.showedToast(text));
	}

	@Test
	public void myDevicesOpenByTypeAndReloadOnPull() {
		user = Stand.signIn();
		addDevice("S9", "Hall", mac());
		addDevice("C7", "Bedroom", mac());
		String c9 = addDevice("C9", "Study", mac());
		openMain();
		Stand.waitFor(() -> rows().getCount() == 3);
		assertFalse(shown(R.id.no_data_panel));
		View first = rows().getView(0, null, list());
		assertEquals("Hall", ((TextView) first.findViewById(R.id.name_txt)).getText().toString());
		assertEquals("HomeNet", ((TextView) first.findViewById(R.id.address_txt)).getText().toString());
		assertTrue(first.findViewById(R.id.admin_img).getVisibility() == View.VISIBLE);
		Class<?>[] screens = { S9DeviceActivity.class, C7DeviceActivity.class, C9DeviceActivity.class };
		for (int i = 0; i < 3; i++) {
			// Position i + 1 skips the refresh header and so opens row i. Each tap must start the
			// matching device screen for a result, carrying the Device as the "data" extra.
			list().performItemClick(null, i + 1, 0);
			ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
			assertEquals(MainActivity.REQUEST_CODE_DEVICE, started.requestCode);
			Device device = started.intent.getParcelableExtra("data");
			assertEquals(row(i).getName(), device.getName());
			assertEquals("10.211.77.99", device.getIp());
			assertEquals(row(i).getDevicePin(), device.getDevicePin());
		}
		// The device is added after the list has loaded, so only the pull reload makes it appear,
		// as row 3.
		String kitchen = addDevice("C9", "Kitchen", mac());
		pullDown();
		Stand.waitFor(() -> rows().getCount() == 4 && row(3).getName().equals("Kitchen"));
		deleteDevice(kitchen);
		deleteDevice(c9);
		// Returning RESULT_OK from a device screen must reload the list. The two devices deleted
		// on the server leave 2 rows.
		shadowOf(main).receiveResult(new Intent(main, C9DeviceActivity.class), Activity.RESULT_OK, null);
		Stand.waitFor(() -> rows().getCount() == 2);
	}

	@Test
	public void deleteDeviceAfterTheConfirmDialog() {
		user = Stand.signIn();
		addDevice("S9", "Hall", mac());
		addDevice("C7", "Bedroom", mac());
		openMain();
		Stand.waitFor(() -> rows().getCount() == 2);
		// Dismissing the dialog must leave both rows. Only the second, confirmed call deletes
		// Hall.
		deleteRow(0, false);
		deleteRow(0, true);
		waitForToast(app.getString(R.string.delete_device_success));
		Stand.waitFor(() -> rows().getCount() == 1);
		assertEquals("Bedroom", row(0).getName());
		assertEquals(1, myDevices().length());
		// Bedroom is removed on the server first, so the confirmed delete in the app gets the
		// server's refusal as a toast instead of a reload.
		deleteDevice(row(0).getId());
		deleteRow(0, true);
		waitForToast("设备不存在");
		assertEquals("the list is not reloaded on a refusal", 1, rows().getCount());
		pullDown();
		Stand.waitFor(() -> rows().getCount() == 0 && shown(R.id.no_data_panel));
		// Changes the signed-in user's id so the next reload is sent for an id the server does not
		// know, and its refusal message is shown.
		user.setId("no-such-user");
		pullDown();
		waitForToast("用户不存在");
	}

	@Test
	public void drawerShowsTheUserAndOpensItsScreens() {
		user = Stand.signIn();
		user.setAvatar("/files/notice.png");
		// External storage is mounted before the activity opens. The avatar load is then expected
		// to give a 64-pixel-wide bitmap.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openMain();
		assertEquals(user.getNickName(), text(R.id.nickname_txt));
		ImageView avatar = (ImageView) main.findViewById(R.id.avatar_img);
		Stand.waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 64);
		click(R.id.left_btn);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer);
		// Each poll idles the main looper by 50 ms and steps the drawer's scroll, advancing the
		// open animation until the drawer reports open.
		Stand.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawer.computeScroll();
			return drawer.isDrawerOpen(Gravity.START);
		});
		// entries[i] must open screens[i]. The drawer stays open between clicks, so every entry
		// can be clicked in turn.
		int[] entries = { R.id.userinfo_panel, R.id.file_manage_btn, R.id.collection_btn, R.id.device_message_btn,
				R.id.system_message_btn, R.id.setting_btn, R.id.faq_btn, R.id.feedback_btn };
		Class<?>[] screens = { UserinfoActivity.class, FileManageActivity.class, CollectionActivity.class,
				DeviceMessageActivity.class, SystemMessageActivity.class, SettingActivity.class, FaqActivity.class,
				FeedbackActivity.class };
		for (int i = 0; i < entries.length; i++) {
			click(entries[i]);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// A confirmed logout starts LoginActivity, finishes main and leaves an empty string as the
		// stored password.
		click(R.id.logout_btn);
		confirmDialog(true);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals("", app.getSharedPreferences("user_peference", Context.MODE_PRIVATE).getString("password", null));
	}

	/**
	 * Fakes a connection to "HomeNet" in the shadow WifiManager and broadcasts a network state
	 * change. It waits until the activity has copied the SSID into the AP name field.
	 */
	private void joinWifi() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
		shadowOf(info).setNetworkId(1);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		Stand.waitFor(() -> text(R.id.ap_name_edt).equals("HomeNet"));
	}

	/**
	 * right_btn opens the menu, and add_device_btn swaps it for the add-device form. The type
	 * button is chosen before the name and password are typed.
	 */
	private void openAddPanel(int typeButton, String name, String password) {
		click(R.id.right_btn);
		click(R.id.add_device_btn);
		assertTrue(shown(R.id.add_device_container) && !shown(R.id.menu_container));
		click(typeButton);
		type(R.id.device_name_edt, name);
		type(R.id.ap_password_edt, password);
	}

	@Test
	public void addDeviceByWifiProvisioning() throws Exception {
		user = Stand.signIn();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The esptouch.device property supplies the address the provisioning step reports. The
		// resulting device row is asserted below.
		System.setProperty("esptouch.device", "10.211.77.13");
		// With location permission granted, opening main starts LocationService. The test creates
		// that service itself and feeds it a GPS fix of 31.25, 121.5 before confirming, so the add
		// request can carry those coordinates.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		openMain();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(LocationService.class, service).create();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.25);
		here.setLongitude(121.5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		joinWifi();
		openAddPanel(R.id.type_c9_btn, "Study", "secret88");
		click(R.id.device_confirm_btn);
		assertEquals(app.getString(R.string.setting_wifi), text(R.id.alert_txt));
		try {
			waitForToast(app.getString(R.string.create_device_success));
			assertTrue(ShadowToast.showedToast(app.getString(R.string.set_device_wifi_success)));
			assertFalse(shown(R.id.add_device_container));
			Stand.waitFor(() -> rows().getCount() == 1);
		} finally {
			// The devices are removed on the server in finally. The adapter keeps its loaded row,
			// so row(0) can still be read afterwards.
			deleteMyDevices();
		}
		Device d = row(0);
		assertEquals("Study C9 10.211.77.13 5ccf7f4d7713 C90013 HomeNet",
				d.getName() + " " + d.getType() + " " + d.getIp() + " " + ReflectionHelpers.getField(d, "mac") + " " + d.getDevicePin() + " " + d.getApName());
		// Collects every line of the log files that holds "devicemac", which is the logged add
		// request. It checks that the coordinates and the Wi-Fi password were sent.
		String sent = "";
		for (File f : new File(Environment.getExternalStorageDirectory(), "com.lorredor.kqjhq/log").listFiles()) {
			for (String line : Files.readAllLines(f.toPath())) {
				sent += line.contains("\"devicemac\"") ? line : "";
			}
		}
		assertTrue(sent, sent.contains("\"latitude\":31.25") && sent.contains("\"longitude\":121.5") && sent.contains("\"wifipwd\":\"secret88\""));
	}

	@Test
	public void addDeviceRefusalsAndCancel() {
		user = Stand.signIn();
		openMain();
		// Each confirm with one empty field must show that field's hint, in the order name, AP
		// name, password, without starting the loading panel.
		openAddPanel(R.id.type_s9_btn, "", "");
		click(R.id.device_confirm_btn);
		assertEquals(app.getString(R.string.device_name_hint), ShadowToast.getTextOfLatestToast());
		type(R.id.device_name_edt, "Hall");
		click(R.id.device_confirm_btn);
		assertEquals(app.getString(R.string.ap_name_hint), ShadowToast.getTextOfLatestToast());
		type(R.id.ap_name_edt, "HomeNet");
		click(R.id.device_confirm_btn);
		assertEquals(app.getString(R.string.ap_password_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(shown(R.id.loading_panel));
		type(R.id.ap_password_edt, "secret88");
		System.setProperty("esptouch.device", "127.0.0.1");
		click(R.id.device_confirm_btn);
		assertEquals(app.getString(R.string.cancel), text(R.id.device_confirm_btn));
		assertTrue(shown(R.id.loading_panel));
		// Waits for the task to exist so the cancel click below reaches a provisioning run that
		// has already started.
		Stand.waitFor(() -> ReflectionHelpers.getField(main, "mEsptouchTask") != null);
		Thread cancelled = ReflectionHelpers.getField(main, "mSettingWifiThread");
		click(R.id.device_confirm_btn);
		assertEquals(app.getString(R.string.confirm), text(R.id.device_confirm_btn));
		assertTrue(shown(R.id.device_info_panel) && !shown(R.id.loading_panel));
		// a new setup at once: the cancelled thread, ending later, leaves the new one in place
		System.setProperty("esptouch.timeout", "3");
		click(R.id.device_confirm_btn);
		Thread unanswered = ReflectionHelpers.getField(main, "mSettingWifiThread");
		// The cancelled thread ends after the new run has begun, and the activity must still hold
		// the new thread, not clear or replace it.
		Stand.waitFor(() -> !cancelled.isAlive());
		assertTrue(unanswered != cancelled && ReflectionHelpers.getField(main, "mSettingWifiThread") == unanswered);
		Stand.waitFor(() -> !unanswered.isAlive() && text(R.id.alert_txt).equals(app.getString(R.string.set_device_wifi_failed)));
		click(R.id.device_confirm_btn);
		// Registers a device directly under the address the next provisioning reports, so adding
		// it again must be refused with the server's duplicate message, and the form must return
		// to the info panel.
		Stand.post("/api/device/adddevice/", "sysuserid", user.getId(), "devicetype", "DEVICE_TYPE_S9", "devicename", "Old",
				"devicemac", "5ccf7f4d7711", "deviceip", "10.211.77.11", "wifiname", "HomeNet", "wifipwd", "x", "devicepin", "S90011");
		try {
			System.setProperty("esptouch.device", "10.211.77.11");
			click(R.id.device_confirm_btn);
			waitForToast("该设备已被添加，请扫描设备二维码申请使用");
			assertTrue(shown(R.id.device_info_panel) && !shown(R.id.loading_panel) && !shown(R.id.add_device_container));
		} finally {
			deleteMyDevices();
		}
	}

	@Test
	public void applyForASharedDeviceByQrCode() throws Exception {
		user = Stand.signIn();
		// The first user adds and owns the device. The second signIn makes the applicant the
		// current user.
		String id = addDevice("S9", "Hall", mac());
		String owner = user.getId();
		user = Stand.signIn();
		JSONObject content = new JSONObject().put("deviceId", id).put("deviceName", "Hall");
		// The payload is a JSON object of type "device" whose content is itself a JSON string with
		// the device id and name. It is drawn as a 300 by 300 image, with set modules black (0)
		// and the rest white (0xffffff).
		BitMatrix m = new QRCodeWriter().encode(new JSONObject().put("type", "device").put("content", content.toString()).toString(),
				BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage png = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 300; x++) {
			for (int y = 0; y < 300; y++) {
				png.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
			}
		}
		File file = File.createTempFile("device", ".png");
		ImageIO.write(png, "png", file);
		// The PNG path is handed to CaptureActivity through the capture.image property. Its result
		// intent is then fed back to main.
		System.setProperty("capture.image", file.getPath());
		openMain();
		click(R.id.right_btn);
		click(R.id.saoyisao_btn);
		assertFalse(shown(R.id.menu_container));
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		CaptureActivity capture = open(CaptureActivity.class, scan.intent);
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		Intent apply = shadowOf(main).getNextStartedActivity();
		AddDeviceActivity add = open(AddDeviceActivity.class, apply);
		assertEquals("Hall", ((TextView) add.findViewById(R.id.device_name_txt)).getText().toString());
		add.findViewById(R.id.confirm_btn).performClick();
		waitForToast(app.getString(R.string.post_use_device_success));
		assertTrue(add.isFinishing());
		JSONArray members = Stand.post("/api/device/getuserdevice/", "deviceid", id).getJSONArray("data");
		// The applicant becomes the second member with isadmin 2.
		assertEquals(user.getId() + " 2", members.getJSONObject(1).getString("sysuserid") + " " + members.getJSONObject(1).getInt("isadmin"));
		add = open(AddDeviceActivity.class, apply);
		add.findViewById(R.id.confirm_btn).performClick();
		// A second application from the same user is refused with the server's message, and the
		// screen stays open.
		waitForToast("您已申请或已绑定此设备");
		assertFalse(add.isFinishing());
		shadowOf(main).clearNextStartedActivities();
		// A code of another type and a plain string both must show qrcode_error and start nothing.
		// The toast reset keeps the second check from seeing the first toast.
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "{\"type\":\"url\",\"content\":\"x\"}"));
		assertNull("a code that is not a device opens nothing", shadowOf(main).getNextStartedActivity());
		assertEquals(app.getString(R.string.qrcode_error), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "hello"));
		assertEquals(app.getString(R.string.qrcode_error), ShadowToast.getTextOfLatestToast());
		// Deleted as the owner, since the current user is only an applicant.
		Stand.post("/api/device/deletedevice/", "deviceid", id, "sysuserid", owner);
	}
}
