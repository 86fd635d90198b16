/*
 * Stand-in for Baidu Location SDK's LocationClient: a plain stand-in that, on start() or
 * requestLocation(), takes one fix from Android's own LocationManager (the newest last-known
 * fix of the network, GPS or passive provider; without one, the next update of the network
 * provider, and of GPS when the option opens it), looks the city up with Android's Geocoder
 * on a worker thread, and reports a BDLocation to the registered listeners on the main thread.
 * Under Robolectric set the fix through ShadowLocationManager and the city through
 * ShadowGeocoder on getGeocoder(context).
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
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

	// Touched on the main thread only.
	private boolean mStarted;
	private boolean mPending;
	private int mGeneration;
	private LocationListener mUpdateListener;

	public LocationClient(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * The one Geocoder every LocationClient asks for the city (created on first use). A test
	 * sets its answers with shadowOf(LocationClient.getGeocoder(context)).setFromLocation(...).
	 */
	public static synchronized Geocoder getGeocoder(Context context) {
		if (sGeocoder == null) {
			Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			sGeocoder = new Geocoder(app, Locale.getDefault());
		}
		return sGeocoder;
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			mOption = option;
		}
	}

	public LocationClientOption getLocOption() {
		return mOption;
	}

	public void registerLocationListener(BDLocationListener listener) {
		synchronized (mListeners) {
			if (listener != null && !mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	/** Starts the client and asks for one fix. Call on the main thread. */
	public void start() {
		mStarted = true;
		requestLocation();
	}

	/** Stops the client; a fix still on its way is dropped. Call on the main thread. */
	public void stop() {
		mStarted = false;
		mPending = false;
		mGeneration++;
		removeUpdates();
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * Asks for one more fix while started. Returns 0 when a fix was asked for (or one is on its
	 * way already), 1 when the client is not started.
	 */
	public int requestLocation() {
		if (!mStarted) {
			return 1;
		}
		if (mPending) {
			return 0;
		}
		mPending = true;
		final int generation = mGeneration;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Location last = lastKnownLocation();
				if (last != null) {
					resolveAndReport(generation, last);
				} else {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							listenForUpdate(generation);
						}
					});
				}
			}
		}).start();
		return 0;
	}

	private LocationManager locationManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest last-known fix of the network, GPS and passive providers, or null. */
	private Location lastKnownLocation() {
		LocationManager manager = locationManager();
		if (manager == null) {
			return null;
		}
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER,
				LocationManager.PASSIVE_PROVIDER };
		Location best = null;
		for (String provider : providers) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// no location permission
			} catch (IllegalArgumentException e) {
				// provider unknown on this device
			}
		}
		return best;
	}

	/** Main thread: waits for the next update of the network (and, if opened, GPS) provider. */
	private void listenForUpdate(final int generation) {
		if (generation != mGeneration || !mStarted) {
			return;
		}
		LocationManager manager = locationManager();
		if (manager == null) {
			mPending = false;
			return;
		}
		removeUpdates();
		mUpdateListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location == null || this != mUpdateListener) {
					return;
				}
				removeUpdates();
				final Location fix = location;
				new Thread(new Runnable() {
					@Override
					public void run() {
						resolveAndReport(generation, fix);
					}
				}).start();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		List<String> providers = new ArrayList<String>();
		providers.add(LocationManager.NETWORK_PROVIDER);
		if (mOption.isOpenGps()) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		boolean listening = false;
		for (String provider : providers) {
			try {
				manager.requestLocationUpdates(provider, 0L, 0f, mUpdateListener, Looper.getMainLooper());
				listening = true;
			} catch (SecurityException e) {
				// no location permission
			} catch (IllegalArgumentException e) {
				// provider unknown on this device
			}
		}
		if (!listening) {
			mUpdateListener = null;
			mPending = false;
		}
	}

	private void removeUpdates() {
		LocationListener listener = mUpdateListener;
		mUpdateListener = null;
		if (listener != null) {
			try {
				LocationManager manager = locationManager();
				if (manager != null) {
					manager.removeUpdates(listener);
				}
			} catch (RuntimeException e) {
				// nothing registered
			}
		}
	}

	/** Worker thread: finds the city, then reports on the main thread. */
	private void resolveAndReport(final int generation, Location fix) {
		String city = "";
		if (mOption.isNeedAddress()) {
			city = cityOf(fix.getLatitude(), fix.getLongitude());
		}
		long millis = fix.getTime() > 0 ? fix.getTime() : System.currentTimeMillis();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
		int type = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? BDLocation.TYPE_GPS
				: LocationManager.NETWORK_PROVIDER.equals(fix.getProvider()) ? BDLocation.TYPE_NETWORK
						: BDLocation.TYPE_OTHER;
		final BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude(), city, time, type);
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (generation != mGeneration || !mStarted) {
					return;
				}
				mPending = false;
				List<BDLocationListener> listeners;
				synchronized (mListeners) {
					listeners = new ArrayList<BDLocationListener>(mListeners);
				}
				for (BDLocationListener listener : listeners) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	private String cityOf(double latitude, double longitude) {
		try {
			List<Address> addresses = getGeocoder(mContext).getFromLocation(latitude, longitude, 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				if (address.getLocality() != null) {
					return address.getLocality();
				}
				if (address.getSubAdminArea() != null) {
					return address.getSubAdminArea();
				}
				if (address.getAdminArea() != null) {
					return address.getAdminArea();
				}
			}
		} catch (Exception e) {
			// no geocoder service or no network: the city stays unknown
		}
		return "";
	}
}
