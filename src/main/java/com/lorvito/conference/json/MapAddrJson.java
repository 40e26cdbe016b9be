/*
 * Parses one address object into a MapAddr with province, city, area and street address.
 */
package com.lorvito.conference.json;

import com.lorvito.conference.info.MapAddr;

import org.json.JSONException;
import org.json.JSONObject;

public class MapAddrJson {

	private static MapAddr mapAddr = null;

	public static MapAddr getJson(String jsonStr) {
		// Null or empty input returns null instead of an empty MapAddr, so callers must check for
		// it.
		if (jsonStr == null || jsonStr.equals("")) {
			return null;
		}
		mapAddr = new MapAddr();
		try {
			JSONObject jsonObjs = new JSONObject(jsonStr);
			// a field sent as null reads as empty, a number as its text
			mapAddr.setProvice(jsonObjs.get("PROVINCE") == JSONObject.NULL ? "" : jsonObjs.getString("PROVINCE"));
			mapAddr.setCity(jsonObjs.get("CITY") == JSONObject.NULL ? "" : jsonObjs.getString("CITY"));
			mapAddr.setArea(jsonObjs.get("AREA") == JSONObject.NULL ? "" : jsonObjs.getString("AREA"));
			mapAddr.setAddr(jsonObjs.get("ADDR") == JSONObject.NULL ? "" : jsonObjs.getString("ADDR"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mapAddr;
	}
}
