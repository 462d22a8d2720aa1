/*
 * Checks a server for a newer app version and downloads the update file, reporting through a
 * Callback that must be set first. checkVersion posts to url and compares the server's version
 * code with the installed one. downLoadVersion runs HttpDownloader on a new thread with the shared
 * watcher. The watcher turns byte counts into percentages and hands every download event to the UI
 * thread of the Activity passed as context. The download starter and the watcher share
 * isDownloading and savedPath.
 */
package com.lorredor.utils;

import android.app.Activity;
import android.content.Context;

import com.lorredor.xhttp.TextCallback;
import com.lorredor.xhttp.XHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientUpdater {
	
	/** 当前的TAG */
	private static final String TAG = "ClientUpdater";
	
	/** 当前版本 */
	private static final String CLIENT_VERSION = "1.1.0";
	
	/** 上下文 */
	private Context mContext;
	
	/** 回调对象 */
	private Callback mCallback;
	
	/** 服务器地址 */
	private String url;
	
	/** 下载对象 */
	private HttpDownloader downloader;
	
	/** 是否在下载 */
	private boolean isDownloading = false;
	
	/** 保存的路径 */
	private String savedPath;
	
	public ClientUpdater(Context context, String url) {
		mContext = context;
		this.url = url;
	}
	
	/**
	 * 更新检查回调的功能设置
	 * @param callback 回调功能对象
	 */
	public void setCallback(Callback callback) {
		this.mCallback = callback;
	}
	
	/**
	 * 获取下载之后的保存目录
	 * @return 下载之后的保存目录
	 */
	public static String getDownloadPath() {
		return FileManager.getSDCardPath() + Config.UPDATE_PATH + Config.UPDATE_NAME;
	}
	
	/**
	 * http版本检查接口
	 */
	public void checkVersion() {
		if (mCallback == null) {
			LogUtility.LOGE(TAG, "Checking version fails!mCallback is null," +
					"you should call setCallback(Callback) before you call this method.");
			return;
		}
		// Parsing runs inside the callback; any JSON or number error reports onFailed with an
		// empty string.
		XHttpClient client = new XHttpClient(url, mContext);
		client.request(XHttpClient.TYPE_POST, new TextCallback() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject data = new JSONObject(result);
					int code = data.getInt("code");
					// A code other than RET_CODE_SUCCESS (1) reports a Version with every field
					// null and needUpdate false.
					if (code != Constant.RET_CODE_SUCCESS) {
						mCallback.onGetVersion(new Version(), false);
						return ;
					}
					JSONObject bean = data.getJSONObject("data");
					Version answer = new Version();
					answer.versionName = bean.getString("versionnum");
					answer.versionCode = bean.getString("versioncode");
					answer.description = bean.getString("versiondescription");
					answer.downloadUrl = bean.getString("versiondownurl");
					// needUpdate is true only when the server code is strictly greater: server 12
					// against installed 11 gives true, and 11 against 11 gives false.
					if (Integer.parseInt(answer.versionCode) > Utils.getAppVersionCode(mContext)) {
						mCallback.onGetVersion(answer, true);
					} else {
						mCallback.onGetVersion(answer, false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mCallback.onFailed("");
				} catch (Exception e) {
					e.printStackTrace();
					mCallback.onFailed("");
				}
			}

			@Override
			public void onError(String errorInfo) {
				// An empty description tells a failed check from a failed download.
				mCallback.onFailed("");
			}
		});
	}
	
	/** 下载进度监听 */
	private DownloadWatcher mWathcer = new DownloadWatcher() {

		/** 长度 */
		private long mlength;
		
		/** 当前的长度 */
		private long currentLength = 0;
		
		/**
		 * 获取长度
		 * @param length 长度
		 */
		public void onGetLength(int length) {
			// A new length restarts the running total, so percentages start from zero.
			this.mlength = length;
			this.currentLength = 0;
		}
		
		/**
		 * 获取字节
		 * @param byteLength 当前的字节长度
		 */
		public void onGetBytes(int byteLength) {
			this.currentLength += byteLength;
			// mContext must be an Activity; the cast throws otherwise.
			Activity activity = ((Activity)mContext);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						// Uses long arithmetic: 250 of 1000 bytes gives 25. A zero length throws
						// in the division, and the catch swallows it.
						int percentage = (int)(currentLength * 100 / mlength);
						if (mCallback != null) {
							mCallback.onDownloading(percentage);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			});
		}
		
		/**
		 * 失败的回调方法
		 */
		public void onFailed() {
			// Clearing the flag lets the next downLoadVersion start without cancelling.
			isDownloading = false;
			Activity activity = ((Activity)mContext);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (mCallback != null) {
							mCallback.onFailed("download fail");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			});
		}
		
		/**
		 * 完成的方法
		 */
		public void onCompleted() {
			isDownloading = false;
			Activity activity = ((Activity)mContext);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (mCallback != null) {
							// Reports the path stored by the latest downLoadVersion call.
							mCallback.onDownloadCompleted(savedPath);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			});
		}
	};
	
	/**
	 * <p>http下载函数</p>
	 */
	public void downLoadVersion(final String url, final String savedPath) {
		if (mCallback == null) {
			LogUtility.LOGI(TAG, "Checking version fails!mCallback is null," +
					"you should call setCallback(Callback) before you call this method.");
			return;
		}
		if (downloader == null) {
			downloader = new HttpDownloader();
		}
		// A download still in progress is cancelled before the reused downloader starts the next
		// one.
		if (isDownloading) {//cancel last
			downloader.cancel();
		}
		//download
		isDownloading = true;
		// Stored for onCompleted. The url parameter here shadows the field that checkVersion uses.
		this.savedPath = savedPath;
		new Thread() {

			@Override
			public void run() {
				try {
					downloader.downFile(url, savedPath, mWathcer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}.start();
	}
	
	 /**
 	 * 客户端的版本
 	 */
 	public class Version{
 		
 		/** 版本名称 */
 		public String versionName;
 		
 		/** 版本的code */
 		public String versionCode;
 		
 		/** 版本的描述 */
 		public String description;
 		
 		/** 版本的下载URL */
 		public String downloadUrl;
 	}
 	
 	/**
 	 * <p>获取版本的回调函数</p>
 	 */
 	public interface Callback {
 		/**
 		 * The version has null fields when the server's code is not the success value.
 		 */
 		public void onGetVersion(Version version, boolean needUpdate);
 		public void onDownloadCompleted(String savedPath);
 		public void onDownloading(int percentage);
 		public void onFailed(String errorInfo);
 	}
 	
}
