/*
 * Builds a GET with the parameters after "?". It also holds the shared execute, which applies
 * headers, runs any request method with a new client, and posts exactly one callback.
 */
package com.lorredor.xhttp;

import com.lorredor.utils.LogUtility;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class XGet extends XHttpRequest {
	private static final String TAG = "XGet";

	public XGet(String url) {
		super(url);
	}

	@Override
	public void request(final TextCallback callback) {
		execute(this, new HttpGet(url + "?" + ParamFormater.parseParams(params)), callback);
	}

	/**
	 * 执行请求，结果通过请求的Handler回调（XPut、XDelete共用）
	 */
	static void execute(XHttpRequest request, HttpRequestBase method, final TextCallback callback) {
		// Kept when an IOException is thrown, and replaced below when the server answers with
		// another status.
		String error = "请求失败";
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			LogUtility.LOGI(TAG, "请求地址是：" + method.getURI());
			if (request.headers != null) {
				for (Map.Entry<String, String> header : request.headers.entrySet()) {
					method.setHeader(header.getKey(), header.getValue());
				}
			}
			// Runs on the calling thread and blocks there. Only the callback is posted to the
			// request's Handler.
			HttpResponse res = client.execute(method);
			int statusCode = res.getStatusLine().getStatusCode();
			LogUtility.LOGI(TAG, "请求返回码：" + statusCode);
			// Any other code, other 2xx codes included, is treated as a failure.
			if (statusCode == SUCCESS_CODE) {
				final String response = EntityUtils.toString(res.getEntity(), DEFAULT_CODEC);
				request.mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onSuccess(response);
						}
					}
				});
				// Returning here skips the error post, while finally still shuts the client down.
				return;
			}
			error = "请求服务器失败";
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		final String message = error;
		request.mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onError(message);
				}
			}
		});
	}
}
