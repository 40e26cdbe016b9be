/*
 * Turns the conference home banner response into a list that holds at most one banner, because the
 * response is a single JSON object.
 */
package com.lorvito.conference.json;

import android.util.Log;

import com.lorvito.conference.info.ConBanner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConBannerJson {
	private static List<ConBanner> conBanners = null;

	public static synchronized List<ConBanner> getJsonValues(String resultValues) {
		Log.d("conbanner", "某会议主页banner图：" + resultValues);
		// The shared field is replaced on every call, so null, empty or unparsable input yields an
		// empty list rather than the previous result.
		conBanners = new ArrayList<ConBanner>();
		if (resultValues != null && !resultValues.equals("")) {
			try {
				JSONObject json = new JSONObject(resultValues);
				ConBanner conBanner = new ConBanner();
				conBanner.setPic_path(json.getString("banner"));
				conBanner.setTitle(json.getString("name"));
				conBanner.setErrorCode(json.getString("errorCode"));
				conBanner.setErrorMsg(json.getString("errMsg"));
				// Added only after all four keys are read; a missing key throws first and leaves
				// the list empty.
				conBanners.add(conBanner);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return conBanners;
	}
}
