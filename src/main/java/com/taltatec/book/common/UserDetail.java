/*
 * Shows one target user's profile header and a paged list of that user's works, with a button to
 * follow or unfollow them. onCreate calls initFun, which wires the header, footer, adapter and
 * listeners and then starts the first load. Each load runs on a worker thread and requests the
 * page at offset mDataSource.size(). It builds row maps and posts them to mHandler, which appends
 * them on the main thread and refreshes the header; a failed request instead posts a message that
 * shows the retry panel. Scrolling to the end of the list starts the next page. The follow button
 * works through mFocus, which has its own thread and handler.
 */
package com.taltatec.book.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.taltatec.book.extend.ViewHolder;
import com.taltatec.book.tabhost4.WorksInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDetail extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {

	private Context mContext;
	private ListView mListView;
	private Intent mIntent;
	private TextView toMoreTextView;
	private LinearLayout no_internet;
	private ImageView no_internet_read;
	private TextView no_internet_text;
	private ProgressBar no_internet_img;
	/**
	 * Each row map has "item_type" "0" for the single empty-result placeholder or "1" for a work;
	 * list positions are one higher than indexes here because of the header view.
	 */
	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();
	/**
	 * Cleared when a later page fails to parse while rows exist, or when a request fails; set
	 * again by a retry, and checked by the handler to show the end-of-data text.
	 */
	boolean isMoreData = true;
	private int mListViewLastIndex = 0;
	/**
	 * Scratch fields written by the loading thread for each parsed item.
	 */
	private JSONObject jsonObject;
	private Map<String, Object> mMap;
	/**
	 * Message 9 means a load failed and message 10 carries a page of rows; the two checks are
	 * separate, so a message 10 always ends by hiding the panel and showing the list.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// 判断网络
			if (!Helper.isOpenNetwork(mContext) || msg.what == 9) {
				// The panel shows either when there is no network or when loading failed.
				no_internet.setVisibility(View.VISIBLE);
				no_internet_text.setVisibility(View.GONE);
				no_internet_img.setVisibility(View.GONE);
				no_internet_read.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				Helper.noInternet(mContext);
			}
			// The header is rewritten on every page from grxxObject, which is only parsed once,
			// and from isgz, which each response refreshes.
			if (msg.what == 10) {
				mDataSource.addAll((ArrayList<Map<String, Object>>) msg.obj);
				toMoreTextView.setText("上拉加载更多");
				try {
					tag2.setText(Helper.getField(grxxObject
							.getString("c_userid")));
					tag3.setText(Helper.getField(grxxObject
							.getString("c_sex"), "保密"));
					Helper.loadHead(mContext, Helper.getHead(Helper
							.getField(grxxObject.getString("pic_small"))), tag1);
				} catch (Exception e) {
					Helper.log(e.getMessage());
				}

				// The button text doubles as follow state: onClick and mFocus compare against
				// these exact strings, so they must stay identical.
				if (isgz == 1) {
					tag4.setText("取消关注");
				} else {
					tag4.setText("关注Ta");
				}
				// 自己不能关注自己
				if (CurrentState.getTarget_Id().trim()
						.equals(CurrentState.getC_Id().trim())) {
					tag4.setVisibility(View.GONE);
				} else {
					tag4.setVisibility(View.VISIBLE);
				}
				no_internet.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mBaseAdapter.notifyDataSetChanged();
				if (!isMoreData) {
					toMoreTextView.setText("没有更多数据");
				}
			}
		}
	};
	View tag1;
	TextView tag2, tag3, tag4;
	JSONObject grxxObject = null;
	View headView;
	/**
	 * 1 when the current user already follows the target, else 0; set from each load response and
	 * by mFocus results.
	 */
	int isgz = 0;
	
	private BaseAdapter mBaseAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Placeholder rows are inflated anew each time and never take a ViewHolder. Work rows
			// reuse convertView through its tag, and a recycled placeholder (no tag) is not reused.
			if (mDataSource.get(position).get("item_type").toString().trim()
					.equals("0")) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.user_detail_no, null);
			} else {
				ViewHolder mHolder;
				if (convertView == null || convertView.getTag() == null) {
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

				// 加载小头像
				Helper.loadHead(mContext,
						mDataSource.get(position).get("pic_small").toString(),
						mHolder.tag1);
				
				// The work image is hidden for "0", an empty value or a single character;
				// otherwise the second comma-separated part is loaded, so "a,b" loads
				// getXinQing("b") while "abc" (one part) hides it.
				String pic_small_zp = Helper.getField(mDataSource.get(position).get("pic_small_zp"), "");
				if (pic_small_zp.equals("0") || pic_small_zp.equals("") || pic_small_zp.length() == 1) {
					mHolder.tag5.setVisibility(View.GONE);
				} else {
					String[] zp_list = pic_small_zp.split(",");
					if (zp_list.length >= 2) {
						mHolder.tag5.setVisibility(View.VISIBLE);
						Helper.loadImageForLargerCut(mContext, Helper.getXinQing(zp_list[1]), mHolder.tag5);
					} else {
						mHolder.tag5.setVisibility(View.GONE);
					}
				}
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; onItemClick uses the position, not the id.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_detail);
		mContext = this;
		initFun(getIntent().getExtras());
	}

	private void initFun(Bundle mBundle) {
		((TextView) findViewById(R.id.mTitle_Text)).setText("用户信息");
		mListView = (ListView) findViewById(R.id.mListView);
		no_internet = (LinearLayout) findViewById(R.id.no_internet);
		no_internet_read = (ImageView) findViewById(R.id.no_internet_read);
		no_internet_text = (TextView) findViewById(R.id.no_internet_text);
		no_internet_img = (ProgressBar) findViewById(R.id.no_internet_img);

		headView = getLayoutInflater().inflate(R.layout.user_detail_head, null);

		tag1 = headView.findViewById(R.id.tag1);
		tag2 = (TextView) headView.findViewById(R.id.tag2);
		tag3 = (TextView) headView.findViewById(R.id.tag3);
		tag4 = (TextView) headView.findViewById(R.id.tag4);

		tag4.setOnClickListener(this);

		mListView.addHeaderView(headView);
		createFooterView();
		mListView.setAdapter(mBaseAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		onLoadingData(true);
	}

	private void createFooterView() {
		View footerView = LayoutInflater.from(mContext).inflate(
				R.layout.pull_to_refresh, null);
		toMoreTextView = (TextView) footerView.findViewById(R.id.tag17);
		toMoreTextView.setOnClickListener(this);
		mListView.addFooterView(footerView);
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The 2 removes the header and footer from the visible count: with 10 rows the list holds
		// 12 items, so first 0 plus visible 12 gives 10, equal to mDataSource.size(), which lets
		// onScrollStateChanged load more once scrolling stops.
		mListViewLastIndex = (firstVisibleItem + visibleItemCount) - 2;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE
				&& mListViewLastIndex == mDataSource.size()) {
			toLoadMore();
		}
	}

	public void toLoadMore() {
		// Helper.isLoadMore decides from the footer text and rows whether another page may be
		// requested; the footer text then changes to the loading message before the request
		// starts.
		if (Helper.isLoadMore(toMoreTextView, mDataSource)) {
			toMoreTextView.setText("正在加载数据，请稍后...");
			onLoadingData(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header, and only type "1" rows open WorksInfo, each passing its fields
		// as strings.
		if (position != 0) {
			position = position - 1;
			// 跳转到指定界面
			if (mDataSource.get(position).get("item_type").toString().trim()
					.equals("1")) {
				mIntent = new Intent();
				mIntent.putExtra("szp_id", mDataSource.get(position)
						.get("szp_id").toString());

				mIntent.putExtra("C_userid", mDataSource.get(position)
						.get("C_userid").toString());

				mIntent.putExtra("shijian", mDataSource.get(position)
						.get("shijian").toString());

				mIntent.putExtra("neirong", mDataSource.get(position)
						.get("neirong").toString());

				mIntent.putExtra("biaoti", mDataSource.get(position)
						.get("biaoti").toString());

				mIntent.putExtra("pic_small", mDataSource.get(position)
						.get("pic_small").toString());

				mIntent.putExtra("pic_small_zp", mDataSource.get(position)
						.get("pic_small_zp").toString());

				mIntent.setClass(mContext, WorksInfo.class);
				startActivity(mIntent);
			}
		}
	}

	/**
	 * @param type
	 *            true:默认查询, false:加载查询.
	 */
	private void onLoadingData(final boolean type) {
		// The worker fills its own list and never touches mDataSource except to read its size for
		// the offset.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Rows are collected here and handed to the main thread, which adds them and tells
				// the list.
				ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				try {
					// The offset is the number of rows already held, so after a retry clears the
					// list the request starts at 0.
					String mResult = Helper.httpGetPage(Helper
							.getZuopin_grxx(CurrentState.getTarget_Id(),
									CurrentState.getC_Id()),
							mDataSource.size());
					// Header data is parsed only on the first response that reaches this line and
					// kept for later pages and retries.
					if (grxxObject == null) {
						grxxObject = Helper.VerifyJSONObject(mResult, "grxx_jg",
								"grxxitems");
					}
					isgz = (new JSONObject(mResult)).getInt("isgz");

					// A failure to read the works list is handled here rather than by the outer
					// catch, so message 10 is still sent and the header and follow state still
					// update.
					try {
						JSONArray array = Helper.VerifyJSONArray(mResult,
								"wenti_lb_jg", "items");

						for (int i = 0; i < array.length(); i++) {
							jsonObject = array.getJSONObject(i);
							mMap = new HashMap<String, Object>();
							mMap.put("item_type", "1");
							mMap.put("szp_id", jsonObject.get("szp_id"));
							mMap.put("biaoti", jsonObject.get("biaoti"));
							mMap.put("neirong", jsonObject.get("neirong"));
							mMap.put("shijian",
									Helper.dataFormat(jsonObject
											.get("shijian")));
							mMap.put("c_id", jsonObject.get("c_id"));
							mMap.put("C_userid", jsonObject.get("C_userid"));
							mMap.put("pic_small", Helper.getHead(jsonObject.get("pic_small").toString().trim()));
							mMap.put("pic_small_zp", Helper.getHead(jsonObject.get("pic_small_zp").toString().trim()));
							rows.add(mMap);
						}
					} catch (Exception e) {
						// On a first load a failure leaves one placeholder row; on a later page it
						// marks the end of data if rows are already shown.
						if (type) {
							rows.clear();
							mMap = new HashMap<String, Object>();
							mMap.put("item_type", "0");
							rows.add(mMap);
						} else {
							if (mDataSource.size() > 0) {
								isMoreData = false;
							}
						}
					}
					mHandler.obtainMessage(10, rows).sendToTarget();
				} catch (Exception e) {
					// A failed request or a missing "isgz" field ends paging and shows the retry
					// panel.
					isMoreData = false;
					mHandler.sendEmptyMessage(9);
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mTitle_back:
			finish();
			break;
		// Requires a network and a logged-in user; unfollowing asks for confirmation first, while
		// following starts at once.
		case R.id.tag4:
			// 判断当前网络
			if (!Helper.isOpenNetwork(mContext)) {
				Helper.noInternet(mContext);
				return;
			}
			// 判断用户是否登录
			if (CurrentState.isWhetherLogin()) {
				// 关注或者取消关注
				if (tag4.getText().toString().trim().equals("取消关注")) {
					new AlertDialog.Builder(mContext)
							.setTitle("系统提示")
							// 弹出的提示框的标题
							.setMessage("您确定要取消关注[ "+tag2.getText().toString().trim()+" ]吗?")
							// 弹出的提示框的信息
							.setPositiveButton("取消关注", new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									mFocus();
								}
							}).setNegativeButton("关闭",
									null).show();
				} else {
					mFocus();
				}
			} else {
				Helper.toash(mContext, "您还没有登录,无法关注该用户");
			}
			break;
		case R.id.no_internet_read:
			// Clearing first makes the next request start at offset 0 and makes a parse failure
			// count as a first load, which gives the placeholder row.
			mDataSource.clear();
			mBaseAdapter.notifyDataSetChanged();
			// A retry loads from the start, so paging is open again.
			isMoreData = true;
			onLoadingData(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows a progress dialog, then sends the follow or unfollow request on a worker thread; the
	 * handler closes the dialog and reports 1 (followed), 2 (unfollowed) or 10 (failed).
	 */
	private void mFocus(){
		Helper.mDialog(mContext, "处理中，请稍后...");
		final Handler mFocusHandler = new Handler() {
			// The label and isgz change only on success, so after a failure the button still
			// offers the same action.
			public void handleMessage(android.os.Message msg) {
				Helper.cancel();
				// 处理失败
				if (msg.what == 10) {
					Helper.toash(mContext, "关注失败，请重试");
				}
				// 关注成功
				if (msg.what == 1) {
					Helper.toash(mContext, "关注成功，你可以在我的朋友中给Ta发送消息啦!");
					tag4.setText("取消关注");
					isgz = 1;
				}
				if (msg.what == 2) {
					Helper.toash(mContext, "已取消关注");
					tag4.setText("关注Ta");
					isgz = 0;
				}
			}
		};
		// 开始请求数据
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The action is chosen from the button's current label, read on the worker
					// thread.
					if (tag4.getText().toString().trim().equals("关注Ta")) {
						Helper.VerifyData(Helper.httpGet(Helper
								.getHaoyou_tj_qr(CurrentState.getC_Id(),
										CurrentState.getTarget_Id())),
								"tianjiaqr_jg");
						// This runs only if the request and its check finished without throwing;
						// any exception sends 10 instead.
						mFocusHandler.sendEmptyMessage(1);
					} else {
						Helper.VerifyData(Helper.httpGet(Helper
								.getHaoyou_qx(CurrentState.getC_Id(),
										CurrentState.getTarget_Id())),
								"quxiao_jg");
						mFocusHandler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					mFocusHandler.sendEmptyMessage(10);
				}
			}
		}).start();
	}
}
