/*
 * Turns JSON text into model objects in two ways: Gson for a plain list, and a reflection mapper
 * that copies each JSON value as a string into the setter matching a declared field. The
 * reflection path needs a public no-arg constructor and a public setX(String) for every field
 * present in the JSON. Errors are printed, and the result built so far is returned.
 */
package com.lorvito.conference.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

	private static Gson gson = new Gson();
	
	/**
	 * Returns null for blank input; otherwise Gson parses the text as a List of clz through a
	 * parameterized type.
	 */
	public static <T> List<T> getJson(String json, Class<T> clz) {
		List<T> objs = null;
		if(StringKit.isNotBlank(json))
			objs = gson.fromJson(json, TypeToken.getParameterized(List.class, clz).getType());
		return objs;
	}
	
	/**
	 * Reads the array under key spitStr; a field named "total" is skipped in the per-item copy and
	 * filled from the top-level "total" when isHaveTotal. Example:
	 * {"total":3,"list":[{"name":"a"}]} with spitStr "list" yields one object after setName("a")
	 * and setTotal("3").
	 */
	public static <T> List<T> getJson(Class<T> clz, String json,boolean isHaveTotal,String spitStr){
		List<T> objsList = new ArrayList<T>();
		try {
			String total = "";
			JSONObject jsonObj = new JSONObject(json);
			if(isHaveTotal)
				total = jsonObj.get("total").toString();
			if(jsonObj.has(spitStr)){
				JSONArray jsonEvaList = jsonObj.getJSONArray(spitStr);
				if(jsonEvaList != null && jsonEvaList.length() > 0){
					for(int i=0; i < jsonEvaList.length() ;i++){
						JSONObject jsonArry = jsonEvaList.getJSONObject(i);
						T t = clz.newInstance();
						Field[] fields = t.getClass().getDeclaredFields();
						for (Field field : fields) {
							String name = field.getName();
							if(!"total".equalsIgnoreCase(name)){
								String val = null;
								// Tries the exact field name first, then its all-uppercase form,
								// so field "name" matches "name" or "NAME".
								if(jsonArry.has(name))
									val = jsonArry.getString(name);
								else if(jsonArry.has(name.toUpperCase()))
									val = jsonArry.getString(name.toUpperCase());
								// Blank or absent values skip the setter, leaving the field at its
								// default.
								if(StringKit.isNotBlank(val)){
									// Capitalizes the first letter, so field "title" maps to
									// "setTitle".
									String setMethodName = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
									Method setMethod = clz.getMethod(setMethodName, String.class);
									setMethod.invoke(t, val);
								}
							}
						}
						if(isHaveTotal){
							Method setMethod = clz.getMethod("setTotal",String.class);
							setMethod.invoke(t, total);
						}
						objsList.add(t);
					}
				}
			}
		} catch (Exception e) {
			// An exception ends parsing; objects added before it are still returned.
			e.printStackTrace();
		}
		return objsList;
	}
	
	/**
	 * Returns null if parsing or instantiation fails, and a partly filled object if a later setter
	 * fails.
	 */
	public static <T> T getJson(Class<T> clz, String json){
		T t = null;
		try{
			JSONObject jsonObj = new JSONObject(json);
			t = clz.newInstance();
			Field[] fields = t.getClass().getDeclaredFields();
			for (Field field : fields) {
				String name = field.getName();
				String val = null;
				if(jsonObj.has(name))
					val = jsonObj.getString(name);
				else if(jsonObj.has(name.toUpperCase()))
					val = jsonObj.getString(name.toUpperCase());
				if(StringKit.isNotBlank(val)){
					String setMethodName = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
					Method setMethod = clz.getMethod(setMethodName, String.class);
					setMethod.invoke(t, val);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return t;
	}
	
}
