package com.lorvito.conference.json;

import com.lorvito.conference.info.MapAddr;

import org.json.JSONException;
import org.json.JSONObject;

public class MapAddrJson {

	private static MapAddr mapAddr = null;

	public static MapAddr getJson(String jsonStr) {
		// Null or empty input returns null. Otherwise a MapAddr is returned even when parsing
		// fails, keeping the fields already set.
		if (jsonStr == null || jsonStr.equals("")) {
			return null;
		}
		mapAddr = new MapAddr();
		try {
			JSONObject jsonObjs = new JSONObject(jsonStr);
			mapAddr.setProvice((String) jsonObjs.get("PROVINCE"));
			mapAddr.setCity((String) jsonObjs.get("CITY"));
			mapAddr.setArea((String) jsonObjs.get("AREA"));
			mapAddr.setAddr((String) jsonObjs.get("ADDR"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mapAddr;
	}
}
