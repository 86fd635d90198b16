/*
 * Shows a scrolling list of books loaded page by page from a server, with a header carousel of six
 * image slots for ads. `onResume` decides whether to reload. `onRefresh` clears the rows and
 * starts two worker threads, one for the ads and one for the first page. Each worker hands its
 * result to a main-thread `Handler`, which updates the rows, the views and the cached ad JSON.
 * Scrolling the footer into view or tapping it fetches the next page. A scheduled executor,
 * started at creation or in `onStart` and stopped in `onStop`, turns the carousel every six
 * seconds.
 */
package com.taltatec.book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltatec.book.common.CodeToWebView;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.extend.RefreshableView;
import com.taltatec.book.extend.RefreshableView.PullToRefreshListener;
import com.taltatec.book.extend.ViewHolder;
import com.taltatec.book.tabhost1.BooksInfo;
import com.taltatec.sbw.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click, item-click, scroll and pull-to-refresh listener. The anonymous
 * `Handler` fields below keep a reference to it, which is what the HandlerLeak lint flags.
 */
@SuppressLint("HandlerLeak")
public class Books extends Activity implements OnClickListener, OnItemClickListener, OnScrollListener, PullToRefreshListener {
	private RefreshableView refreshableView;
	private TextView no_internet_text;
	private ProgressBar no_internet_img;
	private LinearLayout no_internet;
	private ImageView no_internet_read;
	private TextView toMoreTextView;
	private Context mContext;
	private Intent mIntent;
	private ListView mListView;
	/**
	 * Rows shared by the adapter, the click handlers and the loader. They are changed only on the
	 * main thread, and their size is both the paging offset and the load-more trigger.
	 */
	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();
	/**
	 * Scratch map used only by `parsingAdvertising`; the loader thread declares its own local of
	 * the same name.
	 */
	private Map<String, Object> mMap;
	/**
	 * Set by `onScroll` and compared with the row count in `onScrollStateChanged`.
	 */
	private int mListViewLastIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tabhost_books);
		mContext = this;
		initFun();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the activity keeps the current list unless another screen set the refresh
		// flag or nothing has loaded yet. The flag is cleared before the reload so it fires only
		// once.
		if (CurrentState.isBookRefresh() || mDataSource.size() == 0) {
			Helper.log("读取图书列表");
			CurrentState.setBookRefresh(false);
			mListView.setVisibility(View.GONE);
			no_internet_text.setVisibility(View.GONE);
			no_internet_read.setVisibility(View.GONE);
			no_internet.setVisibility(View.VISIBLE);
			no_internet_img.setVisibility(View.VISIBLE);
			// Offline, the spinner is swapped for the `no_internet_read` image and no request is
			// made.
			if (!Helper.isOpenNetwork(mContext)) {
				no_internet_img.setVisibility(View.GONE);
				no_internet_read.setVisibility(View.VISIBLE);
				Helper.noInternet(mContext);
			} else {
				onRefresh();
			}
		}
	}

	private void initFun() {
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		refreshableView.setOnRefreshListener(this, 1);
		no_internet = (LinearLayout) this.findViewById(R.id.no_internet);
		no_internet_read = (ImageView) this.findViewById(R.id.no_internet_read);
		no_internet_text = (TextView) this.findViewById(R.id.no_internet_text);
		no_internet_img = (ProgressBar) this.findViewById(R.id.no_internet_img);
		mListView = (ListView) findViewById(R.id.mListView);
		// Header and footer are added before `setAdapter`, which older `ListView` versions
		// require. The header takes adapter position 0, so every book sits one position later than
		// its index in `mDataSource`.
		createFooterView();
		createHeaderView();
		mListView.setOnScrollListener(this);
		mListView.setAdapter(mBaseAdapter);
		mListView.setOnItemClickListener(this);
		Helper.log("执行了book  -->initFun()");
	}

	private void createFooterView() {
		View footerView = LayoutInflater.from(mContext).inflate(R.layout.pull_to_refresh, null);
		toMoreTextView = (TextView) footerView.findViewById(R.id.tag17);
		toMoreTextView.setOnClickListener(this);
		mListView.addFooterView(footerView);
	}

	/**
	 * Positions passed in here are plain row indexes, because `ListView` wraps this adapter itself
	 * to add the header and footer.
	 */
	private BaseAdapter mBaseAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its `ViewHolder` in its tag, so the four `findViewById` lookups
			// run only when a row is first inflated.
			ViewHolder mHolder = null;
			if (convertView == null) {
				convertView = Helper.findView(mContext, R.layout.books_item);
				mHolder = new ViewHolder();
				mHolder.tag1 = convertView.findViewById(R.id.tag1);
				mHolder.tag2 = convertView.findViewById(R.id.tag2);
				mHolder.tag3 = convertView.findViewById(R.id.tag3);
				mHolder.tag4 = convertView.findViewById(R.id.tag4);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			((TextView) mHolder.tag2).setText(mDataSource.get(position).get("titles").toString());
			((TextView) mHolder.tag3).setText(mDataSource.get(position).get("author").toString());
			((TextView) mHolder.tag4).setText(mDataSource.get(position).get("pl_num").toString());
			Helper.loadImage(mContext, mDataSource.get(position).get("pic_small").toString(), (ImageView) mHolder.tag1);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; `onItemClick` works from the position instead.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return mDataSource.get(position);
		}

		@Override
		public int getCount() {
			return mDataSource.size();
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Subtracting 2 removes the header and footer from the count, so the value equals the row
		// count only when the footer is on screen. With 10 rows, `totalItemCount` is 12, and first
		// 5 plus visible 7 gives 10.
		mListViewLastIndex = firstVisibleItem + visibleItemCount - 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A page request starts only when scrolling stops with the footer in view, not on every
		// scroll event.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && mListViewLastIndex == mDataSource.size()) {
			toLoadMore();
		}
	}

	public void toLoadMore() {
		// `Helper.isLoadMore`, given the footer label and the rows, decides whether a request may
		// start now. The label is changed while the request runs.
		if (Helper.isLoadMore(toMoreTextView, mDataSource)) {
			toMoreTextView.setText("正在加载数据，请稍后...");
			onLoadingData(false);
		}
	}

	/**
	 * Runs on the main thread and always ends the pull-down animation. Code 1 carries a page of
	 * rows, 99 means the refresh failed, and 999 means a load-more failed.
	 */
	private Handler mNotifyHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			refreshableView.finishRefreshing();
			if (msg.what == 1) {
				// Rows are appended, so after a refresh the first page follows the cleared list.
				mDataSource.addAll((ArrayList<Map<String, Object>>) msg.obj);
				toMoreTextView.setText("上拉加载更多");
				no_internet.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mBaseAdapter.notifyDataSetChanged();
			}
			if (msg.what == 99) {
				mListView.setVisibility(View.GONE);
				no_internet_text.setVisibility(View.GONE);
				no_internet_read.setVisibility(View.GONE);
				no_internet.setVisibility(View.VISIBLE);
				no_internet_img.setVisibility(View.GONE);
				// After a failed refresh, the offline image is shown if there is no network.
				// Otherwise the failure is shown as "no books for the current type", using the
				// type name.
				if (!Helper.isOpenNetwork(mContext)) {
					no_internet_read.setVisibility(View.VISIBLE);
					Helper.noInternet(mContext);
				} else {
					no_internet_text.setVisibility(View.VISIBLE);
					no_internet_text.setText("暂无" + CurrentState.getCurrTypeName() + "相关图书");
				}
			}
			if (msg.what == 999) {
				if (!Helper.isOpenNetwork(mContext)) {
					toMoreTextView.setText("无网络连接,请重试");
				} else {
					toMoreTextView.setText("没有更多数据");
				}
			}
		};
	};

	/**
	 * `type` is true for a refresh and false for load-more, and only changes which failure code is
	 * sent. Type id "0" uses the general list URL; any other id uses the per-type URL.
	 */
	private void onLoadingData(final boolean type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Rows are collected here and handed to the main thread, which adds them and tells
				// the list.
				ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				try {
					String mUrl = "";
					if (CurrentState.getCurrTypeId().equals("0")) {
						mUrl = Helper.getVideo_lb();
					} else {
						mUrl = Helper.getVideo_lb_dg(CurrentState.getCurrTypeId());
					}
					// The current row count is the offset. Any network, parse or missing-key error
					// jumps to the catch before anything is posted, so a half-parsed page never
					// reaches the list.
					JSONArray array = Helper.VerifyJSONArray(Helper.httpGetPage(mUrl, mDataSource.size()), "video_lb_jg", "items");
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						mMap.put("rid", object.get("rid"));
						mMap.put("titles", object.get("titles"));
						// Blank or whitespace-only contents are replaced by a fixed text.
						mMap.put("contents", object.get("contents").toString().trim().length() == 0 ? "星河书苑" : object.get("contents"));
						mMap.put("ctype", object.get("ctype"));
						mMap.put("pid", object.get("pid"));
						mMap.put("appdate", object.get("appdate"));
						mMap.put("pic_small", Helper.getBookImage(object.get("pic_small")));
						mMap.put("hit", object.get("hit"));
						// The comment count is stored already joined to its label text, ready to
						// display.
						mMap.put("pl_num", object.get("pl_num").toString().trim() + "评论");
						if (object.get("author").toString().trim().length() > 0) {
							mMap.put("author", object.get("author"));
						} else {
							mMap.put("author", "星河书苑");
						}
						rows.add(mMap);
					}
					// The handler casts `msg.obj` back to this list type.
					mNotifyHandler.obtainMessage(1, rows).sendToTarget();
				} catch (Exception e) {
					if (type) {// 刷新时执行
						mNotifyHandler.sendEmptyMessage(99);
					} else {
						mNotifyHandler.sendEmptyMessage(999);
					}
				}
			}
		}).start();

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The header shifts positions by one: tapping the first book gives position 1 and index 0.
		// A tap on the header or footer gives an index outside the rows, and the exception is
		// swallowed by the empty catch.
		int i = position - 1;
		try {
			// The chosen book is stored both in `CurrentState` and in the intent extras for
			// `BooksInfo`.
			CurrentState.setR_Id(mDataSource.get(i).get("rid").toString());
			CurrentState.setR_Title(mDataSource.get(i).get("titles").toString());
			CurrentState.setR_Video_Id("-1");
			mIntent = new Intent();
			mIntent.putExtra("titles", mDataSource.get(i).get("titles").toString());
			mIntent.putExtra("author", mDataSource.get(i).get("author").toString());
			mIntent.putExtra("pl_num", mDataSource.get(i).get("pl_num").toString());
			mIntent.putExtra("pic_small", mDataSource.get(i).get("pic_small").toString());
			mIntent.putExtra("contents", mDataSource.get(i).get("contents").toString());
			mIntent.setClass(mContext, BooksInfo.class);
			startActivity(mIntent);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		// The footer label loads more. `no_internet_read` forces a reload by setting the refresh
		// flag and calling `onResume` directly, which checks the network again.
		switch (v.getId()) {
		case R.id.tag17:
			toLoadMore();
			break;
		case R.id.no_internet_read:
			CurrentState.setBookRefresh(true);
			onResume();
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Clearing first makes the next request use offset 0, so a refresh starts again from the
		// first page. The pull-down calls this on a worker thread, so the list is cleared and told
		// on the main thread.
		runOnUiThread(new Runnable() {
			public void run() {
				mDataSource.clear();
				mBaseAdapter.notifyDataSetChanged();
				// The ad fetch and the first-page fetch run at the same time on separate threads.
				getGuanggao();
				onLoadingData(true);
			}
		});
	}

	/**
	 * Six image views created once and reused as the carousel pages; ad `i` loads into view `i`.
	 */
	private List<ImageView> _page_view_list = new ArrayList<ImageView>();
	/**
	 * Dot indicators, one per page, in the same order as the images.
	 */
	private List<View> _page_dot_child = new ArrayList<View>();
	private ViewPager _page_view;
	/**
	 * Written by the timer thread and by the page listener; read when a page is tapped.
	 */
	private int _page_viewCurrentItem = 0;
	private TextView _page_title;
	private LinearLayout _page_dot_view;
	private ImageView _page_view_image;// 广告imageview容器
	/**
	 * Parsed ads, indexed like the pages, so page `i` shows ad `i` when that many ads exist.
	 */
	private List<Map<String, Object>> mPageData = new ArrayList<Map<String, Object>>();

	private void createHeaderView() {
		try {
			View mTopView = LayoutInflater.from(mContext).inflate(R.layout.books_view_pager, null);
			_page_view = (ViewPager) mTopView.findViewById(R.id.vp);
			_page_view.getParent().requestDisallowInterceptTouchEvent(true);// 从父view中夺过滑动权，让ViewPager能滑动
			_page_dot_view = (LinearLayout) mTopView.findViewById(R.id.vp_dot);// 点点容器
			_page_title = (TextView) mTopView.findViewById(R.id.vp_title);// 标题
			// Always six pages, whatever the ad count, to match the six dots in the layout.
			for (int i = 0; i < 6; i++) {
				_page_view_image = new ImageView(this);
				_page_view_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.image_indicator));
				_page_view_image.setScaleType(ScaleType.CENTER_CROP);
				_page_view_list.add(_page_view_image);
			}
			// Cached ad JSON is shown at once, before the network reply. Only a cached string
			// longer than five characters is parsed.
			mGuanggaoResult = (String) SPUtils.get(mContext, "guanggao_lb", "");
			if (mGuanggaoResult.length() > 5) {
				parsingAdvertising(mGuanggaoResult);
			}
			_page_dot_view.setVisibility(View.VISIBLE);
			_page_dot_child.add(mTopView.findViewById(R.id.vp_dot0));
			_page_dot_child.add(mTopView.findViewById(R.id.vp_dot1));
			_page_dot_child.add(mTopView.findViewById(R.id.vp_dot2));
			_page_dot_child.add(mTopView.findViewById(R.id.vp_dot3));
			_page_dot_child.add(mTopView.findViewById(R.id.vp_dot4));
			_page_dot_child.add(mTopView.findViewById(R.id.vp_dot5));
			_page_view.setAdapter(new MyViewPagerAdapter());
			// The header is screen-wide and one third of the screen high; a 1920-pixel-high screen
			// gives 640.
			int maxValue = CurrentState.getScreenHeightPixels() / 3;
			LayoutParams params = new LayoutParams(CurrentState.getScreenWidthPixels(), maxValue);
			mTopView.setLayoutParams(params);
			mListView.addHeaderView(mTopView);
			_page_view.setOnPageChangeListener(new MyViewPageChangeListener());
			// First turn after 1 second, then one every 6 seconds.
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			scheduledExecutorService.scheduleAtFixedRate(new ViewPagerScrollTask(), 1, 6, TimeUnit.SECONDS);
		} catch (Exception e) {
		}
	}

	private ScheduledExecutorService scheduledExecutorService;

	@Override
	protected void onStart() {
		try {
			// The executor made in `createHeaderView` makes this skip on the first start. After
			// `onStop` has cleared it, a new executor is made here, but only if the header was
			// built.
			if (scheduledExecutorService == null && _page_dot_child.size() > 0 && _page_view_list.size() > 0) {
				scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
				scheduledExecutorService.scheduleAtFixedRate(new ViewPagerScrollTask(), 1, 6, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		try {
			// `shutdown` lets a running tick finish but starts no new ones. Clearing the field
			// lets `onStart` recreate it.
			scheduledExecutorService.shutdown();
			scheduledExecutorService = null;
		} catch (Exception e) {
		}
		super.onStop();
	}

	/**
	 * Runs on the main thread, from `createHeaderView` and from `guanggaoHandler`, and replaces
	 * every ad entry. With more than six ads, the extra entries are still added, but their image
	 * lookup throws and is ignored.
	 */
	private void parsingAdvertising(String mGuanggaoResult) {
		mPageData.clear();
		try {
			JSONArray array = Helper.VerifyJSONArray(mGuanggaoResult, "guanggao_lb_jg", "items");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				mMap = new HashMap<String, Object>();
				mMap.put("biaoti", object.get("biaoti"));
				mMap.put("leixing", object.get("leixing"));
				mMap.put("tupian", object.getString("tupian"));
				mMap.put("dizhi", object.getString("dizhi"));
				mMap.put("isyx", object.getString("isyx"));
				mPageData.add(mMap);
				try {
					Helper.loadImage(mContext, object.getString("tupian").trim(), _page_view_list.get(i));
				} catch (Exception e) {
				}
			}
			Helper.log("广告数量：" + mPageData.size());
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on the executor thread. It only advances the index, wrapping 5 to 0, and posts to the
	 * main thread, because `setCurrentItem` must be called there.
	 */
	private class ViewPagerScrollTask implements Runnable {
		public void run() {
			synchronized (_page_view) {
				try {
					_page_viewCurrentItem = (_page_viewCurrentItem + 1) % _page_view_list.size();
					_page_viewHandler.obtainMessage().sendToTarget();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Main-thread side of the timer; moves the pager to the index the task just set.
	 */
	private Handler _page_viewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				_page_view.setCurrentItem(_page_viewCurrentItem);
			} catch (Exception e) {
			}
		}
	};

	/**
	 * The pages are the six fixed views. `instantiateItem` attaches one to the pager and
	 * `destroyItem` detaches it, so a view is never in the pager twice.
	 */
	private class MyViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return _page_view_list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ImageView mImgView = _page_view_list.get(position);
			mImgView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					_page_viewOnClick();
				}
			});
			((ViewPager) container).addView(mImgView);
			// The view is returned as the page key, which is why `isViewFromObject` can compare by
			// identity.
			return _page_view_list.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	private class MyViewPageChangeListener implements OnPageChangeListener {
		/**
		 * Index of the highlighted dot, so only that dot needs resetting on the next page change.
		 */
		private int oldPosition = 0;

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			try {
				_page_viewCurrentItem = position;
				_page_dot_child.get(oldPosition).setBackgroundDrawable(getResources().getDrawable(R.drawable.dot_normal));
				_page_dot_child.get(position).setBackgroundDrawable(getResources().getDrawable(R.drawable.dot_focused));
				oldPosition = position;
				// Past the last ad, the lookup throws and the catch shows the loading title
				// instead.
				_page_title.setText(mPageData.size() == 0 ? "正在加载" : mPageData.get(position).get("biaoti").toString());
			} catch (Exception e) {
				_page_title.setText("正在加载");
			}
		}
	}

	/**
	 * Acts only when book rows exist. Ad type "1" opens `BooksInfo`, with the ad address as the
	 * book id; any other type opens the address in `CodeToWebView`. A page with no matching ad
	 * throws and shows a toast.
	 */
	private void _page_viewOnClick() {
		int size = mDataSource.size();
		try {
			if (size > 0) {
				String dizhi = mPageData.get(_page_viewCurrentItem).get("dizhi").toString().trim();
				String biaoti = mPageData.get(_page_viewCurrentItem).get("biaoti").toString().trim();
				if (mPageData.get(_page_viewCurrentItem).get("leixing").toString().trim().equals("1")) {
					CurrentState.setR_Id(dizhi);
					CurrentState.setR_Video_Id("-1");
					// A title of one character or less is stored as empty.
					CurrentState.setR_Title(biaoti.length() <= 1 ? "" : biaoti);
					mIntent = new Intent();
					mIntent.setClass(mContext, BooksInfo.class);
					startActivity(mIntent);
				} else {
					mIntent = new Intent();
					mIntent.putExtra("mUrl", dizhi);
					mIntent.setClass(mContext, CodeToWebView.class);
					startActivity(mIntent);
				}
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		} catch (Exception e) {
			Helper.toash(mContext, "请在后台配置推荐列表数据");
		}

	}

	/**
	 * Written by the `getGuanggao` worker or from the cache, and read by `guanggaoHandler` after
	 * the worker's message.
	 */
	String mGuanggaoResult = "";
	/**
	 * Code 1 is success, 2 is failure and is ignored. The reply is stored and parsed only when it
	 * differs from the cached copy, so unchanged ads are not reloaded into the pages.
	 */
	final Handler guanggaoHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 1) {
					String oldGuanggao = (String) SPUtils.get(mContext, "guanggao_lb", "");
					if (!oldGuanggao.equals(mGuanggaoResult)) {
						Helper.log("已缓存新的广告");
						SPUtils.put(mContext, "guanggao_lb", mGuanggaoResult);
						parsingAdvertising(mGuanggaoResult);
					} else {
						Helper.log("读取缓存广告");
					}
				}
			} catch (Exception e) {
			}
		};
	};

	/**
	 * Fetches the ad JSON on a new thread and reports through `guanggaoHandler`.
	 */
	private void getGuanggao() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mGuanggaoResult = Helper.httpGet(Helper.getGuanggao());
					guanggaoHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					guanggaoHandler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

}
