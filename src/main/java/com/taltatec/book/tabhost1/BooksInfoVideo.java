/*
 * Lists the chapters and their sections for the resource id in CurrentState, and opens BooksPlay
 * for a tapped section. requestData shows the loading panel and fetches the outline on a new
 * thread. It flattens the outline into mDataSource as one type-1 header row per chapter, followed
 * by that chapter's type-2 section rows, and then signals mHandler. selectionValue starts as the
 * chapter number from CurrentState and becomes a row index during loading; mHandler scrolls to
 * that row and the adapter colors it. Header rows are disabled, so only section rows reach
 * onItemClick.
 */
package com.taltatec.book.tabhost1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BooksInfoVideo extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private BooksInfoVideo mContext;
	private LinearLayout no_internet;
	private ImageView no_internet_read;
	private TextView no_internet_text;
	private ProgressBar no_internet_img;
	/**
	 * Scratch values reused across the parse loop; after it they still hold the last parsed items.
	 */
	private JSONArray xiaojieArray;
	private JSONObject zhangjieObject, xiaojieObject;
	private Map<String, Object> mMap;
	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();
	/**
	 * Holds a chapter number until loading finishes and a row index after; -1 means none.
	 */
	private Integer selectionValue = -1;
	ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.books_info_video);
		mContext = this;
		try {
			// Integer.valueOf throws on a null or non-numeric id, and the catch leaves
			// selectionValue at -1.
			selectionValue = Integer.valueOf(CurrentState.getR_Video_Id());
			Helper.log("定位索引：" + selectionValue);
		} catch (Exception e) {
		}
		initFun();
	}

	private void initFun() {
		no_internet = (LinearLayout) findViewById(R.id.no_internet);
		no_internet_read = (ImageView) findViewById(R.id.no_internet_read);
		no_internet_text = (TextView) findViewById(R.id.no_internet_text);
		no_internet_img = (ProgressBar) findViewById(R.id.no_internet_img);
		mListView = (ListView) findViewById(R.id.mListView);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mBaseAdapter);
		requestData();
	}

	private void requestData() {
		mListView.setVisibility(View.GONE);
		no_internet_text.setVisibility(View.GONE);
		no_internet_read.setVisibility(View.GONE);
		no_internet.setVisibility(View.VISIBLE);
		no_internet_img.setVisibility(View.VISIBLE);
		// Cleared before the thread starts, so a retry rebuilds the list instead of appending to
		// it.
		mDataSource.clear();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					JSONArray array = Helper.VerifyJSONArray(Helper
							.httpGet(Helper.getVideo_ml(CurrentState.getR_Id())),
							"video_ml_jg", "items");
					for (int i = 0; i < array.length(); i++) {
						zhangjieObject = array.getJSONObject(i);
						mMap = new HashMap<String, Object>();
						mMap.put("type", "1");
						// Example: the third chapter's name gets the prefix 3. before it.
						mMap.put("zhangjiemc", (i + 1) + "."
								+ zhangjieObject.get("zhangjiemc").toString());
						// Trimmed here because the lookup below compares it with the trimmed
						// chapter number.
						mMap.put("zhangjiexh", zhangjieObject
								.get("zhangjiexh").toString().trim());
						mDataSource.add(mMap);
						xiaojieArray = zhangjieObject.getJSONArray("xiaojie");
						for (int j = 0; j < xiaojieArray.length(); j++) {
							xiaojieObject = xiaojieArray.getJSONObject(j);
							mMap = new HashMap<String, Object>();
							mMap.put("type", "2");
							mMap.put("rid", xiaojieObject.get("rid"));
							mMap.put("titles", xiaojieObject.get("titles"));
							mMap.put("pic_big", xiaojieObject.get("pic_big"));
							mDataSource.add(mMap);
						}
					}
					// This turns selectionValue from a chapter number into the row index of the
					// first chapter header whose zhangjiexh matches it. Without a match it becomes
					// -1, so no row is highlighted or scrolled to.
					Integer chapter = selectionValue;
					selectionValue = -1;
					for (int i = 0; i < mDataSource.size(); i++) {
						if (mDataSource.get(i).get("type").toString().trim()
								.equals("1")) {
							if (mDataSource.get(i).get("zhangjiexh").toString()
									.trim()
									.equals(chapter.toString().trim())) {
								selectionValue = i;
								Helper.log("开始定位索引："
										+ String.valueOf(selectionValue));
								break;
							}
						}
					}
					// Sent only after the whole outline parsed and the lookup ran; any exception
					// sends 99 instead.
					mHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(99);
				}
			}
		}).start();
	}

	private BaseAdapter mBaseAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View mView;
			// Headers and sections inflate different layouts, and each sets its text on tag2.
			if (mDataSource.get(position).get("type").toString().trim()
					.equals("1")) {
				mView = Helper.findView(mContext,
						R.layout.books_info_video_item_zhangjie);
				((TextView) mView.findViewById(R.id.tag2)).setText(mDataSource
						.get(position).get("zhangjiemc").toString());
				// Only the located header is colored def_bg; with -1 no position matches.
				if (position == selectionValue) {
					((TextView) mView.findViewById(R.id.tag2))
							.setTextColor(getResources().getColor(
									R.color.def_bg));
				}
			} else {
				mView = Helper.findView(mContext,
						R.layout.books_info_video_item_xiaojie);
				((TextView) mView.findViewById(R.id.tag2)).setText(mDataSource
						.get(position).get("titles").toString());
			}
			return mView;
		}

		@Override
		public boolean isEnabled(int position) {
			// Headers return false, so taps on them do nothing and onItemClick only sees section
			// rows, which carry titles and pic_big.
			return mDataSource.get(position).get("type").toString().trim()
					.equals("1") ? false : super.isEnabled(position);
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
		case R.id.no_internet_read:
			requestData();
			break;
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				no_internet.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mBaseAdapter.notifyDataSetChanged();
				// A match at row 0 is already at the top, so only larger indexes are scrolled to.
				if (selectionValue > 0) {
					mListView.setSelection(selectionValue);
				}
			}
			if (msg.what == 99) {
				no_internet_img.setVisibility(View.GONE);
				// The retry image appears only after a failure; onClick runs requestData again
				// when no_internet_read is the clicked view.
				no_internet_read.setVisibility(View.VISIBLE);
				if (!Helper.isOpenNetwork(mContext)) {
					Helper.noInternet(mContext);
				} else {
					Helper.toash(mContext, "网络不给力，加载失败");
				}
			}
		}

	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent mIntent = new Intent();
		mIntent.setClass(mContext, BooksPlay.class);
		mIntent.putExtra("source_type", 1);
		// The tapped section's titles and pic_big values are trimmed and sent as source_title and
		// source_address.
		mIntent.putExtra("source_title", mDataSource.get(position).get("titles")
				.toString().trim());
		mIntent.putExtra("source_address", mDataSource.get(position).get("pic_big")
				.toString().trim());
		startActivity(mIntent);
	}
}
