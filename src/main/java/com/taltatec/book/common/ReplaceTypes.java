/*
 * Shows a list of categories and lets the user pick one. The list loads on a worker thread, and
 * the outcome reaches the UI thread through a Handler. initFun either shows the offline text or
 * installs the row click listener and starts requestQufenlei. That thread fills mTypeData and
 * posts message 1 on success or 2 on any exception. Only message 1 attaches the adapter, so the
 * list is complete before any row is drawn.
 */
package com.taltatec.book.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplaceTypes extends Activity implements View.OnClickListener {

	private Context mContext;

	private Intent mIntent;
	private LinearLayout no_internet;
	private ListView mListView;
	private String mResult = "";
	/**
	 * Parsed category rows, each map holding "C_code" as an Integer and "C_name" as a String; the
	 * worker thread fills it, and the adapter and click listener read it.
	 */
	private List<Map<String, Object>> mTypeData = new ArrayList<Map<String, Object>>();

	private SharedPreferences sp;
	private JSONObject jsonObject;

	private ProgressBar no_internet_img;
	private TextView no_internet_text;
	private Map<String, Object> map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_type);
		mContext = this;
		sp = Helper.getSharedPreferences(mContext);
		initFun(getIntent().getExtras());
	}

	private void initFun(Bundle mBundle) {

		no_internet = (LinearLayout) findViewById(R.id.no_internet);
		no_internet_img = (ProgressBar) findViewById(R.id.no_internet_img);
		no_internet_text = (TextView) findViewById(R.id.no_internet_text);
		// The spinner animates while loading; both the offline branch and the failure message
		// clear this animation and hide the spinner.
		no_internet_img.setAnimation(AnimationUtils.loadAnimation(mContext,
				R.anim.loading_animation));

		mListView = (ListView) findViewById(R.id.mListView);
		if (!Helper.isOpenNetwork(mContext)) {
			no_internet_img.setVisibility(View.GONE);
			no_internet_img.setAnimation(null);
			no_internet_text.setVisibility(View.VISIBLE);
		} else {
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The Integer code becomes a string here, e.g. 5 becomes "5", the same form
					// the adapter compares against to mark the selected row.
					CurrentState.setCurrTypeId(mTypeData.get(position)
							.get("C_code").toString());
					CurrentState.setCurrTypeName(mTypeData.get(position)
							.get("C_name").toString());

					// The choice is also kept in preferences under "currTypeId" and
					// "currTypeName"; commit writes it synchronously before the activity finishes.
					SharedPreferences.Editor mEditor = sp.edit();
					mEditor.putString("currTypeId", CurrentState.getCurrTypeId());
					mEditor.putString("currTypeName",
							CurrentState.getCurrTypeName());
					mEditor.commit();

					// Result code 11 tells the calling screen that a category was chosen.
					setResult(11);
					finish();
					overridePendingTransition(R.anim.out_to_replace,
							R.anim.out_to_replace);
				}

			});
			requestQufenlei();
		}
	}

	private void requestQufenlei() {
		new Thread(new Runnable() {
			public void run() {
				try {
					
					if (CurrentState.isWhetherLogin()) {// 用户已经登录
						// 从会话中获取缓存
						mResult = CurrentState.getCacheFileSubscription();
						// A length of 2 or less counts as no cache, so both "" and an empty array
						// "[]" trigger a fresh download.
						if (mResult.length() <= 2) {// 没有取到缓存
							try {// 获取登录用户获取分类
								// The user-specific request is tried first and the default list is
								// the fallback; if the fallback also throws, the outer catch posts
								// message 2.
								mResult = Helper.httpGet(Helper
										.getQufenlei_yh(CurrentState.getC_Id()));
							} catch (Exception e) {
								// 获取默认数据列表
								mResult = Helper
										.httpGet(Helper.getQufenlei());
							}
							
							// The downloaded text goes to both preferences and CurrentState, so a
							// later visit can skip the request.
							SharedPreferences spf = Helper
									.getSharedPreferences(mContext);
							SharedPreferences.Editor editor = spf.edit();
							editor.putString("cache_file_subscription",
									mResult);
							editor.commit();
							CurrentState.setCacheFileSubscription(mResult);
						}
						mParsingData(Helper.VerifyJSONArray(mResult, "fllb_jg",
								"items"), mTypeData);
					} else {
						// 从会话中获取缓存
						mResult = CurrentState.getCacheFileSubscription();
						if (mResult.length() <= 2) {// 没有取到缓存
							mResult = Helper.httpGet(Helper.getQufenlei()); // 获取默认数据列表
							SharedPreferences spf = Helper
									.getSharedPreferences(mContext);
							SharedPreferences.Editor editor = spf.edit();
							editor.putString("cache_file_subscription",
									mResult);
							editor.commit();
							CurrentState.setCacheFileSubscription(mResult);
						}
						mParsingData(Helper.VerifyJSONArray(mResult, "fllb_jg",
								"items"), mTypeData);
					}
					
					mHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					mHandler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	private void mParsingData(JSONArray array, List<Map<String, Object>> list)
			throws Exception {
		try {// 解析分类信息
			// getInt throws when "C_code" is missing or not numeric; the worker then posts message
			// 2, and rows added before the failing one stay in the list.
			for (int i = 0; i < array.length(); i++) {
				jsonObject = array.getJSONObject(i);
				map = new HashMap<String, Object>();
				map.put("C_code", jsonObject.getInt("C_code"));
				map.put("C_name", jsonObject.getString("C_name"));
				list.add(map);
			}
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Built without a Looper argument while the activity is constructed, so handleMessage runs on
	 * the UI thread, where the views may be changed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				no_internet.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mListView.setAdapter(mTypeBaseAdapter);
			}
			if (msg.what == 2) {
				no_internet_img.setVisibility(View.GONE);
				no_internet_img.setAnimation(null);
				no_internet_text.setVisibility(View.VISIBLE);
				no_internet_text.setText("获取分类数据失败,请重试");
			}
		}
	};

	private BaseAdapter mTypeBaseAdapter = new BaseAdapter() {

		public int getCount() {
			return mTypeData.size();
		}

		public Object getItem(int position) {
			return mTypeData.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				convertView = Helper.findView(mContext, R.layout.main_type_item);
				mHolder = new ViewHolder();
				mHolder.tag1 = convertView.findViewById(R.id.main_type_item_text);
				mHolder.tag2 = convertView.findViewById(R.id.main_type_item_btn);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			((TextView) mHolder.tag1).setText(mTypeData.get(position)
					.get("C_name").toString());
			// Only the row whose trimmed code equals the current type id gets the check mark;
			// other rows clear the image, because a recycled view may still show it from an
			// earlier position.
			if (mTypeData.get(position).get("C_code").toString().trim()
					.equals(CurrentState.getCurrTypeId())) {
				((ImageView) mHolder.tag2)
						.setImageResource(R.drawable.main_type_sel);
			} else {
				((ImageView) mHolder.tag2).setImageDrawable(null);
			}
			return convertView;
		}

	};

	/**
	 * Back finishes this screen; submit opens MySubscription on top of it.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mTitle_back:
			finish();
			break;
		case R.id.mTitle_submit:
			mIntent = new Intent();
			mIntent.setClass(mContext, MySubscription.class);
			startActivity(mIntent);
			break;
		}
	}

}
