/*
 * Shows a paged list of the signed-in user's saved items of one kind: books, questions, expert
 * questions or works, chosen by the "mType" extra. initFun wires the views, sets the title and
 * starts the first load. onLoadingData fetches a page on a worker thread and turns each JSON item
 * into a map whose keys depend on the kind, then hands the rows to mHandler, which appends them to
 * mDataSource and refreshes the adapter on the main thread. Scrolling onto the footer or tapping
 * it asks for the next page, and a tap on a row opens a detail screen with that row's fields as
 * extras. A long press deletes the item after confirmation, then the list is cleared and reloaded
 * from offset zero. CurrType is read by the loader, the adapter and both click handlers, so it
 * must be set before the first load.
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
import com.taltatec.book.tabhost1.BooksInfo;
import com.taltatec.book.tabhost2.StudentsInfo;
import com.taltatec.book.tabhost3.ExpertsInfo;
import com.taltatec.book.tabhost4.WorksInfo;
import com.taltatec.sbw.utils.SPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Needed for the cast of msg.obj back to the list of row maps in the handler.
 */
@SuppressWarnings("unchecked")
public class CollectionInfo extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Rows shown by the list, one map per saved item, and also the paging cursor. It changes only
	 * in handlers that run on the main thread, by addAll or clear, while the worker reads only its
	 * size.
	 */
	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();
	private ListView mListView;
	/**
	 * Scratch holders for the JSON item being parsed. Each row still gets a fresh map, so rows
	 * already added are not overwritten.
	 */
	private JSONObject jsonObject;
	private Intent mIntent;
	private CollectionInfo mContext;
	private Map<String, Object> mMap;
	private LinearLayout no_internet;
	private ImageView no_internet_read;
	private TextView no_internet_text, toMoreTextView;
	private ProgressBar no_internet_img;
	public boolean isReload = false;
	/**
	 * Kind of list: 1, 2 and 3 pick the book, question and expert layouts and parsers, and any
	 * other value picks the works branch. It is taken from the "mType" extra and stays fixed for
	 * the life of the activity.
	 */
	private int CurrType = 0;
	/**
	 * Name of the listing view sent to the server. The worker sets it on every load from CurrType.
	 */
	private String v_table = "";
	/**
	 * Runs on the main thread because the Handler is created with the activity. Codes: 1 means a
	 * page was appended, 99 means the first load failed and the empty state is shown, 999 means a
	 * load-more failed and only the footer text changes. A page that arrived is always shown; any
	 * other code shows the offline view when there is no connection.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("static-access")
		public void handleMessage(android.os.Message msg) {
			if (msg.what != 1 && !Helper.isOpenNetwork(mContext)) {
				no_internet.setVisibility(LinearLayout.VISIBLE);
				no_internet_text.setVisibility(TextView.GONE);
				no_internet_img.setVisibility(ProgressBar.GONE);
				no_internet_read.setVisibility(ImageView.VISIBLE);
				Helper.noInternet(mContext);

			} else {
				if (msg.what == 1) {
					// msg.obj is the rows list built by the worker. Appending it here keeps every
					// change to mDataSource on the main thread, ahead of notifyDataSetChanged.
					mDataSource.addAll((ArrayList<Map<String, Object>>) msg.obj);
					toMoreTextView.setText("上拉加载更多");
					no_internet.setVisibility(LinearLayout.GONE);
					no_internet_read.setVisibility(ImageView.GONE);
					no_internet_text.setVisibility(TextView.GONE);
					no_internet_img.setVisibility(ProgressBar.GONE);
					mListView.setVisibility(ListView.VISIBLE);
					mBaseAdapter.notifyDataSetChanged();
				}
				if (msg.what == 99) {
					no_internet.setVisibility(LinearLayout.VISIBLE);
					mListView.setVisibility(ListView.GONE);
					no_internet_img.setVisibility(ProgressBar.GONE);
					no_internet_read.setVisibility(ImageView.GONE);
					no_internet_text.setVisibility(TextView.GONE);
					if (!Helper.isOpenNetwork(mContext)) {
						no_internet_read.setVisibility(ImageView.VISIBLE);
						Helper.noInternet(mContext);
					} else {
						no_internet_text.setVisibility(TextView.VISIBLE);
						no_internet_text.setText("收藏列表为空");
					}
				}
				// A load-more failure keeps the rows already shown and only reports through the
				// footer. While online, any such failure reads as the end of the data.
				if (msg.what == 999) {
					if (!Helper.isOpenNetwork(mContext)) {
						toMoreTextView.setText("无网络连接,请重试");
					} else {
						toMoreTextView.setText("没有更多数据");
					}
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initFun, which looks up its views. The starting intent
		// must carry extras, because initFun reads "mType" from the bundle without a null check.
		setContentView(R.layout.collection_info);
		mContext = this;
		initFun(getIntent().getExtras());
	}

	/**
	 * Fetches one page on a worker thread; the main thread appends it to mDataSource. The offset sent is the
	 * current list size, so 20 loaded rows request from offset 20. type is true for the first load
	 * (failure shows the empty state) and false for load-more (failure only updates the footer).
	 */
	private void onLoadingData(final boolean type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Rows are collected here and handed to the main thread, which adds them and tells
				// the list.
				ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				// The view name follows CurrType: for example, 2 lists from "v_sc_wentx_lb", and 0
				// or any other unknown value falls to "v_sc_szp_lb".
				switch (CurrType) {
				case 1:
					v_table = "v_sc_tushu_lb";
					break;
				case 2:
					v_table = "v_sc_wentx_lb";
					break;
				case 3:
					v_table = "v_sc_laoshi_lb"; // 专家收藏
					break;
				default:
					v_table = "v_sc_szp_lb";
					break;
				}
				try {
					// The request carries the current row count as offset, the view name and the
					// user id from CurrentState. Helper.VerifyJSONArray is called with the keys
					// "sc_ts_lb_jg" and "items", and the array it returns has one object per saved
					// item.
					JSONArray array = Helper.VerifyJSONArray(
							Helper.httpGet(Helper.getCollectionInfo(
									mDataSource.size(), v_table,
									CurrentState.getC_Id())),
							"sc_ts_lb_jg", "items");
					switch (CurrType) {
					case 1:
						Helper.log("图书收藏");
						for (int i = 0; i < array.length(); i++) {
							jsonObject = array.getJSONObject(i);
							mMap = new HashMap<String, Object>();
							mMap.put("id", jsonObject.get("id"));
							mMap.put("sc_id", jsonObject.get("sc_id"));
							mMap.put("rid", jsonObject.get("rid"));
							mMap.put("titles", jsonObject.get("titles"));
							// A blank or whitespace-only "contents" is replaced by the fixed
							// placeholder text, so the book detail screen always gets non-empty
							// text; "  " trims to length 0 and takes the placeholder.
							mMap.put(
									"contents",
									jsonObject.get("contents").toString().trim()
											.length() != 0 ? jsonObject
											.get("contents") : "示例出版社");
							mMap.put("ctype", jsonObject.get("ctype"));
							mMap.put("pid", jsonObject.get("pid"));
							mMap.put("appdate", jsonObject.get("appdate"));
							mMap.put("pic_small",
									Helper.getBookImage(jsonObject
											.get("pic_small")));
							mMap.put("hit", jsonObject.get("hit"));
							// The comment count becomes a display label: "12" becomes "12评论". The
							// adapter and the detail extras use this text as it is.
							mMap.put("pl_num",
									jsonObject.get("pl_num").toString().trim()
											+ "评论");
							if (jsonObject.get("author").toString().trim()
									.length() > 0) {
								mMap.put("author", jsonObject.get("author"));
							} else {
								mMap.put("author", "示例出版社");
							}
							rows.add(mMap);
						}
						break;
					case 2:
						Helper.log("问题收藏");
						for (int i = 0; i < array.length(); i++) {
							jsonObject = array.getJSONObject(i);
							mMap = new HashMap<String, Object>();
							mMap.put("id", jsonObject.get("id"));
							// Only this kind stores sc_id as a trimmed string; the other kinds
							// keep the raw JSON value.
							mMap.put("sc_id", jsonObject.get("sc_id")
									.toString().trim());
							mMap.put("wtx_id", jsonObject.get("wtx_id"));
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
							mMap.put("c_id", jsonObject.get("c_id"));
							mMap.put("C_userid", jsonObject.get("C_userid"));
							rows.add(mMap);
						}
						break;
					case 3:
						Helper.log("专家收藏");
						for (int i = 0; i < array.length(); i++) {
							jsonObject = array.getJSONObject(i);
							mMap = new HashMap<String, Object>();
							mMap.put("id", jsonObject.get("id"));
							mMap.put("sc_id", jsonObject.get("sc_id"));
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
							// The expert's name is wrapped into a ready-made prompt, so a name X
							// is stored as "向 X 提问：" and shown as it is by the adapter and
							// ExpertsInfo.
							mMap.put("zj_xingming", "向 "
									+ jsonObject.get("zj_xingming").toString()
									+ " 提问：");
							mMap.put("c_id", jsonObject.get("c_id"));
							mMap.put("C_userid", jsonObject.get("C_userid"));
							rows.add(mMap);
						}
						break;
					default:
						Helper.log("晒作品收藏");
						for (int i = 0; i < array.length(); i++) {
							jsonObject = array.getJSONObject(i);
							mMap = new HashMap<String, Object>();
							mMap.put("id", jsonObject.get("id"));
							mMap.put("sc_id", jsonObject.get("sc_id"));
							mMap.put("zhuti_id", jsonObject.get("zhuti_id"));
							mMap.put("szp_id", jsonObject.get("szp_id"));
							mMap.put("c_id", jsonObject.get("c_id"));
							mMap.put("biaoti", jsonObject.get("biaoti"));
							mMap.put("neirong", jsonObject.get("neirong"));
							mMap.put("shijian",
									Helper.dataFormat(jsonObject.get("shijian")));
							mMap.put("C_userid", jsonObject.get("C_userid"));
							mMap.put(
									"pic_small",
									Helper.getHead(jsonObject.get("pic_small")
											.toString().trim()));
							// The works image field is stored as the string from Helper.getHead.
							// getView later splits it on commas to pick one image.
							mMap.put(
									"pic_small_zp",
									Helper.getHead(jsonObject
											.get("pic_small_zp").toString()
											.trim()));
							rows.add(mMap);
						}
						break;
					}
					// A page with zero items still sends code 1, so the footer goes back to the
					// pull-up text and no error is shown.
					mHandler.obtainMessage(1, rows).sendToTarget();
				} catch (Exception e) {
					Helper.log("解析出错：" + e.getMessage());
					// Any exception here, whether network, verification or a missing JSON key,
					// ends the whole page. Rows parsed before the failing item are dropped.
					mHandler.sendEmptyMessage(type ? 99 : 999);
				}
			}
		}).start();
	}

	/**
	 * Wires the list, sets CurrType and the title, and starts the first load.
	 */
	private void initFun(final Bundle mBundle) {
		no_internet = (LinearLayout) findViewById(R.id.no_internet);
		no_internet_read = (ImageView) findViewById(R.id.no_internet_read);
		no_internet_text = (TextView) findViewById(R.id.no_internet_text);
		no_internet_img = (ProgressBar) findViewById(R.id.no_internet_img);
		mListView = (ListView) findViewById(R.id.mListView);
		// The footer is added before setAdapter, because ListView on older platform versions does
		// not accept a footer after the adapter is set.
		createFooterView();
		mListView.setAdapter(mBaseAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnScrollListener(this);
		// CurrType has to be set before onLoadingData starts the worker that reads it. The adapter
		// set above draws nothing until rows arrive, because its count is zero.
		CurrType = mBundle.getInt("mType");
		switch (CurrType) {
		case 1:
			((TextView) findViewById(R.id.mTitle_Text)).setText("图书收藏");
			break;
		case 2:
			((TextView) findViewById(R.id.mTitle_Text)).setText("问题收藏");
			break;
		case 3:
			((TextView) findViewById(R.id.mTitle_Text)).setText("问专家收藏");
			break;
		default:
			((TextView) findViewById(R.id.mTitle_Text)).setText("作品收藏");
			break;
		}
		// true marks this as the first load, so a failure shows the empty or offline state instead
		// of only updating the footer.
		onLoadingData(true);

		// One-time hint: the stored flag defaults to 0, the toast shows once, and storing 1 stops
		// it on later visits.
		int _value = (Integer) SPUtils.get(mContext,
				"_collection_info_toash", 0);
		if (_value == 0) {
			Helper.toash(mContext, "小提示：长按选中收藏即可删除");
			SPUtils.put(mContext, "_collection_info_toash", 1);
		}
	}

	/**
	 * The footer's tag17 text is both the paging status line and a tap target. onClick routes that
	 * tap to toLoadMore.
	 */
	private void createFooterView() {
		View footerView = LayoutInflater.from(mContext).inflate(
				R.layout.pull_to_refresh, null);
		toMoreTextView = (TextView) footerView.findViewById(R.id.tag17);
		toMoreTextView.setOnClickListener(this);
		mListView.addFooterView(footerView);
	}

	private int mListViewLastIndex = 0;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Index of the last visible position, footer included. With 20 rows the footer is at 20,
		// so first visible 12 plus 9 visible minus 1 gives 20, and the next idle scroll state asks
		// for more.
		mListViewLastIndex = (firstVisibleItem + visibleItemCount) - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// the footer sits at index mDataSource.size()
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& mListViewLastIndex == mDataSource.size()) {
			toLoadMore();
		}
	}

	/**
	 * Shared by the scroll listener and the footer tap. Helper.isLoadMore decides from the footer
	 * view and the current rows; when it passes, the footer shows a loading text and a non-first
	 * page is requested, so a failure only changes the footer.
	 */
	public void toLoadMore() {
		if (Helper.isLoadMore(toMoreTextView, mDataSource)) {
			toMoreTextView.setText("正在加载数据，请稍后...");
			onLoadingData(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Each branch copies the tapped row's fields into extras for the detail screen of the same
		// kind. Values go through toString, so a key absent from the map would throw here.
		switch (CurrType) {
		case 1:
			// The book branch also stores the resource id and title in CurrentState, besides
			// passing them as extras.
			CurrentState.setR_Id(mDataSource.get(position).get("rid")
					.toString());
			CurrentState.setR_Title(mDataSource.get(position)
					.get("titles").toString());
			mIntent = new Intent();
			mIntent.putExtra("titles", mDataSource.get(position)
					.get("titles").toString());
			mIntent.putExtra("author",
					mDataSource.get(position).get("author")
							.toString());
			mIntent.putExtra("pl_num",
					mDataSource.get(position).get("pl_num")
							.toString());
			mIntent.putExtra("pic_small",
					mDataSource.get(position).get("pic_small")
							.toString());
			mIntent.putExtra("contents",
					mDataSource.get(position).get("contents")
							.toString());
			mIntent.setClass(mContext, BooksInfo.class);
			startActivity(mIntent);
			break;
		case 2:
			mIntent = new Intent();
			mIntent.putExtra("c_id",
					mDataSource.get(position).get("c_id").toString());
			mIntent.putExtra("wtx_id",
					mDataSource.get(position).get("wtx_id").toString());
			mIntent.putExtra("C_userid",
					mDataSource.get(position).get("C_userid")
							.toString());
			mIntent.putExtra("shijian",
					mDataSource.get(position).get("shijian")
							.toString());
			mIntent.putExtra("neirong",
					mDataSource.get(position).get("neirong")
							.toString());
			mIntent.putExtra("biaoti",
					mDataSource.get(position).get("biaoti").toString());
			mIntent.putExtra("pic_small",
					mDataSource.get(position).get("pic_small")
							.toString());
			mIntent.setClass(mContext, StudentsInfo.class);
			startActivity(mIntent);
			break;
		case 3:
			mIntent = new Intent();
			mIntent.putExtra("wzj_id",
					mDataSource.get(position).get("wzj_id").toString());
			mIntent.putExtra("C_userid",
					mDataSource.get(position).get("C_userid")
							.toString());
			mIntent.putExtra("shijian",
					mDataSource.get(position).get("shijian")
							.toString());
			mIntent.putExtra("neirong",
					mDataSource.get(position).get("neirong")
							.toString());
			mIntent.putExtra("biaoti",
					mDataSource.get(position).get("biaoti").toString());
			mIntent.putExtra("pic_small",
					mDataSource.get(position).get("pic_small")
							.toString());
			mIntent.putExtra("c_id",
					mDataSource.get(position).get("c_id").toString());
			mIntent.putExtra("zj_id",
					mDataSource.get(position).get("zj_id").toString());
			mIntent.putExtra("zj_xingming",
					mDataSource.get(position).get("zj_xingming")
							.toString());
			mIntent.setClass(mContext, ExpertsInfo.class);
			startActivity(mIntent);
			break;
		default:
			mIntent = new Intent();
			mIntent.putExtra("szp_id",
					mDataSource.get(position).get("szp_id").toString());
			mIntent.putExtra("C_userid",
					mDataSource.get(position).get("C_userid")
							.toString());
			mIntent.putExtra("shijian",
					mDataSource.get(position).get("shijian")
							.toString());
			mIntent.putExtra("neirong",
					mDataSource.get(position).get("neirong")
							.toString());
			mIntent.putExtra("biaoti",
					mDataSource.get(position).get("biaoti").toString());
			mIntent.putExtra("pic_small",
					mDataSource.get(position).get("pic_small")
							.toString());
			mIntent.putExtra("pic_small_zp",
					mDataSource.get(position).get("pic_small_zp")
							.toString());
			mIntent.setClass(mContext, WorksInfo.class);
			startActivity(mIntent);
			break;
		}
	}

	/**
	 * One row layout per CurrType. Since CurrType does not change while the activity lives, a
	 * recycled convertView always carries the ViewHolder of the same layout.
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
			// Ids are always 0, so the adapter does not report stable ids, and handlers look rows
			// up by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			switch (CurrType) {
			case 1:
				ViewHolder mHolder;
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
				((TextView) mHolder.tag2).setText(mDataSource
						.get(position).get("titles").toString());
				((TextView) mHolder.tag3).setText(mDataSource
						.get(position).get("author").toString());
				((TextView) mHolder.tag4).setText(mDataSource
						.get(position).get("pl_num").toString());
				// pic_small already holds the address built by Helper.getBookImage in the loader.
				Helper.loadImage(mContext, mDataSource.get(position)
						.get("pic_small").toString(), (ImageView) mHolder.tag1);
				break;
			case 2:
				ViewHolder sHolder;
				if (convertView == null) {
					convertView = Helper.findView(mContext, R.layout.students_item);
					sHolder = new ViewHolder();
					sHolder.tag1 = convertView.findViewById(R.id.tag1);
					sHolder.tag2 = convertView.findViewById(R.id.tag2);
					sHolder.tag3 = convertView.findViewById(R.id.tag3);
					sHolder.tag4 = convertView.findViewById(R.id.tag4);
					sHolder.tag5 = convertView.findViewById(R.id.tag5);
					convertView.setTag(sHolder);
				} else {
					sHolder = (ViewHolder) convertView.getTag();
				}
				((TextView) sHolder.tag2).setText(mDataSource.get(
						position).get("C_userid").toString());
				((TextView) sHolder.tag3).setText(mDataSource.get(
						position).get("shijian").toString());
				((TextView) sHolder.tag4).setText(mDataSource.get(
						position).get("biaoti").toString());
				((TextView) sHolder.tag5).setText(mDataSource.get(
						position).get("neirong").toString());
				Helper.loadHead(mContext, mDataSource.get(position)
						.get("pic_small").toString(), sHolder.tag1);
				break;
			case 3:
				ViewHolder eHolder;
				if (convertView == null) {
					convertView = Helper.findView(mContext, R.layout.experts_item);
					eHolder = new ViewHolder();
					eHolder.tag1 = convertView.findViewById(R.id.tag1);
					eHolder.tag2 = convertView.findViewById(R.id.tag2);
					eHolder.tag3 = convertView.findViewById(R.id.tag3);
					eHolder.tag4 = convertView.findViewById(R.id.tag4);
					eHolder.tag5 = convertView.findViewById(R.id.tag5);
					eHolder.tag6 = convertView.findViewById(R.id.tag6);
					convertView.setTag(eHolder);
				} else {
					eHolder = (ViewHolder) convertView.getTag();
				}
				((TextView) eHolder.tag2).setText(mDataSource.get(
						position).get("C_userid").toString());
				((TextView) eHolder.tag3).setText(mDataSource.get(
						position).get("shijian").toString());
				((TextView) eHolder.tag4).setText(mDataSource.get(
						position).get("zj_xingming").toString());
				((TextView) eHolder.tag5).setText(mDataSource.get(
						position).get("biaoti").toString());
				((TextView) eHolder.tag6).setText(mDataSource.get(
						position).get("neirong").toString());
				Helper.loadHead(mContext, mDataSource.get(position)
						.get("pic_small").toString(), eHolder.tag1);
				break;
			default:
				ViewHolder wHolder;
				if (convertView == null) {
					convertView = Helper.findView(mContext, R.layout.works_item);
					wHolder = new ViewHolder();
					wHolder.tag1 = convertView.findViewById(R.id.tag1);
					wHolder.tag2 = convertView.findViewById(R.id.tag2);
					wHolder.tag3 = convertView.findViewById(R.id.tag3);
					wHolder.tag4 = convertView.findViewById(R.id.tag4);
					wHolder.tag5 = convertView.findViewById(R.id.tag5);
					convertView.setTag(wHolder);
				} else {
					wHolder = (ViewHolder) convertView.getTag();
				}
				((TextView) wHolder.tag2).setText(mDataSource.get(
						position).get("C_userid").toString());
				((TextView) wHolder.tag3).setText(mDataSource.get(
						position).get("shijian").toString());
				((TextView) wHolder.tag4).setText(mDataSource.get(
						position).get("neirong").toString());
				Helper.loadHead(mContext, mDataSource.get(position)
						.get("pic_small").toString(), wHolder.tag1);
				// Missing values come back as "". Values of "0" or a single character are treated
				// as having no work image.
				String pic_small_zp = Helper.getField(mDataSource.get(position)
						.get("pic_small_zp"), "");
				if (!pic_small_zp.equals("") && !pic_small_zp.equals("0")
						&& pic_small_zp.length() != 1) {
					// comma-separated list; the second entry is shown
					String[] zp_list = pic_small_zp.split(",");
					// For example, "a.jpg,b.jpg" splits into two entries and b.jpg is loaded
					// through Helper.getXinQing, while "a.jpg" alone gives one entry and the image
					// is hidden. Both hide branches are needed because a recycled row may still
					// show the previous row's image.
					if (zp_list.length >= 2) {
						String pic = zp_list[1].toString();
						wHolder.tag5.setVisibility(ImageView.VISIBLE);
						Helper.loadImageForLargerCut(mContext,
								Helper.getXinQing(pic), wHolder.tag5);
					} else {
						wHolder.tag5.setVisibility(ImageView.GONE);
					}
				} else {
					wHolder.tag5.setVisibility(ImageView.GONE);
				}
				break;
			}
			return convertView;
		}
	};

	/**
	 * The footer id asks for the next page, and the back id closes the activity.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mTitle_back:
			finish();
			break;
		case R.id.tag17:
			toLoadMore();
			break;
		}
	}

	/**
	 * Server id of the row chosen on the last long press; the delete worker reads it when it
	 * builds the request.
	 */
	private String delete_id = "";

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// The delete uses the row's "id" value, not "sc_id".
		delete_id = mDataSource.get(position).get("id").toString();
		new AlertDialog.Builder(mContext)
				.setTitle("系统提示")
				.setMessage("你确定要删除选中的收藏吗?")
				.setPositiveButton("删除",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Helper.mDialog(mContext, "正在删除,请稍后...");
								// Created inside the dialog callback on the main thread, so its
								// messages run there. 200 means deleted, 199 means any failure.
								// Helper.cancel runs first for both codes.
								final Handler mToolHandler = new Handler() {
									@SuppressWarnings("static-access")
									public void handleMessage(Message msg) {
										Helper.cancel();
										if (msg.what == 199) {
											Helper.mToast(mContext, "服务器忙，请稍后重试");
										}
										if (msg.what == 200) {
											Helper.mToast(mContext, "删除成功");
											// After a delete, the list is emptied and reloaded
											// with offset 0 as a first load, so removing the last
											// item shows the empty-list state.
											mDataSource.clear();
											mBaseAdapter.notifyDataSetChanged();
											onLoadingData(true);
										}
									};
								};
								new Thread(new Runnable() {
									@Override
									public void run() {
										// Its own table name, so a page loading meanwhile keeps its view.
										String v_table;
										try {
											// Deletion targets the t_ tables, while listing reads
											// the v_ views chosen in onLoadingData.
											switch (CurrType) {
											case 1:
												v_table = "t_tushu_sc";
												break;
											case 2:
												v_table = "t_wentx_sc";
												break;
											case 3:
												v_table = "t_laoshi_sc";
												break;
											default:
												v_table = "t_shaixq_sc";
												break;
											}
											// Helper.VerifyData checks the reply under "wh_jg".
											// Any exception from the request or the check is
											// reported as code 199.
											Helper.VerifyData(
													Helper.httpGet(Helper
															.getCollection(
																	"shanchu",
																	CurrentState
																			.getC_Id(),
																	delete_id,
																	v_table)),
													"wh_jg");
											mToolHandler.obtainMessage(200)
													.sendToTarget();
										} catch (Exception e) {
											mToolHandler.obtainMessage(199)
													.sendToTarget();
										}
									}
								}).start();
							}
						}).setNegativeButton("取消", null).show();
		// Returning true consumes the long press, so onItemClick does not also open the detail
		// screen.
		return true;
	}
}
