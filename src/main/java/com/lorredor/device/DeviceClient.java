/*
 * Abstract base for a connection to a device at an IP address and port, using port 1112 unless one
 * is given; subclasses do the listening and sending. Each instance owns a MessageQueue that
 * buffers incoming bytes and a Handler. Each post method forwards one event to the registered
 * DeviceOrderListener through that Handler. A post method called while no listener is set drops
 * its event, so setDeviceListener should be called first.
 */
package com.lorredor.device;

import android.os.Handler;

import java.util.List;

/**通过WIFI或蓝牙连接设备
 *封装了连接设备，发送数据，设备返回播报三大功能
 *
 */
public abstract class DeviceClient {
	public static final String TAG = "DeviceClient";

	/**
	 * 端口号
	 */
	protected int port = 1112;

	/**
	 * ip地址
	 */
	protected String ip;
	
	private boolean isConnected = false;

	/**设备已连接
	 * @return
	 */
	public boolean isConnected() {
		return isConnected;
	}

	protected void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * volatile, so a value set by setReceiverStopped on one thread is visible to another thread
	 * calling isStopped.
	 */
	protected volatile boolean isReceiverStopped = false;

	protected Handler mHandler;


	public DeviceClient(String ip) {
		this.ip = ip;
		// Handler() binds to the calling thread's Looper, so the client must be constructed on a
		// thread that has one; every listener callback later runs on that thread.
		mHandler = new Handler();
		mMessageQueue = new MessageQueue();
	}

	public DeviceClient(String ip, int port) {
		this.ip = ip;
		this.port = port;
		mHandler = new Handler();
		mMessageQueue = new MessageQueue();
	}
	
	public boolean isStopped(){
		return isReceiverStopped;
	}

	/**启动监听设备返回的线程
	 * 
	 */
	public abstract void startListening();
	
	/**停止监听
	 * 
	 */
	public abstract void stopListening();
	
	/**设置接收线程是否停止
	 * @param isReceiverStopped
	 */
	public void setReceiverStopped(boolean isReceiverStopped) {
		this.isReceiverStopped = isReceiverStopped;
	}

	/**发送数据
	 * @param buffer
	 */
	public abstract void sendData(byte[] buffer);

	protected MessageQueue mMessageQueue;


	/**设备连接监听
	 *
	 */
	public interface DeviceOrderListener {
		void onConnectError();

		void onConnectSuccess();
		
		void onSendError();

		void onGetRawData(String rawData);
		
		void onMessageReceived(List<Message> messageList);
	}

	protected DeviceOrderListener mDeviceListener;

	/**设备连接监听器
	 * @param listener
	 */
	public void setDeviceListener(DeviceOrderListener listener) {
		mDeviceListener = listener;

	}

	/**
	 * Empty lists are skipped, so the listener only receives batches holding at least one message.
	 * The same list instance is handed on, so the caller should not change it afterwards. A null
	 * list throws NullPointerException.
	 */
	public void postData(final List<Message> messageList) {
		if (messageList.size() != 0 && mDeviceListener != null)
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mDeviceListener.onMessageReceived(messageList);

				}
			});
	}

	

	public void postConnectError() {
		if (mDeviceListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDeviceListener.onConnectError();
				}
			});
		}
	}

	/**
	 * Delivers onConnectSuccess, the same callback that postConnectSuccess delivers.
	 */
	public void postConnected() {
		if (mDeviceListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDeviceListener.onConnectSuccess();
				}
			});
		}

	}
	
	public void postSendError() {
		if (mDeviceListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDeviceListener.onSendError();
				}
			});
		}

	}

	public void postConnectSuccess() {
		if (mDeviceListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDeviceListener.onConnectSuccess();
				}
			});
		}

	}
	

	
}
