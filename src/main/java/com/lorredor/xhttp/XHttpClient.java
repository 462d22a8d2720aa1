/*
 * Collects parameters and headers for one URL. On request it picks the POST, GET, PUT or DELETE
 * request class by type, copies the parameters and headers into it, and runs it on a new thread.
 * The parameter type set with setParameterType decides whether the request sends a JSON body or a
 * form body.
 */
package com.lorredor.xhttp;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

public class XHttpClient{
	private HashMap<String, Object> params;
	private HashMap<String, String> headers;
	
	private String url;
	private Context mContext;
	public static final int TYPE_POST = 1;
	public static final int TYPE_GET = 2;
	public static final int TYPE_PUT = 3;
	public static final int TYPE_DELETE = 4;
	public static final String TAG = "XHttpClient";
	
	public XHttpClient(String url, Context context){
		params = new HashMap<String, Object>();
		headers = new HashMap<String, String>();
		this.url = url;
		mContext = context;
	}
	
	public void putParam(String key, Object value){
		params.put(key, value);
	}
	
	public void setParams(HashMap<String, Object> param){
		params = param;
	}
	
	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}
	
	public void putHeader(String key, String value) {
		headers.put(key, value);
	}
	
	private int parametersType = PARAMETERS_TYPE_JSON;
	public static final int PARAMETERS_TYPE_JSON = 1;
	public static final int PARAMETERS_TYPE_FORM = 2;
	public void setParameterType(int type){
		parametersType = type;
	}
	
	public void request(int requestType, final TextCallback callback){
		// Locale.equals needs an exact match, so only zh_CN yields zh_cn and only ko_KR yields
		// ko_kr. Any other locale, plain ko for example, falls back to zh_cn. The key overwrites
		// any language value the caller put.
		Locale curLocale = mContext.getResources().getConfiguration().locale;
		if (curLocale.equals(Locale.SIMPLIFIED_CHINESE)) {
			params.put("language", "zh_cn");
		} else if (curLocale.equals(Locale.KOREA)) {
			params.put("language", "ko_kr");
		} else {
			//defaultly, chinese
			params.put("language", "zh_cn");
		}
		
		// The request is built on the calling thread because its Handler binds to that thread's
		// Looper. Results are posted back there, so the caller's thread needs a Looper.
		XHttpRequest request = getRequest(requestType);
		request.putParam(params);
		// Headers are copied, so putHeader calls made after this one do not change the running
		// request.
		request.setHeaders(headers == null ? null : new HashMap<String, String>(headers));
		new Thread(){
			@Override
			public void run() {
				// parametersType is read when the thread runs, not at the moment request was
				// called.
				if(parametersType == PARAMETERS_TYPE_JSON){
					request.request(callback);
				} else {
					request.requestByForm(callback);
				}
			}
		}.start();
		
	}
	
	/**
	 * @param type TYPE_POST, TYPE_GET, TYPE_PUT, TYPE_DELETE
	 * @return the matching request, or null for any other type
	 */
	private XHttpRequest getRequest(int type){
		XHttpRequest requset = null;
		switch (type) {
		case TYPE_POST:
			requset = new XPost(this.url);
			break;
		case TYPE_PUT:
			requset = new XPut(this.url);
			break;
		case TYPE_GET:
			requset = new XGet(this.url);
			break;
		case TYPE_DELETE:
			requset = new XDelete(this.url);
			break;
		default:
			break;
		}
		return requset;
		
	}
	
}
