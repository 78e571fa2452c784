/*
 * Names the POST verb explicitly; since the base class already defaults to POST, requests behave
 * the same as with ConnectPHPToGetJSON itself.
 */
package com.evdevan.network;

import android.os.Handler;

import org.apache.http.message.BasicNameValuePair;

import java.util.List;

/** 同 ConnectPHPToGetJSON，以 POST 发送参数。 */
public class ConnectPHPToGetJSONPost extends ConnectPHPToGetJSON {

	public ConnectPHPToGetJSONPost(String url, Handler handler, List<BasicNameValuePair> params) {
		super(url, handler, params);
	}

	@Override
	protected String method() {
		return "POST";
	}
}
