/*
 * Stand-in for RongCloud IMKit's RongIM: a plain stand-in so the app's chat code runs; no
 * messaging. It connects through the RongIMClient stand-in, keeps a user-info cache and
 * provider, and records the private chats the app opens (newest first) instead of showing a
 * chat screen; ChatConversationList reads them back through getConversationList().
 */
package io.rong.imkit;

import android.content.Context;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RongIM {

	/** Supplies the user info for an id the cache does not hold; may return null. */
	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	/** One recorded private chat. */
	public static class Conversation {
		private final String targetId;
		private final String title;
		private final long time;

		Conversation(String targetId, String title, long time) {
			this.targetId = targetId;
			this.title = title;
			this.time = time;
		}

		public String getTargetId() {
			return targetId;
		}

		/** The title the chat was last opened with (may be null). */
		public String getTitle() {
			return title;
		}

		/** When the chat was last opened, in milliseconds since the epoch. */
		public long getTime() {
			return time;
		}
	}

	private static RongIM sInstance;

	private UserInfoProvider mProvider;
	private boolean mCacheProvided;
	private final Map<String, UserInfo> mUserCache = new HashMap<String, UserInfo>();
	private final List<Conversation> mConversations = new ArrayList<Conversation>();

	private RongIM() {
	}

	public static synchronized RongIM getInstance() {
		if (sInstance == null) {
			sInstance = new RongIM();
		}
		return sInstance;
	}

	/** See RongIMClient.connect: a non-empty token connects, callbacks on the main thread. */
	public static RongIMClient connect(String token, RongIMClient.ConnectCallback callback) {
		return RongIMClient.connect(token, callback);
	}

	/**
	 * Sets the provider asked for users the cache does not hold; when isCacheUserInfo is true
	 * its answers are kept in the cache.
	 */
	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
		RongIM im = getInstance();
		synchronized (im) {
			im.mProvider = provider;
			im.mCacheProvided = isCacheUserInfo;
		}
	}

	/** The connected client, or null while not connected. */
	public RongIMClient getRongIMClient() {
		return RongIMClient.getInstance();
	}

	/** Puts (or replaces) a user in the cache. */
	public synchronized void refreshUserInfoCache(UserInfo userInfo) {
		if (userInfo != null && userInfo.getUserId() != null) {
			mUserCache.put(userInfo.getUserId(), userInfo);
		}
	}

	/** The cached user, else the provider's answer, else null. */
	public UserInfo getUserInfo(String userId) {
		if (userId == null) {
			return null;
		}
		UserInfoProvider provider;
		synchronized (this) {
			UserInfo cached = mUserCache.get(userId);
			if (cached != null) {
				return cached;
			}
			provider = mProvider;
		}
		if (provider == null) {
			return null;
		}
		UserInfo info = provider.getUserInfo(userId);
		if (info != null) {
			synchronized (this) {
				if (mCacheProvided) {
					mUserCache.put(userId, info);
				}
			}
		}
		return info;
	}

	/**
	 * Opens a private chat with targetId. The stand-in shows no chat screen: it records the
	 * conversation (moving it to the top of the recent list, with this title and time).
	 */
	public synchronized void startPrivateChat(Context context, String targetId, String title) {
		// The context goes unused, whereas RongIM's own startPrivateChat uses it to open its chat
		// activity.
		if (targetId == null || targetId.trim().length() == 0) {
			return;
		}
		String id = targetId.trim();
		for (int i = 0; i < mConversations.size(); i++) {
			if (mConversations.get(i).getTargetId().equals(id)) {
				mConversations.remove(i);
				break;
			}
		}
		mConversations.add(0, new Conversation(id, title, System.currentTimeMillis()));
	}

	/** The recorded private chats, most recently opened first (a copy). */
	public synchronized List<Conversation> getConversationList() {
		return new ArrayList<Conversation>(mConversations);
	}
}
