// Stand-in for the GalHttpRequest library: downloads one URL into its file on its own thread.
package com.galhttprequest;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GalDownLoadTask extends Thread {
	public interface GalDownLoadTaskListener {
		void onLoadProgress(Context context, GalDownloadParams params, int percent, long size, int loaded);

		void onLoadFinish(Context context, GalDownloadParams params);

		boolean onLoadFileExisting(Context context, GalDownloadParams params);

		void onLoadFailed(Context context, GalDownloadParams params, int code);

		void onLoadCancel(Context context, GalDownloadParams params);
	}

	private final Context context;
	private final GalDownloadParams params;
	private final GalDownLoadTaskListener listener;

	GalDownLoadTask(Context context, GalDownloadParams params, GalDownLoadTaskListener listener) {
		this.context = context;
		this.params = params;
		this.listener = listener;
	}

	@Override
	public void run() {
		File file = new File(params.getFileName());
		int code = -1;
		boolean done = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params.url).openConnection();
			code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				file.getParentFile().mkdirs();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
				done = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (done) {
			listener.onLoadFinish(context, params);
		} else {
			file.delete();
			listener.onLoadFailed(context, params, code);
		}
	}
}
