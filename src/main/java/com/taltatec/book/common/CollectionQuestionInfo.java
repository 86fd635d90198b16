/*
 * Shows one of three paged lists fetched for the current user, picked by the integer extra "mType"
 * (1, 2, or any other value), and opens a detail screen for a tapped row. onCreate calls initFun,
 * which wires up the list, footer and scroll listener, sets the title and starts the first load.
 * onLoadingData fetches a page on a worker thread, using the current row count as the offset, and
 * posts either the rows or an error code to mHandler. mHandler then updates mDataSource and the
 * empty or no-network views on the main thread. Reaching or tapping the footer asks toLoadMore for
 * the next page, and onItemLongClick confirms and sends a delete, then reloads the list from the
 * start on success.
 */
package com.taltatec.book.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.taltatec.book.extend.ViewHolder;
import com.taltatec.book.tabhost2.StudentsInfo;
import com.taltatec.book.tabhost3.ExpertsInfo;
import com.taltatec.book.tabhost4.WorksInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionQuestionInfo extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {
	/**
	 * 成员变量
	 * */
	private CollectionQuestionInfo mContext;
	/**
	 * Rows shown by mBaseAdapter, one map per item, with keys that depend on CurrType; it changes
	 * only in main-thread handlers. Its size also serves as the paging offset given to
	 * Helper.httpGetPage, so clearing it makes the next load start over.
	 */
	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();
	/**
	 * Footer label whose text reports the load state; it is passed with mDataSource to
	 * Helper.isLoadMore to decide whether another page may be requested.
	 */
	private TextView toMoreTextView;
	public boolean isReload = false;
	/**
	 * List kind taken from the "mType" extra: 1, 2, or anything else for the default branch. It
	 * selects the request URL, the stored keys, the row layout, the detail screen and the delete
	 * table.
	 */
	private int CurrType = 0;
	/**
	 * Container for the empty or no-network state; its text, icon and progress children are
	 * toggled separately below.
	 */
	private LinearLayout no_internet;
	private TextView no_internet_text;
	private ImageView no_internet_read;
	private ProgressBar no_internet_img;
	private ListView mListView;
	private JSONObject jsonObject;
	private Intent mIntent;
	/**
	 * Table name sent with a delete request, set from CurrType inside the delete thread.
	 */
	private String v_table = "";

	/**
	 * Created during construction on the main thread, so handleMessage runs there. Codes: 1
	 * carries a page of rows in obj, 99 means the first load failed, 999 means a later page
	 * failed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A page that arrived (1) is always shown. With no network any other message shows the
			// no-network view, and 99 and 999 are ignored.
			if (msg.what != 1 && !Helper.isOpenNetwork(mContext)) {
				// Only the no-network icon is shown; the list and any rows already loaded are left
				// as they are.
				no_internet.setVisibility(LinearLayout.VISIBLE);
				no_internet_text.setVisibility(TextView.GONE);
				no_internet_img.setVisibility(ProgressBar.GONE);
				no_internet_read.setVisibility(ImageView.VISIBLE);
				Helper.noInternet(mContext);
			} else {
				if (msg.what == 1) {
					// Pages are appended rather than replaced, and an empty page still comes
					// through here. With 20 rows shown, the next call to Helper.httpGetPage
					// receives 20.
					mDataSource.addAll((ArrayList<Map<String, Object>>) msg.obj);
					toMoreTextView.setText("上拉加载更多");
					no_internet.setVisibility(LinearLayout.GONE);
					no_internet_read.setVisibility(ImageView.GONE);
					no_internet_text.setVisibility(TextView.GONE);
					no_internet_img.setVisibility(ProgressBar.GONE);
					mListView.setVisibility(LinearLayout.VISIBLE);
					mBaseAdapter.notifyDataSetChanged();
				}
				// First-load failure hides the list and shows either the no-network icon or the
				// "no data" text, depending on the network check.
				if (msg.what == 99) {
					no_internet.setVisibility(LinearLayout.VISIBLE);
					mListView.setVisibility(LinearLayout.GONE);
					no_internet_img.setVisibility(ProgressBar.GONE);
					no_internet_read.setVisibility(ImageView.GONE);
					no_internet_text.setVisibility(TextView.GONE);
					if (!Helper.isOpenNetwork(mContext)) {
						no_internet_read.setVisibility(ImageView.VISIBLE);
						Helper.noInternet(mContext);
					} else {
						no_internet_text.setVisibility(TextView.VISIBLE);
						no_internet_text.setText("暂无数据");
					}
				}
				// A failed later page changes only the footer text and keeps the rows already
				// shown.
				if (msg.what == 999) {
					if (!Helper.isOpenNetwork(mContext)) {
						toMoreTextView.setText("无网络连接,请重试");
					} else {
						toMoreTextView.setText("没有更多数据");
					}
				}
			}
		}
	};
	/**
	 * Index of the last visible list item, with the footer counted, updated by onScroll.
	 */
	private int mListViewLastIndex = 0;

	/**
	 * Every row uses the same CurrType, which is fixed in initFun before any data arrives. This
	 * means a recycled view always has the layout and ViewHolder that the current branch expects.
	 */
	private BaseAdapter mBaseAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mDataSource.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataSource.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View mView, ViewGroup parent) {
			switch (CurrType) {
			case 1:
				ViewHolder mHolder;
				if (mView == null) {
					mView = Helper.findView(mContext, R.layout.students_item);
					mHolder = new ViewHolder();
					mHolder.tag1 = mView.findViewById(R.id.tag1);
					mHolder.tag2 = mView.findViewById(R.id.tag2);
					mHolder.tag3 = mView.findViewById(R.id.tag3);
					mHolder.tag4 = mView.findViewById(R.id.tag4);
					mHolder.tag5 = mView.findViewById(R.id.tag5);
					mView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) mView.getTag();
				}
				((TextView) mHolder.tag2).setText(mDataSource.get(position).get("C_userid").toString());
				((TextView) mHolder.tag3).setText(mDataSource.get(position).get("shijian").toString());
				((TextView) mHolder.tag4).setText(mDataSource.get(position).get("biaoti").toString());
				((TextView) mHolder.tag5).setText(mDataSource.get(position).get("neirong").toString());
				// Avatar from the pic_small value that the loader already passed through
				// Helper.getHead.
				Helper.loadHead(mContext, mDataSource.get(position).get("pic_small").toString(), mHolder.tag1);
				break;
			case 2:
				if (mView == null) {
					mView = Helper.findView(mContext, R.layout.works_item);
					mHolder = new ViewHolder();
					mHolder.tag1 = mView.findViewById(R.id.tag1);
					mHolder.tag2 = mView.findViewById(R.id.tag2);
					mHolder.tag3 = mView.findViewById(R.id.tag3);
					mHolder.tag4 = mView.findViewById(R.id.tag4);
					mHolder.tag5 = mView.findViewById(R.id.tag5);
					mView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) mView.getTag();
				}
				((TextView) mHolder.tag2).setText(mDataSource.get(position).get("C_userid").toString());
				((TextView) mHolder.tag3).setText(mDataSource.get(position).get("shijian").toString());
				((TextView) mHolder.tag4).setText(mDataSource.get(position).get("neirong").toString());
				Helper.loadHead(mContext, mDataSource.get(position).get("pic_small").toString(), mHolder.tag1);
				// The image is hidden when the value is empty, "0" or one character long.
				// Otherwise it is split on commas and the second entry is shown. For
				// "a.jpg,b.jpg", b.jpg goes through Helper.getXinQing; "abc" yields a single entry
				// and stays hidden. Visibility is set on every call because recycled views keep
				// the old state.
				String pic_small_zp = Helper.getField(mDataSource.get(position).get("pic_small_zp"), "");
				if (pic_small_zp.equals("") || pic_small_zp.equals("0") || pic_small_zp.length() == 1) {
					mHolder.tag5.setVisibility(ImageView.GONE);
				} else {
					String[] zp_list = pic_small_zp.split(",");
					if (zp_list.length >= 2) {
						String pic = zp_list[1].toString();
						mHolder.tag5.setVisibility(ImageView.VISIBLE);
						Helper.loadImageForLargerCut(mContext, Helper.getXinQing(pic), mHolder.tag5);
					} else {
						mHolder.tag5.setVisibility(ImageView.GONE);
					}
				}
				break;
			default:
				// The default layout has a sixth view; tag4 shows the zj_xingming text, which the
				// loader already wrapped in the question prompt.
				if (mView == null) {
					mView = Helper.findView(mContext, R.layout.experts_item);
					mHolder = new ViewHolder();
					mHolder.tag1 = mView.findViewById(R.id.tag1);
					mHolder.tag2 = mView.findViewById(R.id.tag2);
					mHolder.tag3 = mView.findViewById(R.id.tag3);
					mHolder.tag4 = mView.findViewById(R.id.tag4);
					mHolder.tag5 = mView.findViewById(R.id.tag5);
					mHolder.tag6 = mView.findViewById(R.id.tag6);
					mView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) mView.getTag();
				}
				((TextView) mHolder.tag2).setText(mDataSource.get(position).get("C_userid").toString());
				((TextView) mHolder.tag3).setText(mDataSource.get(position).get("shijian").toString());
				((TextView) mHolder.tag4).setText(mDataSource.get(position).get("zj_xingming").toString());
				((TextView) mHolder.tag5).setText(mDataSource.get(position).get("biaoti").toString());
				((TextView) mHolder.tag6).setText(mDataSource.get(position).get("neirong").toString());
				Helper.loadHead(mContext, mDataSource.get(position).get("pic_small").toString(), mHolder.tag1);
				break;
			}
			return mView;
		}
	};
	private Map<String, Object> mMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection_info);
		// Must be set before initFun, because createFooterView inflates the footer with mContext.
		mContext = this;
		// 初始化控件
		initFun(getIntent().getExtras());
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// 加载数据的方法
	// 初始条件
	// type 是否是首次加载页面
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	private void onLoadingData(final boolean type) {
		// Network access and JSON parsing run off the main thread. Any exception, including a
		// missing key in JSONObject.get, ends in the catch below.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Rows are collected here and handed to the main thread, which adds them and tells
				// the list.
				ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				try {
					JSONArray array;
					switch (CurrType) {
					case 1:// 问同学列表
						// The offset is mDataSource.size(), read at the moment this thread runs.
						array = Helper.VerifyJSONArray(Helper.httpGetPage(
								Helper.getWenti_lb_gr(CurrentState.getC_Id()), mDataSource.size()), "wenti_lb_jg",
								"items");
						Helper.log("问同学");
						for (int i = 0; i < array.length(); i++) {
							jsonObject = array.getJSONObject(i);
							// 保存内容
							mMap = new HashMap<String, Object>();
							mMap.put("wtx_id", jsonObject.get("wtx_id"));
							mMap.put("wenti_lx", jsonObject.get("wenti_lx"));
							mMap.put("zhuti_id", jsonObject.get("zhuti_id"));
							mMap.put("biaoti", jsonObject.get("biaoti"));
							mMap.put("neirong", jsonObject.get("neirong"));
							mMap.put("shijian", Helper.dataFormat(jsonObject.get("shijian")));
							// pic_small is trimmed and passed through Helper.getHead before
							// storing, so both the adapter and the detail intent use the converted
							// value.
							mMap.put("pic_small", Helper.getHead(jsonObject.get("pic_small").toString().trim()));
							mMap.put("c_id", jsonObject.get("c_id"));
							mMap.put("C_userid", jsonObject.get("C_userid"));
							rows.add(mMap);
						}
						break;
					case 2:// 晒作品列表
						Helper.log("晒作品");
						// This branch passes the current user id as both arguments to
						// Helper.getZuopin_grxx.
						array = Helper.VerifyJSONArray(Helper.httpGetPage(
								Helper.getZuopin_grxx(CurrentState.getC_Id(), CurrentState.getC_Id()),
								mDataSource.size()), "wenti_lb_jg", "items");
						for (int i = 0; i < array.length(); i++) {
							jsonObject = array.getJSONObject(i);
							// 保存内容
							mMap = new HashMap<String, Object>();
							mMap.put("zhuti_id", jsonObject.get("zhuti_id"));
							mMap.put("szp_id", jsonObject.get("szp_id"));
							mMap.put("c_id", jsonObject.get("c_id"));
							mMap.put("biaoti", jsonObject.get("biaoti"));
							mMap.put("neirong", jsonObject.get("neirong"));
							mMap.put("shijian", Helper.dataFormat(jsonObject.get("shijian")));
							mMap.put("C_userid", jsonObject.get("C_userid"));
							mMap.put("pic_small", Helper.getHead(jsonObject.get("pic_small").toString().trim()));
							// Stored after Helper.getHead; the adapter later splits this stored
							// value on commas.
							mMap.put("pic_small_zp", Helper.getHead(jsonObject.get("pic_small_zp").toString().trim()));
							rows.add(mMap);
						}
						break;
					default:// 问专家列表
						array = Helper.VerifyJSONArray(Helper.httpGetPage(
								Helper.getWenti_zj_lb_gr(CurrentState.getC_Id()), mDataSource.size()), "wenti_lb_jg",
								"items");
						Helper.log("问专家");
						for (int i = 0; i < array.length(); i++) {
							// 保存内容
							jsonObject = array.getJSONObject(i);
							mMap = new HashMap<String, Object>();
							mMap.put("wzj_id", jsonObject.get("wzj_id"));
							mMap.put("wenti_lx", jsonObject.get("wenti_lx"));
							mMap.put("zhuti_id", jsonObject.get("zhuti_id"));
							mMap.put("biaoti", jsonObject.get("biaoti"));
							mMap.put("neirong", jsonObject.get("neirong"));
							mMap.put("shijian", Helper.dataFormat(jsonObject.get("shijian")));
							mMap.put("pic_small", Helper.getHead(jsonObject.get("pic_small").toString().trim()));
							mMap.put("zj_id", jsonObject.get("zj_id"));
							// The name is stored already wrapped in the prompt, so a name X
							// becomes "向 X 提问：" for both the row and ExpertsInfo.
							mMap.put("zj_xingming", "向 " + jsonObject.get("zj_xingming").toString() + " 提问：");
							mMap.put("c_id", jsonObject.get("c_id"));
							mMap.put("C_userid", jsonObject.get("C_userid"));
							rows.add(mMap);
						}
						break;
					}
					// The rows are added and the adapter notified through mHandler, on the main
					// thread, not on this worker thread.
					mHandler.obtainMessage(1, rows).sendToTarget();
				} catch (Exception e) {
					Helper.log("解析出错：" + e.getMessage());
					// A first load (type true) reports 99, which replaces the list with the empty
					// or no-network state. A next-page load reports 999, which only changes the
					// footer text.
					if (type) {
						mHandler.sendEmptyMessage(99);
					} else {
						mHandler.sendEmptyMessage(999);
					}
				}
			}
		}).start();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// 初始化控件方法
	// mBundle 页面传递过来的Bundle
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	private void initFun(Bundle mBundle) {

		// 初始化无网络相关控件
		no_internet = (LinearLayout) findViewById(R.id.no_internet);
		no_internet_read = (ImageView) findViewById(R.id.no_internet_read);
		no_internet_text = (TextView) findViewById(R.id.no_internet_text);
		no_internet_img = (ProgressBar) findViewById(R.id.no_internet_img);

		// 初始化id为mListView的控件
		mListView = (ListView) findViewById(R.id.mListView);

		// 为mListView添加一个底布局，用于显示“加载更多”
		createFooterView();

		// 为mListView设置数据适配器,点击监听事件,滚动监听事件
		mListView.setAdapter(mBaseAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);

		// getInt returns 0 when the key is absent, which falls to the default branch. The activity
		// still needs extras, or mBundle is null.
		CurrType = mBundle.getInt("mType");
		switch (CurrType) {
		case 1:
			((TextView) findViewById(R.id.mTitle_Text)).setText("问同学(提问)");
			break;
		case 2:
			((TextView) findViewById(R.id.mTitle_Text)).setText("晒作品(自己)");
			break;
		default:
			((TextView) findViewById(R.id.mTitle_Text)).setText("问专家(提问)");
			break;
		}

		// Called only after CurrType is set, because the loader and the adapter both branch on it.
		onLoadingData(true);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// 创建mListView底布局的方法
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	private void createFooterView() {
		// Inflated without a parent. Clicks on the tag17 label reach onClick through this
		// activity.
		View footerView = LayoutInflater.from(mContext).inflate(R.layout.pull_to_refresh, null);
		toMoreTextView = (TextView) footerView.findViewById(R.id.tag17);
		toMoreTextView.setOnClickListener(this);
		mListView.addFooterView(footerView);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The footer counts here: with N rows, the footer is at index N.
		mListViewLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads when scrolling stops with the footer as the last visible item. With 10 rows,
		// firstVisibleItem 3 and 8 visible items give 3+8-1 = 10, which equals the size, so
		// toLoadMore runs.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mListViewLastIndex == mDataSource.size()) {
			toLoadMore();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////
	// 跳入下一页更多信息
	// ////////////////////////////////////////////////////////////////////////////////////////////////
	public void toLoadMore() {
		// The label is switched to the loading text before the background request starts.
		if (Helper.isLoadMore(toMoreTextView, mDataSource)) {
			toMoreTextView.setText("正在加载数据，请稍后...");
			// 重新加载数据
			onLoadingData(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// An empty list is ignored. position indexes mDataSource directly, and each branch copies
		// the stored values as strings into extras named like the loader's keys.
		if (mDataSource.size() != 0) {
			switch (CurrType) {
			case 1:// 问同学列表
				mIntent = new Intent();
				mIntent.putExtra("c_id", mDataSource.get(position).get("c_id").toString());
				mIntent.putExtra("wtx_id", mDataSource.get(position).get("wtx_id").toString());
				mIntent.putExtra("C_userid", mDataSource.get(position).get("C_userid").toString());
				mIntent.putExtra("shijian", mDataSource.get(position).get("shijian").toString());
				mIntent.putExtra("neirong", mDataSource.get(position).get("neirong").toString());
				mIntent.putExtra("biaoti", mDataSource.get(position).get("biaoti").toString());
				mIntent.putExtra("pic_small", mDataSource.get(position).get("pic_small").toString());
				mIntent.setClass(mContext, StudentsInfo.class);
				startActivity(mIntent);
				break;
			case 2:// 晒作品列表
				mIntent = new Intent();
				mIntent.putExtra("szp_id", mDataSource.get(position).get("szp_id").toString());
				mIntent.putExtra("C_userid", mDataSource.get(position).get("C_userid").toString());
				mIntent.putExtra("shijian", mDataSource.get(position).get("shijian").toString());
				mIntent.putExtra("neirong", mDataSource.get(position).get("neirong").toString());
				mIntent.putExtra("biaoti", mDataSource.get(position).get("biaoti").toString());
				mIntent.putExtra("pic_small", mDataSource.get(position).get("pic_small").toString());
				mIntent.putExtra("pic_small_zp", mDataSource.get(position).get("pic_small_zp").toString());
				mIntent.setClass(mContext, WorksInfo.class);
				startActivity(mIntent);
				break;
			default:// 问专家列表
				mIntent = new Intent();
				mIntent.putExtra("wzj_id", mDataSource.get(position).get("wzj_id").toString());
				mIntent.putExtra("C_userid", mDataSource.get(position).get("C_userid").toString());
				mIntent.putExtra("shijian", mDataSource.get(position).get("shijian").toString());
				mIntent.putExtra("neirong", mDataSource.get(position).get("neirong").toString());
				mIntent.putExtra("biaoti", mDataSource.get(position).get("biaoti").toString());
				mIntent.putExtra("pic_small", mDataSource.get(position).get("pic_small").toString());
				mIntent.putExtra("c_id", mDataSource.get(position).get("c_id").toString());
				mIntent.putExtra("zj_id", mDataSource.get(position).get("zj_id").toString());
				mIntent.putExtra("zj_xingming", mDataSource.get(position).get("zj_xingming").toString());
				mIntent.setClass(mContext, ExpertsInfo.class);
				startActivity(mIntent);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Handles the title back button and the footer label, which share this listener.
		switch (v.getId()) {
		case R.id.mTitle_back:// 返回
			finish();
			break;
		case R.id.tag17:// 加载更多
			toLoadMore();
			break;
		}
	}

	/**
	 * Id of the row chosen for deletion, read later by the delete thread.
	 */
	private String delete_id = "";

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		delete_id = mDataSource.get(position).get("id").toString();
		// Only the positive button starts the delete; the negative button just closes the dialog.
		new AlertDialog.Builder(mContext).setTitle("系统提示").setMessage("你确定要删除选中的收藏吗?")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// 显示Loading对话框
				Helper.mDialog(mContext, "正在删除,请稍后...");
				// 初始化进度条Handler
				final Handler mToolHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// 取消Loading对话框
						Helper.cancel();
						// The loading dialog is closed first. 199 means the request threw, and 200
						// means it completed.
						if (msg.what == 199) {
							Helper.mToast(mContext, "服务器忙，请稍后重试");
						}
						if (msg.what == 200) {
							Helper.mToast(mContext, "删除成功");
							// After a successful delete the list is cleared and requested again
							// as a first load, so a failure then shows the empty state.
							mDataSource.clear();
							mBaseAdapter.notifyDataSetChanged();
							onLoadingData(true);
						}
					}
				};
				// The delete runs on its own thread, and its outcome returns to the main thread
				// through mToolHandler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							switch (CurrType) {
							case 1:
								v_table = "t_wentx_sc";
								break;
							case 2:
								v_table = "t_shaixq_sc";
								break;
							default:
								v_table = "t_laoshi_sc";
								break;
							}
							// The request carries "shanchu", the current user id, delete_id and
							// the table, and the reply is checked under "wh_jg". A throw here
							// sends 199 instead of 200.
							Helper.VerifyData(Helper.httpGet(Helper.getCollection("shanchu", CurrentState.getC_Id(),
									delete_id, v_table)), "wh_jg");
							// 发送信息给mToolHandler,由此Handler进行后续处理
							mToolHandler.obtainMessage(200).sendToTarget();
						} catch (Exception e) {
							// 发送信息给mToolHandler,由此Handler进行后续处理
							mToolHandler.obtainMessage(199).sendToTarget();
						}
					}
				}).start();
			}
		}).setNegativeButton("取消", null).show();
		// Returning true consumes the long press.
		return true;
	}
}
