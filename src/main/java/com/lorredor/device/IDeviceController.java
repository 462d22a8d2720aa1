package com.lorredor.device;

/**设备的初始化，wifi连接，开关机，获取状态等操作
 */
public interface IDeviceController {
    /**
     * No method returns a result. Success or failure of each operation reaches the
     * RemoteCommandListener passed with it. Timer and color values are passed as strings, mode,
     * speed and brightness as ints.
     */
    public void setDeviceId(String deviceId);

    /**设置开关机
     * @param isOn
     * @param listener
     */
    public void setPower(boolean isOn,RemoteCommandListener listener);
    
    /**控制Light灯显示状态
     * @param isOn
     * @param listener
     */
    public void controllLight(boolean isOn,RemoteCommandListener listener);

    /**设置模式
     * @param mode
     * @param listener
     */
    public void setMode(int mode,RemoteCommandListener listener);

    /**设置速度
     * @param speed
     * @param listener
     */
    public void setSpeed(int speed,RemoteCommandListener listener);

    /**设置定时
     * @param timeCount
     * @param listener
     */
    public void setTimeCount(String timeCount,RemoteCommandListener listener);

    /**设置是否锁定
     * @param isLocked
     * @param listener
     */
    public void setLocked(boolean isLocked,RemoteCommandListener listener);

    /**设置是否静音
     * @param isMuted
     * @param listener
     */
    public void setMuted(boolean isMuted,RemoteCommandListener listener);

    /**获取设备状态信息
     * @param listener
     */
    public void getStatus(RemoteCommandListener listener);

    /**设置灯饰亮度
     * @param brightness
     * @param listener
     */
    public void setLightBrightness(int brightness,RemoteCommandListener listener);
    
    /**设置灯光RGB颜色
     * @param color
     * @param listener
     */
    public void setColor(String color,RemoteCommandListener listener);
    
    /**
     * 网络诊断
     * @param listener
     */
    public void networkDiagnose(RemoteCommandListener listener);
    
}
