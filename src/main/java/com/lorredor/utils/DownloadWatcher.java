package com.lorredor.utils;

/**********************************************
 * 
 * 下载监听者
 *
 **********************************************/
public interface DownloadWatcher {
	
	/**
	 * 获取当前下载内容的长度
	 * @param length
	 */
	public void onGetLength(int length);
	
	/**
	 * 获取当前的下载的长度
	 * @param byteLength
	 */
	public void onGetBytes(int byteLength);
	
	/**
	 * 下载失败
	 */
	public void onFailed();
	
	/**
	 * 下载完成的回调方法
	 */
	public void onCompleted();
}
