/*
 * Runs the app's main screen, which has five parts: a left menu that a full-width content panel
 * slides over, a four-tab host that embeds child activities, a category list that drops down from
 * the title, login state restored from shared preferences, and a version check plus location
 * report. The content panel's FrameLayout leftMargin is the menu's open state. The touch callbacks
 * feed a GestureDetector, whose onDown, onScroll and onSingleTapUp change that margin directly or
 * start AsyncMove to animate it. Worker threads never touch views; they post results to Handlers
 * created on the main thread. Screen-wide values such as login, current category and refresh flags
 * live in CurrentState and are mirrored to preferences.
 */
package com.taltatec.book;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.taltatec.book.chat.Chat;
import com.taltatec.book.common.CodeLogin;
import com.taltatec.book.common.Collection;
import com.taltatec.book.common.MipcaActivityCapture;
import com.taltatec.book.common.MySubscription;
import com.taltatec.book.common.OfflineCaching;
import com.taltatec.book.common.Personal;
import com.taltatec.book.common.Searchs;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.extend.SlidMenuLinerLayout;
import com.taltatec.book.extend.ViewHolder;
import com.taltatec.book.tabhost2.Students;
import com.taltatec.book.tabhost2.StudentsPush;
import com.taltatec.book.tabhost3.Experts;
import com.taltatec.book.tabhost3.ExpertsChoose;
import com.taltatec.book.tabhost4.Works;
import com.taltatec.book.tabhost4.WorksPush;
import com.taltatec.sbw.utils.HttpUtils;
import com.taltatec.sbw.utils.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An ActivityGroup, so the TabHost can host each tab as a full child activity through
 * getLocalActivityManager.
 */
public class MainActivity extends ActivityGroup implements
		OnTouchListener, OnGestureListener, OnClickListener,
		OnItemClickListener {

	private MainActivity mContext;
	private SharedPreferences sp;

	/**
	 * Set true whenever the content panel is moved fully or partly right, and false when it is
	 * moved back toward zero. It is static, so it is shared across instances.
	 */
	public static boolean mSlidMenuIsOpen;

	private SlidMenuLinerLayout mSlidMenuRight;
	private LinearLayout mSlidMenuLeft;

	private View mSlidMenuClickView;
	private GestureDetector mGestureDetector;

	/**
	 * Stays 0 until the first pre-draw pass measures the menu. While it is 0, AsyncMove computes
	 * zero steps and onScroll clamps any rightward drag back to 0.
	 */
	private static int mSlidMenuLeftMaxWidth = 0;

	private static int window_width;

	/**
	 * A drag on a closed menu only starts when the finger first lands within this many pixels of
	 * the touched view's left edge.
	 */
	public static int mSlidMenuLeftTouchMinWidth = 50;

	/**
	 * Pixels moved per step of AsyncMove.
	 */
	private static final int mSlidMenuSpeed = 5;

	/**
	 * Holds the horizontal distance scrolled since the last onDown. onDown resets it to zero.
	 */
	private float mSlidMenuScrollX;
	/**
	 * The x of the last down event, relative to the touched view. onScroll checks it against
	 * mSlidMenuLeftTouchMinWidth.
	 */
	private float mSlidMenuDownX = 0;
	/**
	 * Guards the pre-draw sizing so it runs only on the first pass, even though the listener stays
	 * registered.
	 */
	private boolean mSlidMenuHasMeasured;

	private LinearLayout main_title_left_btn;
	private LinearLayout main_title_search_btn;
	private ListView main_type_listview;
	private LinearLayout mSlidMenuCache;

	/**
	 * True while a drag is moving the panel. onDown clears it, and onScroll sets it once dragging
	 * begins. When a finger lifts while it is true, onTouch snaps the panel open or closed.
	 */
	public static boolean mSlidMenuIsScrolling = true;

	private LinearLayout launchimage;

	private TabHost tabHost;

	private View mTabView;

	LinearLayout main_left_Login;
	LinearLayout main_left_Login_ok;

	ImageView main_left_Login_ok_pic;
	TextView main_left_Login_ok_name;

	private ImageView main_title_rigth_img;

	private LinearLayout main_title_type;
	private TextView mTitle_Text;
	private ImageView mTitle_Text_Img;

	private BaseAdapter mTypeBaseAdapter;
	/**
	 * The rows of the category drop-down. Row 0 is always the synthetic "all" entry with code 0,
	 * followed by server categories sorted by code. C_code holds Integers, and C_name holds
	 * Strings.
	 */
	private List<Map<String, Object>> mTypeData = new ArrayList<Map<String, Object>>();
	/**
	 * Tracks whether the category list is currently expanded. mReplaceTypes and onItemClick flip
	 * it.
	 */
	private boolean isShowReplaceType = false;
	/**
	 * The full height the category list animates to. It is read lazily from mSlidMenuCache on the
	 * first expand, once that view has a real height.
	 */
	private int mReplaceTypesHeight = 0;

	Intent mIntent;

	public LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;

	private JSONObject jsonObject;
	private Map<String, Object> mMap;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Screen metrics are stored in CurrentState so other screens can size themselves without
		// measuring again.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		mContext = MainActivity.this;
		sp = Helper.getSharedPreferences(mContext);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		CurrentState.setScreenWidthPixels(dm.widthPixels);
		CurrentState.setScreenHeightPixels(dm.heightPixels);

		launchimage = (LinearLayout) findViewById(R.id.launchimage);
		launchimage.setOnClickListener(this);

		// initLocation must run before initView. initControls calls checkUserLogin, which calls
		// mLocationClient.start() for a logged-in user and would hit a null client if the order
		// were reversed.
		initLocation();
		advertising();
		initView();

	}

	/**
	 * Created as a field of the activity, so it is bound to the main thread's looper. This lets
	 * the delay thread hide the view safely.
	 */
	private Handler mAdvertisingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			launchimage.setVisibility(View.GONE);
		}
	};

	// Hides the launch image after three seconds
	private void advertising() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// An interrupt only shortens the wait; the message is still sent and the image
				// hides early.
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				mAdvertisingHandler.sendEmptyMessage(1);
			}
		}).start();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The login and category state is reloaded only when another screen has set the flag. The
		// flag is cleared afterward, so each request triggers one reload.
		if (CurrentState.isMainActivity()) {
			checkUserLogin();
			CurrentState.setMainActivity(false);

		}
	}

	private void initView() {

		// Taps on the category rows go to onItemClick.
		main_type_listview = (ListView) findViewById(R.id.main_type_listview);
		main_type_listview.setOnItemClickListener(this);

		mSlidMenuCache = (LinearLayout) findViewById(R.id.mSlidMenuCache);
		// The content panel, the title's left button and this overlay all send touches to onTouch.
		// There, the view being touched decides what happens.
		mSlidMenuCache.setOnTouchListener(this);

		mSlidMenuLeft = (LinearLayout) findViewById(R.id.layout_left);
		mSlidMenuRight = (SlidMenuLinerLayout) findViewById(R.id.layout_right);
		main_title_left_btn = (LinearLayout) findViewById(R.id.main_title_left_btn);
		main_title_left_btn.setOnTouchListener(this);
		mSlidMenuRight.setOnTouchListener(this);
		mGestureDetector = new GestureDetector(this, this);
		// With long press off, holding a finger still does not stop the detector from delivering
		// later scroll events, so slow drags keep moving the panel.
		mGestureDetector.setIsLongpressEnabled(false);
		setSlidMenuMaxWidth();
		initControls();

	}

	private void initControls() {

		main_title_search_btn = (LinearLayout) findViewById(R.id.main_title_search_btn);
		main_title_rigth_img = (ImageView) findViewById(R.id.main_title_rigth_img);
		mTitle_Text = (TextView) findViewById(R.id.mTitle_Text);
		mTitle_Text_Img = (ImageView) findViewById(R.id.mTitle_Text_Img);
		main_title_type = (LinearLayout) findViewById(R.id.main_title_type);
		// The category drop-down only opens from the books tab, at index 0.
		main_title_type.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tabHost.getCurrentTab() == 0) {
					mReplaceTypes();
				}
			}
		});

		tabHost = (TabHost) findViewById(R.id.main_tabhost);
		// Tab content is given as Intents, so the host needs the group's local activity manager to
		// start and embed those activities.
		tabHost.setup(getLocalActivityManager());
		// Tabs are added in a fixed order, and their indices 0 to 3 are hard-coded in
		// onTabChanged, setTabState and the right title button in onClick.
		tabHost.addTab(tabHost
				.newTabSpec("图书")
				.setIndicator(createTabView("图书", R.drawable.tushu_select))
				.setContent(new Intent(mContext, Books.class)));
		tabHost.addTab(tabHost
				.newTabSpec("问同学")
				.setIndicator(createTabView("问同学", R.drawable.wentongxue))
				.setContent(new Intent(mContext, Students.class)));
		tabHost.addTab(tabHost
				.newTabSpec("问专家")
				.setIndicator(createTabView("问专家", R.drawable.wenzhuanjia))
				.setContent(new Intent(mContext, Experts.class)));
		tabHost.addTab(tabHost
				.newTabSpec("晒作品")
				.setIndicator(createTabView("晒作品", R.drawable.shaizuopin))
				.setContent(new Intent(mContext, Works.class)));
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
				// All four indicators are first reset to the unselected look; then only the
				// current one gets its selected icon and text colour.
				setTabState();
				TextView msg;
				ImageView img;
				mTabView = tabHost.getTabWidget().getChildAt(
						tabHost.getCurrentTab());
				msg = (TextView) mTabView
						.findViewById(R.id.main_tabhost_item_text);
				img = (ImageView) mTabView
						.findViewById(R.id.main_tabhost_item_img);

				// The title image and search button are hidden first and shown again only for tab
				// 0, so the other tabs never show them.
				mTitle_Text_Img.setVisibility(View.GONE);
				main_title_search_btn.setVisibility(View.GONE);
				if (tabHost.getCurrentTab() == 0) {
					img.setImageResource(R.drawable.tushu_select);
					main_title_search_btn.setVisibility(View.VISIBLE);
					main_title_rigth_img
							.setImageResource(R.drawable.title_2code_bar);
					mTitle_Text_Img.setVisibility(View.VISIBLE);
					mTitle_Text.setText(CurrentState.getCurrTypeName());
				}
				if (tabHost.getCurrentTab() == 1) {
					img.setImageResource(R.drawable.wentongxue_select);
					main_title_rigth_img
							.setImageResource(R.drawable.title_send_frs_bar);
					mTitle_Text.setText("问同学");
				}
				if (tabHost.getCurrentTab() == 2) {
					img.setImageResource(R.drawable.wenzhuanjia_select);
					main_title_rigth_img
							.setImageResource(R.drawable.title_send_frs_bar);
					mTitle_Text.setText("问专家");
				}
				if (tabHost.getCurrentTab() == 3) {
					img.setImageResource(R.drawable.shaizuopin_select);
					main_title_rigth_img
							.setImageResource(R.drawable.title_send_szp_bar);
					mTitle_Text.setText("晒作品");
				}
				msg.setTextColor(getResources().getColor(R.color.def_bg));
			}
		});
		tabHost.setCurrentTab(0);

		main_left_Login = (LinearLayout) findViewById(R.id.main_left_Login);
		main_left_Login_ok = (LinearLayout) findViewById(R.id.main_left_Login_ok);
		main_left_Login_ok_pic = (ImageView) findViewById(R.id.main_left_Login_ok_pic);
		main_left_Login_ok_name = (TextView) findViewById(R.id.main_left_Login_ok_name);

		mTypeBaseAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mTypeData.size();
			}

			@Override
			public Object getItem(int position) {
				return mTypeData.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder mHolder;
				if (convertView == null) {
					convertView = Helper.findView(mContext,
							R.layout.main_type_item);
					mHolder = new ViewHolder();

					mHolder.tag1 = convertView
							.findViewById(R.id.main_type_item_text);
					mHolder.tag2 = convertView
							.findViewById(R.id.main_type_item_btn);

					convertView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) convertView.getTag();
				}

				((TextView) mHolder.tag1).setText(mTypeData.get(position)
						.get("C_name").toString());
				// C_code is an Integer while the current type id is a String from preferences, so
				// both are compared as text. For example, Integer 5 becomes "5" and matches a
				// stored "5", which shows the check mark. Otherwise the image is cleared, so a
				// recycled row loses an old mark.
				if(mTypeData.get(position).get("C_code").toString().trim().equals(CurrentState.getCurrTypeId())){
					((ImageView) mHolder.tag2).setImageResource(R.drawable.main_type_sel);
				}else{
					((ImageView) mHolder.tag2).setImageDrawable(null);
				}
				return convertView;
			}
		};

		main_type_listview.setAdapter(mTypeBaseAdapter);
		// Runs last because it writes to mTitle_Text and to the login views found just above.
		checkUserLogin();

	}

	/**
	 * Puts every tab indicator back to its unselected icon and colour. It assumes the tab widget
	 * has exactly four children.
	 */
	private void setTabState() {
		TextView msg;
		ImageView img;
		mTabView = tabHost.getTabWidget().getChildAt(0);
		msg = (TextView) mTabView.findViewById(R.id.main_tabhost_item_text);
		img = (ImageView) mTabView.findViewById(R.id.main_tabhost_item_img);
		img.setImageResource(R.drawable.tushu);
		msg.setTextColor(getResources().getColor(R.color.chat_tabs_nor));

		mTabView = tabHost.getTabWidget().getChildAt(1);
		msg = (TextView) mTabView.findViewById(R.id.main_tabhost_item_text);
		img = (ImageView) mTabView.findViewById(R.id.main_tabhost_item_img);
		img.setImageResource(R.drawable.wentongxue);
		msg.setTextColor(getResources().getColor(R.color.chat_tabs_nor));

		mTabView = tabHost.getTabWidget().getChildAt(2);
		msg = (TextView) mTabView.findViewById(R.id.main_tabhost_item_text);
		img = (ImageView) mTabView.findViewById(R.id.main_tabhost_item_img);
		img.setImageResource(R.drawable.wenzhuanjia);
		msg.setTextColor(getResources().getColor(R.color.chat_tabs_nor));

		mTabView = tabHost.getTabWidget().getChildAt(3);
		msg = (TextView) mTabView.findViewById(R.id.main_tabhost_item_text);
		img = (ImageView) mTabView.findViewById(R.id.main_tabhost_item_img);
		img.setImageResource(R.drawable.shaizuopin);
		msg.setTextColor(getResources().getColor(R.color.chat_tabs_nor));
	}

	/**
	 * Inflates one tab indicator from main_tabhost_item, with the given label and icon.
	 */
	private View createTabView(String text, int ico) {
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
	 * Widths are only known once layout has happened, so the sizing waits for the first pre-draw
	 * pass. The content panel gets the full screen width so it can slide over the menu, and the
	 * menu gets four fifths of it. For example, a 1080 px screen gives a menu of 1080 − 216 = 864
	 * px. The open limit is then the menu's current width minus a fifth: 864 would give 864 − 172
	 * = 692.
	 */
	@SuppressWarnings("deprecation")
	private void setSlidMenuMaxWidth() {

		ViewTreeObserver observer = mSlidMenuRight.getViewTreeObserver();
		observer.addOnPreDrawListener(new OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (mSlidMenuHasMeasured == false) {
					DisplayMetrics displayMetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(
							displayMetrics);
					window_width = displayMetrics.widthPixels;
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSlidMenuRight
							.getLayoutParams();
					params.width = window_width;
					mSlidMenuRight.setLayoutParams(params);
					FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) mSlidMenuLeft
							.getLayoutParams();
					params1.width = window_width - (window_width / 5);
					mSlidMenuLeft.setLayoutParams(params1);
					mSlidMenuLeftMaxWidth = mSlidMenuLeft.getWidth()
							- (mSlidMenuLeft.getWidth() / 5);
					mSlidMenuHasMeasured = true;
				}
				// Returning true lets the current draw go ahead.
				return true;
			}
		});

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		mSlidMenuClickView = v;
		// The && binds tighter than ||. A finger lifting during a drag snaps the panel, and so
		// does any event on the mSlidMenuCache overlay, whatever its action. The snap opens the
		// panel if the margin is past half the limit, otherwise it closes it. With a limit of 640,
		// a margin of 400 (> 320) opens and 300 closes.
		if (event.getAction() == MotionEvent.ACTION_UP && mSlidMenuIsScrolling
				|| (v.getId() == R.id.mSlidMenuCache)) {

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSlidMenuRight
					.getLayoutParams();
			if (params.leftMargin > mSlidMenuLeftMaxWidth / 2)
				new AsyncMove().execute(mSlidMenuSpeed);
			else
				new AsyncMove().execute(-mSlidMenuSpeed);

		}
		// Every event still goes to the detector, and its result becomes the return value. That is
		// how the view keeps getting the rest of the gesture.
		return mGestureDetector.onTouchEvent(event);

	}

	/**
	 * Returning true accepts the gesture, so onTouch returns true for the down event and the view
	 * receives the following move and up events.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		mSlidMenuDownX = e.getX();
		mSlidMenuScrollX = 0;
		mSlidMenuIsScrolling = false;
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * A tap on the title's left button toggles the menu, opening it if the margin is 0 or less and
	 * closing it otherwise. A tap on the content panel only closes a menu that is open.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		if (mSlidMenuClickView != null
				&& mSlidMenuClickView == main_title_left_btn) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSlidMenuRight
					.getLayoutParams();
			if (params.leftMargin <= 0) {
				new AsyncMove().execute(mSlidMenuSpeed);
			} else {
				new AsyncMove().execute(-mSlidMenuSpeed);
			}
		} else {
			if (mSlidMenuClickView != null
					&& mSlidMenuClickView == mSlidMenuRight) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mSlidMenuRight
						.getLayoutParams();
				if (params.leftMargin > 0)
					new AsyncMove().execute(-mSlidMenuSpeed);
			}
		}

		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		try {
			FrameLayout.LayoutParams parames = (FrameLayout.LayoutParams) mSlidMenuRight
					.getLayoutParams();
			// Only drag when the touch started near the left edge, the menu is open, or a drag is under way
			if (mSlidMenuDownX > mSlidMenuLeftTouchMinWidth
					&& parames.leftMargin < mSlidMenuLeftMaxWidth && !mSlidMenuIsScrolling)
				return false;
			// Once a drag starts, it keeps tracking even after the finger passes the edge zone. It
			// stops only when the panel reaches either end.
			mSlidMenuIsScrolling = true;
			mSlidMenuScrollX += distanceX;
			// distanceX is the move since the last event, positive when the finger moves left, so
			// subtracting it moves the panel right as the finger moves right.
			parames.leftMargin = (int) (parames.leftMargin - distanceX);
			// Both ends clamp the margin and clear the scrolling flag, so lifting the finger
			// afterward does not start a snap animation. For example, a margin of 20 minus a
			// distanceX of 35 gives −15, which is clamped to 0 and marked closed.
			if (parames.leftMargin <= 0) {
				mSlidMenuIsScrolling = false;
				parames.leftMargin = 0;
				mSlidMenuIsOpen = false;
			} else if (parames.leftMargin >= mSlidMenuLeftMaxWidth) {
				mSlidMenuIsScrolling = false;
				parames.leftMargin = mSlidMenuLeftMaxWidth;
				mSlidMenuIsOpen = true;
			}
			mSlidMenuRight.setLayoutParams(parames);
			return true;

		} catch (Exception e) {

		}
		// This is reached only when something in the block throws, such as a layout-params cast.
		// The event is then reported as not handled.
		return false;
	}

	// Moves the content panel step by step until the menu is fully open or closed
	class AsyncMove extends AsyncTask<Integer, Integer, Void> {
		@SuppressWarnings("unused")
		@Override
		protected Void doInBackground(Integer... params) {
			int times;
			if (mSlidMenuLeftMaxWidth % Math.abs(params[0]) == 0)
				times = mSlidMenuLeftMaxWidth / Math.abs(params[0]);
			else
				times = mSlidMenuLeftMaxWidth / Math.abs(params[0]) + 1;

			for (int i = 0; i < times; i++) {
				publishProgress(params[0]);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSlidMenuRight
					.getLayoutParams();
			// The sign of the step gives the direction. Clamping to between 0 and the limit means
			// extra steps, or a start from partway, just stop at the end.
			if (values[0] > 0) {
				layoutParams.leftMargin = Math.min(layoutParams.leftMargin
						+ values[0], mSlidMenuLeftMaxWidth);
				mSlidMenuIsOpen = true;
			} else {
				layoutParams.leftMargin = Math.max(layoutParams.leftMargin
						+ values[0], 0);
				mSlidMenuIsOpen = false;
			}
			mSlidMenuRight.setLayoutParams(layoutParams);
		}
	}

	// params[0]: 0 expands the type list, anything else collapses it; params[1]: full height
	class AsyncReplaceTypes extends AsyncTask<Integer, Integer, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			if (params[0] == 0) {
				for (int i = 0; i < params[1]; i++) {
					if (i % 20 == 0) {
						publishProgress(i);
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				publishProgress(params[1]);
			} else {
				for (int i = params[1]; i > 0; i--) {
					if (i % 20 == 0) {
						publishProgress(i);
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				publishProgress(0);

			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread and applies each height to the list, which makes it appear
			// to grow or shrink.
			ViewGroup.LayoutParams params = main_type_listview.getLayoutParams();
			params.height = values[0];
			main_type_listview.setLayoutParams(params);
		}

	}

	private void leftToggle() {

	}

	private void mToash(Object msg) {
		Helper.toash(mContext, msg);
	}

	@SuppressWarnings({ "unchecked", "unused" })
	private void mReplaceTypesParsingData(JSONArray array) {
		// Rebuilds the list from scratch with the "all" entry (code 0) first. A null array or a
		// malformed item stops the loop inside the try, which keeps the entries parsed so far;
		// they are still sorted.
		mTypeData.clear();
		mMap = new HashMap<String, Object>();
		mMap.put("C_code", 0);
		mMap.put("C_name", "全部图书");
		mTypeData.add(mMap);
		try {
			for (int i = 0; i < array.length(); i++) {
				jsonObject = array.getJSONObject(i);
				mMap = new HashMap<String, Object>();
				mMap.put("C_code", jsonObject.getInt("C_code"));
				mMap.put("C_name", jsonObject.getString("C_name"));
				mTypeData.add(mMap);
			}

		} catch (Exception e) {

		}
		mReplaceTypesSortData(mTypeData);
	}

	/**
	 * Sorts by C_code in ascending order. Every entry is added with an Integer code, either the
	 * literal 0 or getInt, so the casts hold, and the "all" entry stays first unless a server code
	 * is negative.
	 */
	public void mReplaceTypesSortData(List<Map<String, Object>> mSortList) {
		if (mSortList.size() > 0) {
			Collections.sort(mSortList, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> object1,
						Map<String, Object> object2) {
					int c1 = (Integer) object1.get("C_code");
					int c2 = (Integer) object2.get("C_code");
					return Integer.valueOf(c1).compareTo(Integer.valueOf(c2));
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Menu and title-bar clicks are sent by view id. Items that need a login open CodeLogin
		// with request code 14 when the user is logged out. Any other id, such as the launch
		// image, is only logged.
		mIntent = new Intent();
		switch (v.getId()) {
		case R.id.main_left_Login:
			mIntent.setClass(mContext, CodeLogin.class);
			startActivity(mIntent);
			break;
		case R.id.main_left_Login_ok:
			mIntent.setClass(mContext, Personal.class);
			startActivity(mIntent);
			break;
		case R.id.main_left_wdsc:
			if (CurrentState.isWhetherLogin()) {
				mIntent.setClass(mContext, Collection.class);
				startActivity(mIntent);

			} else {
				mIntent.setClass(mContext, CodeLogin.class);
				startActivityForResult(mIntent, 14);
			}

			break;
		case R.id.main_left_wdpy:
			if (CurrentState.isWhetherLogin()) {
				CurrentState.setFriendRefresh(true);
				mIntent.setClass(mContext, Chat.class);
				startActivity(mIntent);
			} else {
				mIntent.setClass(mContext, CodeLogin.class);
				startActivityForResult(mIntent, 14);
			}
			break;
		case R.id.main_left_wddy:
			if (CurrentState.isWhetherLogin()) {
				mIntent.setClass(mContext, MySubscription.class);
				startActivity(mIntent);
			} else {
				mIntent.setClass(mContext, CodeLogin.class);
				startActivityForResult(mIntent, 14);
			}
			break;
		case R.id.main_left_xlhc:
			mIntent = new Intent();
			mIntent.setClass(mContext, OfflineCaching.class);
			startActivity(mIntent);
			break;
		case R.id.main_left_Opinion:
			mIntent = new Intent();
			mIntent.setData(Uri.parse("mailto:feedback@bookapp.example"));
			mIntent.putExtra(Intent.EXTRA_SUBJECT, "意见反馈");
			mIntent.putExtra(Intent.EXTRA_TEXT, "自定义内容");
			startActivity(mIntent);
			break;
		case R.id.main_left_Version:
			// Without a network, this returns before the slide transition at the end. Every other
			// path runs the transition, even when nothing was started.
			if (!Helper.isOpenNetwork(MainActivity.this)) {
				mToash("网络不可用,无法检查更新");
				return;
			} else {
				ValidUpdate();
			}
			break;

		case R.id.main_title_search_btn:
			mIntent.setClass(MainActivity.this, Searchs.class);
			startActivity(mIntent);
			break;

		case R.id.main_title_rigth_btn:
			// The right title button does something different on each tab. Tab 0 opens the code
			// scanner, and tabs 1 to 3 open the posting screens, which require a login.
			switch (tabHost.getCurrentTab()) {
			case 0:
				// Clears any previously chosen resource before opening the scanner, so what it
				// finds is not mixed with older state.
				CurrentState.setR_Id(null);
				CurrentState.setR_Title(null);
				CurrentState.setR_Video_Id(null);
				mIntent.setClass(MainActivity.this, MipcaActivityCapture.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
				break;
			case 1:
				if (CurrentState.isWhetherLogin()) {
					mIntent.setClass(mContext, StudentsPush.class);
					startActivity(mIntent);
				} else {
					mToash("您还没有登录,无法向同学提问");
				}
				break;
			case 2:
				if (CurrentState.isWhetherLogin()) {
					mIntent.setClass(mContext, ExpertsChoose.class);
					startActivity(mIntent);
				} else {
					mToash("您还没有登录,无法向专家提问");
				}
				break;
			case 3:
				if (CurrentState.isWhetherLogin()) {
					mIntent.setClass(mContext, WorksPush.class);
					startActivity(mIntent);
				} else {
					mToash("您还没有登录,无法发布作品");
				}
				break;
			default:
				break;
			}
			break;
		default:
			Helper.log(v.getId());
			break;
		}

		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Restores the chosen category and the cached category JSON from preferences, using "0" and
	 * the "all" name as defaults. An empty c_id means logged out. Otherwise, the profile fields
	 * are copied into CurrentState, the avatar and name are shown, the push service starts, and
	 * the location client starts. Its listener reports the position once and stops the client.
	 */
	private void checkUserLogin() {
		CurrentState.setValue(
				sp.getString("currTypeId", "0"),
				sp.getString("currTypeName", "全部图书"),
				sp.getString("cache_file_subscription", ""));
		
		mTitle_Text.setText(CurrentState.getCurrTypeName());

		String tmp_c_id = sp.getString("c_id", "");
		if (StringUtils.isEmpty(tmp_c_id)) {
			main_left_Login.setVisibility(View.VISIBLE);
			main_left_Login_ok.setVisibility(View.GONE);
			CurrentState.setWhetherLogin(false);
		} else {
			main_left_Login.setVisibility(View.GONE);
			main_left_Login_ok.setVisibility(View.VISIBLE);
			CurrentState.setWhetherLogin(true);
			CurrentState.setC_Id(tmp_c_id);
			CurrentState
					.setC_UserId(sp.getString("c_userid",
							"未设置"));
			CurrentState
					.setC_UserMobile(sp.getString(
							"c_mobile", "未设置"));

			CurrentState.setC_UserPicSmll(sp
					.getString("pic_small", "未设置"));

			CurrentState.setC_UserType(sp.getString("yonghu_lx",
					"0"));
			CurrentState.setC_Sex(sp.getString("c_sex", "男"));

			Helper.loadHead(mContext, CurrentState.getC_UserPicSmll(),
					main_left_Login_ok_pic);
			main_left_Login_ok_name.setText(CurrentState.getC_UserId());
			Helper.log("欢迎回来:" + CurrentState.getC_UserId());
			Helper.startPushService(mContext);

			 mLocationClient.start();

		}

	}

	/**
	 * Toggles the category drop-down. On expand, it first tries the cached JSON. If that throws,
	 * for example because the cache is empty, it fetches from the network in the background. In
	 * that case the list animates open with the rows it already has, and mTypeHandler fills it in
	 * later.
	 */
	private void mReplaceTypes() {
		if (isShowReplaceType) {
			new AsyncReplaceTypes().execute(1, mReplaceTypesHeight);
			mTitle_Text_Img.setImageResource(R.drawable.bg_headdown_buttom);
			isShowReplaceType = false;
		} else {
			// The height is read only once, the first time a positive value is available. Later
			// toggles reuse it.
			if (mReplaceTypesHeight <= 0) {
				mReplaceTypesHeight = mSlidMenuCache.getHeight();
			}

			try {
				mReplaceTypesParsingData(Helper.VerifyJSONArray(CurrentState.getCacheFileSubscription(), "fllb_jg", "items"));
				mTypeBaseAdapter.notifyDataSetChanged();
				Helper.log("读取分类缓存");
			} catch (Exception e) {
				Helper.log("网络请求最新分类");
				getTypeData();
			}

			new AsyncReplaceTypes().execute(0, mReplaceTypesHeight);
			mTitle_Text_Img.setImageResource(R.drawable.bg_headup_top);
			isShowReplaceType = true;
		}

	}

	/**
	 * On the main thread, message 1 carries the fetched JSONArray and refreshes the list. Any
	 * other code means the request failed and shows a timeout message.
	 */
	private Handler mTypeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				mReplaceTypesParsingData((JSONArray) msg.obj);
				mTypeBaseAdapter.notifyDataSetChanged();
			} else {
				mToash("网络不给力，读取列表数据超时");
			}
		}
	};

	/**
	 * Logged-in users fetch from a per-user category URL built from their c_id, and everyone else
	 * from the general one. The raw response is saved as the cache, so the next expand reads it
	 * instead of the network. Any exception, from the request or from VerifyJSONArray, sends
	 * message 2.
	 */
	private void getTypeData() {
		new Thread(new Runnable() {
			JSONArray mResult = null;
			String httpResult=null;
			@Override
			public void run() {
				try {
					if(CurrentState.isWhetherLogin()){
						httpResult = Helper.httpGet(Helper.getQufenlei_yh(CurrentState.getC_Id()));
						mResult=Helper.VerifyJSONArray(httpResult,"fllb_jg", "items");
						CurrentState.setCacheFileSubscription(httpResult);
					}else{
						httpResult=Helper.httpGet(Helper.getQufenlei());
						Helper.log("httpResult:" + httpResult);
						mResult=Helper.VerifyJSONArray(httpResult,"fllb_jg", "items");
						CurrentState.setCacheFileSubscription(httpResult);
					}
					Helper.log("分类已缓存");
					// The list is refilled on the main thread, which tells the adapter.
					mTypeHandler.obtainMessage(1, mResult).sendToTarget();
				} catch (Exception e) {
					mTypeHandler.sendEmptyMessage(2);
				}

			}
		}).start();

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		try {
			// The code and name are trimmed, stored in CurrentState and committed to preferences,
			// so checkUserLogin restores the same category next time.
			CurrentState.setCurrTypeId(mTypeData.get(position).get("C_code").toString().trim());
			CurrentState.setCurrTypeName(mTypeData.get(position).get("C_name").toString().trim());
			Editor mEditor = sp.edit();
			mEditor.putString("currTypeId",CurrentState.getCurrTypeId());
			mEditor.putString("currTypeName",CurrentState.getCurrTypeName());
			mEditor.commit();

			new AsyncReplaceTypes().execute(1, mReplaceTypesHeight);
			isShowReplaceType = false;
			mTitle_Text_Img.setImageResource(R.drawable.bg_headdown_buttom);
			Helper.log("处理更换分类返回,刷新对应分类数据:"+CurrentState.getCurrTypeId()+"/"+CurrentState.getCurrTypeName());
			mTitle_Text.setText(CurrentState.getCurrTypeName());
			// Marks three tabs for refresh. If the books tab is the visible child, its onResume is
			// called directly so it reloads right away. Any failure is only logged.
			CurrentState.setBookRefresh(true);
			CurrentState.setStudentsRefresh(true);
			CurrentState.setExpertsRefresh(true);
			Activity currActivity = getCurrentActivity();
			if(currActivity instanceof Books){
				((Books)currActivity).onResume();
			}
		} catch (Exception e) {
			Helper.log("更换分类失败："+e.getMessage());
		}
	}

	/**
	 * Shows a non-cancellable progress dialog. A worker thread then fetches the server version and
	 * passes it to mValidUpdateHandler, which closes the dialog. A result of "unknown" is sent as
	 * message 1, and anything else is sent as message 2 with the text.
	 */
	private void ValidUpdate() {

		if (!Helper.isOpenNetwork(this)) {
			mToash("网络不可用,无法检查更新");
		} else {

			mProgressDialog = new ProgressDialog(MainActivity.this);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("正在检查版本信息");
			mProgressDialog.show();

			new Thread(new Runnable() {
				@Override
				public void run() {
					String mResults = Helper.httpGet(Helper.getVersion());
					if (mResults.equals("unknown")) {
						mValidUpdateHandler.obtainMessage(1).sendToTarget();

					} else {
						mValidUpdateHandler.obtainMessage(2, mResults)
								.sendToTarget();
					}
				}
			}).start();
		}

	}

	private Handler mValidUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			 try {
				// For message 1, a live network throws to reach the catch, which shows the
				// "already latest" message. With no network, the no-network message is shown
				// instead.
				if (msg.what == 1) {
					mProgressDialog.dismiss();
					mProgressDialog.cancel();
					if (Helper.isOpenNetwork(MainActivity.this)) {
						throw new Exception();
					} else {
						mToash("网络不可用,无法检查更新");
					}
				} else {
					mProgressDialog.dismiss();
					mProgressDialog.cancel();
					// Both versions are parsed as doubles and compared. For example, local "1.2"
					// against server "1.3" opens the update prompt, while an equal or lower server
					// value shows the latest-version message. Text that cannot be parsed also ends
					// in the catch with that same message.
					Double mVersion_tmp = Double.valueOf(Helper
							.getCurrentVersion(MainActivity.this));
					Double mServer_tmp = Double.valueOf(msg.obj.toString()
							.trim());
					if (mServer_tmp <= mVersion_tmp) {
						mToash("目前是最新版本，感谢您的支持");
					} else {
						try {
							new AlertDialog.Builder(MainActivity.this)
									.setTitle("软件更新")
									.setMessage("发现新版本，是否下载更新?")
									.setPositiveButton("现在更新",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													mToash("开始下载..."+Helper.getUpdateAppUrl());
													Uri uri = Uri.parse(Helper
															.getUpdateAppUrl());
													// The update link is opened with ACTION_VIEW, so
													// whatever app handles that URI does the download.
													Intent intent = new Intent(Intent.ACTION_VIEW,uri);
													startActivity(intent);										
												}
											})
									.setNegativeButton("以后在说", null).show();
						} catch (Exception e) {
							throw new Exception();
						}
					}
				}
			} catch (Exception e) {
				mToash("目前是最新版本，感谢您的支持");
			}

		}
	};

	/**
	 * Configures the location client to save battery, with GPS off, and asks for address and
	 * location description, which getCity relies on. Only the listener is registered here;
	 * checkUserLogin starts the client, and only for a logged-in user.
	 */
	private void initLocation() {
		mLocationClient = new LocationClient(getApplicationContext());
		
		LocationClientOption option  = new LocationClientOption();
		option.setLocationMode(LocationMode.Battery_Saving);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setOpenGps(false);
		
		option.setLocationNotify(true);
		option.setIsNeedLocationDescribe(true);
		option.setIgnoreKillProcess(false);
		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false);

		mLocationClient.setLocOption(option);
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
	}

	/**
	 * Handles the first fix after each start. It stops the client right away, so each start
	 * produces one report. It then logs the fix and posts c_id, longitude, latitude, a fixed phone
	 * type and the URL-encoded city on a worker thread.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			try {

				mLocationClient.stop();

				if (location != null) {
					final String city = location.getCity();
					StringBuffer sb = new StringBuffer(256);
					sb.append("time : ");
					sb.append(location.getTime());
					sb.append("\nerror code : ");
					sb.append(location.getLocType());
					sb.append("\nlatitude : ");
					sb.append(location.getLatitude());
					sb.append("\nlontitude : ");
					sb.append(location.getLongitude());
					sb.append("\n城市：" + city);
					Helper.log(sb.toString());

					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The single-argument URLEncoder.encode uses the platform's
								// default charset. A null city makes it throw, and that failure is
								// caught and logged in the catch below.
								final String param = String.format("c_id=%s&jingdu=%s&weidu=%s&shouji_lx=1&dangqian_cs=%s",CurrentState.getC_Id(),location.getLongitude(),location.getLatitude(),URLEncoder.encode(city));
								String mResult = HttpUtils.doPost(
										Helper.getWeizhixinxi(), param);
								Helper.log("已向服务器发送位置信息:" + mResult);

							} catch (Exception e) {
								Helper.log("向服务器发送位置信息失败:"+ e.getMessage());
							}
						}
					}).start();

				}
			} catch (Exception e1) {
			}

		}
	}
}
