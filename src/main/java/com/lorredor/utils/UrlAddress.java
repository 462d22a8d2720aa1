package com.lorredor.utils;

/**
 * 服务器地址
 *
 */
public class UrlAddress {
	/**
	 * 服务器地址 
	 */
	public static final String SERVICE_SERVER_URL = System.getProperty("kqjsq.server", "https://www.server.example:9990");
	
	/**
	 * 用户注册地址
	 */
	public static final  String REGISETR_URL = SERVICE_SERVER_URL+"/api/appuser/add";
	
	/**
	 * 用户登陆地址
	 */
	public static final  String LOGIN_URL    = SERVICE_SERVER_URL+"/api/appuser/login";
	
	/**
	 * 获取短信验证码地址
	 */
	public static final  String GET_SMS_URL  = SERVICE_SERVER_URL+"/api/appuser/mobilecode/";
	
	/**
	 *  更新用户信息请求地址
	 */
	public static final  String UPDATE_USER_URL = SERVICE_SERVER_URL + "/api/appuser/edit/";
	
	/**
	 * 重置密码地址
	 */
	public static final  String RESET_PASSWORD_URL = SERVICE_SERVER_URL + "/api/appuser/changepassword/";
	
	/**
	 * 用户修改密码地址
	 */
	public static final  String EDIT_PASSWORD_URL = SERVICE_SERVER_URL + "/api/appuser/editpwd/";
	
	/**
	 * 文件列表请求地址
	 */
	public static final  String FILE_LIST_URL = SERVICE_SERVER_URL + "/api/appuser/getimage/";
	
	/**
	 * 文件新增请求地址
	 */
	public static final  String UPLOAD_FILE_URL = SERVICE_SERVER_URL + "/api/appuser/import/";
	
	/**
	 * 设备列表请求地址
	 */
	public static final  String DEVICE_USER_URL = SERVICE_SERVER_URL + "/api/device/getuserdevice/";
	
	/**
	 * 系统消息请求地址
	 */
	public static final  String SYSTEM_MESSAGE_URL = SERVICE_SERVER_URL + "/api/sysmessage/getsysmessagelist/";
	/**
     * 使用指南消息请求地址
     */
	public static final  String USER_GUIDE_URL = SERVICE_SERVER_URL + "/api/sysmessage/getuserdirection/";
	
	/**
	 *  我的设备列表请求地址
	 */
	public static final  String MY_DEVICE_URL = SERVICE_SERVER_URL + "/api/device/getmydevice/";
	
	/**
	 *  云文件新增请求地址
	 */
	public static final  String UPLOAD_CLOUD_FILE = SERVICE_SERVER_URL + "/api/appuser/addimage/";
	
	/**
	 *  设备通知请求地址
	 */
	public static final  String DEVICE_MESSAGE_URL = SERVICE_SERVER_URL + "/api/sysmessage/getnotice/";
	
	/**
	 *  申请绑定设备请求地址
	 */
	public static final  String BIND_DEVICE_URL = SERVICE_SERVER_URL + "/api/device/applybindingdevice/";
	
	/**
	 *   设置速度请求地址
	 */
	public static final  String SET_SPEED_URL = SERVICE_SERVER_URL + "/api/device/devicecontrol/";
	
	/**
	 *   获取设备状态请求地址
	 */
	public static final  String GET_STATUS_URL = SERVICE_SERVER_URL + "/api/device/getdevicebyid";
	
	/**
	 *  设置设备电源请求地址
	 */
	public static final  String SET_POWER_URL = SERVICE_SERVER_URL + "/api/device/devicecontrol/";
	
	/**
	 * 设置设备亮度请求地址
	 */
	public static final  String SET_BRIGHTNESS_URL = SERVICE_SERVER_URL + "/api/device/devicecontrol/";
	
	/**
	 *  设置设备锁定请求地址
	 */
	public static final  String SET_LOCKED_URL = SERVICE_SERVER_URL + "/api/device/devicecontrol/";
	
	/**
	 *  设置设备静音请求地址
	 */
	public static final  String SET_MUTED_URL = SERVICE_SERVER_URL + "/api/device/devicecontrol/";
	
	/**
	 *  设置定时时长请求地址
	 */
	public static final  String SET_TIMECOUNT_URL = SERVICE_SERVER_URL + "/api/device/devicecontrol/";
	
	/**
	 *  设置颜色请求地址
	 */
	public static final  String SET_COLOR_URL = SERVICE_SERVER_URL + "/api/device/devicecontrol/";
	
	/**
	 *  更新设备信息请求地址
	 */
	public static final  String UPDATE_DEVICE_URL = SERVICE_SERVER_URL + "/api/device/updatedevice/";
	
	/**
	 *  获取帮助中心请求地址
	 */
	public static final  String FAQ_LIST_URL = SERVICE_SERVER_URL + "/api/setting/getHelpCenter/";
	
	/**
	 *  获取新版本请求地址
	 */
	public static final  String VERSION_URL = SERVICE_SERVER_URL + "/api/setting/getAppVersion/";
	
	/**
	 *  添加设备请求地址
	 */
	public static final  String ADD_DEVICE_URL = SERVICE_SERVER_URL + "/api/device/adddevice/";
	
	/**
	 *  更新设备请求地址
	 */
	public static final  String UPDATE_DEVICE_BYMAC_URL = SERVICE_SERVER_URL + "/api/device/updatedeviceip/";
	
	/**
	 *  删除用户设备请求地址
	 */
	public static final  String DELETE_DEVICE_USER_URL = SERVICE_SERVER_URL + "/api/device/deletedevice/";
	
	/**
	 *  意见反馈请求地址
	 */
	public static final  String FEEDBACK_URL = SERVICE_SERVER_URL + "/api/setting/addUserFeedBack/";
	
	/**
	 *  解绑设备或者取消绑定设备请求地址
	 */
	public static final  String DELETE_DEVICE_URL = SERVICE_SERVER_URL + "/api/device/deletedevice/";
	
	/**
	 *  接受设备绑定请求地址
	 */
	public static final  String ACCEPT_DEVICE_USER_URL = SERVICE_SERVER_URL + "/api/device/acceptapply/";
	
	/**
	 *  收藏添加请求地址
	 */
	public static final  String COLLECT_NOTICE_URL = SERVICE_SERVER_URL + "/api/sysmessage/addfavorite/";
	
	/**
	 *  取消通知收藏请求地址
	 */
	public static final  String CANCEL_COLLECT_URL = SERVICE_SERVER_URL + "/api/sysmessage/deletefavorite/";
	
	/**
	 *  查询通知是否被收藏请求地址
	 */
	public static final  String IS_COLLECT_URL = SERVICE_SERVER_URL + "/api/sysmessage/isfav/";
}
