// Stand-in for the GalHttpRequest library: what to download, and where to.
package com.galhttprequest;

import android.content.Context;

public class GalDownloadParams {
	final String url;
	private final String titleName;
	private final String fileName;

	public GalDownloadParams(String url, String titleName, String fileName, Context context, int type) {
		this.url = url;
		this.titleName = titleName;
		this.fileName = fileName;
	}

	public String getTitleName() {
		return titleName;
	}

	public String getFileName() {
		return fileName;
	}
}
