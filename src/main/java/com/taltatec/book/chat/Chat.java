/*
 * Sets up the chat home screen with three bottom tabs and connects to the RongIM chat server.
 * initControll builds the tabs: the first two run ChatConversationList and ChatFriend as child
 * activities, and the third shows an inline personal panel filled from CurrentState. onCreate then
 * picks a start-up path from the stored "_token". A value of two characters or fewer triggers
 * getToken, which fetches a token from the GetToken web service, saves it and calls connect; a
 * longer value connects directly when RongIM has no client. When the server rejects the token,
 * connect's callback loops back to getToken.
 */
package com.taltatec.book.chat;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.entity.WebService;
import com.taltatec.sbw.utils.SPUtils;
import com.taltatec.sbw.utils.StringUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 
 * 聊天主界面
 */
public class Chat extends ActivityGroup implements View.OnClickListener {

	private TabHost tabHost;
	private View mTabView;

	private TextView mTitle_Text;
	private Chat mContext;
	private HashMap<String, String> mField;
	SharedPreferences sp;
	/**
	 * The token passed to RongIM.connect. getToken's worker thread overwrites it before signalling
	 * the handler that saves it.
	 */
	private String token = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		mContext = this;
		initControll();


		this.token = (String) SPUtils.get(mContext, "_token", "0");
		// The default "0" has length 1, so a user with no stored token goes to getToken; any
		// stored value of up to two characters is treated the same way.
		if (token.length() <= 2) {
			Helper.log("用户没有首次登录,开始请求token");
			getToken();
		} else {
			// Connects only when RongIM has no instance or no client; otherwise the stored token
			// is not used.
			if (RongIM.getInstance() == null
					|| RongIM.getInstance().getRongIMClient() == null) {
				connect();
			} else {
				Helper.log("聊天服务器已连接");
			}
		}
	}

	private void initControll() {
		this.mTitle_Text = (TextView) super.findViewById(R.id.mTitle_Text);
		tabHost = (TabHost) findViewById(R.id.main_tabhost);
		// Setup with the local activity manager is needed before adding tabs whose content is an
		// Intent; the third tab uses a layout view instead.
		tabHost.setup(this.getLocalActivityManager());
		tabHost.addTab(tabHost
				.newTabSpec("信息")
				.setIndicator(createTabView("信息", R.drawable.alb))
				.setContent(new Intent(mContext, ChatConversationList.class)));
		tabHost.addTab(tabHost
				.newTabSpec("朋友")
				.setIndicator(createTabView("朋友", R.drawable.ala))
				.setContent(new Intent(mContext, ChatFriend.class)));
		tabHost.addTab(tabHost.newTabSpec("我").setIndicator(createTabView("我", R.drawable.alg))
				.setContent(R.id.chat_personal));
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			TextView msg;
			ImageView img;

			@Override
			public void onTabChanged(String tabId) {
				// All tabs are reset first, so only the current tab ends up with its selected icon
				// and the def_bg text colour.
				setTabState(); // 复位所有tab为未选中状态

				mTabView = tabHost.getTabWidget().getChildAt(
						tabHost.getCurrentTab()); // 获取当前的View
				msg = (TextView) mTabView
						.findViewById(R.id.main_tabhost_item_text);
				img = (ImageView) mTabView
						.findViewById(R.id.main_tabhost_item_img);
				// Indices 0 to 2 are hard-coded here and in setTabState, so adding or reordering
				// tabs means updating both. The selected icons are alb, al_ and alf.
				if (tabHost.getCurrentTab() == 0) {
					img.setImageResource(R.drawable.alb);
					mTitle_Text.setText("信息");
				}
				if (tabHost.getCurrentTab() == 1) {
					img.setImageResource(R.drawable.al_);
					mTitle_Text.setText("朋友");
				}
				if (tabHost.getCurrentTab() == 2) {
					img.setImageResource(R.drawable.alf);
					mTitle_Text.setText("我");
				}
				msg.setTextColor(getResources().getColor(R.color.def_bg));
			}
		});

		// Called after the listener is registered, so the change away from tab 0 runs onTabChanged
		// and applies tab 1's selected icon and title.
		this.tabHost.setCurrentTab(1);
		((TextView) findViewById(R.id.tag3)).setText(CurrentState
				.getC_UserId());
		((TextView) findViewById(R.id.tag6)).setText(CurrentState.getC_Sex());
		((TextView) findViewById(R.id.tag7)).setText(CurrentState
				.getC_UserMobile());
		// 加载头像
		Helper.loadHead(mContext, CurrentState.getC_UserPicSmll(),
				findViewById(R.id.tag2));
	}

	/**
	 * Tab 0 is built with alb, which is its selected icon; its normal icon alc appears only after
	 * setTabState runs.
	 */
	private View createTabView(String text, int ico) {
		// 获得到tab的view，这里设置tab风格
		View mTabView = LayoutInflater.from(mContext).inflate(
				R.layout.main_tabhost_item, null);
		ImageView img = (ImageView) mTabView
				.findViewById(R.id.main_tabhost_item_img);
		TextView msg = (TextView) mTabView
				.findViewById(R.id.main_tabhost_item_text);
		msg.setText(text);
		img.setImageResource(ico);
		return mTabView;
	}

	/**
	 * 设置底部tab为未选中状态
	 */
	private void setTabState() {
		// Restores each of the three indicators to its normal icon and the chat_tabs_nor colour.
		mTabView = tabHost.getTabWidget().getChildAt(0); // 获取各个tab的View

		TextView msg = (TextView) mTabView
				.findViewById(R.id.main_tabhost_item_text);
		ImageView img = (ImageView) mTabView
				.findViewById(R.id.main_tabhost_item_img);

		img.setImageResource(R.drawable.alc);
		msg.setTextColor(getResources().getColor(R.color.chat_tabs_nor));

		mTabView = tabHost.getTabWidget().getChildAt(1);
		TextView msg1 = (TextView) mTabView
				.findViewById(R.id.main_tabhost_item_text);
		ImageView img1 = (ImageView) mTabView
				.findViewById(R.id.main_tabhost_item_img);
		img1.setImageResource(R.drawable.ala);
		msg1.setTextColor(getResources().getColor(R.color.chat_tabs_nor));

		mTabView = tabHost.getTabWidget().getChildAt(2);
		TextView msg2 = (TextView) mTabView
				.findViewById(R.id.main_tabhost_item_text);
		ImageView img2 = (ImageView) mTabView
				.findViewById(R.id.main_tabhost_item_img);
		img2.setImageResource(R.drawable.alg);
		msg2.setTextColor(getResources().getColor(R.color.chat_tabs_nor));

	}

	/**
	 * 获取token
	 */
	private void getToken() {
		Helper.log("getToken(),正在获取最新toekng......");
		Helper.log("Connect Token Service...");
		Helper.log("ID:" + CurrentState.getC_Id());
		Helper.log("昵称:" + CurrentState.getC_UserId());
		Helper.log("头像:" + CurrentState.getC_UserPicSmll());
		// Created on the UI thread. On 1 it saves the new token and connects. On any other code it
		// calls getToken again straight away.
		final Handler mTokenHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					Helper.log("获取Token成功,开始连接服务器...");
					SPUtils.put(mContext, "_token", token);
					connect();
				}
				// 获取失败，服务器错误
				else {
					getToken();
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mField = new HashMap<String, String>();
					mField.put("userId", CurrentState.getC_Id()); // 用户ID
					// The nickname is UTF-8 encoded before sending, while the ID and portrait URL
					// are sent unchanged.
					mField.put("name", StringUtils.utf8Encode(CurrentState
							.getC_UserId())); // 姓名
					mField.put("portraitUri", CurrentState.getC_UserPicSmll()); // 头像
					// The host string serves both as the SOAP namespace and as the base of the
					// service URL.
					WebService mService = new WebService(
							Helper.getRongyunHost(), Helper.getRongyunHost()
									+ "RongyunServer.asmx", "GetToken");
					String mTokenResult = Helper.ConnectWebService(mService,
							mField).toString();
					Helper.log("服务器返回token");
					JSONObject object = new JSONObject(mTokenResult);
					// Only code 200 counts as success. Any other code is thrown, so it joins parse
					// and network failures on message 2.
					if (object.getInt("code") == 200) {
						token = object.getString("token");
						mTokenHandler.sendEmptyMessage(1); // 获取成功
					} else {
						throw new Exception(mTokenResult);
					}
				} catch (Exception e) {
					mTokenHandler.sendEmptyMessage(2); // 获取失败,服务器错误
				}
			}
		}).start();
	}

	/**
	 * 连接融云服务器
	 */
	private void connect() {
		Helper.log("建立与融云服务器的连接");

		RongIM.connect(token, new RongIMClient.ConnectCallback() {
			@Override
			public void onTokenIncorrect() {
				Helper.log("-->连接融云失败，token已过期,正在重新获取");
				// A rejected token is fetched again; getToken's handler then saves the new token
				// and calls connect again.
				getToken();
			}
			@Override
			public void onSuccess(String userid) {
				Helper.log("-->连接融云成功,登录用户:" + userid);
				try {
					// This is the child activity of the current tab. The conversation list is
					// refreshed by calling its onResume directly, and any exception is ignored.
					Activity currActivity = getCurrentActivity();
					if (currActivity instanceof ChatConversationList) {
						((ChatConversationList) currActivity).onResume();
					}
					Helper.log("已刷新最近会话列表");
				} catch (Exception e) {
				}

			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
				// Other connection errors are only logged here.
				Helper.log("-->无法连接到聊天服务器，10秒后自动重连:" + errorCode);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the title back button is handled, and it closes the chat screen; clicks from any
		// other view fall through.
		switch (v.getId()) {
		case R.id.mTitle_back:
			super.finish();
			break;
		}

	}
}
