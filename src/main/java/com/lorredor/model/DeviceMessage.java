/*
 * Plain holder for one device message. The list adapter shows its title and time, and the device
 * id, type and status are set by whoever fills it. Status has a setter only.
 */
package com.lorredor.model;

/**
 * 设备消息
 */
public class DeviceMessage {
	private String title;
	private String time;
	private String deviceId;
	private int type;
	private int status;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
