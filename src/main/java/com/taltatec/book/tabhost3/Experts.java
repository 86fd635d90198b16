/*
 * Shows a pull-to-refresh, paged list of questions put to experts for the current type held in
 * CurrentState. Each load runs on a worker thread in onLoadingData. It takes the list size as the
 * page offset, parses the JSON items into maps and posts them to mHandler. On the main thread,
 * mHandler appends a page only if the list still has that size, switches between the list and the
 * empty or no-network views, and ends the refresh animation. A refresh clears mDataSource first so
 * the offset is zero, while load-more starts from a footer click or from scrolling to the footer;
 * onResume reloads when the list is empty or CurrentState's experts-refresh flag is set, and
 * tapping a row opens ExpertsInfo.
 */
package com.taltatec.book.tabhost3;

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

public class Experts extends Activity implements View.OnClickListener,
		RefreshableView.PullToRefreshListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {
	/**
	 * Rows in display order, one map per question keyed by the server's field names; its size is
	 * both the offset of the next page and the footer's position in mListView.
	 */
	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();
	private Intent mIntent;
	public boolean isReload = false;
	private LinearLayout no_internet;
	private ImageView no_internet_read;
	private TextView no_internet_text;
	private ProgressBar no_internet_img;
	private ListView mListView;
	private RefreshableView refreshableView;
	private TextView toMoreTextView;
	private Experts mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tabhost_experts);
		mContext = this;
		initFun();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshableView.finishRefreshing();
		// ExpertsChoosePush sets the flag after a question is posted, and the retry tap sets it
		// here, so returning to this screen then reloads from the first page; an empty list also
		// reloads, which covers the first resume after onCreate. The flag is cleared before
		// onRefresh so a later resume does not reload again.
		if (CurrentState.isExpertsRefresh() || mDataSource.size() == 0) {
			CurrentState.setExpertsRefresh(false);
			onRefresh();
		}
	}

	// 控件初始化
	private void initFun() {
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		refreshableView.setOnRefreshListener(this, 3);
		no_internet = (LinearLayout) findViewById(R.id.no_internet);
		no_internet_read = (ImageView) findViewById(R.id.no_internet_read);
		no_internet_text = (TextView) findViewById(R.id.no_internet_text);
		no_internet_img = (ProgressBar) findViewById(R.id.no_internet_img);
		mListView = (ListView) findViewById(R.id.mListView);
		// The footer is added before setAdapter, which older Android releases require for
		// addFooterView.
		createFooterView();
		mListView.setAdapter(mBaseAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
	}

	private void createFooterView() {
		View footerView = LayoutInflater.from(mContext).inflate(
				R.layout.pull_to_refresh, null);
		// The footer's text doubles as load-more status: the handler writes the idle, no-more and
		// no-network messages into it, and clicking it calls toLoadMore.
		toMoreTextView = (TextView) footerView.findViewById(R.id.tag17);
		toMoreTextView.setOnClickListener(this);
		mListView.addFooterView(footerView);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 计算最后可见条目的索引
		mListViewLastIndex = firstVisibleItem + visibleItemCount - 1;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits at index mDataSource.size(), so this matches only when the footer is the
		// last visible item. Example: with 10 rows, first visible 5 and 6 visible, onScroll stores
		// 10, equal to the size, so stopping there loads more.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& mListViewLastIndex == mDataSource.size()) {
			toLoadMore();
		}
	}

	public void toLoadMore() {
		// Helper.isLoadMore is given the footer and the rows and decides whether another page may
		// be asked for; a load started here is not a first-page load, so its failure is reported
		// to the footer as 999 instead of the empty-list view.
		if (Helper.isLoadMore(toMoreTextView, mDataSource)) {
			toMoreTextView.setText("正在加载数据，请稍后...");
			onLoadingData(false);
		}
	}

	@Override
	public void onRefresh() {
		// Clearing first makes the request offset mDataSource.size() zero, so the first page is
		// fetched.
		// The pull-down calls this on a worker thread, so the list is cleared and told on the main
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				mDataSource.clear();
				mBaseAdapter.notifyDataSetChanged();
				onLoadingData(true);
			}
		});
	}

	/**
	 * Binds each row of mDataSource to experts_item; getCount leaves out the footer, which
	 * ListView places after these rows.
	 */
	private BaseAdapter mBaseAdapter = new BaseAdapter() {

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder mHolder;
			// A row view is inflated only when no recycled one is given; the ViewHolder kept in
			// the tag saves the findViewById calls on reuse.
			if (convertView == null) {
				convertView = Helper.findView(mContext, R.layout.experts_item);
				mHolder = new ViewHolder();
				mHolder.tag1 = convertView.findViewById(R.id.tag1);
				mHolder.tag2 = convertView.findViewById(R.id.tag2);
				mHolder.tag3 = convertView.findViewById(R.id.tag3);
				mHolder.tag4 = convertView.findViewById(R.id.tag4);
				mHolder.tag5 = convertView.findViewById(R.id.tag5);
				mHolder.tag6 = convertView.findViewById(R.id.tag6);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			((TextView) mHolder.tag2).setText(mDataSource.get(position)
					.get("C_userid").toString());
			((TextView) mHolder.tag3).setText(mDataSource.get(position)
					.get("shijian").toString());
			((TextView) mHolder.tag4).setText(mDataSource.get(position)
					.get("zj_xingming").toString());
			((TextView) mHolder.tag5).setText(mDataSource.get(position)
					.get("biaoti").toString());
			((TextView) mHolder.tag6).setText(mDataSource.get(position)
					.get("neirong").toString());
			Helper.loadHead(
					mContext,
					mDataSource.get(position).get("pic_small").toString(),
					mHolder.tag1);

			// 设置头像点击事件

			mHolder.tag1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the avatar hands the asker's c_id to CurrentState.setTarget_Id
					// rather than opening the question.
					CurrentState.setTarget_Id(mContext, mDataSource
							.get(position).get("c_id").toString());
				}
			});

			return convertView;
		}

		@Override
		public long getItemId(int position) {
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
	/**
	 * Index of the last visible item, footer included, written by onScroll and read by
	 * onScrollStateChanged.
	 */
	private int mListViewLastIndex = 0;

	/**
	 * Created with the activity on the main thread, so messages sent from the loader threads are
	 * handled there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			// 加载成功
			// Rows asked from an offset the list no longer ends at (a refresh cleared it
			// meanwhile) are left out.
			if (msg.what == 1 && msg.arg1 == mDataSource.size()) {
				// Example: a page asked at offset 20 that arrives after a refresh has emptied the
				// list finds size 0, so it is dropped rather than mixed into the new list.
				mDataSource.addAll((ArrayList<Map<String, Object>>) msg.obj);
				toMoreTextView.setText("上拉加载更多");
				no_internet.setVisibility(View.GONE);
				no_internet_read.setVisibility(View.GONE);
				no_internet_text.setVisibility(View.GONE);
				no_internet_img.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mBaseAdapter.notifyDataSetChanged();
			}

			// 初始化加载数据失败
			if (msg.what == 99) {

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
					no_internet_text.setText("提问空空，快抢沙发!");
				}
			}

			// 加载更多数据失败

			if (msg.what == 999) {
				if (!Helper.isOpenNetwork(mContext)) {
					toMoreTextView.setText("无网络连接,请重试");
				} else {
					toMoreTextView.setText("没有更多数据");
				}
			}

			// Every message ends the pull-down animation, whatever its outcome, including a
			// dropped stale page.
			refreshableView.finishRefreshing();
		}

	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Copies the row's strings into extras for ExpertsInfo. zj_xingming already carries the
		// question wrapping added while loading. The footer row sits at position mDataSource.size()
		// and opens nothing.
		if (position == mDataSource.size())
			return;
		mIntent = new Intent();
		mIntent.putExtra("wzj_id", mDataSource.get(position).get("wzj_id")
				.toString()); // 问题id
		mIntent.putExtra("C_userid", mDataSource.get(position).get("C_userid")
				.toString()); // 网友Id
		mIntent.putExtra("shijian", mDataSource.get(position).get("shijian")
				.toString()); // 提问时间
		mIntent.putExtra("neirong", mDataSource.get(position).get("neirong")
				.toString()); // 内容
		mIntent.putExtra("biaoti", mDataSource.get(position).get("biaoti")
				.toString()); // 标题
		mIntent.putExtra("pic_small", mDataSource.get(position)
				.get("pic_small").toString());
		mIntent.putExtra("c_id", mDataSource.get(position).get("c_id")
				.toString());
		mIntent.putExtra("zj_id", mDataSource.get(position).get("zj_id")
				.toString()); // 专家ID
		mIntent.putExtra("zj_xingming",
				mDataSource.get(position).get("zj_xingming").toString()); // 专家昵称
		mIntent.setClass(mContext, ExpertsInfo.class);
		startActivity(mIntent);
	}

	/**
	 * type is true for a first-page load and picks the failure code: 99 for the empty-list view,
	 * 999 for the footer.
	 */
	private void onLoadingData(final boolean type) {
		// The offset is taken here and handed back with the rows.
		final int offset = mDataSource.size();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Rows are collected here and handed to the main thread, which adds them and tells
				// the list.
				ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				try {
					// Type id 0 selects the unfiltered list URL; any other id uses the per-type
					// URL built from it.
					String request = Helper.getWenti_zj_lb_dg(CurrentState
							.getCurrTypeId());
					if (CurrentState.getCurrTypeId().equals("0")) {
						request = Helper.getWenti_zj_lb();
					}
					// VerifyJSONArray is given the page response and the keys wenti_lb_jg and
					// items; the loop reads each field with get, which throws on a missing key and
					// so fails the whole page.
					JSONArray items = Helper.VerifyJSONArray(
							Helper.httpGetPage(request, offset),
							"wenti_lb_jg", "items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject jsonObject = items.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						mMap.put("wzj_id", jsonObject.get("wzj_id"));
						mMap.put("wenti_lx", jsonObject.get("wenti_lx"));
						mMap.put("zhuti_id", jsonObject.get("zhuti_id"));
						mMap.put("biaoti", jsonObject.get("biaoti"));
						mMap.put("neirong", jsonObject.get("neirong"));
						mMap.put("shijian",
								Helper.dataFormat(jsonObject.get("shijian")));
						mMap.put(
								"pic_small",
								Helper.getHead(jsonObject.get("pic_small")
										.toString().trim()));
						mMap.put("zj_id", jsonObject.get("zj_id"));
						// The expert name is stored already wrapped as a heading label, so both
						// the adapter and ExpertsInfo show it without further formatting.
						mMap.put("zj_xingming",
								"向 " + jsonObject.get("zj_xingming").toString()
										+ " 提问：");
						mMap.put("c_id", jsonObject.get("c_id"));
						mMap.put("C_userid", jsonObject.get("C_userid"));
						rows.add(mMap);
					}
					// arg1 carries the offset captured before the thread started, which the
					// handler compares with the list size.
					mHandler.obtainMessage(1, offset, 0, rows).sendToTarget();
				} catch (Exception e) {
					// Any failure ends here, whether from the network, parsing or a missing field.
					// Rows parsed before the failure are dropped.
					mHandler.sendEmptyMessage(type ? 99 : 999);
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 重新加载全部数据
		case R.id.no_internet_read:
			CurrentState.setExpertsRefresh(true);
			this.onResume();
			break;

		case R.id.tag17:
			toLoadMore();
			break;
		}
	}
}
