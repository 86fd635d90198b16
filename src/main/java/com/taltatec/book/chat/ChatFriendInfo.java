/*
 * Shows one friend's name, sex and head picture from the extras ChatFriend sends, and lets the
 * user go back, open a private chat or unfollow. Unfollowing runs the request on a worker thread
 * and reports to a handler made for that call; on success it sets CurrentState's friend-refresh
 * flag so the list reloads when shown again.
 */
package com.taltatec.book.chat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;

import io.rong.imkit.RongIM;

public class ChatFriendInfo extends Activity implements View.OnClickListener {
	private ChatFriendInfo mContext;
	private Bundle mBundle;
	private String haoyou_id, c_userid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_friend_info);
		mContext = this;
		// Needs the extras: with none, getExtras gives null and this line throws.
		mBundle = getIntent().getExtras();
		haoyou_id = mBundle.getString("haoyou_id");// 对方ID
		c_userid = mBundle.getString("c_userid");// 对方用户名

		((TextView) findViewById(R.id.mTitle_Text)).setText("用户信息");
		((TextView) findViewById(R.id.tag2)).setText(c_userid);
		((TextView) findViewById(R.id.tag3)).setText(mBundle.getString("c_sex"));
		Helper.loadHead(mContext, mBundle.getString("pic_small"), findViewById(R.id.tag1));

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.mTitle_back:
			finish();
			break;
		case R.id.tag4:// 发信息
			Helper.log("启动会话界面");
			// Without a RongIM instance the tap does nothing and the screen stays open.
			if (RongIM.getInstance() != null) {
				RongIM.getInstance().startPrivateChat(this, haoyou_id, c_userid);
				finish();
			}
			break;

		case R.id.tag5:// 取消关注
			haoyou_qx();
			break;
		}

	}

	private void haoyou_qx() {
		Helper.mDialog(mContext, "处理中，请稍后...");
		final Handler mFocusHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Helper.cancel();
				// 10 is anything thrown by the request or VerifyData; the waiting dialog is closed
				// first in every case.
				if (msg.what == 10) {
					Helper.toash(mContext, "请求失败，请重试");
				}
				if (msg.what == 2) {
					Helper.toash(mContext, "已取消关注");
					CurrentState.setFriendRefresh(true);
					finish();
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Helper.VerifyData(Helper.httpGet(Helper.getHaoyou_qx(CurrentState.getC_Id(), haoyou_id)), "quxiao_jg");
					mFocusHandler.sendEmptyMessage(2);
				} catch (Exception e) {
					mFocusHandler.sendEmptyMessage(10);
				}
			}
		}).start();

	}
}
