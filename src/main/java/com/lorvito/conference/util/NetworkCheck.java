/*
 * Answers whether a network is connected. Callers treat the null result as offline, and a network
 * that is still connecting also gives null.
 */
package com.lorvito.conference.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络检查类
 */
public class NetworkCheck {

	/**
	 * 当前已连接的网络，无网络时为null
	 */
	public static NetworkInfo check(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info : null;
	}
}
