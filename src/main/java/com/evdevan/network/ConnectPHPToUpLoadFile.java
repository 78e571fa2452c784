/*
 * Uploads one local file, under the field name file, to upload.php through the multipart
 * superclass, with no text fields.
 */
package com.evdevan.network;

import android.os.Handler;

import com.evdevan.utils.ConstUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 子线程里把一个本地文件（字段名 file）上传到 upload.php。
 * msg.what 为 0 表示上传成功（result 为 0），否则为 1；msg.obj 是回复的 JSON（没有回复时为 null）。
 */
public class ConnectPHPToUpLoadFile extends ConnectPHPToUpLoadFileWithParams {

	public ConnectPHPToUpLoadFile(String path, Handler handler) {
		super(ConstUtils.BASEURL + "upload.php", handler, null, single(path));
	}

	private static ArrayList<HashMap<String, String>> single(String path) {
		HashMap<String, String> file = new HashMap<String, String>();
		file.put("file", path);
		ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();
		files.add(file);
		return files;
	}

	@Override
	public void run() {
		JSONObject json = null;
		try {
			json = upload();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// what is 0 only for a parsed reply whose result is 0; optInt falls back to 1, so
		// {"msg":"ok"} and {"result":2} both count as failure.
		send(json, json != null && json.optInt("result", 1) == 0 ? 0 : 1);
	}
}
