/*
 * Shows the signed-in user's friends in a pull-to-refresh list and opens a friend's details on
 * tap. onResume or a pull starts onLoadingFriendData. Its worker thread fetches the rows, pushes
 * each into the RongIM user cache and posts the list to mHandler. On the main thread the handler
 * swaps the rows into mFriendData, redraws the adapter, ends the refresh and registers a user info
 * provider that reads mFriendData. mFriendData is changed only on the main thread, so the adapter
 * never sees a half-built list.
 */
package com.taltatec.book.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.extend.RefreshableView;
import com.taltatec.book.extend.ViewHolder;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatFriend extends Activity implements AdapterView.OnItemClickListener, RefreshableView.PullToRefreshListener {

	private Context mContext;
	private ListView mListView;
	private RefreshableView refreshableView;
	private ArrayList<Map<String, Object>> mFriendData = new ArrayList<Map<String, Object>>();
	/**
	 * Scratch row for the loader thread; a new map is made for each JSON item, so rows already
	 * added are never changed.
	 */
	private Map<String, Object> mMap;
	Bundle mBundle;

	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 1 brings the friends, which replace the list here on the main thread. 99 is a failed
			// load: with the network up it is taken as no friends (the server answers an empty list
			// so); without it the list stays and the failure is told.
			if (msg.what == 99 && !Helper.isOpenNetwork(mContext)) {
				Helper.noInternet(mContext);
			} else {
				mFriendData.clear();
				if (msg.what == 1)
					mFriendData.addAll((ArrayList<Map<String, Object>>) msg.obj);
			}
			// Runs on every outcome, including a kept list after a network failure, so the
			// pull-to-refresh header is always closed.
			mFriendAdapter.notifyDataSetChanged();
			refreshableView.finishRefreshing();

			// 会话用户信息提供
			if (RongIM.getInstance() == null || RongIM.getInstance().getRongIMClient() == null) {
				// The provider searches mFriendData as it stands at lookup time, so friends loaded
				// by a later refresh are found without registering again.
				RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
					@Override
					public UserInfo getUserInfo(String userId) {
						// The signed-in user is answered from CurrentState; anyone else by a
						// linear search of the rows by haoyou_id, and an id matching none gives
						// null.
						if (userId.equals(CurrentState.getC_Id())) {
							return new UserInfo(CurrentState.getC_Id(), CurrentState.getC_UserId(), Uri.parse(CurrentState.getC_UserPicSmll()));
						} else {
							// 对方不是自己
							for (int i = 0; i < mFriendData.size(); i++) {
								if (mFriendData.get(i).get("haoyou_id").toString().trim().equals(userId)) {
									// 找到对方的信息
									return new UserInfo((mFriendData.get(i).get("haoyou_id")).toString().trim(), mFriendData.get(i).get("c_userid").toString().trim(), Uri.parse(mFriendData.get(i).get("pic_small").toString().trim()));
								}
							}
						}
						return null;
					}
				}, true);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_friend);
		mContext = this;
		initFun();
	}

	private void initFun() {

		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		refreshableView.setOnRefreshListener(this, 1);

		mListView = (ListView) findViewById(R.id.mListView);
		mListView.setAdapter(mFriendAdapter);
		mListView.setOnItemClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// ChatFriendInfo sets this flag after an unfollow; clearing it before loading makes each
		// request cause one reload, while an empty list reloads on every resume.
		if (CurrentState.isFriendRefresh() || mFriendData.size() == 0) {
			CurrentState.setFriendRefresh(false);
			onRefresh();
		}
	}

	// 刷新事件
	@Override
	public void onRefresh() {
		onLoadingFriendData();
	}

	/**
	 * Passes the tapped row's four fields to ChatFriendInfo by position, since getItemId is always
	 * 0; a row missing a key throws on toString and the tap is ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Intent mIntent = new Intent();
			mIntent.putExtra("haoyou_id", mFriendData.get(position).get("haoyou_id").toString());
			mIntent.putExtra("pic_small", mFriendData.get(position).get("pic_small").toString());
			mIntent.putExtra("c_userid", mFriendData.get(position).get("c_userid").toString());
			mIntent.putExtra("c_sex", mFriendData.get(position).get("c_sex").toString());
			mIntent.setClass(mContext, ChatFriendInfo.class);
			startActivity(mIntent);

		} catch (Exception e) {

		}

	}

	/**
	 * Each item shows the friend's head image in tag1 and user name in tag2; inflated views are
	 * reused through the ViewHolder kept in their tag.
	 */
	private BaseAdapter mFriendAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			View mView = convertView;
			if (mView == null) {
				mHolder = new ViewHolder();
				mView = LayoutInflater.from(mContext).inflate(R.layout.chat_friend_item, null);
				mHolder.tag1 = mView.findViewById(R.id.tag1);
				mHolder.tag2 = mView.findViewById(R.id.tag2);
				mView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) mView.getTag();
			}

			try {
				((TextView) mHolder.tag2).setText(mFriendData.get(position).get("c_userid").toString().trim());
				Helper.loadHead(mContext, mFriendData.get(position).get("pic_small").toString().trim(), mHolder.tag1);

			} catch (Exception e) {

			}

			return mView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return mFriendData.get(position);
		}

		@Override
		public int getCount() {
			return mFriendData.size();
		}
	};

	/**
	 * Each call starts its own thread; overlapping refreshes each post a result, and the last one
	 * handled replaces the list.
	 */
	private void onLoadingFriendData() {
		Helper.log("刷新好友列表");
		new Thread(new Runnable() {
			private JSONObject jsonObject;

			@Override
			public void run() {
				// Rows are collected here and handed to the main thread, which puts them in the list
				// and tells it.
				ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				try {
					String request = Helper.getHaoyou_lb(CurrentState.getC_Id());
					// rows.size() is still 0 here; anything thrown while checking the reply under
					// haoyoulb_jg and items, or in the loop, ends as message 99.
					JSONArray array = Helper.VerifyJSONArray(Helper.httpGetPage(request, rows.size()), "haoyoulb_jg", "items");
					for (int i = 0; i < array.length(); i++) {

						jsonObject = array.getJSONObject(i);
						mMap = new HashMap<String, Object>();
						mMap.put("haoyou_id", jsonObject.get("haoyou_id"));
						mMap.put("pic_small", Helper.getHead(jsonObject.get("pic_small").toString().trim()));
						mMap.put("c_userid", jsonObject.get("c_userid"));
						mMap.put("c_sex", jsonObject.get("c_sex"));
						rows.add(mMap);

						// 会话用户信息提供
						UserInfo mInfo = new UserInfo(rows.get(i).get("haoyou_id").toString().trim(), rows.get(i).get("c_userid").toString().trim(), Uri.parse(rows.get(i).get("pic_small").toString().trim()));
						// If RongIM.getInstance() is null this throws, and the whole load reports
						// 99 instead of posting any rows.
						RongIM.getInstance().refreshUserInfoCache(mInfo);
					}
					mHandler.obtainMessage(1, rows).sendToTarget();
				} catch (Exception e) {
					mHandler.sendEmptyMessage(99);
				}
			}
		}).start();

	}

}
