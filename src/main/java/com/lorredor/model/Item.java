/*
 * List entry with a name and an image resource id that starts at -1. The id stays -1 because the
 * class has no setter for it.
 */
package com.lorredor.model;

/**
 * 列表项（国家）
 */
public class Item {
	private String name;
	private int imageResId = -1;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getImageResId() {
		return imageResId;
	}
}
