/*
 * Holds the integer device-model codes, the on/off flag bytes, and fixed byte sequences: ten-byte
 * ORDER_ commands to send to a device, and the leading bytes that identify each kind of reply.
 */
package com.lorredor.device;

public class Constant {
	/**
	 * Three distinct tags for device models.
	 */
	public static final int DEVICE_TYPE_S9 = 1;
	public static final int DEVICE_TYPE_C7 = 2;
	public static final int DEVICE_TYPE_C9 = 3;

	// ----------------------------------------
	// 下面是操作手机指令
	/**
	 * 全局
	 */
	public static final byte FLAG_ON = 0x31;
	/**
	 * Each on/off command pair differs only in its sixth byte, which is FLAG_ON in the on form and
	 * FLAG_OFF in the off form. The comments on the response heads place the same flag after the
	 * head.
	 */
	public static final byte FLAG_OFF = 0x30;

	/**
	 * 开关机
	 */
	public static final byte[] ORDER_POWER_ON = new byte[] { 0x24, 0x41, 0x31,
			0x31, 0x7C, 0x31, 0x7C, 0x30, 0x30, 0x30 };
	public static final byte[] ORDER_POWER_OFF = new byte[] { 0x24, 0x41, 0x31,
			0x31, 0x7C, 0x30, 0x7C, 0x30, 0x30, 0x30 };
	// 返回头部 +on/off(0x31/0x30)
	public static final byte[] RESPONSE_POWER_HEAD = new byte[] { 0x24, 0x41,
			0x32, 0x31 };
	
	
	/**
	 * 小儿锁
	 */
	public static final byte[] ORDER_CHILD_LOCK_ON = new byte[] { 0x24, 0x41,
			0x31, 0x32, 0x7C, 0x31, 0x7C, 0x30, 0x30, 0x30 };
	public static final byte[] ORDER_CHILD_LOCK_OFF = new byte[] { 0x24, 0x41,
			0x31, 0x32, 0x7C, 0x30, 0x7C, 0x30, 0x30, 0x30 };
	// 返回头部 +on/off(0x31/0x30)
	public static final byte[] RESPONSE_LOCK_HEAD = new byte[] { 0x24, 0x41,
			0x32, 0x32 };
	
	
	/**
	 * 静音
	 */
	public static final byte[] ORDER_MUTE = new byte[] { 0x24, 0x41, 0x31,
		0x34, 0x7C, 0x31, 0x7C, 0x30, 0x30, 0x30 };

	// 返回头部 +on/off(0x31/0x30)
	public static final byte[] RESPONSE_MUTE_HEAD = new byte[] { 0x24, 0x42,
			0x32, 0x33, 0x7C, 0x31 };
	
	
	/**
	 * 风速
	 */
	public static final byte[] RESPONSE_SPEED_HEAD = new byte[]{0x24, 0x41, 0x32, 0x34};

	
	
	/**
	 * 状态
	 */
	public static final byte[] ORDER_VIEWC_STATUS = new byte[] { 0x24, 0x41,
			0x31, 0x37, 0x7C, 0x30, 0x7C, 0x30, 0x30, 0x30 };
	/**
	 * The two status requests differ only in their second byte. RESPONSE_STATUS_HEADS and
	 * RESPONSE_STATUS_HEADC differ in that same byte, which pairs each request with one reply
	 * head.
	 */
	public static final byte[] ORDER_VIEWS_STATUS = new byte[] { 0x24, 0x42,
			0x31, 0x37, 0x7C, 0x30, 0x7C, 0x30, 0x30, 0x30 };
	public static final byte[] RESPONSE_STATUS_HEADS = new byte[] { 0x24, 0x42,
			0x32, 0x37 };
	public static final byte[] RESPONSE_STATUS_HEADC = new byte[] { 0x24, 0x41,
			0x32, 0x37 };
	/**
	 * Each REQUEST_STATUS_ head equals the first four bytes of the status order that has the same
	 * second byte.
	 */
	public static final byte[] REQUEST_STATUS_HEADS = new byte[] { 0x24, 0x42,
			0x31, 0x37 };
	public static final byte[] REQUEST_STATUS_HEADC = new byte[] { 0x24, 0x41,
			0x31, 0x37 };

	
	/**
	 * 氛围灯
	 */
	public static final byte[] RESPONSE_LIGHT_HEAD = new byte[] { 0x24, 0x41,
			0x32, 0x39 };
	/**
	 * The brightness and colour heads share their second byte with RESPONSE_STATUS_HEADS, while
	 * RESPONSE_LIGHT_HEAD uses the other value.
	 */
	public static final byte[] RESPONSE_BRIGHTNESS_HEAD = new byte[] { 0x24, 0x42,
		0x32, 0x31 };
	public static final byte[] RESPONSE_COLOR_HEAD = new byte[] { 0x24, 0x42,
		0x32, 0x32 };
	
	
	/**
	 * 定时
	 */
	public static final byte[] RESPONSE_TIMER_HEAD = new byte[] { 0x24, 0x41,
			0x32, 0x38 };
	

	/**
	 * 模式
	 */
	public static final byte[] RESPONSE_MODE_HEAD = new byte[] { 0x24, 0x41,
			0x32, 0x33 };
	
	/**
	 * 蓝牙模块名称
	 */
	public static final byte[] RESPONSE_DEVICE_NAME_HEAD = new byte[] { 0x24, 0x43,
		0x7C };
}
