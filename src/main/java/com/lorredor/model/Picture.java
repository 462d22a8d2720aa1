/*
 * Holder for one cloud picture. The id and creation time can be set, but the class only reads back
 * the url, which PictureGroupAdapter loads into an image view.
 */
package com.lorredor.model;

/**
 * 云端图片
 */
public class Picture {
	private String id;
	private String url;
	private String createTime;

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
