/*
 * Stand-in for RongCloud IMLib's RongIMClient: a plain stand-in so the app's chat code runs;
 * no messaging and no network. A non-empty token "connects" at once; an empty one is reported
 * as incorrect. Callbacks run on the main thread.
 */
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

public class RongIMClient {

	/** Results of connect(); every method runs on the main thread. */
	public static abstract class ConnectCallback {
		public abstract void onSuccess(String userId);

		public abstract void onError(ErrorCode errorCode);

		public abstract void onTokenIncorrect();
	}

	/**
	 * Only UNKNOWN exists here, and onError is never called, whereas RongCloud reports failed
	 * connects through onError with many distinct codes.
	 */
	public enum ErrorCode {
		UNKNOWN
	}

	private static volatile RongIMClient sConnected;

	private final String token;
	private final String userId;

	private RongIMClient(String token) {
		this.token = token;
		// A stand-in cannot ask RongCloud whose token this is. A token of the form
		// "<userId>:<anything>" names its user; any other token stands for itself.
		int colon = token.indexOf(':');
		this.userId = colon > 0 ? token.substring(0, colon) : token;
	}

	/**
	 * Connects with the token. A non-empty token succeeds: the client becomes the current one
	 * and callback.onSuccess(userId) follows on the main thread. A null or blank token calls
	 * callback.onTokenIncorrect() there instead. Returns the new client, or null.
	 */
	public static RongIMClient connect(final String token, final ConnectCallback callback) {
		Handler main = new Handler(Looper.getMainLooper());
		if (token == null || token.trim().length() == 0) {
			main.post(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onTokenIncorrect();
					}
				}
			});
			return null;
		}
		final RongIMClient client = new RongIMClient(token.trim());
		main.post(new Runnable() {
			@Override
			public void run() {
				sConnected = client;
				if (callback != null) {
					callback.onSuccess(client.userId);
				}
			}
		});
		return client;
	}

	/** The connected client, or null before a successful connect (or after disconnect()). */
	public static RongIMClient getInstance() {
		return sConnected;
	}

	public String getCurrentUserId() {
		return userId;
	}

	public String getToken() {
		return token;
	}

	public void disconnect() {
		if (sConnected == this) {
			sConnected = null;
		}
	}
}
