/*
 * A mutable header name and value for the Apache HTTP API. getElements parses the current value
 * with BasicHeaderValueParser on every call rather than caching it, so a changed value shows up at
 * once.
 */
package com.lorredor.utils;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.message.BasicHeaderValueParser;

/**
 * 请求头
 */
public class HttpHeader implements Header {
	private String name;
	private String value;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public HeaderElement[] getElements() {
		return BasicHeaderValueParser.parseElements(value, null);
	}
}
