/*
 * Lists the experts for the current type so the user can pick one to ask. refreshData shows a
 * progress dialog and fetches the list on a worker thread, turning each item into a map. A handler
 * on the main thread closes the dialog, then either replaces the rows and refreshes the adapter
 * or, on any failure, writes a no-experts notice naming the current type. Picking a row passes
 * that expert's fields to ExpertsChoosePush and closes this screen.
 */
package com.taltatec.book.tabhost3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.extend.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpertsChoose extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();
	private Intent mIntent;
	private ListView mListView;
	private ExpertsChoose mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experts_choose);
		mContext = this;
		initFun();
	}

	private void initFun() {
		mListView = (ListView) findViewById(R.id.mListView);
		mListView.setAdapter(mBaseAdapter);
		mListView.setOnItemClickListener(this);
		// The list is fetched once each time this screen is created.
		this.refreshData();
	}

	// 刷新数据
	private void refreshData() {
		Helper.mDialog(mContext, "正在获取专家列表...");
		// Built inside refreshData on the main thread, so it is bound to the main looper;
		// Helper.cancel runs for every message, closing the dialog opened above on success and
		// failure alike.
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Helper.cancel();
				if (msg.what == 1) {
					mDataSource.clear();
					mDataSource.addAll((ArrayList<Map<String, Object>>) msg.obj);
					mBaseAdapter.notifyDataSetChanged();
				}
				// Any failure, whether network, parsing or a missing field, gives 99, so the
				// notice says the type has no experts even when the fetch itself failed.
				if (msg.what == 99) {
					((TextView) findViewById(R.id.tag10)).setText(CurrentState
							.getCurrTypeName() + "目前没有专家");
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Rows are collected here and handed to the main thread, which replaces the list's
				// rows with them, so a reload does not append to them.
				ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				try {
					String url = Helper.getZhuanjia_lb(CurrentState
							.getCurrTypeId());
					JSONArray items = Helper.VerifyJSONArray(
							Helper.httpGet(url), "zhuanjia_lb_jg", "items");
					// Each field is read with get, which throws on a missing key, so one bad item
					// fails the whole list.
					for (int i = 0; i < items.length(); i++) {
						JSONObject jsonObject = items.getJSONObject(i);
						Map<String, Object> mMap = new HashMap<String, Object>();
						mMap.put("c_id", jsonObject.get("c_id")); // 用户ID
						mMap.put("C_code", jsonObject.get("C_code"));
						mMap.put("C_name", jsonObject.get("C_name")); // 专家名字
						mMap.put("C_userid", jsonObject.get("C_userid")); // 昵称
						mMap.put("pic_small", Helper.getHead(jsonObject.get("pic_small")
								.toString().trim())); // 专家头像
						rows.add(mMap);
					}
					mHandler.obtainMessage(1, rows).sendToTarget();
				} catch (Exception e) {
					mHandler.sendEmptyMessage(99);
				}
			}
		}).start();
	}

	private BaseAdapter mBaseAdapter = new BaseAdapter() {

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				// A row view is inflated only when no recycled one is given; the ViewHolder in the
				// tag avoids repeated lookups on reuse.
				convertView = Helper.findView(mContext,
						R.layout.experts_choose_item);
				mHolder = new ViewHolder();
				mHolder.tag1 = convertView.findViewById(R.id.tag1);
				mHolder.tag2 = convertView.findViewById(R.id.tag2);
				mHolder.tag3 = convertView.findViewById(R.id.tag3);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			((TextView) mHolder.tag2).setText(mDataSource.get(position)
					.get("C_userid").toString());
			((TextView) mHolder.tag3).setText(mDataSource.get(position)
					.get("C_name").toString());
			Helper.loadHead(
					mContext,
					mDataSource.get(position).get("pic_small").toString(),
					mHolder.tag1);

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
		case R.id.mTitle_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mIntent = new Intent();
		// The expert's c_id is sent under the key zj_id, which ExpertsChoosePush posts as the
		// expert id.
		mIntent.putExtra("zj_id", mDataSource.get(position).get("c_id")
				.toString());
		mIntent.putExtra("C_code", mDataSource.get(position).get("C_code")
				.toString());
		mIntent.putExtra("C_name", mDataSource.get(position).get("C_name")
				.toString());
		mIntent.putExtra("C_userid", mDataSource.get(position).get("C_userid")
				.toString());
		mIntent.putExtra("pic_small", mDataSource.get(position)
				.get("pic_small").toString());
		mIntent.setClass(mContext, ExpertsChoosePush.class);
		startActivity(mIntent);
		// This screen finishes after starting the next, so going back from ExpertsChoosePush skips
		// the expert list.
		finish();
	}
}
