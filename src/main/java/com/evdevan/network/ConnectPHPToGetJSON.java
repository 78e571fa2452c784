/*
 * Runs one HTTP request on whatever thread executes it, and hands the parsed JSON reply to a
 * Handler as a single Message. run encodes params as a form string and puts it in the URL for GET
 * or in the body otherwise. It reads the reply through read and ends by calling send, with what 0
 * for a JSON reply and 1 for none. Subclasses change the verb by overriding method, or replace run
 * while reusing open, write, read and send.
 */
package com.evdevan.network;

import android.os.Handler;
import android.os.Message;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 子线程里向后台发送表单参数（POST），把返回的JSON交给handler。
 * msg.obj 是解析后的 JSONObject（没有回复时为 null），msg.what 有回复时为 0，否则为 1。
 */
public class ConnectPHPToGetJSON implements Runnable {

	protected final String url;
	protected final Handler handler;
	protected final List<BasicNameValuePair> params;
	/**
	 * The read timeout is in milliseconds, and ConnectPHPToGetJSONGet has a setter for it; the
	 * connect timeout in open is fixed at 15 s.
	 */
	protected int readTimeOut = 30000;

	public ConnectPHPToGetJSON(String url, Handler handler, List<BasicNameValuePair> params) {
		this.url = url;
		this.handler = handler;
		this.params = params;
	}

	/** HTTP 方法，子类改写。 */
	protected String method() {
		return "POST";
	}

	@Override
	public void run() {
		JSONObject json = null;
		try {
			String query = encode(params);
			// Only GET carries the parameters in the URL, and only when there are any, so an empty
			// GET hits url with no trailing ?; every other verb sends them as a UTF-8 form body,
			// even when that body is empty.
			boolean inUrl = "GET".equals(method());
			HttpURLConnection conn = open(inUrl && query.length() > 0 ? url + "?" + query : url);
			conn.setRequestMethod(method());
			if (!inUrl) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				write(conn, query.getBytes("UTF-8"));
			}
			json = read(conn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception above, including a JSON parse failure inside read, leaves json null, and
		// the request is then reported as what 1.
		send(json, json == null ? 1 : 0);
	}

	protected HttpURLConnection open(String address) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(readTimeOut);
		return conn;
	}

	protected static void write(HttpURLConnection conn, byte[] body) throws Exception {
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
	}

	/** 非200、非JSON的回复都当作没有回复。 */
	protected static JSONObject read(HttpURLConnection conn) throws Exception {
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return new JSONObject(bytes.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	protected void send(Object obj, int what) {
		Message msg = handler.obtainMessage();
		msg.obj = obj;
		msg.what = what;
		handler.sendMessage(msg);
	}

	private static String encode(List<BasicNameValuePair> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (BasicNameValuePair p : params) {
				// A pair with a null value is dropped entirely; for example a="x y", b=null, c="1"
				// encodes as a=x+y&c=1.
				if (p.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
