/*
 * Shows a pull-to-refresh list of works fetched page by page from a server, and opens a detail
 * screen when a row is tapped. A refresh clears mDataSource and fetches from offset 0. It runs on
 * pull, and on resume when the works flag is set or nothing has loaded. Load-more fetches from the
 * current size, either when the footer is tapped or when scrolling stops with the footer in view.
 * Each fetch runs on a worker thread that parses JSON into row maps and posts them to mHandler.
 * The handler is the only place that appends to mDataSource; it runs on the main thread, notifies
 * the adapter and switches between the list and the no-network views.
 */
package com.taltatec.book.tabhost4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.extend.RefreshableView;
import com.taltatec.book.extend.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Works extends Activity implements View.OnClickListener,
		RefreshableView.PullToRefreshListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {
	/* 数据源 */
	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();
	/* 其它 */
	public boolean isReload = false;
	private int mListViewLastIndex = 0;// 用于计算ListView上次查询显示到第几条
	private Works mContext;
	private Intent mIntent;
	private TextView toMoreTextView;
	/* 自定义控件 */
	private RefreshableView refreshableView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tabhost_students);
		mContext = this;
		initFun();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any pull-refresh state is ended first. A refresh then runs only when another screen has
		// set the works flag or no rows are held, so an empty or failed first load is retried on
		// each return.
		refreshableView.finishRefreshing();
		if ((CurrentState.isWorksRefresh()) || mDataSource.size() == 0) {
			CurrentState.setWorksRefresh(false);
			onRefresh();
		}
	}

	private void initFun() {
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		refreshableView.setOnRefreshListener(this, 4);
		no_internet = (LinearLayout) findViewById(R.id.no_internet);
		no_internet_read = (ImageView) findViewById(R.id.no_internet_read);
		no_internet_text = (TextView) findViewById(R.id.no_internet_text);
		no_internet_img = (ProgressBar) findViewById(R.id.no_internet_img);
		mListView = (ListView) findViewById(R.id.mListView);
		// The footer goes in before setAdapter, so the list shows it after the adapter rows, at
		// index mDataSource.size(); onScroll and onItemClick both rely on that index.
		createFooterView();
		mListView.setAdapter(mBaseAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
	}

	private void createFooterView() {
		// add footerView
		View footerView = LayoutInflater.from(mContext).inflate(
				R.layout.pull_to_refresh, null);
		toMoreTextView = (TextView) footerView.findViewById(R.id.tag17);
		toMoreTextView.setOnClickListener(this);
		mListView.addFooterView(footerView);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With 10 rows, first visible 3 and 8 visible views, this gives 3+8-1 = 10, equal to
		// mDataSource.size(), which means the footer is the last visible view.
		mListViewLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading starts only once scrolling stops with the footer in view, so a fling past the
		// end asks for one page rather than one per scroll event.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& mListViewLastIndex == mDataSource.size()) {
			toLoadMore();
		}
	}

	/* 加载更多数据 */
	public void toLoadMore() {
		// The request and the footer text change happen only when Helper.isLoadMore accepts the
		// footer and rows; otherwise the tap or scroll does nothing.
		if (Helper.isLoadMore(toMoreTextView, mDataSource)) {
			toMoreTextView.setText("\u6b63\u5728\u52a0\u8f7d\u6570\u636e\uff0c\u8bf7\u7a0d\u540e...");
			// false marks a load-more, so a failure sends 999 and changes only the footer text
			// instead of hiding the list.
			onLoadingData(false);
		}
	}

	@Override
	public void onRefresh() {
		// The pull-down calls this on a worker thread, so the list is cleared and told on the main
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// Clearing first makes onLoadingData take offset 0, and gives any load still in
				// flight a stale offset that the handler drops.
				mDataSource.clear();
				mBaseAdapter.notifyDataSetChanged();
				onLoadingData(true);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer row sits at position mDataSource.size() and opens nothing.
		if (position == mDataSource.size())
			return;
		// Each extra is the row map's value under the same key, turned into a String, so WorksInfo
		// receives the row's fields rather than its index.
		mIntent = new Intent();
		mIntent.putExtra("szp_id", mDataSource.get(position).get("szp_id")
				.toString());
		mIntent.putExtra("C_userid", mDataSource.get(position).get("C_userid")
				.toString());
		mIntent.putExtra("shijian", mDataSource.get(position).get("shijian")
				.toString());
		mIntent.putExtra("neirong", mDataSource.get(position).get("neirong")
				.toString());
		mIntent.putExtra("biaoti", mDataSource.get(position).get("biaoti")
				.toString());
		mIntent.putExtra("pic_small", mDataSource.get(position)
				.get("pic_small").toString());
		mIntent.putExtra("pic_small_zp", mDataSource.get(position)
				.get("pic_small_zp").toString());
		mIntent.setClass(mContext, WorksInfo.class);
		startActivity(mIntent);
	}

	/* 填充ListView */
	private BaseAdapter mBaseAdapter = new BaseAdapter() {
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder mHolder = null;
			// A row view is inflated and its five child views cached in a ViewHolder tag only when
			// no recycled view is passed in; a recycled view gets its holder back from the tag.
			if (convertView == null) {
				convertView = Helper.findView(mContext,
						R.layout.works_item);
				mHolder = new ViewHolder();
				mHolder.tag1 = convertView.findViewById(R.id.tag1);
				mHolder.tag2 = convertView.findViewById(R.id.tag2);
				mHolder.tag3 = convertView.findViewById(R.id.tag3);
				mHolder.tag4 = convertView.findViewById(R.id.tag4);
				mHolder.tag5 = convertView.findViewById(R.id.tag5);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			((TextView) mHolder.tag2).setText(mDataSource.get(position)
					.get("C_userid").toString());
			((TextView) mHolder.tag3).setText(mDataSource.get(position)
					.get("shijian").toString());
			((TextView) mHolder.tag4).setText(mDataSource.get(position)
					.get("neirong").toString());
			Helper.loadHead(mContext, mDataSource.get(position)
					.get("pic_small").toString(), mHolder.tag1);// 头像
			// Example: "a.jpg,b.jpg" splits into two parts and zp_list[1], "b.jpg", is loaded. An
			// empty value, "0", any one-character value, or a value without a comma hides the
			// image. Setting visibility in every branch keeps a recycled view from showing an
			// earlier row's picture.
			String pic_small_zp = Helper.getField(
					mDataSource.get(position).get("pic_small_zp"), "");
			if (pic_small_zp.equals("") || pic_small_zp.equals("0")
					|| pic_small_zp.length() == 1) {
				mHolder.tag5.setVisibility(View.GONE);
			} else {
				String[] zp_list = pic_small_zp.split(",");
				if (zp_list.length >= 2) {
					mHolder.tag5.setVisibility(View.VISIBLE);
					Helper.loadImageForLargerCut(mContext,
							Helper.getXinQing(zp_list[1]), mHolder.tag5);
				} else {
					mHolder.tag5.setVisibility(View.GONE);
				}
			}
			// The listener is set on every bind so that it captures this call's position;
			// otherwise a recycled view would keep the row it was first bound to.
			mHolder.tag1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CurrentState.setTarget_Id(mContext, mDataSource
							.get(position).get("c_id").toString());
				}
			});
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows are told apart by position only, as onItemClick
			// does.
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

	/* 刷新数据(type=true代表刷新,type=false代表加载) */
	private void onLoadingData(final boolean type) {
		// The offset is taken here and handed back with the rows.
		final int offset = mDataSource.size();
		// The request and parsing stay on the new thread, and mDataSource is read or changed only
		// on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Rows are collected here and handed to the main thread, which adds them and tells
				// the list.
				ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				try {
					JSONArray array = Helper.VerifyJSONArray(
							Helper.httpGetPage(Helper.getZuopin_lb(),
									offset), "wenti_lb_jg", "items");
					// Each item is copied into a map under the keys the adapter and onItemClick
					// read. shijian passes through Helper.dataFormat, and both picture fields are
					// trimmed and passed through Helper.getHead.
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						mMap.put("zhuti_id", jsonObject.get("zhuti_id"));
						mMap.put("szp_id", jsonObject.get("szp_id"));
						mMap.put("c_id", jsonObject.get("c_id"));
						mMap.put("biaoti", jsonObject.get("biaoti"));
						mMap.put("neirong", jsonObject.get("neirong"));
						mMap.put("shijian",
								Helper.dataFormat(jsonObject.get("shijian")));
						mMap.put("C_userid", jsonObject.get("C_userid"));
						mMap.put("pic_small",
								Helper.getHead(jsonObject.get(
										"pic_small").toString().trim()));
						mMap.put("pic_small_zp",
								Helper.getHead(jsonObject.get(
										"pic_small_zp").toString().trim()));
						rows.add(mMap);
					}
					// arg1 carries the offset so the handler can check it against the list size on
					// arrival.
					mHandler.obtainMessage(1, offset, 0, rows).sendToTarget();
				} catch (Exception e) {
					// Any failure, including a missing key in one item, lands here. Rows parsed
					// before the failing item are dropped.
					mHandler.sendEmptyMessage(type ? 99 : 999);// 刷新失败返回99,加载失败返回999
				}
			}
		}).start();
	}

	/* Handler */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Success hides every no-network view and shows the list again, in case an earlier
			// refresh had failed. Rows asked from an offset the list no longer ends at (a refresh
			// cleared it meanwhile) are left out.
			if (msg.what == 1 && msg.arg1 == mDataSource.size()) {
				mDataSource.addAll((ArrayList<Map<String, Object>>) msg.obj);
				toMoreTextView.setText("\u4e0a\u62c9\u52a0\u8f7d\u66f4\u591a");
				no_internet.setVisibility(View.GONE);
				no_internet_read.setVisibility(View.GONE);
				no_internet_text.setVisibility(View.GONE);
				no_internet_img.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mBaseAdapter.notifyDataSetChanged();
			}
			// All hints and the list are hidden first, then one hint is shown: the
			// no_internet_read image when Helper.isOpenNetwork reports no network, otherwise the
			// text.
			if (msg.what == 99) {// 刷新失败
				no_internet.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				no_internet_img.setVisibility(View.GONE);
				no_internet_read.setVisibility(View.GONE);
				no_internet_text.setVisibility(View.GONE);
				if (!Helper.isOpenNetwork(mContext)) {
					no_internet_read.setVisibility(View.VISIBLE);
					Helper.noInternet(mContext);
				} else {
					no_internet_text.setVisibility(View.VISIBLE);
					no_internet_text.setText("\u5fc3\u60c5\u7a7a\u7a7a\uff0c\u8bf4\u70b9\u4ec0\u4e48!");
				}
			}
			// A failed load-more leaves rows and list untouched; only the footer text changes,
			// chosen by network state.
			if (msg.what == 999) {// 结尾
				if (!Helper.isOpenNetwork(mContext)) {
					toMoreTextView.setText("\u65e0\u7f51\u7edc\u8fde\u63a5,\u8bf7\u91cd\u8bd5");
				} else {
					toMoreTextView.setText("\u6ca1\u6709\u66f4\u591a\u6570\u636e");
				}
			}
			// This runs for every message, success or failure, so the pull header is released
			// whenever a fetch ends.
			refreshableView.finishRefreshing();// 通知刷新线程
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tag17:// 加载 更多
			toLoadMore();
			break;
		case R.id.no_internet_read:
			// Setting the flag before calling onResume makes its check pass even when rows are
			// held, forcing a full refresh.
			CurrentState.setWorksRefresh(true);
			onResume();
			break;
		}
	}

	/* 无网络提示及列表控件 */
	private LinearLayout no_internet;
	private ImageView no_internet_read;
	private TextView no_internet_text;
	private ProgressBar no_internet_img;
	private ListView mListView;
}
