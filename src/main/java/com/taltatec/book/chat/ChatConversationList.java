/*
 * Lists the recent private conversations that RongIM keeps and reopens one when it is tapped.
 * refreshConversations rebuilds mData with one map per conversation, holding the keys targetId,
 * name and portrait, and then tells mAdapter to redraw. The adapter draws each row straight from
 * mData, and onItemClick reads the same maps by position. A refresh does nothing until onCreate
 * has set up the list view.
 */
package com.taltatec.book.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.extend.ViewHolder;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 最近会话（聊天主界面的"信息"页）：RongIM 记录的私聊，名字和头像取自用户信息缓存/提供者。
 * Refreshed in onResume, which Chat also calls directly after connecting; a tap opens the chat
 * again through RongIM.startPrivateChat.
 */
public class ChatConversationList extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Held for the anonymous adapter and the RongIM calls, which need the activity as a context.
	 */
	private ChatConversationList mContext;
	private ListView mListView;
	/**
	 * Rows in list order; each refresh clears and rebuilds this list rather than appending to it.
	 */
	private ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_conversationlist);
		mContext = this;
		mListView = (ListView) findViewById(R.id.conversationlist);
		mListView.setEmptyView(findViewById(R.id.tag1));
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	/** Public so that Chat can refresh the list when the connection comes up. */
	@Override
	public void onResume() {
		super.onResume();
		refreshConversations();
	}

	private void refreshConversations() {
		// onResume can be called from outside before onCreate has created the list; in that case
		// there is nothing to fill yet.
		if (mListView == null) {
			return;
		}
		mData.clear();
		List<RongIM.Conversation> list = RongIM.getInstance().getConversationList();
		for (RongIM.Conversation conversation : list) {
			String targetId = conversation.getTargetId();
			// Starts as the recorded title. A non-blank user-info name replaces it below, and a
			// blank result falls back to the target id, so a blank profile name with a null title
			// shows the id itself.
			String name = conversation.getTitle();
			// Empty rather than null, so getView can call toString on it and use its length to
			// choose the default head image.
			String portrait = "";
			UserInfo info = null;
			try {
				info = RongIM.getInstance().getUserInfo(targetId);
			} catch (Exception e) {
				// a provider failing leaves the recorded title
			}
			if (info != null) {
				if (info.getName() != null && info.getName().trim().length() > 0) {
					name = info.getName().trim();
				}
				if (info.getPortraitUri() != null) {
					portrait = info.getPortraitUri().toString();
				}
			}
			if (name == null || name.trim().length() == 0) {
				name = targetId;
			}
			Map<String, Object> mMap = new HashMap<String, Object>();
			mMap.put("targetId", targetId);
			mMap.put("name", name);
			mMap.put("portrait", portrait);
			mData.add(mMap);
		}
		// A single notify after the whole rebuild, so the list redraws once.
		mAdapter.notifyDataSetChanged();
		Helper.log("最近会话:" + mData.size());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A click at a position that mData no longer has, for example after a refresh shrank the
		// list, is ignored.
		if (position < 0 || position >= mData.size()) {
			return;
		}
		Map<String, Object> mMap = mData.get(position);
		RongIM.getInstance().startPrivateChat(mContext, mMap.get("targetId").toString(),
				mMap.get("name").toString());
		refreshConversations();
	}

	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			View mView = convertView;
			// A new row view is inflated only when there is none to reuse; otherwise its cached
			// holder is taken from the tag.
			if (mView == null) {
				mHolder = new ViewHolder();
				mView = LayoutInflater.from(mContext).inflate(R.layout.chat_friend_item, null);
				mHolder.tag1 = mView.findViewById(R.id.tag1);
				mHolder.tag2 = mView.findViewById(R.id.tag2);
				mView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) mView.getTag();
			}
			((TextView) mHolder.tag2).setText(mData.get(position).get("name").toString());
			String portrait = mData.get(position).get("portrait").toString();
			// With no portrait, a recycled row is reset to the default head so it does not keep
			// the previous row's avatar.
			if (portrait.length() > 0) {
				Helper.loadHead(mContext, portrait, mHolder.tag1);
			} else if (mHolder.tag1 instanceof ImageView) {
				((ImageView) mHolder.tag1).setImageResource(R.drawable.headimage);
			}
			return mView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public int getCount() {
			return mData.size();
		}
	};
}
