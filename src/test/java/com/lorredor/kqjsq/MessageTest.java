/*
 * Exercises the system message, favourite, device notice, device user, guide, FAQ and feedback
 * screens under Robolectric against a server reached through Stand. Each test signs in, seeds
 * server state with Stand.post where it needs to, and builds its activity with setup. It then
 * polls with Stand.waitFor until the asynchronous replies have filled the views. List screens wrap
 * a ListView in PullToRefreshListView, so ptr unwraps the view and rows unwraps the header
 * adapter: adapter position 0 is click position 1. Several tests call the activity's pull
 * callbacks directly instead of making a gesture, and some check server side effects through the
 * stub's server.log.
 */
package com.lorredor.kqjsq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorredor.model.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	@Test
	public void systemMessagesPageAndOpenOne() throws Exception {
		Stand.signIn();
		SystemMessageActivity a = Robolectric.buildActivity(SystemMessageActivity.class).setup().get();
		final ListView list = ptr(a, R.id.system_message_list);
		// The first page holds 10 messages. Row 0 has a picture, and row 1 hides its picture view.
		Stand.waitFor(() -> rows(list).getCount() == 10);
		assertEquals(View.GONE, a.findViewById(R.id.no_data_panel).getVisibility());
		View row = rows(list).getView(0, null, list);
		assertEquals("欢迎使用空气净化器助手", text(row, R.id.title_txt));
		assertEquals("2024-06-12 09:30", text(row, R.id.time_txt));
		assertEquals(View.VISIBLE, row.findViewById(R.id.picture_img).getVisibility());
		assertEquals(View.GONE, rows(list).getView(1, null, list).findViewById(R.id.picture_img).getVisibility());
		// Pulling up appends a further page to reach 12 rows. Pulling down reloads only the first
		// page, so the count falls back to 10 rather than growing.
		a.onPullUpToRefresh(null);
		Stand.waitFor(() -> rows(list).getCount() == 12);
		a.onPullDownToRefresh(null);
		Stand.waitFor(() -> rows(list).getCount() == 10);

		// Position 2 is adapter row 1. The notice gets that message's id as "data" and its HTML
		// body as "extra".
		list.performItemClick(null, 2, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SystemNoticeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("2", intent.getStringExtra("data"));
		assertEquals("<p>滤网寿命低于10%时，请及时更换滤网。</p>", intent.getStringExtra("extra"));
	}

	@Test
	public void readAMessageAndToggleItsFavourite() throws Exception {
		String user = Stand.signIn().getId();
		// The favourite exists on the server before the screen opens, so the star must load in the
		// collected state.
		Stand.post("/api/sysmessage/addfavorite/", "sysmessageid", "3", "sysuserid", user);
		ActivityController<SystemNoticeActivity> c = Robolectric.buildActivity(SystemNoticeActivity.class,
				new Intent().putExtra("data", "3").putExtra("extra", "<p>hello</p>")).setup();
		final SystemNoticeActivity a = c.get();
		assertEquals("<p>hello</p>", shadowOf((WebView) a.findViewById(R.id.content)).getLastLoadData().data);
		final ImageView star = (ImageView) a.findViewById(R.id.right_btn);
		Stand.waitFor(() -> icon(star) == R.drawable.ic_collected);

		// Each tap flips both the icon and the server state; isfav answers code 0 when it is not a
		// favourite and 1 when it is.
		star.performClick();
		Stand.waitFor(() -> icon(star) == R.drawable.ic_collect);
		assertEquals(a.getString(R.string.cancel_collect_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Stand.post("/api/sysmessage/isfav/", "sysmessageid", "3", "sysuserid", user).getInt("code"));

		star.performClick();
		Stand.waitFor(() -> icon(star) == R.drawable.ic_collected);
		assertEquals(a.getString(R.string.collect_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Stand.post("/api/sysmessage/isfav/", "sysmessageid", "3", "sysuserid", user).getInt("code"));

		// removed elsewhere: the server's refusal is shown and the icon stays
		Stand.post("/api/sysmessage/deletefavorite/", "sysmessageid", "3", "sysuserid", user);
		// The favourite is already gone on the server, so this tap is refused. The test waits for
		// the server's text as the toast, and the icon stays collected.
		star.performClick();
		Stand.waitFor(() -> "未收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.ic_collected, icon(star));
	}

	@Test
	public void favouritesOpenAndCancelFromTheList() throws Exception {
		String user = Stand.signIn().getId();
		// Messages 5 and 9 are both added, and the list shows them in that order: row 1 is 9,
		// which click position 2 opens.
		Stand.post("/api/sysmessage/addfavorite/", "sysmessageid", "5", "sysuserid", user);
		Stand.post("/api/sysmessage/addfavorite/", "sysmessageid", "9", "sysuserid", user);
		CollectionActivity a = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		final ListView list = ptr(a, R.id.collection_list);
		Stand.waitFor(() -> rows(list).getCount() == 2);
		assertEquals("儿童锁使用说明", text(rows(list).getView(1, null, list), R.id.title_txt));

		list.performItemClick(null, 2, 0);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SystemNoticeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("9", intent.getStringExtra("data"));

		// Removing row 0, message 5, must drop it from the list. The server's favourite list, read
		// with status "2", must then start with 9.
		rows(list).getView(0, null, list).findViewById(R.id.delete_btn).performClick();
		Stand.waitFor(() -> rows(list).getCount() == 1);
		assertEquals(a.getString(R.string.cancel_collect_success), ShadowToast.getTextOfLatestToast());
		assertEquals("9", Stand.post("/api/sysmessage/getsysmessagelist/", "sysuserid", user, "sysmessagestatus", "2")
				.getJSONArray("data").getJSONObject(0).getString("sysmessageid"));
		a.onPullDownToRefresh(null);
		// The refresh shows a dialog. Once it closes, the single favourite is still listed.
		Stand.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, rows(list).getCount());

		// cancelled elsewhere: the server's refusal is shown; a refresh then finds none
		Stand.post("/api/sysmessage/deletefavorite/", "sysmessageid", "9", "sysuserid", user);
		// Message 9 is no longer a favourite on the server, so the refusal toast is shown and the
		// row stays until the next refresh empties the list.
		rows(list).getView(0, null, list).findViewById(R.id.delete_btn).performClick();
		Stand.waitFor(() -> "未收藏".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(list).getCount());
		a.onPullDownToRefresh(null);
		Stand.waitFor(() -> rows(list).getCount() == 0 && a.findViewById(R.id.no_data_panel).getVisibility() == View.VISIBLE);
	}

	@Test
	public void deviceNoticeOpensTheDeviceOrItsUsers() throws Exception {
		String me = Stand.signIn().getId();
		// A second user is registered so each side can apply for the other's device. Pins are "P"
		// plus the user id, which keeps the two devices apart.
		String other = userId(Stand.register(Stand.newPhone(), "secret1"));
		String mine = addDevice(me, "P" + me, "DEVICE_TYPE_S9");
		// outside the home network (nothing answers there), so the screen controls it through the cloud
		String theirs = addDevice(other, "P" + other, "DEVICE_TYPE_C9");
		Stand.post("/api/device/applybindingdevice/", "deviceid", mine, "sysuserid", other);
		// My application for their C9 is accepted, while their application for my S9 stays open.
		Stand.post("/api/device/applybindingdevice/", "deviceid", theirs, "sysuserid", me);
		Stand.post("/api/device/acceptapply/", "deviceid", theirs, "sysuserid", me);
		// The lock is switched on through the cloud control call before the notices are read, so
		// the C9 screen later shows the kids-lock-on status.
		Stand.post("/api/device/devicecontrol/", "devicepin", "P" + other, "devicetype", "DEVICE_TYPE_C9", "commandname", "lockon");
		final DeviceMessageActivity a = Robolectric.buildActivity(DeviceMessageActivity.class).setup().get();
		final ListView list = ptr(a, R.id.device_message_list);
		Stand.waitFor(() -> rows(list).getCount() == 2);
		assertTrue(text(rows(list).getView(1, null, list), R.id.title_txt).contains("申请使用设备"));

		// newest first: my application was accepted (type 1), so the tap opens that C9 as my device list gives it
		list.performItemClick(null, 1, 0);
		// A lambda cannot assign a local variable, so a one-element array carries the started
		// intent out of the poll. Polling is needed because the activity starts only after the
		// tap's request completes.
		final Intent[] started = new Intent[1];
		Stand.waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		Intent intent = started[0];
		assertEquals(C9DeviceActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(theirs, ((Device) intent.getParcelableExtra("data")).getId());
		ActivityController<C9DeviceActivity> c9 = Robolectric.buildActivity(C9DeviceActivity.class, intent).setup();
		try {
			final Activity device = c9.get();
			// "room" is the device name addDevice gives every device.
			assertEquals("room", text(device.getWindow().getDecorView(), R.id.title_txt));
			Stand.waitFor(() -> device.getString(R.string.kids_lock_on).equals(text(device.getWindow().getDecorView(), R.id.lock_status_txt)));
			// The red button must send a lightcolor command for that pin, which the stub logs with
			// the colour D81E06.
			device.findViewById(R.id.red_btn).performClick();
			Stand.waitFor(() -> Stand.stubLog("server.log").stream().anyMatch(
					l -> l.startsWith("CONTROL P" + other + " lightcolor ") && l.contains("D81E06")));
		} finally {
			c9.pause().stop().destroy();
		}

		// someone applied for my device (type 2): the tap opens its users in admin mode
		list.performItemClick(null, 2, 0);
		intent = shadowOf(a).getNextStartedActivity();
		assertEquals(DeviceUserActivity.class.getName(), intent.getComponent().getClassName());
		// The user list opens for my device id with extra 1, which selects admin mode.
		assertEquals(mine, intent.getStringExtra("data"));
		assertEquals(1, intent.getIntExtra("extra", -1));
	}

	@Test
	public void adminApprovesAndRemovesDeviceUsers() throws Exception {
		String me = Stand.signIn().getId();
		String other = userId(Stand.register(Stand.newPhone(), "secret1"));
		String device = addDevice(me, "P" + me, "DEVICE_TYPE_S9");
		Stand.post("/api/device/applybindingdevice/", "deviceid", device, "sysuserid", other);
		// Admin mode: row 0, the admin, shows the admin icon and no button, while the applicant's
		// row offers approval.
		DeviceUserActivity a = users(device, 1);
		final ListView list = (ListView) a.findViewById(R.id.device_user_list);
		Stand.waitFor(() -> list.getAdapter().getCount() == 2);
		View admin = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, admin.findViewById(R.id.admin_img).getVisibility());
		assertEquals(View.GONE, admin.findViewById(R.id.operate_btn).getVisibility());
		TextView operate = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.operate_btn);
		assertEquals(a.getString(R.string.approval), operate.getText().toString());

		// Approval keeps two rows and turns the button into delete. The server then reports the
		// applicant with isadmin 0.
		operate.performClick();
		Stand.waitFor(() -> list.getAdapter().getCount() == 2 && a.getString(R.string.delete).equals(text(list.getAdapter().getView(1, null, list), R.id.operate_btn)));
		assertEquals(0, Stand.post("/api/device/getuserdevice/", "deviceid", device).getJSONArray("data").getJSONObject(1).getInt("isadmin"));

		// Deleting the approved user leaves one row on screen and one member on the server.
		list.getAdapter().getView(1, null, list).findViewById(R.id.operate_btn).performClick();
		Stand.waitFor(() -> list.getAdapter().getCount() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, Stand.post("/api/device/getuserdevice/", "deviceid", device).getJSONArray("data").length());

		// without admin mode an applicant's row has no button
		Stand.post("/api/device/applybindingdevice/", "deviceid", device, "sysuserid", other);
		// Passing -1 leaves the "extra" out entirely, so the screen opens without admin mode.
		DeviceUserActivity plain = users(device, -1);
		final ListView plainList = (ListView) plain.findViewById(R.id.device_user_list);
		Stand.waitFor(() -> plainList.getAdapter().getCount() == 2);
		assertEquals(View.GONE, plainList.getAdapter().getView(1, null, plainList).findViewById(R.id.operate_btn).getVisibility());
	}

	@Test
	public void approvingAnOutdatedApplicationShowsTheServerMessage() throws Exception {
		String me = Stand.signIn().getId();
		String other = userId(Stand.register(Stand.newPhone(), "secret1"));
		String device = addDevice(me, "P" + me, "DEVICE_TYPE_S9");
		Stand.post("/api/device/applybindingdevice/", "deviceid", device, "sysuserid", other);
		DeviceUserActivity a = users(device, 1);
		final ListView list = (ListView) a.findViewById(R.id.device_user_list);
		Stand.waitFor(() -> list.getAdapter().getCount() == 2);
		// The application is accepted on the server after the list has loaded, so the stale
		// approval button gets the server's refusal as a toast.
		Stand.post("/api/device/acceptapply/", "deviceid", device, "sysuserid", other);
		list.getAdapter().getView(1, null, list).findViewById(R.id.operate_btn).performClick();
		Stand.waitFor(() -> "没有该用户的申请".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void userGuideShowsTheGuideOfTheDeviceType() throws Exception {
		Stand.signIn();
		// "data" becomes the screen title and "extra" selects which device type's guide is loaded
		// into the WebView.
		Activity a = Robolectric.buildActivity(UserGuideActivity.class,
				new Intent().putExtra("data", "C7").putExtra("extra", "DEVICE_TYPE_C7")).setup().get();
		final WebView web = (WebView) a.findViewById(R.id.content);
		Stand.waitFor(() -> shadowOf(web).getLastLoadData() != null);
		assertTrue(shadowOf(web).getLastLoadData().data.contains("C7 使用指南"));
		assertEquals("C7", text(a.getWindow().getDecorView(), R.id.title_txt));
	}

	@Test
	public void faqAnswerAndAgreementOpenInTheWebPage() throws Exception {
		Stand.signIn();
		FaqActivity a = Robolectric.buildActivity(FaqActivity.class).setup().get();
		final ListView list = ptr(a, R.id.question_list);
		// Four questions load. Click position 2 opens row 1, whose title and answer HTML are
		// passed to WebActivity.
		Stand.waitFor(() -> rows(list).getCount() == 4);
		assertEquals("如何添加新设备？", text(rows(list).getView(1, null, list), R.id.title_txt));
		list.performItemClick(null, 2, 0);
		Activity web = Robolectric.buildActivity(WebActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("如何添加新设备？", text(web.getWindow().getDecorView(), R.id.title_txt));
		assertEquals("<p>点击首页右上角加号，按提示输入无线网络密码完成配网。</p>",
				shadowOf((WebView) web.findViewById(R.id.content)).getLastLoadData().data);

		// The welcome screen shows a dialog, and clicking its content text opens WebActivity on
		// the bundled protocol page.
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.content_txt).performClick();
		web = Robolectric.buildActivity(WebActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		assertEquals("file:///android_asset/protocol.html", shadowOf((WebView) web.findViewById(R.id.content)).getLastLoadedUrl());
	}

	@Test
	public void feedbackIsSentWithoutSpaces() throws Exception {
		String user = Stand.signIn().getId();
		final FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// An empty phone number is refused first. Content of only spaces then counts as empty, and
		// the screen stays open.
		post(a, "", "good");
		assertEquals(a.getString(R.string.feedback_phone_hint), ShadowToast.getTextOfLatestToast());
		post(a, "13800000000", "   ");
		assertEquals(a.getString(R.string.feedback_content_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// Every space is stripped before sending, so "filter  light " plus the id arrives as
		// "filterlight" plus the id, as the stub's FEEDBACK line shows.
		post(a, "13800000000", "filter  light " + user);
		Stand.waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.post_feedback_success), ShadowToast.getTextOfLatestToast());
		assertTrue(Stand.stubLog("server.log").contains("FEEDBACK " + user + " 13800000000 filterlight" + user));
	}

	private static void post(Activity a, String phone, String content) {
		((TextView) a.findViewById(R.id.phone_edt)).setText(phone);
		((TextView) a.findViewById(R.id.content_edt)).setText(content);
		a.findViewById(R.id.post_btn).performClick();
	}

	/**
	 * A negative extra leaves the "extra" key out, so the screen falls back to whatever it does
	 * without it. A value such as 1 is passed on as is.
	 */
	private static DeviceUserActivity users(String device, int extra) {
		Intent intent = new Intent().putExtra("data", device);
		return Robolectric.buildActivity(DeviceUserActivity.class, extra < 0 ? intent : intent.putExtra("extra", extra)).setup().get();
	}

	/**
	 * Logs in with the fixed password "secret1", so it only works for users registered with that
	 * password. Stand.register's return value is used as the username.
	 */
	private static String userId(String phone) throws Exception {
		return Stand.post("/api/appuser/login", "username", phone, "pwd", "secret1").getJSONObject("data").getString("sysuserid");
	}

	/**
	 * The MAC is "m" plus the pin. The id returned is the first device in the list, so it is only
	 * right while that user owns one device, as in every test here.
	 */
	private static String addDevice(String user, String pin, String type) throws Exception {
		Stand.post("/api/device/adddevice/", "sysuserid", user, "devicetype", type, "devicename", "room",
				"devicemac", "m" + pin, "devicepin", pin, "deviceip", "10.211.77.99");
		return Stand.post("/api/device/getmydevice/", "sysuserid", user).getJSONArray("data").getJSONObject(0).getString("deviceid");
	}

	private static ListView ptr(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The activity's own adapter, without the pull-to-refresh header and footer. */
	private static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Returns 0 when the view has no drawable. Otherwise it returns the resource id the drawable
	 * was created from, so the icon can be compared with R.drawable values.
	 */
	private static int icon(ImageView view) {
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
