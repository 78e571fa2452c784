/*
 * Uploads text fields and files in one multipart/form-data POST. upload writes every part into an
 * in-memory buffer, text fields first and then files, and closes it with the end boundary. Only
 * then does it open the connection and write the whole buffer, and run reports the reply with
 * send.
 */
package com.evdevan.network;

import android.os.Handler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 子线程里以 multipart/form-data 上传文本参数和文件：params 的每一项是一个文本字段，
 * files 里每个 map 的键是文件字段名（pic1、pic2 或重复的 pic[]），值是本地路径。
 * 回复交给handler的方式同 ConnectPHPToGetJSON。
 */
public class ConnectPHPToUpLoadFileWithParams extends ConnectPHPToGetJSON {

	private static final String BOUNDARY = "----EvdevanFormBoundary7MA4YWxk";
	private final HashMap<String, String> fields;
	/**
	 * A list of maps rather than one map, so the same field name, such as pic[], can appear once
	 * in each map; each entry of each map becomes one file part.
	 */
	private final ArrayList<HashMap<String, String>> files;

	public ConnectPHPToUpLoadFileWithParams(String url, Handler handler, HashMap<String, String> params,
			ArrayList<HashMap<String, String>> files) {
		// No URL-encoded params are passed, because run is overridden and the base class's
		// encoding is never used.
		super(url, handler, null);
		this.fields = params;
		this.files = files;
	}

	@Override
	public void run() {
		JSONObject json = null;
		try {
			json = upload();
		} catch (Exception e) {
			e.printStackTrace();
		}
		send(json, json == null ? 1 : 0);
	}

	protected JSONObject upload() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (fields != null) {
			for (Map.Entry<String, String> field : fields.entrySet()) {
				// Null values are skipped, and the order of the text parts follows HashMap
				// iteration, so it is not fixed.
				if (field.getValue() != null) {
					body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
							+ field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
				}
			}
		}
		if (files != null) {
			for (HashMap<String, String> file : files) {
				for (Map.Entry<String, String> part : file.entrySet()) {
					File f = new File(part.getValue());
					body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
							+ "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
							.getBytes("UTF-8"));
					// A missing or unreadable file throws here, before any connection is opened,
					// and run then reports what 1.
					InputStream in = new FileInputStream(f);
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) != -1;) {
						body.write(buf, 0, n);
					}
					in.close();
					body.write("\r\n".getBytes("UTF-8"));
				}
			}
		}
		body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		write(conn, body.toByteArray());
		return read(conn);
	}
}
