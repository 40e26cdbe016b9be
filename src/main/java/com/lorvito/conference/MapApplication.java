/*
 * Creates the process's single LocationClient when the application starts and attaches one
 * listener to it. Each fix writes the province, the city, the longitude as LOCATIONX, the latitude
 * as LOCATIONY and the current day of month into shared preferences as strings.
 */
package com.lorvito.conference;

import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.SharedPrefUtil;

import java.util.Calendar;

/**
 * Holds the location client that MainActivity starts once a day. Its listener stores the place,
 * the coordinates and the day of month that MainActivity.startLoc compares, then stops the client.
 */
public class MapApplication extends Application {
	public LocationClient mLocationClient;

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				SharedPrefUtil.setSharedPrefData(MapApplication.this, DoctorPublic.PROVINCE, location.getProvince());
				SharedPrefUtil.setSharedPrefData(MapApplication.this, DoctorPublic.CITY, location.getCity());
				// The doubles become text through string concatenation, so a longitude of 116.4 is
				// stored as "116.4".
				SharedPrefUtil.setSharedPrefData(MapApplication.this, DoctorPublic.LOCATIONX, location.getLongitude() + "");
				SharedPrefUtil.setSharedPrefData(MapApplication.this, DoctorPublic.LOCATIONY, location.getLatitude() + "");
				SharedPrefUtil.setSharedPrefData(MapApplication.this, DoctorPublic.DAY, Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "");
				// Stopping inside the callback ends updates after one fix, so another fix needs
				// another start().
				mLocationClient.stop();
			}
		});
	}
}
