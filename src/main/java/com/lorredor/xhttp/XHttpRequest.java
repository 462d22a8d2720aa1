/*
 * Base for the HTTP verb requests. It holds the URL, parameters, headers and a Handler, and
 * subclasses implement request to send them. requestByForm does nothing unless a subclass such as
 * XPost overrides it.
 */
package com.lorredor.xhttp;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.lorredor.utils.LogUtility;

import java.util.HashMap;
import java.util.Map;

public abstract class XHttpRequest{
	protected HashMap<String, Object> params;
	protected String url;
	protected Map<String, String> headers;
	protected static final String DEFAULT_CODEC = "UTF-8";
	protected static final int SUCCESS_CODE = 200;
	protected Handler mHandler;
	protected Context mContext;
	
	
	public XHttpRequest(String url){
		this.url = url;
		params = new HashMap<String, Object>();
		// new Handler() binds to the constructing thread's Looper, so callbacks posted through it
		// run on that thread. Without a Looper, this throws.
		mHandler = new Handler();
	}
	
	public XHttpRequest(String url, Activity activity){
		this.url = url;
		params = new HashMap<String, Object>();
		mHandler = new Handler();
		mContext = activity;
	}
	
	public void putParam(String name, Object value){
		params.put(name, value);
	}
	
	public void putParam(Map<String, Object> paramPairs){
		params.putAll(paramPairs);
	}
	
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
	
	abstract public void request(final TextCallback callback);
	public void printLog(String msg){
		LogUtility.LOGI(XConstant.TAG, msg);
	}
	
	public void requestByForm(final TextCallback callback){
		
	}

}
