/*
 * Groups pictures under one time text. PictureGroupAdapter shows the time as a row label and one
 * image per list entry, so the list must be set before a row is drawn.
 */
package com.lorredor.model;

import java.util.List;

/**
 * 按日期分组的图片
 */
public class PictureGroup {
	private String time;
	private List<Picture> pictures;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public List<Picture> getPictures() {
		return pictures;
	}

	public void setPictures(List<Picture> pictures) {
		this.pictures = pictures;
	}
}
