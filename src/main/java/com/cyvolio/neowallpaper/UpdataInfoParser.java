/*
 * Reads the whole stream byte by byte into memory, parses it as JSON, and fills an UpdataInfo with
 * version, download link and change log.
 */
package com.cyvolio.neowallpaper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 用于解析服务器返回的更新信息（JSON）
 */
public class UpdataInfoParser {

	public static UpdataInfo getUpdataInfo(InputStream is) throws Exception {
		UpdataInfo info = new UpdataInfo();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i;
		while ((i = is.read()) != -1) {
			baos.write(i); 
		}
		JSONObject jo = new JSONObject(baos.toString());
		// With any non-zero status the returned object is left unfilled rather than an exception
		// being thrown.
		if (jo.getInt("status") == 0) {
			JSONObject datas = jo.getJSONObject("datas");
			info.setVersion(datas.getString("ver"));
			info.setUrl(datas.getString("download_link"));
			info.setDescription(datas.getString("change_log"));
		}
		return info;
	}
}
