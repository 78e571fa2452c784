/*
 * Sends the base request as PUT; as with any verb other than GET, run writes the parameters as a
 * URL-encoded form body.
 */
package com.evdevan.network;

import android.os.Handler;

import org.apache.http.message.BasicNameValuePair;

import java.util.List;

/** 同 ConnectPHPToGetJSON，以 PUT 发送参数。 */
public class ConnectPHPToGetJSONPut extends ConnectPHPToGetJSON {

	public ConnectPHPToGetJSONPut(String url, Handler handler, List<BasicNameValuePair> params) {
		super(url, handler, params);
	}

	@Override
	protected String method() {
		return "PUT";
	}
}
