/*
 * Background service that keeps the last known position in static fields that any code can read.
 * On create it requests updates from whichever of the GPS and network providers exist, at most
 * every 10 seconds or 10 metres. It removes them on destroy. Each fix updates latitude and
 * longitude at once and starts a thread that looks up a one-line address.
 */
package com.lorredor.kqjsq;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * 定位服务：记录当前经纬度和地址
 */
public class LocationService extends Service implements LocationListener {
	public static double currentLatitude;
	public static double currentLongitude;
	/**
	 * Replaced by each finished lookup, or reset to empty when a lookup fails or finds no address
	 * line. Lookups for quick successive fixes can overlap, so whichever thread finishes last sets
	 * the value.
	 */
	public static String address = "";
	private LocationManager mLocationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		List<String> providers = mLocationManager.getAllProviders();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (providers.contains(provider)) {
				try {
					// A missing permission only skips that provider. The service still starts with
					// any provider it is allowed, or with none.
					mLocationManager.requestLocationUpdates(provider, 10000, 10, this);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		mLocationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(final Location location) {
		currentLatitude = location.getLatitude();
		currentLongitude = location.getLongitude();
		// 反向地理编码可能访问网络，放到子线程
		new Thread() {
			@Override
			public void run() {
				String text = "";
				try {
					List<Address> list = new Geocoder(LocationService.this).getFromLocation(
							location.getLatitude(), location.getLongitude(), 1);
					if (list != null && !list.isEmpty() && list.get(0).getAddressLine(0) != null) {
						text = list.get(0).getAddressLine(0);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				address = text;
			}
		}.start();
	}
}
