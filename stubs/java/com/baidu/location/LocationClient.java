/*
 * Stand-in for Baidu Location SDK's LocationClient: a plain stand-in that, on start(), takes one
 * fix from Android's own LocationManager (the newest last-known fix of its providers), looks the
 * city up with Android's Geocoder on a worker thread, and reports a BDLocation to the registered
 * listeners on the main thread. Under Robolectric set the fix through ShadowLocationManager and
 * the city through ShadowGeocoder on getGeocoder(context).
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {

	private static Geocoder sGeocoder;

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private volatile boolean mStarted;

	public LocationClient(Context context) {
		mContext = context.getApplicationContext();
	}

	/** The one Geocoder every LocationClient asks for the city. */
	public static synchronized Geocoder getGeocoder(Context context) {
		if (sGeocoder == null) {
			sGeocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
		}
		return sGeocoder;
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	/** Takes one fix and reports it, unless stop() comes first. */
	public void start() {
		mStarted = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Location fix = lastKnownLocation();
				// With no fix the listeners hear nothing, whereas Baidu's SDK still calls
				// onReceiveLocation with a BDLocation whose location type marks the failure.
				if (fix == null) {
					return;
				}
				String city = mOption.isNeedAddress() ? cityOf(fix) : "";
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
				final BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude(), city, time,
						fix.getProvider());
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mStarted) {
							for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
								listener.onReceiveLocation(location);
							}
						}
					}
				});
			}
		}).start();
	}

	public void stop() {
		mStarted = false;
	}

	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : manager.getProviders(false)) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// no permission for this provider
			}
		}
		return best;
	}

	private String cityOf(Location fix) {
		try {
			List<Address> addresses = getGeocoder(mContext).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
				return addresses.get(0).getLocality();
			}
		} catch (Exception e) {
			// no geocoder service
		}
		return "";
	}
}
