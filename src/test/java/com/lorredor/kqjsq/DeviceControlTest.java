/*
 * Tests the three device screens by opening each with a Device in the intent and driving its
 * controls in two ways. Over the home network, the test sends UDP datagrams to port 1112 and reads
 * the device log. Through the server, each control shows a progress dialog and the server log
 * records the orders. Every opened screen is kept in opened and destroyed by close, which runs
 * after each test and also between loop rounds over TYPES. Devices are created per round through
 * cloud, add and mine for the user signed in before each test.
 */
package com.lorredor.kqjsq;

import static com.lorredor.kqjsq.Stand.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorredor.device.Message;
import com.lorredor.model.Device;
import com.lorredor.user.User;
import com.lorredor.view.CircleView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Device screens S9, C7 and C9: status and control over the home network (stubs/device) and the cloud (stubs/server), menus. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
	/**
	 * Order of the rounds in the loops; screen maps each name to its activity.
	 */
	private static final String[] TYPES = {"S9", "C7", "C9"};
	/** Inside the devices' subnet, where nothing answers: the screen stays on cloud control. */
	private static final String NOBODY = "10.211.77.99";
	/**
	 * Controllers of every screen opened, so close can destroy each one at the end of a loop round
	 * or of the test.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	/**
	 * The signed-in user; its id owns every device added and is sent with deletes.
	 */
	private User user;

	@Before
	public void signIn() {
		user = Stand.signIn();
	}

	@After
	public void close() {
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		// Clearing lets close run in each loop round and again after the test without destroying a
		// screen twice.
		opened.clear();
	}

	@Test
	public void s9OverHomeNetwork() {
		final Activity a = lan(S9DeviceActivity.class, "10.211.77.11", "35", R.string.air_best, "FF0000");
		click(a, R.id.light_brightness_btn);
		SeekBar seek = a.findViewById(R.id.brightness_seek);
		// The brightness panel opens at the current brightness, 50 here.
		assertEquals(50, seek.getProgress());
		seek.setProgress(75);
		// setProgress from code counts as a change not made by the user, so a lone ACTION_UP
		// follows before the shown value is awaited.
		touch(seek);
		waitFor(() -> "75".equals(text(a, R.id.light_brightness_txt)));
		click(a, R.id.brightness_confirm_btn);
		assertFalse(shown(a, R.id.light_brightness_container));
	}

	@Test
	public void c7OverHomeNetwork() {
		final Activity a = lan(C7DeviceActivity.class, "10.211.77.12", "80", R.string.air_bad, "D81E06");
		assertEquals("60%", text(a, R.id.shuiwei_txt));
		lightOff(a);
		click(a, R.id.mode_btn);
		// One tap moves the mode picker to its next item, index 1 of mode_list, which the wait
		// below expects.
		tap(a.findViewById(R.id.picker_mode));
		click(a, R.id.mode_confirm_btn);
		assertFalse(shown(a, R.id.mode_container));
		waitFor(() -> a.getResources().getStringArray(R.array.mode_list)[1].equals(text(a, R.id.mode_txt)));
	}

	@Test
	public void c9OverHomeNetwork() {
		final Activity a = lan(C9DeviceActivity.class, "10.211.77.13", "160", R.string.air_worse, "D81E06");
		assertEquals("45", text(a, R.id.shidu_txt));
		assertEquals("60%", text(a, R.id.shuiwei_txt));
		lightOff(a);
	}

	@Test
	public void statusAndControlThroughCloud() throws Exception {
		for (final String type : TYPES) {
			Device d = cloud(type);
			final Activity a = open(screen(type), d);
			// Waits for the first status poll to show pm25 35 and for its progress dialog to
			// close, so the next done sees a new dialog.
			waitFor(() -> "35".equals(text(a, R.id.pm25_txt)) && !busy());
			assertFalse(shown(a, R.id.running_status_img));
			// Each control goes through the server: done asserts that the progress dialog is up
			// right after the tap, then waits for it to close.
			click(a, R.id.power_btn);
			done();
			assertTrue(shown(a, R.id.running_status_img));
			click(a, R.id.kids_lock_btn);
			done();
			assertEquals(a.getString(R.string.kids_lock_on), text(a, R.id.lock_status_txt));
			rate(a, 4);
			done();
			timer(a);
			done();
			click(a, R.id.red_btn);
			done();
			// S9 has a brightness panel where C7 and C9 have a light switch; the wait below checks
			// whichever applies.
			if (type.equals("S9")) {
				click(a, R.id.light_brightness_btn);
				((SeekBar) a.findViewById(R.id.brightness_seek)).setProgress(75);
				touch(a.findViewById(R.id.brightness_seek));
			} else {
				click(a, R.id.light_btn);
			}
			done();
			if (type.equals("C7")) {
				click(a, R.id.mode_btn);
				tap(a.findViewById(R.id.picker_mode));
				click(a, R.id.mode_confirm_btn);
				done();
			}
			// Runs the next status poll, so the values read back come from the server rather than
			// from the taps.
			poll();
			waitFor(() -> rating(a) == 4 && "01:00".equals(text(a, R.id.time_txt)) && (type.equals("S9")
					? "75".equals(text(a, R.id.light_brightness_txt)) : a.getString(R.string.close_light).equals(text(a, R.id.light_txt))));
			assertTrue(shown(a, R.id.running_status_img));
			assertEquals(a.getString(R.string.kids_lock_on), text(a, R.id.lock_status_txt));
			// Mute drops the speed rating to 1, which shows after the next poll.
			click(a, R.id.mute_btn);
			done();
			poll();
			waitFor(() -> rating(a) == 1);
			// Marks the server log, so only orders sent after this point are counted.
			int mark = Stand.stubLog("server.log").size();
			click(a, R.id.mute_btn);
			done();
			click(a, R.id.mute_btn);
			done();
			List<String> orders = new ArrayList<>();
			// Keeps only lines for this device's PIN; the third space-separated word is the order
			// name.
			for (String line : Stand.stubLog("server.log").subList(mark, Stand.stubLog("server.log").size())) {
				if (line.startsWith("CONTROL " + d.getDevicePin() + " ")) {
					orders.add(line.split(" ")[2]);
				}
			}
			assertEquals("a second tap before the next poll undoes the first", Arrays.asList("cancelmute", "manulmute"), orders);
			// Destroys this round's screen before the next type opens its own.
			close();
		}
	}

	@Test
	public void refusedCloudCallEndsAndClosedScreenStopsPolling() throws Exception {
		for (final String type : TYPES) {
			Device d = cloud(type);
			final Activity a = open(screen(type), d);
			waitFor(() -> "35".equals(text(a, R.id.pm25_txt)) && !busy());
			// Deletes the device on the server while its screen is open, so the next control is
			// refused.
			Stand.post("/api/device/deletedevice/", "deviceid", d.getId(), "sysuserid", user.getId());
			click(a, R.id.power_btn);
			done();
			// The refused power call ends its progress dialog without changing the running state.
			assertFalse(shown(a, R.id.running_status_img));
			if (type.equals("S9")) {
				// S9 closes while a status request is under way, C7 and C9 while the next one waits
				poll();
			}
			close();
			// The sleeps and the poll before the mark let any request already under way finish.
			// After the mark, a further poll must bring no status request from the closed screen.
			Thread.sleep(1000);
			poll();
			Thread.sleep(1000);
			int mark = Stand.stubLog("server.log").size();
			poll();
			Thread.sleep(1000);
			List<String> log = Stand.stubLog("server.log");
			for (String line : log.subList(mark, log.size())) {
				assertFalse(type + ": " + line, line.contains("getdevicebyid"));
			}
		}
	}

	@Test
	public void statusFramesDecodeOnEachType() {
		// Two frames per type, each checked only on the views it lists.
		Activity a = fake(S9DeviceActivity.class);
		status(a, "$B27|110500360000100400100|000", R.id.pm25_txt, "36", R.id.air_status_txt, a.getString(R.string.air_good),
				R.id.lvxing_status_txt, "100%", R.id.time_txt, "08:00", R.id.light_brightness_txt, "100",
				R.id.lock_status_txt, a.getString(R.string.kids_lock_on));
		// Delta 0: the speed rating must be exactly 5.
		assertEquals(5, rating(a), 0);
		status(a, "$B27|000101510000005000007|000", R.id.pm25_txt, "151", R.id.air_status_txt, a.getString(R.string.air_worse),
				R.id.lvxing_status_txt, "05%", R.id.time_txt, "00:00", R.id.light_brightness_txt, "07");
		assertEquals(1, rating(a), 0);
		close();
		a = fake(C7DeviceActivity.class);
		status(a, "$A27|10020150000000000001000100011|000", R.id.pm25_txt, "150", R.id.air_status_txt, a.getString(R.string.air_bad),
				R.id.shuiwei_txt, "100%", R.id.lvxing_status_txt, "100%", R.id.time_txt, "01:00", R.id.light_txt, a.getString(R.string.open_light));
		assertTrue(shown(a, R.id.sj_status_img));
		status(a, "$A27|10020150000000000000050045111|000", R.id.shuiwei_txt, "5%", R.id.lvxing_status_txt, "45%");
		close();
		a = fake(C9DeviceActivity.class);
		status(a, "$A27|10020075000000000501000080100|000", R.id.air_status_txt, a.getString(R.string.air_good),
				R.id.shidu_txt, "5", R.id.shuiwei_txt, "100%");
		status(a, "$A27|10020075000000000500050080100|000", R.id.shuiwei_txt, "5%");
	}

	@Test
	public void screenTurnsToHomeNetworkWhenTheDeviceAnswers() throws Exception {
		final Activity a = open(C9DeviceActivity.class, cloud("C9"));
		waitFor(() -> "35".equals(text(a, R.id.pm25_txt)) && !busy());
		// The hidden connect image means the screen starts on cloud control.
		assertFalse(shown(a, R.id.connect_status_img));
		click(a, R.id.kids_lock_btn);
		done();
		// two replies in one datagram; any datagram on port 1112 counts as the device answering
		udp("127.0.0.1", "$A22|0|000$A28|3|000");
		// The connect image turning visible shows that the screen now uses the home network, and
		// the time and lock texts show that both replies were applied.
		waitFor(() -> shown(a, R.id.connect_status_img) && "04:00".equals(text(a, R.id.time_txt))
				&& a.getString(R.string.kids_lock).equals(text(a, R.id.lock_status_txt)));
		click(a, R.id.kids_lock_btn);
		// Over the home network a tap shows no progress dialog, unlike the cloud calls checked by
		// done.
		assertFalse(busy());
		// a reply split over two datagrams
		udp("127.0.0.1", "$A2", "2|1|000");
		waitFor(() -> a.getString(R.string.kids_lock_on).equals(text(a, R.id.lock_status_txt)));
	}

	@Test
	public void shareRenameAndDelete() throws Exception {
		for (String type : TYPES) {
			Device d = cloud(type);
			Activity a = open(screen(type), d);
			click(a, R.id.qcode_btn);
			// Advances the main looper 300 ms so the QR image is in place before decoding.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			// The QR text is JSON whose content field is itself a JSON string holding the device
			// id.
			JSONObject qr = new JSONObject(decode((ImageView) a.findViewById(R.id.qcode_img)));
			assertEquals("device", qr.getString("type"));
			assertEquals(d.getId(), new JSONObject(qr.getString("content")).getString("deviceId"));
			click(a, R.id.change_name_btn);
			assertTrue(shown(a, R.id.device_name_container));
			// A name made of only a space is refused locally with the hint toast.
			rename(a, " ", a.getString(R.string.device_name_hint));
			rename(a, "Bedroom " + type, a.getString(R.string.update_device_success));
			// The space in the typed name is gone both on screen and on the server.
			assertEquals("Bedroom" + type, text(a, R.id.title_txt));
			assertEquals("Bedroom" + type, mine(d.getId()).getName());
			// A successful rename sets RESULT_OK for the screen that started this one.
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
			delete(a, a.getString(R.string.delete_device_success));
			assertTrue(a.isFinishing());
			assertNull(mine(d.getId()));
			close();
			// The server's message for a device that no longer exists; it is the expected toast
			// for both rename and delete on the reopened screen.
			String gone = Stand.post("/api/device/getdevicebyid", "deviceid", d.getId()).getString("msg");
			a = open(screen(type), d);
			click(a, R.id.change_name_btn);
			rename(a, "Kitchen", gone);
			delete(a, gone);
			close();
		}
	}

	@Test
	public void usersGuideAndNetworkDiagnosis() throws Exception {
		for (String type : TYPES) {
			Device d = cloud(type);
			Activity a = open(screen(type), d);
			click(a, R.id.device_user_btn);
			Intent users = shadowOf(a).getNextStartedActivity();
			assertEquals(DeviceUserActivity.class.getName(), users.getComponent().getClassName());
			assertEquals(d.getId(), users.getStringExtra("data"));
			assertEquals(1, users.getIntExtra("extra", -1));
			click(a, R.id.user_guide_btn);
			Intent guide = shadowOf(a).getNextStartedActivity();
			assertEquals(UserGuideActivity.class.getName(), guide.getComponent().getClassName());
			// The guide receives the server-style type name, DEVICE_TYPE_ followed by the short
			// name.
			assertEquals("DEVICE_TYPE_" + type, guide.getStringExtra("extra"));
			// The Wi-Fi name field is compared with the device's network, HomeNet as added by
			// cloud: an empty, a different and an equal name give three different messages.
			diagnose(a, "", a.getString(R.string.please_connect_wifi));
			diagnose(a, "OtherNet", String.format(a.getString(R.string.different_wifi), "HomeNet"));
			diagnose(a, "HomeNet", a.getString(R.string.cant_find_wifi_problem));
			close();
		}
	}

	@Test
	public void setWifiAgainThenReconnectOverHomeNetwork() throws Exception {
		String mac = "5ccf7f4d7713";
		// updatedeviceip finds the device by the MAC the device answers; it may already be on the server
		boolean added = add("C9", mac, "10.211.77.13", "C90013") == 1;
		try {
			final Activity a = open(C9DeviceActivity.class, cloud("C9"));
			waitFor(() -> "35".equals(text(a, R.id.pm25_txt)) && !busy());
			click(a, R.id.network_btn);
			assertTrue(shown(a, R.id.network_container));
			setText(a, R.id.ap_name_edt, "");
			click(a, R.id.network_confirm_btn);
			assertEquals(a.getString(R.string.ap_name_hint), ShadowToast.getTextOfLatestToast());
			setText(a, R.id.ap_name_edt, "HomeNet");
			click(a, R.id.network_confirm_btn);
			assertEquals(a.getString(R.string.ap_password_hint), ShadowToast.getTextOfLatestToast());
			setText(a, R.id.ap_password_edt, "secret");
			// With esptouch.device at NOBODY the setup keeps loading until the confirm button, now
			// labelled Cancel, is tapped.
			System.setProperty("esptouch.device", NOBODY);
			click(a, R.id.network_confirm_btn);
			assertTrue(shown(a, R.id.loading_panel));
			assertEquals(a.getString(R.string.cancel), text(a, R.id.network_confirm_btn));
			click(a, R.id.network_confirm_btn);
			assertTrue(shown(a, R.id.device_info_panel));
			assertEquals(a.getString(R.string.confirm), text(a, R.id.network_confirm_btn));
			System.setProperty("esptouch.device", "10.211.77.13");
			click(a, R.id.network_confirm_btn);
			waitFor(() -> !shown(a, R.id.network_container));
			assertEquals(a.getString(R.string.set_network_success), ShadowToast.getTextOfLatestToast());
			// Reopening the panel shows it reset: no loading panel and a Confirm label.
			click(a, R.id.network_btn);
			assertFalse(shown(a, R.id.loading_panel));
			assertEquals(a.getString(R.string.confirm), text(a, R.id.network_confirm_btn));
			// The screen then reaches the home network and shows pm25 160 from that device.
			waitFor(() -> shown(a, R.id.connect_status_img) && "160".equals(text(a, R.id.pm25_txt)));
		} finally {
			// Cleared whatever happens, so the property cannot reach later tests.
			System.clearProperty("esptouch.device");
			// added is true only when this test created the device, so only that device is
			// deleted.
			if (added) {
				Stand.post("/api/device/deletedevice/", "deviceid", mine(mac).getId(), "sysuserid", user.getId());
			}
		}
	}

	/** Sets the stand-in device's state, opens its screen over the home network and runs the controls all types share. */
	private Activity lan(Class<? extends Activity> cls, String ip, String pm25, int air, String red) {
		// Each order carries its checksum and goes as its own datagram to the device address,
		// setting the state that the asserts below read back.
		udp(ip, order("$A11|1|00"), order("$A12|0|00"), order("$A14|3|00"), order("$A18|2|00"), order("$A19|1|00"), order("$B11|050|00"));
		Device d = new Device();
		// Id 0 and a direct IP: this screen finds its device on the home network, not through the
		// server.
		d.setId("0");
		d.setName("lan");
		d.setIp(ip);
		final Activity a = open(cls, d);
		// 02:00 on the timer marks that the state set above has been read.
		waitFor(() -> shown(a, R.id.connect_status_img) && "02:00".equals(text(a, R.id.time_txt)));
		assertEquals(pm25, text(a, R.id.pm25_txt));
		assertEquals(a.getString(air), text(a, R.id.air_status_txt));
		assertEquals("80%", text(a, R.id.lvxing_status_txt));
		assertEquals(3, rating(a), 0);
		assertTrue(shown(a, R.id.running_status_img));
		click(a, R.id.kids_lock_btn);
		waitFor(() -> a.getString(R.string.kids_lock_on).equals(text(a, R.id.lock_status_txt)));
		click(a, R.id.mute_btn);
		waitFor(() -> rating(a) == 1);
		// Each type shows mute with its own drawable.
		assertEquals(cls == S9DeviceActivity.class ? R.drawable.ic_mute_on : cls == C7DeviceActivity.class ? R.drawable.orange_mute_btn
				: R.drawable.green_mute_btn, shadowOf(((ImageView) a.findViewById(R.id.mute_status_img)).getDrawable()).getCreatedFromResId());
		rate(a, 4);
		waitFor(() -> rating(a) == 4);
		timer(a);
		waitFor(() -> "01:00".equals(text(a, R.id.time_txt)));
		// Marks device.log so that sent only matches frames from this point on.
		int mark = Stand.stubLog("device.log").size();
		View panel = a.findViewById(R.id.light_container);
		if (cls == S9DeviceActivity.class) {
			click(a, R.id.light_btn);
		} else {
			// on C7 and C9 a tap switches the light, a long press opens the colour panel
			a.findViewById(R.id.light_btn).performLongClick();
		}
		assertTrue(panel.getVisibility() == View.VISIBLE);
		click(a, R.id.red_btn);
		// The red button sends the colour in a $B12 frame; sent waits for the line naming the
		// device address, that frame and ck ok.
		sent(mark, ip + " < $B12|0" + red + "|00 ck ok");
		touch(a.findViewById(R.id.color_picker));
		// A touch on the picker sends whatever colour the selector now holds, read back from the
		// CircleView.
		sent(mark, ip + " < $B12|0" + ((CircleView) a.findViewById(R.id.color_selector)).getColor() + "|00 ck ok");
		click(a, R.id.light_confirm_btn);
		assertEquals(View.GONE, panel.getVisibility());
		click(a, R.id.power_btn);
		// Power off goes out as an $A11 frame with 0, and the running image then hides.
		sent(mark, ip + " < $A11|0|00 ck ok");
		waitFor(() -> !shown(a, R.id.running_status_img));
		return a;
	}

	private void lightOff(final Activity a) {
		assertEquals(a.getString(R.string.close_light), text(a, R.id.light_txt));
		click(a, R.id.light_btn);
		waitFor(() -> a.getString(R.string.open_light).equals(text(a, R.id.light_txt)));
	}

	/** A screen whose device replies come from the test over loopback. */
	private Activity fake(Class<? extends Activity> cls) {
		Device d = new Device();
		d.setId("0");
		d.setName("fake");
		d.setIp(NOBODY);
		return open(cls, d);
	}

	/** Sends the frame until the screen shows it: the first may come before the screen has bound its port. */
	private static void status(final Activity a, String frame, final Object... idText) {
		waitFor(() -> {
			udp("127.0.0.1", frame);
			// idText holds pairs of view id and expected text, and all pairs must match in the
			// same check.
			for (int i = 0; i < idText.length; i += 2) {
				if (!idText[i + 1].equals(text(a, (Integer) idText[i]))) {
					return false;
				}
			}
			return true;
		});
	}

	private static void rename(Activity a, String name, String toast) {
		// Reset so a toast from an earlier step with the same text cannot end the wait early.
		ShadowToast.reset();
		setText(a, R.id.device_name_edt, name);
		click(a, R.id.device_name_confirm_btn);
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void delete(Activity a, String toast) {
		// Same reset as in rename, for the delete toast.
		ShadowToast.reset();
		click(a, R.id.delete_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void diagnose(Activity a, String ssid, String message) {
		setText(a, R.id.ap_name_edt, ssid);
		click(a, R.id.network_diagnose_btn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, ((TextView) dialog.findViewById(R.id.content_txt)).getText().toString());
		// Closes the dialog so the next diagnose reads its own dialog.
		dialog.findViewById(R.id.confirm_btn).performClick();
	}

	private static void timer(Activity a) {
		click(a, R.id.set_time_btn);
		assertTrue(shown(a, R.id.time_container));
		// One tap steps the hour picker to its next item, which both callers then see as 01:00.
		tap(a.findViewById(R.id.picker_hour));
		click(a, R.id.time_confirm_btn);
		assertFalse(shown(a, R.id.time_container));
	}

	/** The user sets the fan speed on the RatingBar. */
	private static void rate(Activity a, int rating) {
		RatingBar bar = a.findViewById(R.id.speed_rating);
		// Calls the listener with fromUser true, as a user drag would; RatingBar.setRating would
		// report fromUser false.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, rating, true);
	}

	private static float rating(Activity a) {
		return ((RatingBar) a.findViewById(R.id.speed_rating)).getRating();
	}

	/** A tap in the lower half: the NumberPickerView steps to its next item. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// x 1 and y 10000 are view coordinates, so the touch lands far below the top and in the
		// lower half for any picker height.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 10000, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 10000, 0));
	}

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// Only ACTION_UP, at the same coordinates as tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 10000, 0));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void setText(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static boolean busy() {
		// Any showing latest dialog counts, so a confirm dialog would also read as busy.
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	/** A cloud call is under way with its progress dialog, and ends. */
	private static void done() {
		// Must follow the action at once, since the dialog has to be up already when checked.
		assertTrue(busy());
		waitFor(() -> !busy());
	}

	/** Lets the screen's 5 s cloud status poll run. */
	private static void poll() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	private static void sent(final int mark, final String line) {
		waitFor(() -> {
			List<String> log = Stand.stubLog("device.log");
			// Only lines after mark count, so an identical frame from an earlier step cannot
			// match.
			return log.subList(mark, log.size()).contains(line);
		});
	}

	private static void udp(String ip, String... datagrams) {
		try (DatagramSocket socket = new DatagramSocket()) {
			for (String s : datagrams) {
				// ISO-8859-1 turns each char into one byte, so a checksum char from order travels
				// as a single byte from 0 to 255.
				byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
				// Each string is its own datagram to port 1112; the split-reply test relies on
				// that.
				socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(ip), 1112));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** An order with its checksum byte, as the app frames it: the device drops a frame whose checksum is bad. */
	private static String order(String frame) {
		byte[] b = frame.getBytes(StandardCharsets.ISO_8859_1);
		// checkSum runs over the bytes from index 1, and & 0xFF keeps the low eight bits, so for
		// example 0x1FD is appended as char 0xFD (253).
		return frame + (char) (Message.checkSum(b, 1, b.length) & 0xFF);
	}

	private static String decode(ImageView img) throws Exception {
		// Reads the drawable's pixels row by row as ARGB ints; QRCodeReader throws if no code is
		// found, which fails the test.
		Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
	}

	private static Class<? extends Activity> screen(String type) {
		// Any name other than S9 or C7 opens the C9 screen.
		return type.equals("S9") ? S9DeviceActivity.class : type.equals("C7") ? C7DeviceActivity.class : C9DeviceActivity.class;
	}

	private Activity open(Class<? extends Activity> cls, Device d) {
		// The Device goes in the data extra, and the controller is kept for close.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent().putExtra("data", d)).setup();
		opened.add(c);
		return c.get();
	}

	/** A new device of this user on the server, at an address where nothing answers. */
	private Device cloud(String type) throws Exception {
		// A fresh number makes the MAC unique for each call; the pin is derived from it, and the
		// IP is NOBODY, so control goes through the server.
		String mac = "m" + Stand.newPhone();
		add(type, mac, NOBODY, "P" + mac);
		return mine(mac);
	}

	private int add(String type, String mac, String ip, String pin) throws Exception {
		// Returns the server's code; the Wi-Fi test reads 1 as newly added.
		return Stand.post("/api/device/adddevice/", "devicetype", "DEVICE_TYPE_" + type, "devicename", type, "wifiname", "HomeNet",
				"wifipwd", "secret", "devicemac", mac, "deviceip", ip, "devicepin", pin, "sysuserid", user.getId()).getInt("code");
	}

	/** This user's device with this MAC or id, as the app reads its device list. */
	private Device mine(String key) throws Exception {
		// Fetches the whole list on each call and returns null when neither the MAC nor the id
		// matches, which the delete checks rely on.
		JSONArray list = Stand.post("/api/device/getmydevice/", "sysuserid", user.getId()).getJSONArray("data");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			if (o.getString("devicemac").equals(key) || o.getString("deviceid").equals(key)) {
				Device d = new Device();
				d.setId(o.getString("deviceid"));
				d.setName(o.getString("devicename"));
				// Stores the type without the DEVICE_TYPE_ prefix the server uses.
				d.setType(o.getString("devicetype").replaceAll("DEVICE_TYPE_", ""));
				d.setIp(o.getString("deviceip"));
				d.setApName(o.getString("wifiname"));
				d.setMac(o.getString("devicemac"));
				d.setAdmin(o.getInt("isadmin"));
				d.setDevicePin(o.getString("devicepin"));
				return d;
			}
		}
		return null;
	}

	@Test
	public void colourWithLowAlphaKeepsItsSixDigits() {
		CircleView selector = new CircleView(RuntimeEnvironment.getApplication());
		// Alpha 0x05 is dropped: getColor gives six hex digits of red, green and blue.
		selector.setColor(0x0500FF00);
		assertEquals("00FF00", selector.getColor());
	}
}
