/*
 * Sends the base request as GET, so run appends the encoded parameters to the URL; callers may
 * also change the read timeout before running it.
 */
package com.evdevan.network;

import android.os.Handler;

import org.apache.http.message.BasicNameValuePair;

import java.util.List;

/** 同 ConnectPHPToGetJSON，参数放在查询串里以 GET 发送。 */
public class ConnectPHPToGetJSONGet extends ConnectPHPToGetJSON {

	public ConnectPHPToGetJSONGet(String url, Handler handler, List<BasicNameValuePair> params) {
		super(url, handler, params);
	}

	@Override
	protected String method() {
		return "GET";
	}

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}
}
