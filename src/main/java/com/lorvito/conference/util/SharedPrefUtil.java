/*
 * Reads and writes string values in private SharedPreferences files, using
 * DoctorPublic.CON_SHARED_PREF when no file name is given. It also builds the stored location and
 * returns the client id, session key and nick name. Every method reloads the static sp field from
 * the given context before using it.
 */
package com.lorvito.conference.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtil {

	/**
	 * Holds the last file opened; each method reassigns it before reading or writing.
	 */
	private static SharedPreferences sp;

	public static String getSharedPrefData(Context context,String key, String def) {
		return getSharedPrefData(context,DoctorPublic.CON_SHARED_PREF, key, def);
	}

	public static String getSharedPrefData(Context context,String filename,String key, String def) {
		sp = context.getSharedPreferences(filename,Context.MODE_PRIVATE);
		return sp.getString(key, def);
	}

	public static void setSharedPrefData(Context context,String key,String data) {
		setSharedPrefData(context, DoctorPublic.CON_SHARED_PREF,key, data);
	}
	
	public static void setSharedPrefData(Context context,String filename,String key,String data) {
		sp = context.getSharedPreferences(filename,Context.MODE_PRIVATE);
		// commit writes synchronously, so the caller waits until the value is stored.
		sp.edit().putString(key, data).commit();
	}
	
	public static void clearSharedPrefData(Context context){
		clearSharedPrefData(context, DoctorPublic.CON_SHARED_PREF);
	}
	
	public static void clearSharedPrefData(Context context,String filename){
		// Removes every key in the file; for the default file that includes the client id, open
		// log id and location.
		sp = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.clear();
		e.commit();
	}
	
	public static String getLocationAddress(Context context){
		String address = "";
		sp = context.getSharedPreferences(DoctorPublic.CON_SHARED_PREF,Context.MODE_PRIVATE);
		String province = sp.getString(DoctorPublic.PROVINCE, null);
		String city = sp.getString(DoctorPublic.CITY, null);
		// Equal province and city are used once; otherwise both are joined, e.g. "A" and "B" give
		// "AB". If either is missing and they differ, the result is "".
		if(province != null && province.equals(city))
			address = province;
		else if(province != null && city != null)
			address = province + city;
		return address;
	}
	
	public static String[] getLocationXY(Context context){
		String[] locationXY = new String[2];
		sp = context.getSharedPreferences(DoctorPublic.CON_SHARED_PREF,Context.MODE_PRIVATE);
		// Each coordinate falls back to "0" when no location has been saved.
		locationXY[0] = sp.getString(DoctorPublic.LOCATIONX, "0");
		locationXY[1] = sp.getString(DoctorPublic.LOCATIONY, "0");
		return locationXY;
	}
	
	public static String getClientId(Context context){
		// Returns null when no client id has been stored.
		return getSharedPrefData(context,DoctorPublic.CLIENT, null);
	}
	
	public static String getSessionKey(Context context){
		// Read from the session preference file, defaulting to "".
		return getSharedPrefData(context,DoctorPublic.CON_SESSIONKEY_SHARED_PREF,DoctorPublic.SESSION_KEY,"");
	}
	
	public static String getNickName(Context context){
		return getSharedPrefData(context,DoctorPublic.CON_SESSIONKEY_SHARED_PREF,DoctorPublic.NICK_NAME,"");
	}
	
}
