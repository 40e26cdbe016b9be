// A plain stand-in for the location service SDK: start() reports the platform's last known
// location, with its Geocoder address when the option asks for addresses ("all"), to the
// registered listener.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;

public class LocationClient {
	private Context context;
	private BDLocationListener listener;
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/**
	 * Unlike the SDK, which reports later and repeats every scan span, this reports at most once,
	 * synchronously, from the platform's last known fix.
	 */
	public void start() {
		started = true;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (last == null || l.getTime() > last.getTime()))
				last = l;
		}
		if (last == null || listener == null)
			return;
		BDLocation location = new BDLocation();
		location.latitude = last.getLatitude();
		location.longitude = last.getLongitude();
		if ("all".equals(option.addrType)) {
			try {
				List<Address> list = new Geocoder(context).getFromLocation(location.latitude, location.longitude, 1);
				if (list != null && !list.isEmpty()) {
					location.province = list.get(0).getAdminArea();
					location.city = list.get(0).getLocality();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// stop() while the address was looked up ends the request unreported.
		if (started)
			listener.onReceiveLocation(location);
	}

	public void stop() {
		started = false;
	}
}
