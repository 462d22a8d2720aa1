/*
 * Small string checks in which null counts as empty and isPhone rejects a leading "+" or any
 * spaces.
 */
package com.lorredor.utils;

/**
 * 字符串工具类
 */
public class TextUtil {

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * 只含数字，7到15位
	 */
	public static boolean isPhone(String text) {
		return text != null && text.matches("\\d{7,15}");
	}
}
