/*
 * Stand-in for Baidu's location SDK (com.baidu.location, outside code): asks Android's
 * LocationManager for the newest last known position and Geocoder for its city, off the main
 * thread, and reports to the listeners on the main looper (city null when unknown).
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

	private final Context mContext;
	private final Geocoder mGeocoder;
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private volatile boolean mStarted;
	private final Runnable mScan = new Runnable() {
		@Override
		public void run() {
			requestLocation();
		}
	};

	public LocationClient(Context context) {
		mContext = context.getApplicationContext();
		mGeocoder = new Geocoder(mContext, Locale.SIMPLIFIED_CHINESE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		mStarted = true;
	}

	/** No report is delivered after stop(), not even one already being looked up. */
	public void stop() {
		mStarted = false;
		mMain.removeCallbacks(mScan);
	}

	/** Looks the position up once; 0 when the request was taken, 1 when the client is stopped. */
	public int requestLocation() {
		if (!mStarted) {
			return 1;
		}
		final boolean gps = mOption.openGps;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BDLocation location = new BDLocation(findCity(gps));
				mMain.post(new Runnable() {
					@Override
					public void run() {
						if (!mStarted) {
							return;
						}
						for (BDLocationListener listener : mListeners) {
							listener.onReceiveLocation(location);
						}
						mMain.removeCallbacks(mScan);
						if (mStarted && mOption.scanSpan >= 1000) {
							mMain.postDelayed(mScan, mOption.scanSpan);
						}
					}
				});
			}
		}, "LocationClient").start();
		return 0;
	}

	private String findCity(boolean gps) {
		try {
			LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			Location best = null;
			for (String provider : lm.getProviders(true)) {
				if (!gps && LocationManager.GPS_PROVIDER.equals(provider)) {
					continue;
				}
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
			if (best == null || !Geocoder.isPresent()) {
				return null;
			}
			List<Address> addresses = mGeocoder.getFromLocation(best.getLatitude(), best.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty()) {
				return null;
			}
			Address a = addresses.get(0);
			String city = TextUtils.isEmpty(a.getLocality()) ? a.getAdminArea() : a.getLocality();
			return TextUtils.isEmpty(city) ? null : city;
		} catch (Exception e) {
			// no permission, no provider or no geocoder service: the city stays unknown
			return null;
		}
	}
}
