/*
 * Holds the log tag that XHttpRequest.printLog writes under.
 */
package com.lorredor.xhttp;

public class XConstant {
	public static final String TAG = "xhttp";
}
