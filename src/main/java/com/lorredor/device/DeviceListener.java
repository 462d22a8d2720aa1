package com.lorredor.device;

/**
 * Unlike DeviceClient.DeviceOrderListener, this reports results per command. The byte given to the
 * timeout and failure callbacks identifies the failed command.
 */
public interface DeviceListener {
	void onConnected();

	void onConnectedFailed();

	/**
	 * 指令无回复，超时
	 *
	 * @param command
	 */
	void onOperationTimeOut(byte command);

	/**
	 * 指令操作失败
	 *
	 * @param command
	 */
	void onOperationFailed(byte command);

	/**
	 * 设置开关成功
	 *
	 * @param on
	 */
	void onSetPowerSuccess(boolean on);

	/**
	 * 设置模式开关成功
	 *
	 * @param mode
	 */
	void onSetModeSuccess(int mode);

	/**
	 * 设置风速成功
	 *
	 * @param speed
	 */
	void onSetSpeedSuccess(int speed);

	/**
	 * 设置静音成功
	 *
	 * @param mute
	 */
	void onSetMuteSuucess(boolean mute);
	
	/**
	 * 获取名字
	 * @param deviceName
	 */
	void onGetDeviceName(String deviceName);

	/**
	 * 设置氛围灯成功
	 *
	 * @param light
	 */
	void onSetLightSuccess(int light, int brightness, String color);

	/**
	 * 设置小儿锁成功
	 *
	 * @param lock
	 */
	void onSetLockSuccess(boolean lock);

	/**
	 * 设置定时关机成功
	 *
	 * @param timer
	 */
	void onSetTimerSuccess(int timer);

	/**
	 * 返回状态
	 *
	 * @param status
	 */
	void onGetStatus(byte[] status);

	/**
	 * 返回信息
	 *
	 * @param raw
	 */
	void onGetRawData(String raw);

	void onDisconnected();
}
