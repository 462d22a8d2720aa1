/*
 * Sends one local file plus text fields to a URL as a multipart/form-data POST, blocking until the
 * reply. The body is built by hand with CRLF line breaks: one part per parameter, then a part
 * named "file", then the closing boundary. Each call ends in exactly one listener call. onFailed
 * covers an I/O error or any status other than 200, and onSuccess receives the body decoded as
 * UTF-8.
 */
package com.lorredor.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 文件上传（multipart/form-data），在调用线程上阻塞执行
 */
public class FileUploader {
	/**
	 * The Content-Type header announces this same value. Each part starts with "--" plus it, and
	 * the body ends with it followed by "--".
	 */
	private static final String BOUNDARY = "----FileUploaderBoundary";
	private static FileUploader instance = new FileUploader();

	public interface UploadListener {
		void onSuccess(String result);
		void onFailed(String error);
	}

	public static FileUploader getInstance() {
		return instance;
	}

	public void uploadFile(String url, String filePath, Map<String, String> params, UploadListener listener) {
		String result;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			StringBuilder sb = new StringBuilder();
			// params must not be null. Each entry becomes a text part, in the map's iteration
			// order.
			for (Map.Entry<String, String> param : params.entrySet()) {
				sb.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
						+ "\"\r\n\r\n" + param.getValue() + "\r\n");
			}
			File file = new File(filePath);
			sb.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			out.write(sb.toString().getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			// The file is streamed in 4 KB chunks rather than loaded whole.
			copy(in, out);
			in.close();
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			// Reading the status completes the request after the body stream is closed.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				listener.onFailed("HTTP " + code);
				return;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(conn.getInputStream(), body);
			result = body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			listener.onFailed(e.toString());
			return;
		}
		// Reached only when the status was 200 and the whole body was read.
		listener.onSuccess(result);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
	}
}
