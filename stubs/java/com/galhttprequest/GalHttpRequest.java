// Stand-in for the GalHttpRequest library: only the download call and the header setter.
package com.galhttprequest;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.Header;

public class GalHttpRequest {
	private ArrayList<Header> headers;

	public static void startDownLoadFile(Context context, GalDownloadParams params,
			GalDownLoadTask.GalDownLoadTaskListener listener) {
		new GalDownLoadTask(context, params, listener).start();
	}

	public void setHeaders(ArrayList<Header> headers) {
		this.headers = headers;
	}
}
