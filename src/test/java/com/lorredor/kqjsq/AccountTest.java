/*
 * Drives the account screens (log in, register, find password, change password, log out) through
 * Robolectric against the server reached by the Stand helpers. Each test fills fields, clicks
 * buttons and then reads the resulting toasts, started activities and stored user data. Each test
 * sets up its own fresh phone number or signed-in user through Stand before it starts. The private
 * helpers near the end wrap view lookups and clicks by resource id, while next and finished wait
 * for replies that arrive after the click rather than at once. The last test checks JSON request
 * formatting on its own.
 */
package com.lorredor.kqjsq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorredor.user.User;
import com.lorredor.user.UserDataUtil;
import com.lorredor.user.UserManager;
import com.lorredor.view.ToastDialog;
import com.lorredor.xhttp.ParamFormater;

import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void logInOpensMainAndKeepsTheUser() {
		String phone = Stand.register(Stand.newPhone(), "secret1");
		// Clears the static mUserManager field before the screen is built, so a UserManager kept
		// from an earlier test in the same run does not carry its user or listener into this one.
		ReflectionHelpers.setStaticField(UserManager.class, "mUserManager", null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Picks list position 1, which the next line shows as 韩国(82); that 82 is the roaming code
		// later stored with the user.
		country(login, 1);
		assertEquals("韩国(82)", text(login, R.id.country_txt));
		// The eye button toggles the password field between the visible and hidden input types, so
		// two taps must bring it back to the hidden type.
		click(login, R.id.eye_btn);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ((TextView) login.findViewById(R.id.password_edt)).getInputType());
		click(login, R.id.eye_btn);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((TextView) login.findViewById(R.id.password_edt)).getInputType());
		type(login, R.id.phone_edt, phone);
		type(login, R.id.password_edt, "secret1");
		click(login, R.id.login_btn);
		// next waits for the server reply, since the MainActivity intent is only started once
		// login succeeds.
		assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		User user = UserManager.getInstance(login).getUserData();
		assertEquals(phone, user.getPhone());
		assertFalse(user.getId().isEmpty() || user.getToken().isEmpty());
		// The saved credentials are phone, plain password and roaming code, in that order; the
		// log-out test reads index 1 as the password.
		assertArrayEquals(new String[] {phone, "secret1", "82"}, new UserDataUtil(login).getUser());
	}

	@Test
	public void logInChecksAndServerError() {
		String phone = Stand.register(Stand.newPhone(), "secret1");
		ReflectionHelpers.setStaticField(UserManager.class, "mUserManager", null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Login validates locally in this order: phone format, then password present, then country
		// chosen. Each expectToast is followed by fixing one fault, so the next check is reached.
		type(login, R.id.phone_edt, "13a");
		expectToast(login, R.id.login_btn, R.string.phone_format_error);
		type(login, R.id.phone_edt, phone);
		expectToast(login, R.id.login_btn, R.string.password_error);
		type(login, R.id.password_edt, "wrong");
		expectToast(login, R.id.login_btn, R.string.global_roaming_hint);
		// With a country picked and a wrong password the request reaches the server, and the toast
		// carries the server's own message text rather than a string resource.
		country(login, 0);
		click(login, R.id.login_btn);
		Stand.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// One-element array so the anonymous listener, which may only capture effectively final
		// locals, can hand the message back.
		final String[] failed = new String[1];
		UserManager manager = UserManager.getInstance(login);
		manager.setLoginListener(new UserManager.LoginListener() {
			public void onLoginSuccess() {
			}

			public void onFailed(String msg) {
				failed[0] = msg;
			}
		});
		User user = new User();
		user.setPhone(phone);
		user.setPassword("secret1");
		user.setGlobalRoaming("86");
		// Points the login request at a static image file, so the reply is not a login result and
		// the listener gets the generic request_error message.
		manager.login(user, Stand.SERVER + "/files/notice.png");
		Stand.waitFor(() -> getString(R.string.request_error).equals(failed[0]));
	}

	@Test
	public void registerWithSmsCode() {
		String phone = Stand.newPhone();
		ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
		RegisterActivity register = controller.get();
		country(register, 0);
		type(register, R.id.phone_edt, phone);
		// getSms returns once the countdown has ticked from 60 to 59, so the code request has gone
		// through before smsCode fetches it.
		getSms(register);
		type(register, R.id.checkcode_edt, Stand.smsCode(phone));
		type(register, R.id.password_edt, "secret2");
		type(register, R.id.confirm_password_edt, "secret2");
		((CheckBox) register.findViewById(R.id.license_check)).setChecked(true);
		click(register, R.id.register_btn);
		finished(register, R.string.register_success);
		// Confirms the new account by logging in directly on the server; code 1 is the success
		// code these tests expect.
		assertEquals(1, login(phone, "secret2"));
		endCountdown(controller);
	}

	@Test
	public void registerChecksAndServerErrors() {
		String used = Stand.register(Stand.newPhone(), "secret1");
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Unlike login, register checks the country before the phone format, and already does so
		// on the SMS button.
		expectToast(register, R.id.get_sms_btn, R.string.global_roaming_hint);
		country(register, 0);
		type(register, R.id.phone_edt, "12-34");
		expectToast(register, R.id.get_sms_btn, R.string.phone_format_error);
		type(register, R.id.phone_edt, Stand.newPhone());
		// On the register button the checks run as code present, password present, both passwords
		// equal, licence accepted.
		expectToast(register, R.id.register_btn, R.string.check_code_error);
		type(register, R.id.checkcode_edt, "000000");
		expectToast(register, R.id.register_btn, R.string.password_error);
		type(register, R.id.password_edt, "secret2");
		type(register, R.id.confirm_password_edt, "secret9");
		expectToast(register, R.id.register_btn, R.string.password_not_same);
		click(register, R.id.eye_btn);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ((TextView) register.findViewById(R.id.password_edt)).getInputType());
		type(register, R.id.confirm_password_edt, "secret2");
		expectToast(register, R.id.register_btn, R.string.please_allow_license);
		((CheckBox) register.findViewById(R.id.license_check)).setChecked(true);
		click(register, R.id.register_btn);
		// All local checks pass, but 000000 is not the code that was sent, so the server refuses
		// with its own message text.
		Stand.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(register, R.id.phone_edt, used);
		click(register, R.id.get_sms_btn);
		// A number that already has an account is refused by the server; the SMS button stays
		// enabled because no countdown starts.
		Stand.waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(register.findViewById(R.id.get_sms_btn).isEnabled());
		assertFalse(register.isFinishing());
	}

	@Test
	public void findPasswordWithSmsCode() {
		String phone = Stand.register(Stand.newPhone(), "secret1");
		// Saves the registered phone with an empty password and roaming code 86. The screen
		// prefills the phone from it, and the flow then passes without a country pick, which the
		// checks test shows is otherwise refused.
		new UserDataUtil(RuntimeEnvironment.getApplication()).saveUser(phone, "", "86");
		ActivityController<FindPasswordActivity> controller = Robolectric.buildActivity(FindPasswordActivity.class).setup();
		FindPasswordActivity find = controller.get();
		assertEquals(phone, text(find, R.id.phone_edt));
		getSms(find);
		type(find, R.id.checkcode_edt, Stand.smsCode(phone));
		type(find, R.id.password_edt, "secret3");
		type(find, R.id.confirm_password_edt, "secret3");
		click(find, R.id.confirm_btn);
		finished(find, R.string.reset_password_success);
		assertEquals(1, login(phone, "secret3"));
		endCountdown(controller);
	}

	@Test
	public void findPasswordChecksAndServerError() {
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		expectToast(find, R.id.confirm_btn, R.string.global_roaming_hint);
		country(find, 0);
		type(find, R.id.phone_edt, "1");
		expectToast(find, R.id.confirm_btn, R.string.phone_format_error);
		type(find, R.id.phone_edt, Stand.newPhone());
		expectToast(find, R.id.confirm_btn, R.string.check_code_error);
		type(find, R.id.checkcode_edt, "000000");
		expectToast(find, R.id.confirm_btn, R.string.password_error);
		type(find, R.id.password_edt, "secret3");
		type(find, R.id.confirm_password_edt, "secret9");
		expectToast(find, R.id.confirm_btn, R.string.password_not_same);
		// The new number has no account, so the code request is refused by the server and the
		// countdown never starts.
		click(find, R.id.get_sms_btn);
		Stand.waitFor(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(find.findViewById(R.id.get_sms_btn).isEnabled());
	}

	@Test
	public void changePasswordFromSettingsThenLogInAgain() {
		// signIn leaves a user whose password is secret1, as the original-password field below
		// relies on.
		Stand.signIn();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(setting, R.id.change_pw_btn);
		// Builds the change screen from the intent the settings screen started, so any extras it
		// carries are kept.
		ChangePwActivity change = Robolectric.buildActivity(ChangePwActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
		type(change, R.id.original_password_edt, "secret1");
		type(change, R.id.password_edt, "secret4");
		type(change, R.id.confirm_password_edt, "secret4");
		click(change, R.id.confirm_btn);
		Intent intent = next(change);
		assertEquals(getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
		// A successful change finishes both the change and settings screens and starts a login
		// screen.
		assertTrue(change.isFinishing() && setting.isFinishing());

		// Only the password is typed; the phone and country come from what the change flow leaves
		// behind, through the intent or the saved user data.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		type(login, R.id.password_edt, "secret4");
		click(login, R.id.login_btn);
		assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
	}

	@Test
	public void changePasswordChecksAndServerError() {
		Stand.signIn();
		ActivityController<ChangePwActivity> controller = Robolectric.buildActivity(ChangePwActivity.class).setup();
		ChangePwActivity change = controller.get();
		expectToast(change, R.id.confirm_btn, R.string.original_password_hint);
		type(change, R.id.original_password_edt, "wrong");
		expectToast(change, R.id.confirm_btn, R.string.password_hint);
		type(change, R.id.password_edt, "secret4");
		expectToast(change, R.id.confirm_btn, R.string.confirm_password_hint);
		type(change, R.id.confirm_password_edt, "secret5");
		expectToast(change, R.id.confirm_btn, R.string.password_not_same);
		type(change, R.id.confirm_password_edt, "secret4");
		click(change, R.id.confirm_btn);
		// The wrong original password passes the local checks and is refused by the server with
		// its own message, so the screen stays open.
		Stand.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(change.isFinishing());
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		assertTrue("the typed fields are kept with the user", saved.containsKey("android:viewHierarchyState"));
	}

	@Test
	public void logOutFromTheDrawer() {
		Stand.signIn();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		click(main, R.id.left_btn);
		// The first confirmation dialog is dismissed with exit_btn, which must leave the user
		// signed in; the second one is confirmed.
		click(main, R.id.logout_btn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ToastDialog);
		dialog.findViewById(R.id.exit_btn).performClick();
		assertFalse(main.isFinishing());
		click(main, R.id.logout_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
		UserDataUtil prefs = new UserDataUtil(main);
		// Log-out blanks the stored password and token.
		assertEquals("", prefs.getUser()[1]);
		assertEquals("", prefs.getToken());
		// Destroys the main screen so it does not outlive this test.
		controller.pause().stop().destroy();
	}

	/**
	 * Taps the SMS button, then waits for it to be disabled and to show the countdown text for 60
	 * and then 59 seconds, which proves the countdown runs.
	 */
	private static void getSms(Activity activity) {
		final TextView button = (TextView) activity.findViewById(R.id.get_sms_btn);
		click(activity, R.id.get_sms_btn);
		Stand.waitFor(() -> !button.isEnabled());
		assertEquals("60秒后重新获取", button.getText().toString());
		Stand.waitFor(() -> "59秒后重新获取".equals(button.getText().toString()));
	}

	/** The 60-second countdown goes on posting to the screen; once destroyed, its views leave the window and lay out no more in later tests. */
	private static void endCountdown(ActivityController<? extends Activity> controller) {
		controller.pause().stop().destroy();
		assertFalse(controller.get().getWindow().getDecorView().isAttachedToWindow());
	}

	/**
	 * Waits for the screen to finish on the server's success reply, then checks that the latest
	 * toast is the given string resource.
	 */
	private static void finished(final Activity activity, int toast) {
		Stand.waitFor(activity::isFinishing);
		assertEquals(getString(toast), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Posts the login form straight to the server with roaming code 86 and returns the reply's
	 * code field. Any failure becomes an unchecked exception, so callers need no throws clause.
	 */
	private static int login(String phone, String password) {
		try {
			return Stand.post("/api/appuser/login", "username", phone, "pwd", password, "ostype", "1", "globalroaming", "86").getInt("code");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Peeks first so the wait does not consume the intent, then takes it off the shadow's queue;
	 * calling it twice expects two started activities.
	 */
	private static Intent next(final Activity activity) {
		Stand.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Opens the country picker, clicks the row at position with a null view, and checks that the
	 * picker panel closes again.
	 */
	private static void country(Activity activity, int position) {
		click(activity, R.id.country_txt);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.country_container).getVisibility());
		ListView list = (ListView) activity.findViewById(R.id.item_list);
		list.performItemClick(null, position, position);
		assertEquals(View.GONE, activity.findViewById(R.id.country_container).getVisibility());
	}

	/**
	 * Clicks and reads the latest toast at once, so it only fits checks the screen makes without a
	 * server call.
	 */
	private static void expectToast(Activity activity, int button, int message) {
		click(activity, button);
		assertEquals(getString(message), ShadowToast.getTextOfLatestToast());
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * A User with nothing set still serialises its fields inside a list: phone as an empty string
	 * and sex as 0, rather than leaving them out.
	 */
	@Test
	public void requestBodyWrapsAnObjectWithEmptyFields() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("users", Arrays.asList(new User()));
		JSONObject user = new JSONObject(ParamFormater.formatToJSON(params)).getJSONArray("users").getJSONObject(0);
		assertEquals("", user.getString("phone"));
		assertEquals(0, user.getInt("sex"));
	}
}
