// A plain stand-in for the push service SDK: initialize starts it and hands the app's push
// receiver (action <package>.PUSH) the client id, kept in the stand-in's own preferences, as the
// service does; stopService stops it. Its state is the "started" flag in those preferences.
package com.igexin.slavesdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class MessageManager {
	private static MessageManager instance = new MessageManager();

	public static MessageManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		SharedPreferences sp = context.getSharedPreferences("pushService", Context.MODE_PRIVATE);
		// The client id is a random local id kept across runs, not one assigned by the push
		// service's servers.
		String clientId = sp.getString("clientid", UUID.randomUUID().toString().replace("-", ""));
		sp.edit().putString("clientid", clientId).putBoolean("started", true).commit();
		Intent intent = new Intent(context.getPackageName() + ".PUSH");
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", clientId);
		context.sendBroadcast(intent);
	}

	public void stopService(Context context) {
		context.getSharedPreferences("pushService", Context.MODE_PRIVATE).edit().putBoolean("started", false).commit();
	}
}
