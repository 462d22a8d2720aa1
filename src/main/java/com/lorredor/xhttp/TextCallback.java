/*
 * Receives either the response body of a successful request or an error text.
 */
package com.lorredor.xhttp;

/**
 * 请求结果回调，在发起请求的线程上执行
 */
public interface TextCallback {
	void onSuccess(String result);
	void onError(String error);
}
