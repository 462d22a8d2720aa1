/*
 * A device record that implements Parcelable so it can travel in an Intent or Bundle.
 * writeToParcel writes the seven strings and then the admin int. The private constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package com.lorredor.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备
 */
public class Device implements Parcelable {
	private String id;
	private String name;
	private String type;
	private String ip;
	private String apName;
	private String mac;
	private String devicePin;
	private int admin;

	public Device() {
	}

	/**
	 * Must read fields in exactly the order writeToParcel writes them. Reordering a field, or
	 * adding one on only one side, shifts every later value.
	 */
	private Device(Parcel in) {
		id = in.readString();
		name = in.readString();
		type = in.readString();
		ip = in.readString();
		apName = in.readString();
		mac = in.readString();
		devicePin = in.readString();
		admin = in.readInt();
	}

	/**
	 * Android uses this to rebuild instances from a Parcel. newArray only allocates an empty
	 * array.
	 */
	public static final Creator<Device> CREATOR = new Creator<Device>() {
		@Override
		public Device createFromParcel(Parcel in) {
			return new Device(in);
		}

		@Override
		public Device[] newArray(int size) {
			return new Device[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(type);
		dest.writeString(ip);
		dest.writeString(apName);
		dest.writeString(mac);
		dest.writeString(devicePin);
		dest.writeInt(admin);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getApName() {
		return apName;
	}

	public void setApName(String apName) {
		this.apName = apName;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getDevicePin() {
		return devicePin;
	}

	public void setDevicePin(String devicePin) {
		this.devicePin = devicePin;
	}

	/**
	 * Returns the stored int as it is, not a boolean, so callers compare the value themselves.
	 */
	public int isAdmin() {
		return admin;
	}

	public void setAdmin(int admin) {
		this.admin = admin;
	}
}
