/*
 * Builds the hall list for the conference view. A fixed map entry always comes first, followed by
 * one floor-plan entry per object in the response's hallList array, each named from its NAME plus
 * a suffix.
 */
package com.lorvito.conference.json;

import com.lorvito.conference.R;
import com.lorvito.conference.info.ConHall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConHallJson {
	private static List<ConHall> list = null;

	public static List<ConHall> getJson(String jsonStr) {
		list = new ArrayList<ConHall>();

		ConHall conHall = new ConHall();
		conHall.setId("viewMap");
		conHall.setName("会议地图");
		conHall.setIcon(R.drawable.map_icon);
		list.add(conHall);

		try {
			JSONObject jsonObjs = new JSONObject(jsonStr);
			JSONArray jsonEvaList = jsonObjs.getJSONArray("hallList");
			for (int i = 0; i < jsonEvaList.length(); i++) {
				ConHall info = new ConHall();
				JSONObject jsonArry = jsonEvaList.getJSONObject(i);
				info.setId(jsonArry.getString("ID"));
				info.setName(jsonArry.getString("NAME") + "-平面图");
				info.setIcon(R.drawable.plane_icon);
				list.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

}
