/*
 * Plain holder for a user of a device: id, nickname, avatar and an int type. None of the accessors
 * check anything, so any field stays null or zero until it is set.
 */
package com.lorredor.model;

/**
 * 设备用户
 */
public class DeviceUser {
	private String id;
	private String nickname;
	private String avatar;
	private int type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
