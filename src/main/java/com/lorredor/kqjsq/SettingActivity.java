/*
 * Shows the settings screen and runs four actions from it: change password, clear the image cache,
 * check for an app update, and open the agreement page. The cache size is measured on a worker
 * thread, and the label is set on the UI thread only if the activity has not been destroyed. The
 * update check builds a ClientUpdater whose callback drives a chain of steps: it hides the
 * progress indicator, offers a new-version dialog, then shows a download dialog. When the download
 * finishes, the installer opens only if the archive's package name and signatures match this app.
 */
package com.lorredor.kqjsq;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.lorredor.utils.ClientUpdater;
import com.lorredor.utils.ClientUpdater.Version;
import com.lorredor.utils.FileManager;
import com.lorredor.utils.TextUtil;
import com.lorredor.view.DownloadDialog;
import com.lorredor.view.ToastDialog.OnOptionListener;
import com.lorredor.utils.UrlAddress;

import java.io.File;
import java.util.Arrays;

public class SettingActivity extends BaseActivity implements OnClickListener{

	/**
	 * Built again by each checkUpdate call and reused by the update dialog's confirm handler to
	 * start the download, so the download runs on the updater that reported the version.
	 */
	private ClientUpdater mClientUpdater;
	/**
	 * Created when the user confirms the download; onDownloading, onDownloadCompleted and the
	 * download branch of onFailed all act on it.
	 */
	private DownloadDialog downloadDialog;
	
	/**
	 * 页面是否被销毁掉
	 */
	private boolean isDestroyed = false;
	
	/**
	 * 版本更新
	 */
	private ClientUpdater.Callback versionCallback = new ClientUpdater.Callback() {
		
		@Override
		public void onGetVersion(final Version currentVersion,final boolean shouldUpdate) {
			// Moves to the UI thread because hiding the progress indicator and showing a dialog or
			// toast are view operations.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					dismissProgress();
					if(shouldUpdate){
						showUpdateDialog(currentVersion);
					}else{
						showToast(getString(R.string.currrent_version_is_new));
					}
				}
			});
			
		}
		
		@Override
		public void onFailed(String description) {
			// An empty description is handled as a failed version check, which only hides the
			// progress indicator. A non-empty one is handled as a failed download, reported only
			// while the download dialog is still showing.
			if(TextUtil.isEmpty(description)){
				dismissProgress();
			}else{
				if(downloadDialog!=null && downloadDialog.isShowing()){
					downloadDialog.dismiss();
					showToast(getResources().getString(R.string.download_failed));
				}
			}
		}
		
		@Override
		public void onDownloading(int progress) {
			downloadDialog.setProgress(progress);
		}
		
		@Override
		public void onDownloadCompleted(String savedPath) {
			downloadDialog.dismiss();
			// The installer is launched only for an archive that carries this app's package name
			// and signing certificates; otherwise a failure toast is shown and nothing is
			// installed.
			if(!isOwnPackageArchive(savedPath)){
				showToast(getResources().getString(R.string.download_failed));
				return;
			}
			File file = new File(savedPath);
			Uri uri = Uri.fromFile(file);
		    Intent intent = new Intent();		     
		    intent.setAction(Intent.ACTION_VIEW);
		    // NEW_TASK plus the package-archive MIME type on a file URI hands the downloaded file
		    // to the system package installer.
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.setDataAndType(uri, "application/vnd.android.package-archive");
		    startActivity(intent);
			
		}
	};
	
	/**
	 * 下载的安装包是否与当前应用的包名和签名一致
	 */
	private boolean isOwnPackageArchive(String path){
		PackageManager pm = getPackageManager();
		try {
			// Reads the package name and signing certificates straight from the archive file; a
			// null result means the file could not be parsed as a package.
			PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)){
				return false;
			}
			// Arrays.equals needs the same number of signatures in the same order, each equal to
			// its counterpart. An installed package with no signatures never matches.
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && installed.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			// This app's own package info could not be found, so the archive is treated as a
			// mismatch.
			return false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		init(getString(R.string.setting));

	}
	
	@Override
	protected void init(String title) {
		super.init(title);
		
		findViewById(R.id.change_pw_btn).setOnClickListener(this);
		findViewById(R.id.clear_cache_btn).setOnClickListener(this);
		findViewById(R.id.update_version_btn).setOnClickListener(this);
		findViewById(R.id.proctol_txt).setOnClickListener(this);
		findViewById(R.id.header_divider).setVisibility(View.GONE);
		
		// 计算数据缓存大小
		getCacheSize();
	}
	
	@Override
	protected void onDestroy() {
		// Set before the base teardown so a cache-size thread that is still running skips posting
		// its result to a destroyed activity.
		isDestroyed  = true;
		super.onDestroy();
	}
	
	/**
	 * 计算缓存
	 */
	private void getCacheSize(){
		
		new Thread(){
			@Override
			public void run() {
				
				// The directory size is computed off the UI thread because walking a directory on
				// external storage can take time.
				long length = FileManager.getDirectorySize(FileManager.getSDCardPath()+"/com.lorredor.kqjhq/.cache/");
				
				if(!isDestroyed){
					// Converts bytes to megabytes: 5,242,880 bytes gives 5.0, shown as 5.00MB, and
					// 1,572,864 bytes gives 1.5, shown as 1.50MB.
					final float cacheSizeMb = (float)length/1024/1024;

					// format the decimal text
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							getTextView(R.id.cache_size_txt).setText(String.format("%.2fMB", cacheSizeMb));
						}
					});
					
				}
				
				
			}
		}.start();
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.change_pw_btn:
			jumpToChangePw();
			break;
		case R.id.clear_cache_btn:
			toastCacheClear();
			break;
		case R.id.update_version_btn:
			checkUpdate();
			break;
		case R.id.proctol_txt:
			jumpToProctol();
			break;
		}
	}
	
	private void toastCacheClear(){
		
		showToast(getString(R.string.alert), getString(R.string.file_cache_alert), new OnOptionListener() {
			
			@Override
			public void onExit() {
				
			}
			
			@Override
			public void OnConfirm() {
				// After the directory is removed, the size is measured again, so the label shows
				// what is actually left.
				FileManager.removeDir(FileManager.getSDCardPath()+"/com.lorredor.kqjhq/.cache/");
				showToast(getString(R.string.clear_cache_success));
				getCacheSize();
			}
		});
		
	}
	
	/**
	 * 跳转到修改密码
	 */
	private void jumpToChangePw(){
		Intent intent = new Intent();
		intent.setClass(this, ChangePwActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 跳转到用户协议或者隐私政策
	 */
	private void jumpToProctol(){
		Intent intent = new Intent();
		intent.setClass(this, WebActivity.class);
		// WebActivity takes the page title in data, the bundled asset page address in extra, and
		// TYPE_URL so that extra is loaded as a URL.
		intent.putExtra("data", "用户协议和隐私政策");
		intent.putExtra("extra", "file:///android_asset/protocol.html");
		intent.putExtra("type", WebActivity.TYPE_URL);
		startActivity(intent);
	}
	
	/**
	 * 开始监测新版本
	 */
	private void checkUpdate(){
		
		showProgress();
		mClientUpdater = new ClientUpdater(this, UrlAddress.VERSION_URL);
		mClientUpdater.setCallback(versionCallback);
		mClientUpdater.checkVersion();
	}
	
	/**
	 * 显示新版本的提示信息
	 */
	private void showUpdateDialog(final Version version){
		showToast(getString(R.string.alert), getString(R.string.new_version_found), new OnOptionListener() {
			
			@Override
			public void onExit() {
				
			}
			
			@Override
			public void OnConfirm() {
				String savedPath = ClientUpdater.getDownloadPath();
				// The download starts before its progress dialog is created. It saves to the
				// updater's download path, which onDownloadCompleted later verifies and installs.
				mClientUpdater.downLoadVersion(version.downloadUrl,
						savedPath);
				downloadDialog = new DownloadDialog(SettingActivity.this);
				downloadDialog.show();
				
			}
		});
	}
}
