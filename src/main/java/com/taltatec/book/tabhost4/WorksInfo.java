/*
 * Shows one work, passed in through the intent extras, as the list header, with its replies below
 * it, loaded page by page. Each page is fetched on a new background thread from offset
 * mDataSource.size() and returned to the main thread through mHandler, which appends the rows and
 * refreshes mBaseAdapter. The footer text doubles as the loading state. Collect and reply requests
 * also run on their own threads and report codes 199, 200 or 300 to mToolHandler. A successful
 * reply clears the list and reloads it from offset 0.
 */
package com.taltatec.book.tabhost4;

import android.annotation.SuppressLint;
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

//作品
public class WorksInfo extends Activity implements View.OnClickListener,
		AbsListView.OnScrollListener {
	private String szp_id;// 作品id
	private Context mContext;// 上下文
	// 数据
	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();// 列表数据源
	/**
	 * Written by the loader thread: true after a page parses or after a later page fails, false
	 * only when a first load or reload fails. getView uses it to choose between reply rows and the
	 * empty-state view.
	 */
	private boolean isThereData = false;// 是否有数据
	/**
	 * Set by onScroll so that it equals mDataSource.size() exactly when the footer is the last
	 * visible list item.
	 */
	private int mListViewLastIndex = 0;// 最后一条
	private String mShareText;// 分享文字信息
	/**
	 * Stays null when the work has no usable picture, and is then passed to Helper.showShare as
	 * null.
	 */
	private String mShareImage;// 分享图片URL
	private InputMethodManager im;// 输入法API

	// 界面
	private ListView mListView;// 列表
	private TextView toMoreTextView;// 到更多按钮
	private LinearLayout no_internet;// 断网
	private ProgressBar no_internet_img;// 进度条
	private ImageView no_internet_read;// 重新加载按钮
	private TextView no_internet_text;// 错误提示

	/**
	 * Created on the first reply tap and reused after that, so its text field and listeners
	 * persist.
	 */
	Dialog mReplyDialog;// 回复dialog
	EditText mReply_text;// 回复框
	Button mReply_btn;// 回复按键

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.works_info);
		mContext = WorksInfo.this;
		im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The extras must carry neirong, szp_id, C_userid, shijian and pic_small, because initFun
		// calls toString() on each of them.
		initFun(getIntent().getExtras());
	}

	// 入口
	private void initFun(Bundle mBundle) {
		mShareText = mBundle.getString("neirong").toString();
		((TextView) this.findViewById(R.id.mTitle_Text)).setText("作品信息");
		// 获取作品id
		szp_id = mBundle.getString("szp_id").toString().trim();
		// 获取控件
		mListView = (ListView) findViewById(R.id.mListView);
		no_internet = (LinearLayout) findViewById(R.id.no_internet);
		no_internet_read = (ImageView) findViewById(R.id.no_internet_read);
		no_internet_text = (TextView) findViewById(R.id.no_internet_text);
		no_internet_img = (ProgressBar) findViewById(R.id.no_internet_img);
		// 作品信息
		View thView = getLayoutInflater().inflate(R.layout.works_item, null);
		((TextView) thView.findViewById(R.id.tag2)).setText(mBundle.getString(
				"C_userid").toString());
		((TextView) thView.findViewById(R.id.tag3)).setText(mBundle.getString(
				"shijian").toString());
		((TextView) thView.findViewById(R.id.tag4)).setText(mBundle.getString(
				"neirong").toString());
		Helper.loadHead(mContext, mBundle.getString("pic_small").toString(),
				thView.findViewById(R.id.tag1)); // 加载头像
		String pic_small_zp = mBundle.getString("pic_small_zp");
		// Empty strings, "0" and any single-character value hide the picture. Otherwise the value
		// is split on commas, and only its second entry is used: for "a,b" the image comes from
		// Helper.getXinQing("b").
		if (!pic_small_zp.equals("") && !pic_small_zp.equals("0")
				&& pic_small_zp.length() != 1) {
			String[] zp_list = pic_small_zp.split(",");
			if (zp_list.length >= 2) {
				thView.findViewById(R.id.tag5).setVisibility(View.VISIBLE); // 显示图片控制
				mShareImage = Helper.getXinQing(zp_list[1]);
				Helper.loadImageForLargerCut(mContext, mShareImage,
						thView.findViewById(R.id.tag5)); // 加载图片
			} else {
				thView.findViewById(R.id.tag5).setVisibility(View.GONE); // 隐藏图片控制
			}
		} else {
			thView.findViewById(R.id.tag5).setVisibility(View.GONE); // 隐藏图片控制
		}
		// The header is added before setAdapter, which older platform versions require.
		mListView.addHeaderView(thView);
		// 回复适配器
		mListView.setAdapter(mBaseAdapter);
		// 列表监听
		mListView.setOnScrollListener(this);
		// 创建到更多控制
		createFooterView();
		// 获取数据
		onLoadingData(true);
	}

	// 列表到更多按钮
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
		// The header takes list position 0 and the footer follows the data rows. With 10 rows, the
		// footer sits at position 11. If firstVisibleItem is 5 and visibleItemCount is 7, the
		// result is 5+7-2 = 10, which matches the size and allows a load.
		mListViewLastIndex = firstVisibleItem + visibleItemCount - 2;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loading is tried only once scrolling stops with the footer in view. Helper.isLoadMore
		// then decides whether a request is actually sent.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& mListViewLastIndex == mDataSource.size()) {
			toLoadMore(); // 加载更多
		}

	}

	// 加载更多
	public void toLoadMore() {
		// 5条数据以上 && 每读取10条更新一次, and not while a page is still loading
		if (Helper.isLoadMore(toMoreTextView, mDataSource)) {
			toMoreTextView.setText("正在加载数据，请稍后...");
			onLoadingData(false);
		}
	}

	// 数据处理
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Rows asked from an offset the list no longer ends at (a reload cleared it meanwhile)
			// are left out.
			if (msg.what == 1 && msg.arg1 != mDataSource.size())
				return;
			// The network check runs before the rows are used, so a page that arrives while the
			// device is offline is dropped and the retry view is shown instead.
			if (!Helper.isOpenNetwork(mContext)) {
				// 无网络处理
				no_internet.setVisibility(View.VISIBLE);
				no_internet_text.setVisibility(View.GONE);
				no_internet_img.setVisibility(View.GONE);
				no_internet_read.setVisibility(View.VISIBLE);
				findViewById(R.id.tag1).setVisibility(View.GONE);
				Helper.noInternet(mContext);
			} else {
				if (msg.what == 1) {
					// msg.obj is the ArrayList built in onLoadingData. On a failed first load it
					// holds one placeholder row.
					mDataSource.addAll((ArrayList<Map<String, Object>>) msg.obj);
					toMoreTextView.setText("上拉加载更多");
					// 有网络处理
					findViewById(R.id.tag1).setVisibility(View.VISIBLE);
					no_internet.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					// 装载数据
					mBaseAdapter.notifyDataSetChanged();
				} else {
					// Any code other than 1 (the loader sends 99) only marks the footer. The rows
					// already shown are kept.
					toMoreTextView.setText("没有更多数据");
				}
			}
		};
	};

	// 适配器
	private BaseAdapter mBaseAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				// The position excludes the header, so it indexes mDataSource directly.
				convertView = Helper.findView(mContext, R.layout.students_info_item);
				// 声明辅助类
				mHolder = new ViewHolder();
				// 控件只需要加载一次在缓存中
				mHolder.tag6 = convertView.findViewById(R.id.tag6);
				mHolder.tag7 = convertView.findViewById(R.id.tag7);
				mHolder.tag1 = convertView.findViewById(R.id.tag1);
				mHolder.tag2 = convertView.findViewById(R.id.tag2);
				mHolder.tag3 = convertView.findViewById(R.id.tag3);
				mHolder.tag4 = convertView.findViewById(R.id.tag4);
				mHolder.tag5 = convertView.findViewById(R.id.tag5);
				// set及holder
				convertView.setTag(mHolder);
			} else {
				// get
				mHolder = (ViewHolder) convertView.getTag();
			}
			// tag6 holds the reply fields and tag7 holds the empty-state view.
			if (isThereData) {
				mHolder.tag6.setVisibility(View.VISIBLE);
				mHolder.tag7.setVisibility(View.GONE);
				// 显示数据
				((TextView) mHolder.tag2).setText(mDataSource.get(position)
						.get("C_userid").toString());
				((TextView) mHolder.tag3).setText(mDataSource.get(position)
						.get("lc_num").toString());
				((TextView) mHolder.tag4).setText(mDataSource.get(position)
						.get("shijian").toString());
				((TextView) mHolder.tag5).setText(mDataSource.get(position)
						.get("neirong").toString());
				// 加载头像
				Helper.loadHead(mContext,
						mDataSource.get(position).get("pic_small").toString(),
						mHolder.tag1);
			} else {
				// The placeholder row holds only a "row1" key, so its fields are never read here;
				// the empty view is shown instead.
				mHolder.tag7.setVisibility(View.VISIBLE);
				mHolder.tag6.setVisibility(View.GONE);
				toMoreTextView.setText("没有更多数据");
			}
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

	@SuppressLint("HandlerLeak")
	final Handler mToolHandler = new Handler() {
		public void handleMessage(Message msg) {
			// This handler serves both collect and reply results. Helper.cancel() and the keyboard
			// hiding run for every code.
			try {
				Helper.cancel();
				// 199 comes from either a failed collect or a failed reply.
				if (msg.what == 199) {
					Helper.mToast(mContext, "服务器忙，请稍后重试");
				}
				if (msg.what == 200) {
					Helper.mToast(mContext, "回复成功");
					// Cancelling the dialog also fires its OnCancelListener, which hides the
					// keyboard.
					mReplyDialog.cancel();
					mReply_text.setText("");
					// 加载数据
					try {
						toMoreTextView.setText("正在加载数据，请稍后...");
						// Clearing first makes the reload start at offset 0. Any older page still
						// in flight then carries a stale offset and is dropped by mHandler.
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
		};
	};

	// 读取列表数据
	private void onLoadingData(final boolean type) {
		// Loading runs off the main thread. Results reach the UI only through mHandler, with the
		// offset they were asked from.
		final int offset = mDataSource.size();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Rows are collected here and handed to the main thread, which adds them and tells
				// the list.
				ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				try {
					// 请求数据
					JSONArray array = Helper.VerifyJSONArray(Helper
							.httpGetPage(Helper.getZuopin_xq_dg(szp_id),
									offset), "wenti_xq_jg", "items");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						mMap.put("szp_id", jsonObject.get("szp_id"));
						mMap.put("zhuti_id", jsonObject.get("zhuti_id"));
						mMap.put("biaoti", jsonObject.get("biaoti"));
						mMap.put("neirong", jsonObject.get("neirong"));
						mMap.put("shijian",
								Helper.dataFormat(jsonObject.get("shijian")));
						mMap.put("c_id", jsonObject.get("c_id"));
						mMap.put("C_userid", jsonObject.get("C_userid"));
						mMap.put(
								"pic_small",
								Helper.getHead(jsonObject.get("pic_small")
										.toString().trim()));
						// Floors run on across pages: with 10 rows loaded the next one is 第11楼.
						mMap.put("lc_num", "第" + (offset + i + 1) + "楼");
						rows.add(mMap);
					}
					// This is set on the loader thread before the message is posted, so getView
					// sees the new value when the rows are drawn.
					isThereData = true;
					mHandler.obtainMessage(1, offset, 0, rows).sendToTarget();
				} catch (Exception e) {
					// type is true for the first load and for reloads. There, a failure still
					// posts one placeholder row so the list can show its empty state. For later
					// pages, a failure only posts 99.
					if (type) {
						// 第一次，数据为空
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
		case R.id.main_replay_send: // 回复
			mReply();
			break;
		case R.id.main_replay_collection: // 收藏
			if (!CurrentState.isWhetherLogin()) {
				Helper.mToast(getApplicationContext(), "您还没有登录,无法添加到我的收藏");
			} else {
				mCollection();
			}
			break;
		case R.id.main_replay_share: // 分享
			Helper.showShare(mContext, mShareText, mShareImage);
			break;
		// Retry clears the list and repeats a first load.
		case R.id.no_internet_read: // 读取数据
			mDataSource.clear();
			mBaseAdapter.notifyDataSetChanged();
			onLoadingData(true);
			break;
		}
	}

	// 收藏
	private void mCollection() {
		// The progress dialog opened here is closed by Helper.cancel() in mToolHandler, whatever
		// the result code.
		Helper.mDialog(mContext, "正在收藏,请稍后...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any exception from the request or from Helper.VerifyData is reported as 199.
					// Otherwise 300 is sent.
					Helper.VerifyData(Helper.httpGet(Helper.getCollection(
							"add", CurrentState.getC_Id(), szp_id,
							"t_shaixq_sc")), "wh_jg");
					mToolHandler.obtainMessage(300).sendToTarget();
				} catch (Exception e) {
					mToolHandler.obtainMessage(199).sendToTarget();
				}
			}
		}).start();
	}

	// 回复
	private void mReply() {
		if (!CurrentState.isWhetherLogin()) {
			Helper.mToast(getApplicationContext(), "您还没有登录,无法发表评论");
		} else {
			// A dialog that already exists is shown again with whatever text it still holds.
			if (mReplyDialog != null) {
				mReplyDialog.show();
			} else {
				View mChooseView = LayoutInflater.from(this).inflate(
						R.layout.reply, null);
				// 创建dialog对象
				mReplyDialog = new Dialog(this, R.style.choose_dialog);
				// 去掉标题
				mReplyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// 设置对话框的视图
				mReplyDialog.setContentView(mChooseView);
				mReplyDialog.setCanceledOnTouchOutside(true);
				mReplyDialog.setCancelable(true);
				Window dialogWindow = mReplyDialog.getWindow();
				WindowManager.LayoutParams p = dialogWindow.getAttributes();
				dialogWindow.setGravity(Gravity.CENTER);
				// The dialog is stretched to the full display width and centered.
				p.width = getWindowManager().getDefaultDisplay().getWidth();
				dialogWindow.setAttributes(p);
				mReply_text = (EditText) mChooseView
						.findViewById(R.id.reply_text);
				mReply_btn = (Button) mChooseView.findViewById(R.id.reply_btn);
				mReplyDialog.setContentView(mChooseView);
				mReplyDialog.show();
				mReplyDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// Closing the dialog by back or an outside touch also hides the
							// keyboard.
							@Override
							public void onCancel(DialogInterface dialog) {
								im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
							}
						});
				mReply_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Text that is empty or only whitespace is rejected before any request is
						// made.
						if (mReply_text.getText().toString().trim().length() <= 0) {
							Helper.mToast(mContext, "评论内容不能为空");
						} else {
							Helper.mDialog(mContext, "请稍后...");
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// Only the reply text is URL-encoded. The one-argument
										// URLEncoder.encode uses the platform default charset.
										// szp_id and the user id are inserted as they are.
										String param = String.format(
												"szp_id=%s&c_id=%s&neirong=%s",
												szp_id,
												CurrentState.getC_Id(),
												URLEncoder.encode(mReply_text
														.getText().toString()
														.trim()));
										Helper.VerifyData(HttpUtils.doPost(
												Helper.getZuopin_hf(), param),
												"wenti_hf_add_jg");
										// Code 200 closes the dialog, clears the text and reloads
										// the replies from the start.
										mToolHandler.obtainMessage(200)
												.sendToTarget();
									} catch (Exception e) {
										mToolHandler.obtainMessage(199)
												.sendToTarget();
									}
								}
							}).start();
						}
					}
				});
			}
		}
	}
}
