/*
 * Parses meeting category responses into two shapes. One is a flat list of categories read from a
 * named array or from categoryList. The other is a grouped list of subcategories, each marked
 * selected or not by comparing its ID with the selection saved in the local config cache. Each
 * item carries only ID and NAME. Parse errors are printed, and the items gathered so far are
 * returned.
 */
package com.lorvito.conference.json;

import com.lorvito.conference.info.MeetingCategoryInfo;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.StringKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingCategoryJson {

	private static List<MeetingCategoryInfo> oneCategoryList = null;
	private static List<List<MeetingCategoryInfo>> subCategoryList = null;

	public static List<MeetingCategoryInfo> getOneCategory(String jsonStr,
			String listName) {
		// Reset on every call, so a failed parse never hands back the previous result.
		oneCategoryList = new ArrayList<MeetingCategoryInfo>();
		try {
			JSONObject jsonObjs = new JSONObject(jsonStr);

			JSONArray jsonEvaList = jsonObjs.getJSONArray(listName);

			if (jsonEvaList != null) {
				for (int i = 0; i < jsonEvaList.length(); i++) {
					MeetingCategoryInfo info = new MeetingCategoryInfo();
					JSONObject jsonArry = jsonEvaList
							.getJSONObject(i);
					info.setId(jsonArry.getString("ID"));
					info.setName(jsonArry.getString("NAME"));
					oneCategoryList.add(info);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return oneCategoryList;
	}

	public static List<List<MeetingCategoryInfo>> getSubCategory(String jsonStr,
			String listName) {
		//已选中会议分类
		List<String> selectedCategory = new ArrayList<String>();
		// Saved as IDs joined by semicolons; for example, "12;34" gives ["12", "34"]. A blank or
		// missing value leaves the selection empty, so nothing is marked.
		String value = ConfigCache.getConfigCache("selectedconcategory.txt");
		if (StringKit.isNotBlank(value)) {
			String[] valueArr = value.split(";");
			selectedCategory = Arrays.asList(valueArr);
		}
		
		subCategoryList = new ArrayList<List<MeetingCategoryInfo>>();
		try {
			JSONObject jsonObjs = new JSONObject(jsonStr);

			JSONArray jsonEvaList = jsonObjs.getJSONArray(listName);

			if (jsonEvaList != null) {
				for (int i = 0; i < jsonEvaList.length(); i++) {
					List<MeetingCategoryInfo> list = new ArrayList<MeetingCategoryInfo>();
					// Each element of the outer array is itself an array holding one group of
					// subcategories, and the groups keep the outer order.
					JSONArray jsonArrys = jsonEvaList.getJSONArray(i);
					if (jsonArrys != null) {
						for (int j = 0; j < jsonArrys.length(); j++) {
							MeetingCategoryInfo info = new MeetingCategoryInfo();
							JSONObject jsonArry = jsonArrys
									.getJSONObject(j);
							info.setId(jsonArry.getString("ID"));
							info.setName(jsonArry.getString("NAME"));
							//如果子分类在已选中分类集合中
							if(selectedCategory.contains(jsonArry.getString("ID"))){
								info.setIsSelected(true);
							}else{
								info.setIsSelected(false);
							}
							list.add(info);
						}
					}
					// Added only after its items, so a failure inside a group drops that group and
					// every later one.
					subCategoryList.add(list);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return subCategoryList;
	}

	public static List<MeetingCategoryInfo> getJson(String jsonStr) {
		// Uses a local list, unlike the static fields the other two methods fill.
		List<MeetingCategoryInfo> meetingCategoryList = new ArrayList<MeetingCategoryInfo>();
		try {
			JSONObject jsonObjs = new JSONObject(jsonStr);
			JSONArray jsonEvaList = jsonObjs.getJSONArray("categoryList");

			if (jsonEvaList != null) {
				for (int i = 0; i < jsonEvaList.length(); i++) {
					MeetingCategoryInfo info = new MeetingCategoryInfo();
					JSONObject jsonArry = jsonEvaList
							.getJSONObject(i);
					info.setId(jsonArry.getString("ID"));
					info.setName(jsonArry.getString("NAME"));
					meetingCategoryList.add(info);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return meetingCategoryList;
	}
}
