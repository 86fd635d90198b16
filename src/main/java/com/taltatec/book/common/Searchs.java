/*
 * Searches books by title and shows the best match as a header card above a list of recommended
 * books. The search button starts doSearch, which fetches on a worker thread into mResult and
 * posts message 1 or 2 to mNotifyHandler. The handler parses mResult on the UI thread, fills the
 * header views and mDataSource, then refreshes mBaseAdapter. Tapping the header or a list row
 * records the book in CurrentState and opens BooksInfo. mResult, mRid and mDataSource hold only
 * the latest search.
 */
package com.taltatec.book.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.extend.ViewHolder;
import com.taltatec.book.tabhost1.BooksInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Searchs extends Activity implements AdapterView.OnItemClickListener {
	private Searchs mContext;
	private ListView mListView;
	EditText mSearchText;
	private LinearLayout search_loading,search_cont,search_data;
	private TextView search_nodata, search_tj;
	private ImageView tag1;
	private TextView tag2, tag3, tag4;

	private InputMethodManager im;

	/**
	 * Id sent with every search; onCreate replaces this default only when a user is logged in.
	 */
	private String c_id = "1170";

	private JSONObject object;
	private Map<String, Object> mMap;
	/**
	 * Recommended books, one map of display-ready values per row; the adapter and onItemClick both
	 * index it by list position.
	 */
	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();

	/**
	 * Id of the header book; the handler sets it when parsing a result, and a tap on the header
	 * reads it.
	 */
	private String mRid;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		mContext = this;
		im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (CurrentState.isWhetherLogin()) {
			c_id = CurrentState.getC_Id();
		}
		initFun();
	}

	private void initFun() {

		search_loading = (LinearLayout) findViewById(R.id.search_loading);
		search_cont = (LinearLayout) findViewById(R.id.search_cont);
		
		mListView = (ListView) findViewById(R.id.mListView);
		// The adapter is attached while mDataSource is empty, so the list stays blank until the
		// handler adds rows and calls notifyDataSetChanged.
		mListView.setAdapter(mBaseAdapter);
		mListView.setOnItemClickListener(this);

		mSearchText = (EditText) findViewById(R.id.search_text);
		findViewById(R.id.search_btn).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						// Blank or whitespace-only input never starts a request and only shows a
						// toast.
						if (mSearchText.getText().toString().trim().length() > 0) {
							// Hides the keyboard and swaps the results area for the loading view;
							// the handler must switch it back in both outcomes.
							im.toggleSoftInput(0,
									InputMethodManager.HIDE_NOT_ALWAYS);
							search_loading.setVisibility(View.VISIBLE);
							search_cont.setVisibility(View.GONE);
							doSearch();
						} else {
							Helper.toash(mContext, "请输入要搜索的书名");
						}
					}

				});

		search_nodata = (TextView) findViewById(R.id.search_nodata);
		search_data = (LinearLayout) findViewById(R.id.search_data);
		search_tj = (TextView) findViewById(R.id.search_tj);
		tag1 = (ImageView) findViewById(R.id.tag1);
		tag2 = (TextView) findViewById(R.id.tag2);
		tag3 = (TextView) findViewById(R.id.tag3);
		tag4 = (TextView) findViewById(R.id.tag4);

		search_data.setOnClickListener(new View.OnClickListener() {
			private Intent mIntent;

			public void onClick(View v) {
				// Opens the header book with a video id of "-1" and an empty title; before any
				// successful search mRid is still null.
				CurrentState.setR_Id(mRid);
				CurrentState.setR_Video_Id("-1");
				CurrentState.setR_Title("");

				mIntent = new Intent();
				mIntent.setClass(mContext, BooksInfo.class);
				startActivity(mIntent);
			}

		});
		
	}

	private Handler mNotifyHandler = new Handler() {

		private JSONArray array;

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					// If this check throws, the outer catch shows the no-data state and logs the
					// message, skipping both parsing steps.
					Helper.VerifyData(mResult, "wenti_xq_jg");
					search_loading.setVisibility(View.GONE);
					search_cont.setVisibility(View.VISIBLE);
					JSONObject response = new JSONObject(mResult);
					// 解析搜索到的图书信息
					try {
						array = response.getJSONArray("itemsj");
						object = array.getJSONObject(0);
						if (array.length() >= 1) {
							search_data.setVisibility(View.VISIBLE);
							search_nodata.setVisibility(View.GONE);

							// Failures while filling the header views are swallowed, so mRid below
							// is still read from the same object.
							try {
								tag2.setText(object.get("titles").toString());
								tag4.setText(object.get("pl_num").toString()
										+ "评论");
								if (object.get("author").toString().trim()
										.length() > 0) {
									tag3.setText(object.get("author")
											.toString());
								} else {
									tag3.setText("匿名作者");
								}
								Helper.loadImage(
										mContext,
										Helper.getBookImage(object.get(
												"pic_small").toString()
												.trim()), tag1);
							} catch (Exception e) {
							}
							mRid = object.get("rid").toString().trim();
						} else {
							search_nodata.setVisibility(View.VISIBLE);
							search_data.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						search_nodata.setVisibility(View.VISIBLE);
						search_data.setVisibility(View.GONE);
					}
					
					// Any error partway through this loop clears mDataSource, so a partly parsed
					// list is never shown.
					try {// 解析推荐图书列表
						mDataSource.clear();
						array = response.getJSONArray("items");
						for (int i = 0; i < array.length(); i++) {
							object = array.getJSONObject(i);
							Helper.log(object.toString());
							mMap = new HashMap<String, Object>();
							mMap.put("rid", object.get("rid"));
							mMap.put("titles", object.get("titles"));
							// Blank fields get placeholders: an empty "contents" or "author" is
							// replaced by fixed text, and "pl_num" gets a suffix, e.g. "12"
							// becomes "12评论".
							mMap.put("contents", object.get("contents")
									.toString().trim().length() != 0 ? object
									.get("contents") : "暂无简介");
							mMap.put("pid", object.get("pid"));
							mMap.put("pic_small", Helper.getBookImage(object
									.get("pic_small")));

							mMap.put("pl_num", object.get("pl_num")
									.toString().trim()
									+ "评论");
							if (object.get("author").toString().trim()
									.length() > 0) {
								mMap.put("author", object.get("author"));
							} else {
								mMap.put("author", "匿名作者");
							}
							mDataSource.add(mMap);
						}
					} catch (Exception e) {
						mDataSource.clear();
					}
					// An empty list hides both the recommendation label and the list view.
					if (mDataSource.size() == 0) {
						search_tj.setVisibility(View.GONE);
						mListView.setVisibility(View.GONE);
					} else {
						search_tj.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.VISIBLE);
					}
					// Called after mDataSource has been fully rebuilt, so the list redraws from a
					// complete data set.
					mBaseAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					search_cont.setVisibility(View.VISIBLE);
					search_loading.setVisibility(View.GONE);
					search_nodata.setVisibility(View.VISIBLE);
					search_data.setVisibility(View.GONE);
					search_tj.setVisibility(View.GONE);
					mListView.setVisibility(View.GONE);
					Helper.log("搜索错误" + e.getMessage());
				}

			}
			// The request failed: the results area comes back with the no-data view.
			if (msg.what == 2) {
				search_cont.setVisibility(View.VISIBLE);
				search_loading.setVisibility(View.GONE);
				search_nodata.setVisibility(View.VISIBLE);
				search_data.setVisibility(View.GONE);
				search_tj.setVisibility(View.GONE);
				mListView.setVisibility(View.GONE);
			}
		}
	};

	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		try {
			// Besides setting CurrentState, the row's display values travel as intent extras to
			// BooksInfo; any failure here is swallowed and nothing opens.
			CurrentState.setR_Id(mDataSource.get(position).get("rid")
					.toString());
			CurrentState.setR_Title(mDataSource.get(position).get("titles")
					.toString());
			CurrentState.setR_Video_Id("-1");
			Intent mIntent = new Intent();

			mIntent.putExtra("titles", mDataSource.get(position).get("titles")
					.toString());
			mIntent.putExtra("author", mDataSource.get(position).get("author")
					.toString());
			mIntent.putExtra("pl_num", mDataSource.get(position).get("pl_num")
					.toString());
			mIntent.putExtra("pic_small",
					mDataSource.get(position).get("pic_small").toString());
			mIntent.putExtra("contents", mDataSource.get(position).get("contents")
					.toString());

			mIntent.setClass(mContext, BooksInfo.class);

			startActivity(mIntent);
		} catch (Exception e) {
		}
	}

	private BaseAdapter mBaseAdapter = new BaseAdapter() {

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// Row views are reused through the ViewHolder tag, and every field is rewritten on
			// each call, so nothing from a previous position remains.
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
			((TextView) mHolder.tag2).setText(mDataSource.get(position)
					.get("titles").toString());
			((TextView) mHolder.tag3).setText(mDataSource.get(position)
					.get("author").toString());
			((TextView) mHolder.tag4).setText(mDataSource.get(position)
					.get("pl_num").toString());
			Helper.loadImage(mContext, mDataSource.get(position)
					.get("pic_small").toString(), (ImageView) mHolder.tag1);
			return convertView;
		}

		public int getCount() {
			return mDataSource.size();
		}

		public Object getItem(int position) {
			return mDataSource.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

	};

	/**
	 * The worker thread writes this before posting message 1, and the handler reads it only after
	 * that message.
	 */
	String mResult;
	private void doSearch() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The query uses the trimmed text at the moment the thread runs; any
					// exception, network or otherwise, becomes message 2.
					mResult = Helper.httpGet(Helper.getSearchBook(c_id,
							mSearchText.getText().toString().trim()));
					mNotifyHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					mNotifyHandler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

}
