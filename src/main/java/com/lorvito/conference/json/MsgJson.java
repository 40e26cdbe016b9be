/*
 * Reads the success flag and message of a generic server reply into a JsonMsg.
 */
package com.lorvito.conference.json;

import com.lorvito.conference.info.JsonMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgJson {
	
	public static JsonMsg getJsonMsg(String jsonStr){
		JsonMsg jsonMsg = new JsonMsg();
		// Null or empty input gives null, while a parse failure still returns the object, without
		// msg if success could not be read.
		if(jsonStr==null||jsonStr.equals("")){
			return null;
		}
		try {
			JSONObject json = new JSONObject(jsonStr);
			jsonMsg.setSuccess(json.getBoolean("success"));
			jsonMsg.setMsg(json.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonMsg;
	}

}
