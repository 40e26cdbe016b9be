/*
 * Handles broadcasts from the push service by switching on the integer "action" extra. A payload
 * message opens the conference screen for the id at the end of the payload. A client-id message
 * posts that id to the server on a background thread. A cell-binding status is only logged. The
 * app's own stored client id is read from preferences on every broadcast and completes the upload
 * URL.
 */
package com.lorvito.conference.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorvito.conference.ConferenceActivity;
import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.SharedPrefUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GexinReceiver extends BroadcastReceiver {
	
	/**
	 * Refreshed from SharedPrefUtil.getClientId at the start of every onReceive; the upload thread
	 * reads this field when it runs, not when it was started.
	 */
	private String clientId;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		clientId = SharedPrefUtil.getClientId(context);
		
		switch (bundle.getInt("action")) {
		case 10001:
			// 透传信息
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				String data = new String(payload);
				Intent messageIntent = new Intent();
				// The id is everything after the last slash, so "conference/42" gives "42"; with
				// no slash lastIndexOf returns -1 and the whole payload is used.
				String con_id = data.substring(data.lastIndexOf("/")+1);
				// Only payloads containing "conference" get an explicit target activity; other
				// intents keep a null component and are never started below.
				if(data.contains("conference")){
					messageIntent = new Intent(context,ConferenceActivity.class);
					messageIntent.putExtra("con_id", con_id);
				} 
				// A receiver's context is not an Activity, so starting an activity from it needs
				// NEW_TASK.
				messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Log.d("abc", con_id+"Got Payload:" + data); 
				messageIntent.putExtra("id",con_id);
				// 只有指明会议的消息才有要打开的界面
				if(messageIntent.getComponent() != null)
					context.startActivity(messageIntent);
			}
			break;

		case 10002:
			// 获取ClientID
			String clientid = bundle.getString("clientid");
			Log.d("id", "Got ClientID:" + clientid);
			// 上传个推信息
			new Thread(new Runnable() {
				public void run() {
					Map<String, String> map = new HashMap<String, String>();
					JSONObject json = new JSONObject();
					try {
						json.put("getui_client_id", clientid);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The id is sent as the single form field "extend_data" holding a JSON object,
					// e.g. {"getui_client_id":"abc"}.
					map.put("extend_data", json.toString());
					// URLSTR ends with "client_id=", so appending the stored client id completes
					// the query string.
					String url = DoctorPublic.URL + "/app/client/extend/?"+ DoctorPublic.URLSTR + clientId;
					try {
						String result = ServerClient.excuteHttpUrl("POST", url,map, null, null);
						Log.d("tag", "个推------"+result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			break;

		case 10004:
			String cell = bundle.getString("cell");
			Log.d("abc", "BIND_CELL_STATUS:" + cell);
			break;

		default:
			break;
		}
	}
}
