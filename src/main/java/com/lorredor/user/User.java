/*
 * Holds a user's account data: id, phone, password and token, plus profile fields for nickname,
 * avatar, real name, a global roaming text and sex. Every field is stored exactly as set with no
 * validation. TextUtil.isPhone is a separate check callers can apply to the phone.
 */
package com.lorredor.user;

/**
 * 用户信息
 */
public class User {
	private String id;
	private String phone;
	private String password;
	private String token;
	private String nickName;
	private String avatar;
	private String realName;
	private String globalRoaming;
	/**
	 * Kept as a raw int code. This class gives its values no meaning.
	 */
	private int sex;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getGlobalRoaming() {
		return globalRoaming;
	}

	public void setGlobalRoaming(String globalRoaming) {
		this.globalRoaming = globalRoaming;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}
}
