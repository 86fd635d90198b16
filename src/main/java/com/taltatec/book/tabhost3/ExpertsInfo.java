/*
 * Shows one item's detail: a header filled from the launching intent's extras, then a paged list
 * of replies. Each page is fetched on a background thread from an offset equal to the number of
 * rows already held. Worker threads post page results to mHandler, which appends rows and
 * refreshes mBaseAdapter, and post reply or collection results to mToolHandler. mDataSource is
 * changed only on the main thread. Scrolling to the footer or tapping it loads the next page; a
 * retry tap or a successful reply first clears mDataSource, so paging restarts from offset zero.
 */
package com.taltatec.book.tabhost3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.extend.ViewHolder;
import com.taltatec.sbw.utils.HttpUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the footer and other buttons, and as the list's scroll
 * listener that triggers paging.
 */
public class ExpertsInfo extends Activity implements OnClickListener, OnScrollListener {

	/**
	 * mShareText is the title and content joined by a newline and is passed to Helper.showShare;
	 * wzj_id goes into the page, reply and collection requests.
	 */
	private String mShareText, wzj_id;

	private Context mContext;

	private ListView mListView;

	private TextView toMoreTextView;

	/**
	 * Reply rows in display order; its size is both the adapter count and the offset of the next
	 * page request.
	 */
	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();

	/**
	 * False only after a failed first load, which makes every row render the empty-state view
	 * instead of reply content.
	 */
	private boolean isThereData = false;
	/**
	 * Adapter position of the last visible reply, computed in onScroll and compared with the row
	 * count.
	 */
	private int mListViewLastIndex = 0;

	Bundle mBundle;

	private LinearLayout no_internet;

	private ImageView no_internet_read;

	private TextView no_internet_text;

	private ProgressBar no_internet_img;

	private InputMethodManager im;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experts_info);
		mContext = this;
		im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The extras must hold every key read in initFun, because a missing one makes toString
		// throw and ends setup in its catch.
		mBundle = this.getIntent().getExtras();
		initFun();
	}

	private void initFun() {
		((TextView) this.findViewById(R.id.mTitle_Text)).setText("详细信息");
		try {
			mShareText = mBundle.getString("biaoti").toString() + "\n"
					+ mBundle.getString("neirong").toString();
			wzj_id = mBundle.getString("wzj_id").toString().trim();
			mListView = (ListView) this.findViewById(R.id.mListView);

			no_internet = (LinearLayout) this.findViewById(R.id.no_internet);
			no_internet_read = (ImageView) this
					.findViewById(R.id.no_internet_read);
			no_internet_text = (TextView) this
					.findViewById(R.id.no_internet_text);
			no_internet_img = (ProgressBar) this
					.findViewById(R.id.no_internet_img);

			View thView = getLayoutInflater().inflate(
					R.layout.experts_info_header, null);
			((TextView) thView.findViewById(R.id.tag2)).setText(mBundle
					.getString("C_userid").toString());
			((TextView) thView.findViewById(R.id.tag3)).setText(mBundle
					.getString("shijian").toString());
			((TextView) thView.findViewById(R.id.tag4)).setText(mBundle
					.getString("zj_xingming").toString());
			((TextView) thView.findViewById(R.id.tag5)).setText(mBundle
					.getString("biaoti").toString());
			((TextView) thView.findViewById(R.id.tag6)).setText(mBundle
					.getString("neirong").toString());
			Helper.loadHead(mContext, mBundle.getString("pic_small").toString(),
					thView.findViewById(R.id.tag1));
			thView.findViewById(R.id.tag1).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							CurrentState.setTarget_Id(mContext, mBundle.get(
									"c_id").toString().trim());
						}
					});
			// The header is added before setAdapter, as older ListView versions require; it takes
			// list position 0, which is why onScroll subtracts an extra item.
			mListView.addHeaderView(thView);
			createFooterView();
			mListView.setAdapter(mBaseAdapter);
			mListView.setOnScrollListener(this);
			// true marks the first load, so a failure yields the empty-state row instead of a "no
			// more data" footer.
			onLoadingData(true);
		} catch (Exception e) {
			// Any exception during setup lands here, including a missing extra; views already set
			// up stay as they are.
			Helper.toash(mContext, "登录已过期，请重新登录");
		}
	}

	private void createFooterView() {
		View footerView = LayoutInflater.from(mContext).inflate(
				R.layout.pull_to_refresh, null);
		toMoreTextView = (TextView) footerView.findViewById(R.id.tag17);
		toMoreTextView.setOnClickListener(this);
		mListView.addFooterView(footerView);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The header and the footer both count, so with 10 rows (12 items) the footer is the
		// bottom visible item when first plus visible equals 12, giving 10.
		mListViewLastIndex = firstVisibleItem + visibleItemCount - 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads only once scrolling stops with the footer at the bottom; with 10 rows this fires
		// when mListViewLastIndex reaches 10.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& mListViewLastIndex == mDataSource.size()) {
			toLoadMore();
		}
	}

	public void toLoadMore() {
		// Whether another page is requested is left to Helper.isLoadMore, given the footer and the
		// current rows.
		if (Helper.isLoadMore(toMoreTextView, mDataSource)) {
			toMoreTextView.setText("正在加载数据，请稍后...");
			onLoadingData(false);
		}
	}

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
					// The page URL is built from wzj_id and the user's id and paged by offset; any
					// exception from the request or from VerifyJSONArray goes to the catch.
					JSONArray array = Helper.VerifyJSONArray(Helper
							.httpGetPage(
									Helper.getWenti_xq_zj_dg(wzj_id,
											CurrentState.getC_Id(mContext)),
									offset), "wenti_xq_jg", "items");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						mMap.put("wzj_id", jsonObject.get("wzj_id"));
						mMap.put("zhuti_id", jsonObject.get("zhuti_id"));
						mMap.put("biaoti", jsonObject.get("biaoti"));
						mMap.put("neirong", jsonObject.get("neirong"));
						mMap.put("shijian",
								Helper.dataFormat(jsonObject.get("shijian")));
						mMap.put("pic_small",Helper.getHead(jsonObject.get("pic_small")
								.toString().trim()));
						mMap.put("c_id", jsonObject.get("c_id"));
						mMap.put("C_userid", jsonObject.get("C_userid"));
						mMap.put("zj_id", jsonObject.get("zj_id"));
						mMap.put("zj_xingming", jsonObject.get("zj_xingming"));
						mMap.put("yonghu_lx", jsonObject.get("yonghu_lx"));
						// The floor label counts from the page offset, so with offset 10 the first
						// row becomes 第11楼 and the third 第13楼.
						mMap.put("lc_num", "第" + (offset + rows.size() + 1)
								+ "楼");
						rows.add(mMap);
					}
					// Set before posting, so getView sees the new value when the handler refreshes
					// the list.
					isThereData = true;
					// arg1 carries the offset so mHandler can drop this page if the list was
					// cleared in the meantime.
					mHandler.obtainMessage(1, offset, 0, rows).sendToTarget();
				} catch (Exception e) {
					// On the first load, a single placeholder row gives the adapter one item to
					// render as the empty view. On a later page, the rows already shown stay and
					// message 99 only changes the footer text.
					if (type) {
						Map<String, Object> mMap = new HashMap<String, Object>();
						mMap.put("row1", "row1");
						rows.add(mMap);
						isThereData = false;
						mHandler.obtainMessage(1, offset, 0, rows).sendToTarget();
					} else {
						isThereData = true;
						mHandler.sendEmptyMessage(99);
					}
				}
			}
		}).start();

	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id: back closes the screen, the reply-bar buttons reply, collect or
		// share, the retry image reloads from scratch, and the footer asks for the next page.
		switch (v.getId()) {
		case R.id.mTitle_back:
			finish();
			break;
		case R.id.main_replay_send:
			mReply();
			break;
		case R.id.main_replay_collection:
			if(!CurrentState.isWhetherLogin()){
				Helper.mToast(getApplicationContext(), "您还没有登录,无法添加到我的收藏");
				return;
			}
			mCollection();
			break;
		case R.id.main_replay_share:
			Helper.showShare(mContext, mShareText);
			break;
		case R.id.no_internet_read:
			// Clearing first makes the next offset 0, so paging restarts and any older page that
			// posts later is dropped by mHandler.
			mDataSource.clear();
			mBaseAdapter.notifyDataSetChanged();
			onLoadingData(true);
			break;
		case R.id.tag17:
			toLoadMore();
			break;
		}

	}

	private void mCollection() {
		// mToolHandler calls Helper.cancel before acting on either result code: 300 on success, or
		// 199 on any exception.
		Helper.mDialog(mContext, "正在收藏,请稍后...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Helper.VerifyData(Helper.httpGet(Helper.getCollection(
							"add", CurrentState.getC_Id(), wzj_id,
							"t_laoshi_sc")), "wh_jg");
					mToolHandler.obtainMessage(300).sendToTarget();
				} catch (Exception e) {
					mToolHandler.obtainMessage(199).sendToTarget();
				}

			}
		}).start();
	}

	/**
	 * Replying requires a logged-in user. The dialog is built once and reused, so later calls only
	 * show it again with whatever text remains in the field.
	 */
	private void mReply() {
		if(!CurrentState.isWhetherLogin()){
			Helper.mToast(getApplicationContext(), "您还没有登录,无法发表评论");
			return;
		}
		if (mReplyDialog != null) {
			mReplyDialog.show();
		} else {
			View mChooseView = LayoutInflater.from(this).inflate(R.layout.reply,
					null);
			mReplyDialog = new Dialog(this, R.style.choose_dialog);
			// 去掉Dialog的标题
			mReplyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mReplyDialog.setContentView(mChooseView);
			mReplyDialog.setCanceledOnTouchOutside(true);
			mReplyDialog.setCancelable(true);
			Window dialogWindow = mReplyDialog.getWindow();
			WindowManager.LayoutParams p = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.CENTER);
			// Stretches the dialog to the full display width.
			p.width = this.getWindowManager().getDefaultDisplay().getWidth();
			dialogWindow.setAttributes(p);
			// 初始化控件
			mReply_text = (EditText) mChooseView.findViewById(R.id.reply_text);
			mReply_btn = (Button) mChooseView.findViewById(R.id.reply_btn);
			mReplyDialog.setContentView(mChooseView);
			mReplyDialog.show();
			// Cancelling the dialog, including by touching outside it, hides the soft keyboard.
			mReplyDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});
			mReply_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Blank or whitespace-only text is refused with a toast, and nothing is sent.
					if (mReply_text.getText().toString().trim().length() > 0) {
						Helper.mDialog(mContext, "请稍后...");
						new Thread(new Runnable() {
							@SuppressWarnings("static-access")
							@Override
							public void run() {
								try {
									// Only the content is URL-encoded for the form body; wzj_id
									// and the user id are inserted as they are.
									String param = String.format(
											"wzj_id=%s&c_id=%s&neirong=%s",
											wzj_id, CurrentState.getC_Id(),
											URLEncoder
													.encode(mReply_text
															.getText()
															.toString().trim()));
									Helper.VerifyData(HttpUtils.doPost(
											Helper.getWenti_zj_hf(), param),
											"wenti_hf_add_jg");
									mToolHandler.obtainMessage(200)
											.sendToTarget();
								} catch (Exception e) {
									mToolHandler.obtainMessage(199)
											.sendToTarget();
								}
							}
						}).start();
					} else {
						Helper.mToast(mContext, "评论内容不能为空");
					}
				}
			});
		}
	}

	Dialog mReplyDialog;
	EditText mReply_text;
	Button mReply_btn;

	/**
	 * Result codes from the reply and collection workers: 199 for failure, 200 for a posted reply,
	 * 300 for a collected item. Helper.cancel and hiding the keyboard run for every code, and the
	 * outer catch discards any exception.
	 */
	final Handler mToolHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				Helper.cancel();
				if (msg.what == 199) {
					Helper.mToast(mContext, "服务器忙，请稍后重试");
				}
				if (msg.what == 200) {
					Helper.mToast(mContext, "回复成功");
					mReplyDialog.cancel();
					mReply_text.setText("");
					// After a reply, the list is cleared and reloaded from offset 0, so the new
					// reply shows up in the fetched pages.
					try {
						mDataSource.clear();
						mBaseAdapter.notifyDataSetChanged();
						onLoadingData(true);
					} catch (Exception e) {

					}
				}
				if (msg.what == 300) {
					Helper.mToast(mContext, "收藏成功");
				}
				im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
			}
		}
	};

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Rows asked from an offset the list no longer ends at (a reload cleared it meanwhile)
			// are left out.
			if (msg.what == 1 && msg.arg1 != mDataSource.size())
				return;
			// Without a network connection, the retry panel replaces the header avatar and the
			// message is otherwise ignored, whether it carried rows or was 99; the retry button
			// then reloads from scratch.
			if (!Helper.isOpenNetwork(mContext)) {
				no_internet.setVisibility(View.VISIBLE);
				no_internet_text.setVisibility(View.GONE);
				no_internet_img.setVisibility(View.GONE);
				no_internet_read.setVisibility(View.VISIBLE);
				findViewById(R.id.tag1).setVisibility(View.GONE);
				Helper.noInternet(mContext);
			} else {
				if (msg.what == 1) {
					// msg.obj is the list built on the worker thread; appending it here keeps
					// every change to mDataSource on the main thread.
					mDataSource.addAll((ArrayList<Map<String, Object>>) msg.obj);
					toMoreTextView.setText("上拉加载更多");
					findViewById(R.id.tag1).setVisibility(View.VISIBLE);
					no_internet.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					mBaseAdapter.notifyDataSetChanged();
				} else {
					// Reached by message 99, sent when a later page fails.
					toMoreTextView.setText("没有更多数据");
				}
			}
		}
	};

	/**
	 * position counts replies only, because ListView wraps this adapter and offsets past the
	 * header, so mDataSource.get(position) lines up.
	 */
	private BaseAdapter mBaseAdapter = new BaseAdapter() {

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				convertView = Helper
						.findView(mContext, R.layout.students_info_item);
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

			// One flag governs all rows: after a failed first load, the single placeholder row
			// takes the else branch and its content view is hidden.
			if (isThereData) {
				mHolder.tag6.setVisibility(View.VISIBLE);
				mHolder.tag7.setVisibility(View.GONE);
				((TextView) mHolder.tag2).setText(mDataSource.get(position)
						.get("C_userid").toString());
				((TextView) mHolder.tag3).setText(mDataSource.get(position)
						.get("lc_num").toString());
				((TextView) mHolder.tag4).setText(mDataSource.get(position)
						.get("shijian").toString());
				((TextView) mHolder.tag5).setText(mDataSource.get(position)
						.get("neirong").toString());
				Helper.loadHead(mContext, mDataSource.get(position)
						.get("pic_small").toString(), mHolder.tag1);
			} else {
				mHolder.tag7.setVisibility(View.VISIBLE);
				mHolder.tag6.setVisibility(View.GONE);
				toMoreTextView.setText("没有更多数据");
			}
			// The listener is rebuilt on every bind, so a recycled view uses the c_id of its
			// current position.
			mHolder.tag1.setOnClickListener(new OnClickListener() {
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
			// Every row returns id 0; nothing in this class reads item ids.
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

}
