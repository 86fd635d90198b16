/*
 * Shows one question, whose fields come in the intent extras, as the list header, and pages its
 * replies below it into mDataSource. onLoadingData fetches a page on a worker thread starting at
 * the current row count and posts the rows, tagged with that offset, to mHandler. On the main
 * thread, mHandler appends them only if the list still ends at that offset, then refreshes
 * mBaseAdapter. Scrolling to the footer or tapping it loads the next page. Replying and collecting
 * run on threads that report to mToolHandler with codes 199, 200 or 300, and a successful reply
 * clears the list and reloads it from offset zero.
 */
package com.taltatec.book.tabhost2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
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
 * 学员提的问题详情界面
 */
public class StudentsInfo extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {

	/**
	 * Question id from the extras, used by page requests, the reply post and the collection
	 * request.
	 */
	private String wtx_id;
	private Context mContext;
	private LinearLayout no_internet;
	private TextView no_internet_text;
	private ImageView no_internet_read;
	private ProgressBar no_internet_img;
	private ListView mListView;
	/**
	 * Rows shown by mBaseAdapter; they are added and cleared only on the main thread, and the
	 * list's size is the offset for the next page request.
	 */
	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();
	/**
	 * Written by the loader thread just before it posts; false makes getView show the empty-state
	 * layout (tag7) instead of reply fields.
	 */
	private boolean isThereData = false;
	private int mListViewLastIndex = 0;
	private TextView toMoreTextView;
	private String mShareText;
	Bundle mBundle;
	Dialog mReplyDialog;
	Button mReply_btn;
	EditText mReply_text;
	private InputMethodManager im;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.students_info);
		mContext = this;
		im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mBundle = getIntent().getExtras();
		initFun();
	}

	/**
	 * 初始化
	 */
	private void initFun() {
		try {
			((TextView) findViewById(R.id.mTitle_Text)).setText("问题信息");
			// A missing extra makes getString return null, so toString throws here or below and
			// the catch shows the load-failure toast.
			mShareText=mBundle.getString("biaoti").toString()+"\n"+mBundle.getString("neirong").toString();
			wtx_id = mBundle.getString("wtx_id").toString().trim();
			mListView = (ListView) findViewById(R.id.mListView);
			no_internet = (LinearLayout) findViewById(R.id.no_internet);
			no_internet_read = (ImageView) findViewById(R.id.no_internet_read);
			no_internet_text = (TextView) findViewById(R.id.no_internet_text);
			no_internet_img = (ProgressBar) findViewById(R.id.no_internet_img);
			// The header holds the question itself; its avatar click records the asker's c_id
			// through CurrentState.setTarget_Id.
			View thView = getLayoutInflater().inflate(R.layout.students_info_header, null);
			((TextView) thView.findViewById(R.id.tag2)).setText(mBundle.getString("C_userid").toString());
			((TextView) thView.findViewById(R.id.tag3)).setText(mBundle.getString("shijian").toString());
			((TextView) thView.findViewById(R.id.tag4)).setText(mBundle.getString("biaoti").toString());
			((TextView) thView.findViewById(R.id.tag5)).setText(mBundle.getString("neirong").toString());
			Helper.loadHead(mContext, mBundle.getString("pic_small").toString(), thView.findViewById(R.id.tag1));
			thView.findViewById(R.id.tag1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					CurrentState.setTarget_Id(mContext, mBundle.get("c_id").toString().trim());
				}
			});
			// Header and footer are added before setAdapter, which older Android versions require.
			mListView.addHeaderView(thView);
			createFooterView();
			mListView.setAdapter(mBaseAdapter);
			mListView.setOnScrollListener(this);
			// true marks a first load, so a failed request still yields one placeholder row rather
			// than an empty list.
			onLoadingData(true);
		} catch (Exception e) {
			Helper.toash(mContext, "加载失败，请重试");
		}
	}

	/**
	 * 创建Footer
	 */
	private void createFooterView() {
		View footerView = LayoutInflater.from(mContext).inflate(R.layout.pull_to_refresh, null);
		toMoreTextView = (TextView) footerView.findViewById(R.id.tag17);
		toMoreTextView.setOnClickListener(this);
		mListView.addFooterView(footerView);
	}

	/**
	 * 滚动监听
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// List positions are header at 0, rows 1..n and footer at n+1, so this is the last visible
		// position minus one more. With 10 rows, first 5 and count 7, the footer at 11 is visible
		// and the value is 10, which equals mDataSource.size().
		mListViewLastIndex = firstVisibleItem + visibleItemCount - 2;
	}

	/**
	 * 滚动检查最后一条是否滚到底部
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// More rows load only when scrolling stops with the footer in view.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& mListViewLastIndex == mDataSource.size())
			toLoadMore();
	}

	/**
	 * 查看更多数据
	 */
	public void toLoadMore() {
		// Helper.isLoadMore decides from the footer text and current rows whether another page may
		// be requested.
		if (Helper.isLoadMore(toMoreTextView, mDataSource)) {
			toMoreTextView.setText("正在加载数据，请稍后...");
			onLoadingData(false);
		}
	}

	/**
	 * Handler消息处理
	 */
	private Handler mHandler = new Handler() {
		// what 1 carries rows in obj and their request offset in arg1; what 99 means a later page
		// failed.
		public void handleMessage(Message msg) {
			// Rows asked from an offset the list no longer ends at (a reload cleared it meanwhile)
			// are left out.
			if (msg.what == 1 && msg.arg1 != mDataSource.size())
				return;
			// Network state is checked on arrival; when offline, the retry panel is shown and any
			// rows in the message are dropped.
			if (!Helper.isOpenNetwork(mContext)) {
				no_internet.setVisibility(View.VISIBLE);
				no_internet_text.setVisibility(View.GONE);
				no_internet_img.setVisibility(View.GONE);
				no_internet_read.setVisibility(View.VISIBLE);
				findViewById(R.id.tag1).setVisibility(View.GONE);
				Helper.noInternet(mContext);
			} else {
				if (msg.what == 1) {
					// obj is the ArrayList built in onLoadingData, hence the unchecked cast.
					mDataSource.addAll((ArrayList<Map<String, Object>>) msg.obj);
					toMoreTextView.setText("上拉加载更多");
					findViewById(R.id.tag1).setVisibility(View.VISIBLE);
					no_internet.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					mBaseAdapter.notifyDataSetChanged();
				} else {
					// Reached for code 99, so the footer reports the end of the list.
					toMoreTextView.setText("没有更多数据");
				}
			}
		}
	};

	/**
	 * Positions given to this adapter are data indexes, since ListView subtracts the header
	 * itself.
	 */
	final private BaseAdapter mBaseAdapter = new BaseAdapter() {

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				convertView = Helper.findView(mContext, R.layout.students_info_item);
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

			// isThereData applies to every row; when false, the only row is the placeholder map,
			// which has none of these keys, so no fields are read.
			if (isThereData == true) {
				mHolder.tag6.setVisibility(View.VISIBLE);
				mHolder.tag7.setVisibility(View.GONE);

				((TextView) mHolder.tag2).setText(mDataSource.get(position).get("C_userid").toString());
				((TextView) mHolder.tag3).setText(mDataSource.get(position).get("lc_num").toString());
				((TextView) mHolder.tag4).setText(mDataSource.get(position).get("shijian").toString());
				((TextView) mHolder.tag5).setText(mDataSource.get(position).get("neirong").toString());
				Helper.loadHead(mContext, mDataSource.get(position).get("pic_small").toString(), mHolder.tag1);
			} else {
				mHolder.tag7.setVisibility(View.VISIBLE);
				mHolder.tag6.setVisibility(View.GONE);
				toMoreTextView.setText("没有更多数据");
			}
			// Re-attached on every bind so the click uses the position the recycled view now
			// shows.
			mHolder.tag1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					CurrentState.setTarget_Id(mContext, mDataSource.get(position).get("c_id").toString());
				}
			});
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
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
	 * 加载数据
	 * @param type
	 */
	private void onLoadingData(final boolean type) {
		// The offset is taken here and handed back with the rows.
		final int offset = mDataSource.size();
		// Request and parsing run off the main thread, and mDataSource is not touched here, only
		// read through offset.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Rows are collected here and handed to the main thread, which adds them and tells
				// the list.
				ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				try {
					// Request is built from the question id and the current user's id, and the
					// page starts at offset.
					String json = Helper.httpGetPage(Helper.getWenti_xq_dg(wtx_id,
							CurrentState.getC_Id(mContext)), offset);
					JSONArray jsonArray = Helper.VerifyJSONArray(json, "wenti_xq_jg", "items");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						mMap.put("wtx_id", jsonObject.get("wtx_id"));
						mMap.put("wenti_lx", jsonObject.get("wenti_lx"));
						mMap.put("zhuti_id", jsonObject.get("zhuti_id"));
						mMap.put("biaoti", jsonObject.get("biaoti"));
						mMap.put("neirong", jsonObject.get("neirong"));
						mMap.put("shijian", Helper.dataFormat(jsonObject.get("shijian")));
						mMap.put("pic_small", Helper.getHead(jsonObject.get("pic_small").toString().trim()));
						mMap.put("c_id", jsonObject.get("c_id"));
						mMap.put("C_userid", jsonObject.get("C_userid"));
						mMap.put("yonghu_lx", jsonObject.get("yonghu_lx"));
						// Floor number counts from the whole list: with offset 20, the third row
						// of this page (rows.size() 2) becomes 第23楼.
						mMap.put("lc_num", ("第" + (offset + rows.size() + 1)) + "楼");
						rows.add(mMap);
					}
					isThereData = true;
					mHandler.obtainMessage(1, offset, 0, rows).sendToTarget();
				} catch (Exception e) {
					// Any exception, including an empty or malformed reply, lands here. A first
					// load posts a single key-less placeholder row with isThereData false; a later
					// page posts 99 so the footer says no more data.
					if (type == true) {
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
		switch (v.getId()) {
			case R.id.mTitle_back:
				finish();
				break;
			// Retry starts over: the list is emptied and refreshed before the reload, so a page
			// still in flight for an old offset is rejected by mHandler.
			case R.id.no_internet_read:
				mDataSource.clear();
				mBaseAdapter.notifyDataSetChanged();
				onLoadingData(true);
				break;
			case R.id.main_replay_send:
				mReply();
				break;
			case R.id.main_replay_collection:
				// Collecting needs a logged-in user.
				if (CurrentState.isWhetherLogin() == false) {
					Helper.mToast(getApplicationContext(), "您还没有登录,无法添加到我的收藏");
				} else {
					mCollection();
				}
				break;
			case R.id.main_replay_share:
				Helper.showShare(mContext, mShareText);
				break;
			case R.id.tag17:
				toLoadMore();
				break;
			default:
				break;
		}
	}

	/**
	 * 收藏
	 */
	private void mCollection() {
		// The progress dialog opened here is closed by Helper.cancel in mToolHandler, whichever
		// code arrives.
		Helper.mDialog(mContext, "正在收藏,请稍后...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Success posts 300; a network error or a reply failing Helper.VerifyData
					// posts 199.
					String json = Helper.httpGet(Helper.getCollection("add", CurrentState.getC_Id(), wtx_id, "t_wentx_sc"));
					Helper.VerifyData(json, "wh_jg");
					mToolHandler.obtainMessage(300).sendToTarget();
				} catch (Exception e) {
					mToolHandler.obtainMessage(199).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * 回复
	 */
	private void mReply() {
		if (CurrentState.isWhetherLogin() == false) {
			Helper.mToast(getApplicationContext(), "您还没有登录,无法发表评论");
		} else {
			// The dialog is built once and reused, keeping any text left in mReply_text.
			if (mReplyDialog != null) {
				mReplyDialog.show();
			} else {
				View mChooseView = LayoutInflater.from(this)
						.inflate(R.layout.reply, null);
				mReplyDialog = new Dialog(this, R.style.choose_dialog);
				mReplyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mReplyDialog.setContentView(mChooseView);
				mReplyDialog.setCanceledOnTouchOutside(true);
				mReplyDialog.setCancelable(true);
				Window dialogWindow = mReplyDialog.getWindow();
				WindowManager.LayoutParams p = dialogWindow.getAttributes();
				dialogWindow.setGravity(Gravity.CENTER);
				// Stretches the dialog to the display width.
				p.width = getWindowManager().getDefaultDisplay().getWidth();
				dialogWindow.setAttributes(p);
				mReply_text = (EditText) mChooseView.findViewById(R.id.reply_text);
				mReply_btn = (Button) mChooseView.findViewById(R.id.reply_btn);
				mReplyDialog.setContentView(mChooseView);
				mReplyDialog.show();
				mReplyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Hides the keyboard opened for the reply box.
						im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				});
				mReply_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Blank or whitespace-only replies are refused before any request.
						if (mReply_text.getText().toString().trim().length() <= 0) {
							Helper.mToast(mContext, "评论内容不能为空");
						} else {
							Helper.mDialog(mContext, "请稍后...");
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// Only the reply text is URL-encoded, so characters such
										// as & or = in it cannot split the form fields.
										String param = String.format("wtx_id=%s&c_id=%s&neirong=%s"
												, wtx_id, CurrentState.getC_Id(),
												URLEncoder.encode(mReply_text.getText().toString().trim()));
										Helper.VerifyData(HttpUtils.doPost(
												Helper.getWenti_hf(), param), "wenti_hf_add_jg");
										// 200 makes mToolHandler close the dialog and reload the
										// replies.
										mToolHandler.obtainMessage(200).sendToTarget();
									} catch (Exception e) {
										mToolHandler.obtainMessage(199).sendToTarget();
									}
								}
							}).start();
						}
					}
				});
			}
		}
	}

	/**
	 * Handler消息处理
	 */
	final Handler mToolHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// Runs for every code, closing the progress dialog opened before the request.
				Helper.cancel();
				if (msg.what == 199) {
					Helper.mToast(mContext, "服务器忙，请稍后重试");
				}
				if (msg.what == 200) {
					Helper.mToast(mContext, "回复成功");
					// Cancelling fires the dialog's onCancel listener, which hides the keyboard;
					// the list is then cleared and reloaded from offset zero to show the new
					// reply.
					mReplyDialog.cancel();
					mReply_text.setText("");
					try {
						mDataSource.clear();
						mBaseAdapter.notifyDataSetChanged();
						onLoadingData(true);
					} catch (Exception e) {
					}
					im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				if (msg.what == 300) {
					Helper.mToast(mContext, "收藏成功");
				}
			} catch (Exception e) {
			}
		}
	};
}
