/*
 * Reports app open and close events to the server. openApp sends the stored location and saves the
 * returned openLogId in preferences, and closeApp later reads that id to build the close URL
 * before ending the process. Both store their argument in the shared static context before
 * starting a thread, so the thread uses whichever context was set last.
 */
package com.lorvito.conference.util;

import android.content.Context;

import com.lorvito.conference.net.ServerClient;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AnylysisUtil {
	
	/**
	 * Read by both methods' threads; every openApp or closeApp call replaces it.
	 */
	public static Context context;
	
	/**
	 * 打开应用
	 */
	public static void openApp(Context con) {
		context = con;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The open is reported only when NetworkCheck.check returns non-null;
					// otherwise no openLogId is saved.
					if(NetworkCheck.check(context)!=null){
						String address = SharedPrefUtil.getLocationAddress(context);
						// The address is URL-encoded as UTF-8, and a blank address sends an empty
						// open_address.
						String url = DoctorPublic.URL + "/app/openapp?"+DoctorPublic.URLSTR+SharedPrefUtil.getClientId(context)+"&open_address="+(StringKit.isNotBlank(address)?URLEncoder.encode(address, "utf-8"):"");
						String result = ServerClient.excuteHttpUrl("get", url, null, null, null);
						JSONObject jo = new JSONObject(result);
						String openLogId = jo.getString("openLogId");
						SharedPrefUtil.setSharedPrefData(context, DoctorPublic.OPEN_LOG_ID, openLogId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * 关闭应用
	 */
	public static void closeApp(Context con) {
		context = con;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String address = SharedPrefUtil.getLocationAddress(context);
					// Defaults to null when openApp never saved an open log id.
					String openLogId = SharedPrefUtil.getSharedPrefData(context, DoctorPublic.OPEN_LOG_ID, null);
					String url = DoctorPublic.URL + "/app/closeapp/"+openLogId+"?" + DoctorPublic.URLSTR + SharedPrefUtil.getClientId(context);
					Map<String,String> map = new HashMap<String,String>();
					map.put("open_address", address);
					ServerClient.excuteHttpUrl("post", url, map, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 统计失败时也关闭应用
				System.exit(0);
			}
		}).start();
	}
}
