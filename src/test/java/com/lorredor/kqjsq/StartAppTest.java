/*
 * Starts the app at WelcomeScreen and checks the first-run flow: the agreement dialog, what
 * agreeing or disagreeing stores and does, the permission request with its warning when one is
 * denied, and automatic login from a stored account. denyCamera answers the permission request and
 * returns the warning, and nextActivity waits for the next started screen, since login finishes
 * off the main thread.
 */
package com.lorredor.kqjsq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorredor.user.UserDataUtil;
import com.lorredor.user.UserManager;
import com.lorredor.view.ProctolDialog;
import com.lorredor.view.ToastDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void firstStartShowsTheAgreement() {
		// A new test starts with no stored approval, so the agreement dialog shows at once.
		Robolectric.buildActivity(WelcomeScreen.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProctolDialog);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void agreementTextOpensTheProtocolAndDisagreeEndsTheApp() throws Exception {
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.content_txt).performClick();
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		assertEquals("file:///android_asset/protocol.html", shadowOf((WebView) web.findViewById(R.id.content)).getLastLoadedUrl());
		// Opening the asset throws if protocol.html is not bundled, so the page loaded above
		// really exists.
		web.getAssets().open("protocol.html").close();

		dialog.findViewById(R.id.exit_btn).performClick();
		assertTrue(welcome.isFinishing());
		assertFalse(new UserDataUtil(welcome).getBoolean(UserDataUtil.KEY_APPROVE_PROCTOL));
	}

	@Test
	public void agreeAsksForPermissionsThenOpensLogin() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
		// The application is the app's own BaseApplication, which has already set screenWidth.
		assertTrue(BaseApplication.screenWidth > 0);
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		assertTrue(new UserDataUtil(welcome).getBoolean(UserDataUtil.KEY_APPROVE_PROCTOL));
		Dialog warning = denyCamera(welcome);
		warning.findViewById(R.id.confirm_btn).performClick();
		assertEquals(LoginActivity.class.getName(), nextActivity(welcome).getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		// agreed before: no agreement, the permission warning's Exit ends the app
		welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		// The approval saved above persists within this test, so the second start skips the
		// agreement.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProctolDialog);
		denyCamera(welcome).findViewById(R.id.exit_btn).performClick();
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void storedAccountLogsInAutomatically() {
		String phone = Stand.register(Stand.newPhone(), "secret1");
		// Reset so the manager is rebuilt for this test's application and its stored account.
		ReflectionHelpers.setStaticField(UserManager.class, "mUserManager", null);
		// All six requested permissions are granted up front, so the screen goes straight to the
		// stored-account login.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
		UserDataUtil prefs = new UserDataUtil(RuntimeEnvironment.getApplication());
		prefs.save(UserDataUtil.KEY_APPROVE_PROCTOL, true);
		prefs.saveUser(phone, "secret1", "86");
		// With approval and credentials stored, the screen logs in by itself and opens
		// MainActivity, leaving a token in the manager.
		assertEquals(MainActivity.class.getName(), nextActivity(Robolectric.buildActivity(WelcomeScreen.class).setup().get()).getComponent().getClassName());
		assertNotNull(UserManager.getInstance(RuntimeEnvironment.getApplication()).getUserData().getToken());

		// A wrong stored password makes the automatic login fail, so the screen falls back to
		// LoginActivity.
		prefs.saveUser(phone, "wrong", "86");
		assertEquals(LoginActivity.class.getName(), nextActivity(Robolectric.buildActivity(WelcomeScreen.class).setup().get()).getComponent().getClassName());
	}

	private static Dialog denyCamera(WelcomeScreen welcome) {
		PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
		assertEquals(6, request.requestedPermissions.length);
		// Drops any activity already started, so nextActivity afterwards only sees one started in
		// answer to the warning.
		shadowOf(welcome).getNextStartedActivity();
		// A new int array is all zeros, which is PERMISSION_GRANTED, so only the sixth entry is
		// denied.
		int[] results = new int[6];
		results[5] = PackageManager.PERMISSION_DENIED;
		// The answer goes straight to the screen's handler, as the system would deliver it.
		welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		Dialog warning = ShadowDialog.getLatestDialog();
		assertTrue(warning instanceof ToastDialog);
		assertTrue(((TextView) warning.findViewById(R.id.content_txt)).getText().toString().startsWith("部分权限未授权"));
		return warning;
	}

	private static Intent nextActivity(final WelcomeScreen welcome) {
		// Polled, as the next screen may only start once work on other threads ends.
		Stand.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		return shadowOf(welcome).getNextStartedActivity();
	}
}
