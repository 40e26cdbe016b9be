/*
 * Parses a person list whose array key the caller passes, copying the response's total into each
 * item. The key also decides which extra fields are read, so the same parser serves expert, friend
 * and conference-user lists.
 */
package com.lorvito.conference.json;

import com.lorvito.conference.info.ExpertInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpertJson {

	private static List<ExpertInfo> expertList = null;
	private static String total;

	public static List<ExpertInfo> getJson(String jsonStr, String listName) {
		expertList = new ArrayList<ExpertInfo>();
		try {
			JSONObject jsonObjs = new JSONObject(jsonStr);
			// Read with get and toString so total works whether it is sent as a number or a
			// string; for example, 25 becomes "25".
			total = jsonObjs.get("total").toString();

			JSONArray jsonEvaList = jsonObjs.getJSONArray(listName);

			if (jsonEvaList != null) {
				for (int i = 0; i < jsonEvaList.length(); i++) {
					ExpertInfo info = new ExpertInfo();
					JSONObject jsonArry = jsonEvaList
							.getJSONObject(i);
					info.setTotal(total);
					info.setId(jsonArry.getString("ID"));
					info.setAvatar(jsonArry.getString("AVATAR"));
					info.setCompany(jsonArry.getString("COMPANY"));
					info.setDepartment(jsonArry.getString("DEPARTMENT"));
					info.setPosition(jsonArry.getString("POSITION"));
					info.setTitle(jsonArry.getString("TITLE"));
					info.setName(jsonArry.getString("NAME")) ;
					if(listName.equals("expertList")){
						info.setName(jsonArry.getString("NAME")) ;
					}
					// Friend entries carry no STATUS field, so their status is fixed at 1.
					if (listName.equals("friendList")) {
						info.setFriendAccount(jsonArry
								.getString("FRIEND_ACCOUNT"));
						info.setStatus(1);
					}
					if (listName.equals("conUserList")) {
						info.setStatus(jsonArry.getInt("STATUS"));
						info.setFriendAccount(jsonArry
								.getString("FRIEND_ACCOUNT"));
					}

					// Added last, so an item with a missing key is dropped along with all later
					// ones, while earlier items stay.
					expertList.add(info);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return expertList;
	}
}
