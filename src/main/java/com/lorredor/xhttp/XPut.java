/*
 * Sends a PUT whose parameters become a utf-8 JSON body with an application/json type and an
 * Accept header asking for JSON. XGet.execute then sends it and posts the callback.
 */
package com.lorredor.xhttp;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

public class XPut extends XHttpRequest {

	public XPut(String url) {
		super(url);
	}

	@Override
	public void request(final TextCallback callback) {
		HttpPut httpPut = new HttpPut(url);
		StringEntity s = new StringEntity(ParamFormater.formatToJSON(params), "utf-8");
		s.setContentType("application/json");
		httpPut.setEntity(s);
		httpPut.setHeader("Accept", "application/json");
		XGet.execute(this, httpPut, callback);
	}
}
