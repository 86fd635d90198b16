/*
 * Shows a paged list of replies for the resource id held in CurrentState, with pull-to-refresh and
 * load-more. onResume, onRefresh, a tap on the footer and an idle scroll onto the footer all end
 * in onLoadingData. onLoadingData fetches a page on a new thread, using the current row count, and
 * posts the parsed rows to mHandler. mHandler appends the rows on the main thread and switches
 * between the list and the no_internet panel. The boolean given to onLoadingData picks the failure
 * message, so a failed first load shows the panel while a failed load-more only changes the footer
 * text.
 */
package com.taltatec.book.tabhost1;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

public class BooksInfoReply extends Activity implements View.OnClickListener,
		RefreshableView.PullToRefreshListener, AbsListView.OnScrollListener {
	private BooksInfoReply mContext;
	private RefreshableView refreshableView;
	private LinearLayout no_internet;
	private ImageView no_internet_read;
	private TextView toMoreTextView, no_internet_text;
	private ProgressBar no_internet_img;

	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();
	/**
	 * Starts true, so the first onResume loads; onResume then sets it false, so later resumes keep
	 * the list unless the public field is set back to true.
	 */
	public boolean isReload = true;
	/**
	 * Adapter position of the last visible item, rewritten on every scroll; the footer sits at
	 * position mDataSource.size().
	 */
	private int mListViewLastIndex = 0;
	ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.books_info_reply);
		mContext = this;
		initFun();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isReload) {
			isReload = false;
			// Clearing first means the request is made with a row count of zero and reply
			// numbering restarts at 1.
			mDataSource.clear();
			mBaseAdapter.notifyDataSetChanged();
			onLoadingData(true);
		}
	}

	@Override
	public void onRefresh() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		// The pull-down calls this on a worker thread, so the list is cleared and told on the main
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				mDataSource.clear();
				mBaseAdapter.notifyDataSetChanged();
				onLoadingData(true);
			}
		});
		refreshableView.finishRefreshing();
	}

	private void initFun() {
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		refreshableView.setOnRefreshListener(this, 6);
		no_internet = (LinearLayout) findViewById(R.id.no_internet);
		no_internet_read = (ImageView) findViewById(R.id.no_internet_read);
		no_internet_text = (TextView) findViewById(R.id.no_internet_text);
		no_internet_img = (ProgressBar) findViewById(R.id.no_internet_img);
		mListView = (ListView) findViewById(R.id.mListView);
		// 实例化底部布局
		createFooterView();
		mListView.setAdapter(mBaseAdapter);
		mListView.setOnScrollListener(this);
	}

	private void createFooterView() {
		View footerView = LayoutInflater.from(mContext).inflate(
				R.layout.pull_to_refresh, null);
		toMoreTextView = (TextView) footerView.findViewById(R.id.tag17);
		toMoreTextView.setOnClickListener(this);
		// The footer is added before the adapter is set, and it takes the position right after the
		// last data row.
		mListView.addFooterView(footerView);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: items 15 to 20 visible gives 15 + 6 - 1 = 20.
		mListViewLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 20 rows the footer is at position 20, so more is loaded only when scrolling stops
		// with the footer as the last visible item.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& mListViewLastIndex == mDataSource.size()) {
			toLoadMore();
		}
	}

	public void toLoadMore() {
		// Helper.isLoadMore is given the footer and the list; only when it returns true is the
		// footer switched to the loading text and a page requested.
		if (Helper.isLoadMore(toMoreTextView, mDataSource)) {
			toMoreTextView.setText("正在加载数据，请稍后...");
			onLoadingData(false);
		}
	}

	/**
	 * Row views are recycled through a ViewHolder stored as the view tag, so findViewById runs
	 * only when a new row layout is inflated.
	 */
	private BaseAdapter mBaseAdapter = new BaseAdapter() {

		private ViewHolder mHolder;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = Helper.findView(mContext,
						R.layout.students_info_item);
				mHolder = new ViewHolder();
				mHolder.tag6 = convertView.findViewById(R.id.tag6);
				mHolder.tag7 = convertView.findViewById(R.id.tag7);
				mHolder.tag1 = convertView.findViewById(R.id.tag1);
				mHolder.tag2 = convertView.findViewById(R.id.tag2);
				mHolder.tag3 = convertView.findViewById(R.id.tag3);
				mHolder.tag4 = convertView.findViewById(R.id.tag4);
				mHolder.tag5 = convertView.findViewById(R.id.tag5);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// Visibility is set on every bind because a recycled view may come from any earlier
			// row.
			mHolder.tag6.setVisibility(View.VISIBLE);
			mHolder.tag7.setVisibility(View.GONE);
			((TextView) mHolder.tag2).setText(mDataSource.get(position)
					.get("C_userid").toString());
			((TextView) mHolder.tag3).setText(mDataSource.get(position)
					.get("lc_num").toString());
			((TextView) mHolder.tag4).setText(mDataSource.get(position)
					.get("pl_sj").toString());
			((TextView) mHolder.tag5).setText(mDataSource.get(position)
					.get("pl_nr").toString());
			Helper.loadHead(mContext, mDataSource.get(position)
					.get("pic_small").toString(), mHolder.tag1);
			// The listener is replaced on every bind, so a recycled tag1 reports the c_id of the
			// row it now shows.
			mHolder.tag1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CurrentState.setTarget_Id(mContext, mDataSource.get(
							position).get("c_id").toString());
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tag17:
			toLoadMore();
			break;
		case R.id.no_internet_read:
			onLoadingData(true);
			break;
		}
	}

	/**
	 * type is true for a fresh or retried load and false for load-more; it only chooses which
	 * failure message is sent.
	 */
	private void onLoadingData(boolean type) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Rows are collected here and handed to the main thread, which adds them and tells
				// the list.
				ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				try {
					// mDataSource.size() is passed as the paging argument, so a load-more
					// continues after the rows already shown.
					JSONArray array = Helper.VerifyJSONArray(Helper.httpGetPage(
							Helper.getVideo_pl_lb(CurrentState.getR_Id()),
							mDataSource.size()), "video_pllb_jg", "items");
					for (int i = 0; i < array.length(); i++) {
						// Each load keeps its own row objects, as a refresh and a load-more may
						// run at the same time.
						JSONObject jsonObject = array.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						mMap.put("v_pl_id", jsonObject.get("v_pl_id"));
						mMap.put("c_id", jsonObject.get("c_id"));
						mMap.put("pl_nr", jsonObject.get("pl_nr"));
						mMap.put("pl_sj",
								Helper.dataFormat(jsonObject.get("pl_sj")));
						mMap.put("C_userid", jsonObject.get("C_userid"));
						mMap.put("pic_small", Helper.getHead(jsonObject.get(
								"pic_small").toString().trim()));
						// The number counts rows already shown plus rows parsed so far, 1-based:
						// with 20 shown, the third new item gets 20 + 2 + 1 = 23.
						mMap.put("lc_num", "第" + (mDataSource.size() + rows.size() + 1) + "楼");
						rows.add(mMap);
					}
					// what 1 carries the new rows; the list itself only changes when mHandler runs
					// on the main thread.
					mHandler.obtainMessage(1, rows).sendToTarget();
				} catch (Exception e) {
					// Any exception, including a bad field in one item, drops the whole page: 99
					// after a first load, 999 after load-more.
					mHandler.sendEmptyMessage(type ? 99 : 999);
				}
			}
		}).start();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Rows are appended, never replaced; every reload path clears mDataSource before
				// calling onLoadingData.
				mDataSource.addAll((ArrayList<Map<String, Object>>) msg.obj);
				toMoreTextView.setText("上拉加载更多");
				no_internet.setVisibility(View.GONE);
				no_internet_read.setVisibility(View.GONE);
				no_internet_text.setVisibility(View.GONE);
				no_internet_img.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mBaseAdapter.notifyDataSetChanged();
			}
			if (msg.what == 99) {
				no_internet.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				no_internet_img.setVisibility(View.GONE);
				no_internet_read.setVisibility(View.GONE);
				no_internet_text.setVisibility(View.GONE);
				// A failure with the network on is shown as the empty-list text rather than as a
				// network error.
				if (!Helper.isOpenNetwork(mContext)) {
					no_internet_read.setVisibility(View.VISIBLE);
					Helper.noInternet(mContext);
				} else {
					no_internet_text.setVisibility(View.VISIBLE);
					no_internet_text.setText("评论空空，快抢沙发!");
				}

			}
			if (msg.what == 999) {
				// With the network on, a failed load-more is treated as the end of the data.
				if (!Helper.isOpenNetwork(mContext)) {
					toMoreTextView.setText("无网络连接,请重试");
				} else {
					toMoreTextView.setText("没有更多数据");
				}
			}
		}
	};

}
