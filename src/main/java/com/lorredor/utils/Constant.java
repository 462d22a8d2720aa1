/*
 * Holds shared constants: JSON keys for network replies, the success value 1 that ClientUpdater
 * compares the reply code against, activity request codes, a broadcast action string and
 * sdcard-relative paths. Two of the paths are taken from Config so both classes agree.
 */
package com.lorredor.utils;

/**********************************************
 * 
 * 常量类
 *
 **********************************************/
public class Constant {
	
	/** 联网返回的内容 */
	public static final String KEY_DATA             = "data";
	
	/** 返回的extra */
	public static final String KEY_EXTRA            = "extra";
	
	/** 获取的本地路径 */
	public static final String CAMERA_PATH			= Config.CAMERA_PATH;
	
	/** 文件路径 */
	public static final String DOC_PATH				= "/com.lorredor.kqjhq/doc/";
	
	/** 类型的key */
	public static final String KEY_TYTPE            = "type";
	
	/** 联网返回值状态码 */
	public static final String KEY_RET_CODE         = "code";
	
	
	/** 本地的Update路径 */
	public static final String UPDATE_PATH			= Config.UPDATE_PATH;
	
	/** 联网返回值属性 */
	public static final String KEY_MSG              = "msg";
	
	/** 数据类 */
	public static final String KEY_LIST             = "list";
	
	/** 返回值正确代码,用作和网络返回结果进行对比 */
	public static final int    RET_CODE_SUCCESS = 1;
	
	/** 自己定义，用作和程序自己定义的变量进行对比,当代为True的时候 */
	public static final int    INT_TRUE			= 1;
	
	/** 经度 */
	public static final String KEY_LONGITUDE	    = "longitude";
	
	/** 纬度 */
	public static final String KEY_LATITUDE			= "latitude";
	
	/** 经纬度信息获取 */
	public static final String ACTION_LOCATION      = "com.lorredor.maplocation";
	
	/** 本地文件路径 */
	public static final String FILE_PATH			= "/com.lorredor.kqjhq/file/";
	
	/** 请求打开相机 */
	public static final int REQUEST_OPEN_CAMERA 	= 17;
	
	/** 请求打开相册 */
	public static final int REQUEST_OPEN_GALLERY    = 18;
	
	/** 请求打开裁减图片 */
	public static final int REQUEST_CODE_CUT_IMG    = 19;
		
	/** token的key */
	public static final String KEY_TOKEN			="token";
	
	/**
	 * Int constant 33, a value distinct from the request codes 17, 18 and 19.
	 */
	public static final int CHANGE_NICK_NAME		= 33;
	
	/**
	 * String key whose value is spelled exactly as shown; readers and writers must use the same
	 * spelling.
	 */
	public static final String KEY_PERFER_ITEM 	=	"perfer_item";
	
}
