/*
 * Holds app-wide constants: the server base URLs, a query prefix carrying the app key and client
 * id, the preference file names and keys used with SharedPrefUtil, and the external-storage cache
 * directories.
 */
package com.lorvito.conference.util;

import android.os.Environment;

public class DoctorPublic {
	
	public final static String URL = "http://api.service.example/rest";
	public final static String CON_URL = "http://www.portal.example";
	public static String APP_KEY = "YOUR_APP_KEY";
	public static String TO_MARKET_KEY = "1";
	
	/**
	 * Built once at class initialization from APP_KEY's value at that moment; it ends with
	 * "client_id=" so callers append the client id directly.
	 */
	public final static String URLSTR = "app_key="+APP_KEY+"&client_id=";
	
	
	//sharedPref
	public static String CON_SHARED_PREF = "conSharedPrefData";
	/**
	 * These keys live in the CON_SHARED_PREF file, the default file of SharedPrefUtil.
	 */
	public static String OPEN_LOG_ID = "openLogId";
	public static String CLIENT = "cientId";
	public static String PROVINCE = "province";
	public static String CITY = "city";
	public static String DAY = "day";
	public static String LOCATIONX = "locationX";
	public static String LOCATIONY = "locationY";
	public static String PHONE_DEVICEID="phoneDeviceId";
	public static String PHONE_PIXEL_WIDTH="phonePixelWidth";
	public static String PHONE_PIXEL_HEIGHT="phonePixelHeight";
	public static String PHONE_PIXEL_DENSITY="phonePixelDensity";
	public static String PHONE_INFO="phoneInfo";
	
	/**
	 * A separate preference file for session key and nick name, so clearing the default file
	 * leaves them in place.
	 */
	public static String CON_SESSIONKEY_SHARED_PREF = "conSessionKeySharedPrefData";
	public static String SESSION_KEY = "sessionKey";
	public static String NICK_NAME = "nickName";

	//缓存位置
	public static final String SDFILE_PATH = Environment.getExternalStorageDirectory()+"/conference/";
	/**
	 * Both paths end with a slash so a file name can be appended directly; they are computed once
	 * when the class loads.
	 */
	public static final String SDFILE_IMG_PATH = Environment.getExternalStorageDirectory()+"/conference/img/";
}
