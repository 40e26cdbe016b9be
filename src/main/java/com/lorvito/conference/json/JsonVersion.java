/*
 * Reads update info (version, download URL, file size) from the version check response into a
 * Version.
 */
package com.lorvito.conference.json;

import com.lorvito.conference.info.Version;

import org.json.JSONObject;

public class JsonVersion {
	/**
	 * 解析version等信息
	 */
	public static Version getJsonVersion(String jsonStr) {
		Version version = new Version();
		try {
			JSONObject json = new JSONObject(jsonStr);
			version.setVersion(json.getString("version"));
			version.setVersionUrl(json.getString("update_file_url"));
			version.setFile_size(json.getString("file_size"));
			if (json.getString("version") == null) {
				version.setError("null");
			}
		} catch (Exception e) {
			version.setError("null");
			e.printStackTrace();
		}
		return version;
	}
}
