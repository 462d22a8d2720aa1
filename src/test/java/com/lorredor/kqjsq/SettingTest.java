/*
 * Drives the settings screen through its buttons and checks what the user sees: the image cache
 * size and clearing, the version check, the update download with its package check, and the
 * agreement and change-password links. The helpers chain into one flow: checkUpdate presses the
 * update button, and download waits for the version dialog, confirms it and waits for the download
 * dialog to close. signOwn and archive set what the package manager reports for the installed app
 * and for the downloaded file.
 */
package com.lorredor.kqjsq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorredor.utils.ClientUpdater;
import com.lorredor.view.DownloadDialog;
import com.lorredor.view.ToastDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	private static final String PKG = "com.lorredor.kqjsq";
	private Activity settings;

	@Before
	public void open() {
		// Storage is marked mounted before the activity is built, so the screen can reach its
		// cache and download paths while it starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private TextView text(Dialog dialog, int id) {
		return (TextView) dialog.findViewById(id);
	}

	/**
	 * Asserts that the newest dialog is a showing ToastDialog with exactly this message, then
	 * presses its confirm button; a different or closed dialog fails the test.
	 */
	private void confirm(String message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ToastDialog && dialog.isShowing());
		assertEquals(message, text(dialog, R.id.content_txt).getText().toString());
		dialog.findViewById(R.id.confirm_btn).performClick();
	}

	private void checkUpdate() {
		// Clears earlier toasts, so later checks of the latest toast only see ones raised after
		// this press; currentVersionIsNewest waits for any toast and relies on this.
		ShadowToast.reset();
		settings.findViewById(R.id.update_version_btn).performClick();
	}

	private DownloadDialog download() {
		checkUpdate();
		// The version check answers off the main thread, so the main looper is run until its
		// dialog appears.
		Stand.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ToastDialog);
		confirm(settings.getString(R.string.new_version_found));
		// Confirming makes the download dialog the latest one, and the wait ends once it closes,
		// after success or failure; callers then look for the install intent or the failure toast.
		final DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
		Stand.waitFor(() -> !dialog.isShowing());
		return dialog;
	}

	private Signature[] signOwn() {
		// The installed package gets one fixed signature, and the returned array is what a
		// matching archive must carry.
		PackageInfo own = shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(PKG);
		own.signatures = new Signature[] { new Signature("0a0b0c") };
		return own.signatures;
	}

	private void archive(String pkg, Signature[] signatures) {
		PackageInfo archive = new PackageInfo();
		archive.packageName = pkg;
		archive.signatures = signatures;
		// Registered under the download path, so reading the downloaded file's package info yields
		// this name and these signatures.
		shadowOf(settings.getPackageManager()).setPackageArchiveInfo(ClientUpdater.getDownloadPath(), archive);
	}

	@Test
	public void cacheSizeShownAndCleared() throws Exception {
		File cache = new File(Environment.getExternalStorageDirectory(), "com.lorredor.kqjhq/.cache/img");
		cache.mkdirs();
		RandomAccessFile f = new RandomAccessFile(new File(cache, "a.jpg"), "rw");
		// 1024 * 1024 bytes here plus 512 * 1024 in the parent .cache folder make 1.5 MiB, shown
		// as "1.50MB", so the count covers the whole .cache tree and not only img.
		f.setLength(1024 * 1024);
		f.close();
		f = new RandomAccessFile(new File(cache.getParentFile(), "b.png"), "rw");
		f.setLength(512 * 1024);
		f.close();
		// Rebuilt after the files exist, so the size shown is computed from them.
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		final TextView size = (TextView) settings.findViewById(R.id.cache_size_txt);
		Stand.waitFor(() -> "1.50MB".equals(size.getText().toString()));

		settings.findViewById(R.id.clear_cache_btn).performClick();
		confirm(settings.getString(R.string.file_cache_alert));
		assertEquals(settings.getString(R.string.clear_cache_success), ShadowToast.getTextOfLatestToast());
		// Clearing removes the .cache folder itself, not only its files.
		assertFalse(cache.getParentFile().exists());
		Stand.waitFor(() -> "0.00MB".equals(size.getText().toString()));
	}

	@Test
	public void newVersionIsDownloadedAndInstalled() {
		// Same package name and signatures as the installed app, the only case here that reaches
		// the install step.
		archive(PKG, signOwn());
		DownloadDialog dialog = download();
		assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.download_progress)).getProgress());
		assertEquals(settings.getString(R.string.current_download_progress) + "100%",
				text(dialog, R.id.progress_txt).getText().toString());
		assertTrue(new File(ClientUpdater.getDownloadPath()).length() > 0);
		// An accepted download starts the installer: a VIEW intent on the saved file's URI with
		// the APK MIME type.
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(new File(ClientUpdater.getDownloadPath())), install.getData());
	}

	@Test
	public void downloadNotOwnSignedPackageIsRefused() {
		// No archive info is registered, so the file yields no package details; the next two cases
		// change only the package name, then only the signature.
		signOwn();
		download();
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertEquals(settings.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());

		archive("com.other.app", signOwn());
		download();
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertEquals(settings.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());

		archive(PKG, new Signature[] { new Signature("0d0e0f") });
		download();
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertEquals(settings.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void currentVersionIsNewest() {
		// With the installed version code raised to 200, the check finds nothing newer and answers
		// with a toast instead of the update dialog.
		shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(PKG).versionCode = 200;
		checkUpdate();
		Stand.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(settings.getString(R.string.currrent_version_is_new), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ToastDialog);
	}

	@Test
	public void agreementAndChangePasswordOpen() {
		settings.findViewById(R.id.proctol_txt).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		Activity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		assertEquals("用户协议和隐私政策", ((TextView) web.findViewById(R.id.title_txt)).getText().toString());
		assertEquals("file:///android_asset/protocol.html",
				shadowOf((WebView) web.findViewById(R.id.content)).getLastLoadedUrl());

		settings.findViewById(R.id.change_pw_btn).performClick();
		assertEquals(ChangePwActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedVersionCheckIsReported() {
		final List<String> answers = new ArrayList<String>();
		ClientUpdater.Callback callback = new ClientUpdater.Callback() {
			public void onGetVersion(ClientUpdater.Version version, boolean needUpdate) {
				answers.add("version");
			}

			public void onDownloadCompleted(String savedPath) {
			}

			public void onDownloading(int percentage) {
			}

			public void onFailed(String errorInfo) {
				answers.add(errorInfo);
			}
		};
		// no such address, then a reply that is no JSON
		for (String path : new String[] { "/api/setting/none", "/files/notice.png" }) {
			ClientUpdater updater = new ClientUpdater(settings, Stand.SERVER + path);
			updater.setCallback(callback);
			updater.checkVersion();
			// Each round waits for one answer and removes it, so the next starts from an empty
			// list; a failure must report empty error text, and a version answer would record
			// "version" and fail.
			Stand.waitFor(() -> !answers.isEmpty());
			assertEquals("", answers.remove(0));
		}
	}
}
