/*
 * Downloads a URL to a file on the calling thread and reports the length, each chunk, and then
 * completion or failure to a watcher. Each download takes a fresh number from a shared counter and
 * keeps reading only while that number is still current. Calling cancel, or starting another
 * download on this instance, ends the current one without onCompleted.
 */
package com.lorredor.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP文件下载，在调用线程上阻塞执行
 */
public class HttpDownloader {
	private volatile int mTask;

	public void downFile(String url, String savePath, DownloadWatcher watcher) {
		// Example: a download takes 3, and cancel makes the counter 4. The next loop check fails,
		// the files are closed, and the completion check skips onCompleted.
		int task = ++mTask;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// May be -1 when the server sends no length.
			watcher.onGetLength(conn.getContentLength());
			File file = new File(savePath);
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int length;
			while (task == mTask && (length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
				watcher.onGetBytes(length);
			}
			out.close();
			in.close();
			conn.disconnect();
			if (task == mTask) {
				watcher.onCompleted();
			}
		} catch (IOException e) {
			e.printStackTrace();
			watcher.onFailed();
		}
	}

	/**
	 * 停止正在进行的下载（不再回调）
	 */
	public void cancel() {
		mTask++;
	}
}
