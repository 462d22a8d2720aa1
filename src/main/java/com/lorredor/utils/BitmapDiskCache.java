/*
 * Stores and finds bitmaps as ".png" files in one directory on the SD card, keyed by a cache name.
 * Each constructor builds a relative directory path and passes it to initCache, which prefixes the
 * SD card path and creates the directory if it is absent. If the SD card path is empty,
 * cacheDirectoryPath stays empty and every lookup or save logs an error and returns false or null.
 */
package com.lorredor.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class BitmapDiskCache {

	private final static String TAG = "BitmapDiskCache";
	
	private final static String CACHE_SUFFIX = ".png";
	
	/**
	 * Stays empty until initCache finds an SD card path; every other method checks for empty
	 * first.
	 */
	private String cacheDirectoryPath = "";
	
	public BitmapDiskCache()
	{
		String path = "/com.lorredor.xiaozhentou/cache/";
		initCache(path);
	}
	
	public BitmapDiskCache(Context context)
	{
		String packageName = context.getApplicationInfo().packageName;
		// A package name "a.b" gives "/a.b/cache/", with leading and trailing slashes.
		String path = "/" + packageName + "/cache/";
		initCache(path);
	}
	
	public BitmapDiskCache(String saveCacheDirectoryPath) {
		initCache(saveCacheDirectoryPath);
	}
	
	public void initCache(String saveCacheDirectoryPath) {
		if( FileManager.getSDCardPath().equals(""))
		{
			LogUtility.LOGE(TAG,"Initializing bitmap disk cache failed." + "SD card is not exsited");
			return;
		}
		
		// Joined with no separator, so the relative path must carry its own slashes, as the
		// constructors' paths do.
		cacheDirectoryPath = FileManager.getSDCardPath() + saveCacheDirectoryPath;
		
		File file = new File(cacheDirectoryPath);
		if(!file.exists())
			file.mkdirs();
	}
	
	public boolean isCacheExist(String cacheName)
	{
		if( cacheDirectoryPath.equals(""))
		{
			LogUtility.LOGE(TAG,"Operating bitmap disk cache failed." + "SD card is not exsited");
			return false;
		}
		
		// The name "x" maps to cacheDirectoryPath + "x.png".
		String filePath = cacheDirectoryPath + cacheName + CACHE_SUFFIX;
		File file = new File(filePath);
		if(file.exists())
			return true;
		return false;
	}
	
	public String getCachePath(String cacheName)
	{
		if( cacheDirectoryPath.equals(""))
		{
			LogUtility.LOGE(TAG,"Operating bitmap disk cache failed." + "SD card is not exsited");
			return null;
		}
		
		String filePath = cacheDirectoryPath + cacheName + CACHE_SUFFIX;
		File file = new File(filePath);
		if(file.exists())
			return filePath;
		return null;
	}
	
	public boolean saveBitmapToDisk(String cacheName, Bitmap bitmap)
	{
		if( cacheDirectoryPath.equals(""))
		{
			LogUtility.LOGE(TAG,"Operating bitmap disk cache failed." + "SD card is not exsited");
			return false;
		}
		
		String fileName = cacheDirectoryPath + cacheName + CACHE_SUFFIX;
		FileManager.saveBitmapToFile(bitmap, fileName);
		// True means only that a directory is set; the result of the file write is not checked
		// here.
		return true;
	}
}
