package com.lorredor.utils;

/**********************************************
 * 
 * 配置文件的信息
 *
 **********************************************/
public class Config {
	/** 本地文件地址 */
	public static final String LOCAL_FILE_PATH = "/com.lorredor.kqjhq/";
	
	/** 本地图片eg */
	public static final String CAMERA_PATH = "/com.lorredor.kqjhq/camera/";
	
	/** 本地数据的路径 */
	public static final String DATA_PATH = "/com.lorredor.kqjhq/data/";
	
	/** sdcard中的更新的路径 */
	public static final String UPDATE_PATH = "/com.lorredor.kqjhq/update/";
	
	/** 更新文件的名字 */
	public static final String UPDATE_NAME = "update.apk";
	
	/** 数据库的缓存的名字 */
	public static final String CACHE_DATABASE_PATH = "/com.lorredor.kqjhq/.cache/cache.db";
	
	/** 图片缓存的地址 */
	public static final String IMAGE_CACHE_PATH = "/com.lorredor.kqjhq/.cache/";
}
