/*
 * Sends a DELETE with the parameters as a query string after "?", leaving the rest to
 * XGet.execute.
 */
package com.lorredor.xhttp;

import org.apache.http.client.methods.HttpDelete;

public class XDelete extends XHttpRequest {

	public XDelete(String url) {
		super(url);
	}

	@Override
	public void request(final TextCallback callback) {
		XGet.execute(this, new HttpDelete(url + "?" + ParamFormater.parseParams(params)), callback);
	}
}
