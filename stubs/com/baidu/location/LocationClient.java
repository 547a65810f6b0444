// Stand-in for the Baidu location SDK (not served), a device: it hands on to Android's
// LocationManager. A GPS fix becomes type 61, a network fix 161.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient implements LocationListener {
	private final LocationManager manager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		manager.removeUpdates(this);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (manager.getAllProviders().contains(provider)) {
				manager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
			}
		}
	}

	public void stop() {
		manager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location fix) {
		BDLocation location = new BDLocation();
		// This stub gives type 161 to every fix whose provider is not GPS and never gives the
		// failure types, such as 62, that the Baidu SDK reports when it cannot locate.
		location.setLocType(LocationManager.GPS_PROVIDER.equals(fix.getProvider())
				? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
		location.setLatitude(fix.getLatitude());
		location.setLongitude(fix.getLongitude());
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
}
