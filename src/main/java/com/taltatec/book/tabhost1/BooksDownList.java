/*
 * Loads a book's chapters and their sections on a worker thread, lists them with checkboxes and
 * passes the checked sections to BooksDown for download. requestData shows a loading panel,
 * fetches and parses the JSON off the main thread and posts the rows to mHandler. mHandler adds
 * them to mDataSource and shows the list, or shows the retry image on failure. Rows are maps: a
 * type "1" chapter is followed by type "2" rows for its sections, all sharing the chapter's
 * zhangjiexh and starting checked. A chapter's checkbox sets every row with its zhangjiexh through
 * setSelected; the submit button copies the checked sections into CurrentState and opens
 * BooksDown.
 */
package com.taltatec.book.tabhost1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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

public class BooksDownList extends Activity implements View.OnClickListener {
	private BooksDownList mContext;
	ListView mListView;
	/**
	 * Scratch map, replaced for each row while the submitted list is built.
	 */
	private Map<String, Object> mMap;
	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();
	/**
	 * The rows passed on to BooksDown; cleared at each submit.
	 */
	private ArrayList<Map<String, Object>> mTempData = new ArrayList<Map<String, Object>>();
	private JSONArray xiaojieArray;
	/**
	 * Written by the loading thread as it walks the JSON.
	 */
	private JSONObject xiaojieObject , zhangjieObject;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.books_down_list);

		mContext = this;
		initFun();
	}
	
	private View getHeaderView(String title) {
		View mHeader = LayoutInflater.from(mContext).inflate(R.layout.view_header, null);
		((TextView) mHeader.findViewById(R.id.view_header_title)).setText(title);
		return mHeader;
	}
	
	/**
	 * Loading and failure panel: the spinner shows while loading and the retry image after a
	 * failure.
	 */
	private LinearLayout no_internet;
	private ImageView no_internet_read;
	private TextView no_internet_text;
	private ProgressBar no_internet_img;

	private void initFun() {
		
		no_internet = (LinearLayout) findViewById(R.id.no_internet);
		no_internet_read = (ImageView) findViewById(R.id.no_internet_read);
		no_internet_text = (TextView) findViewById(R.id.no_internet_text);
		no_internet_img = (ProgressBar) findViewById(R.id.no_internet_img);

		mListView = (ListView) findViewById(R.id.mListView);
		mListView.addHeaderView(getHeaderView(CurrentState.getR_Title()));
		mListView.setAdapter(mBaseAdapter);
		
		requestData();
	}
	
	/**
	 * Sets checked on every row whose zhangjiexh equals _key, so a chapter and all its sections
	 * change together: with rows chapter 3, section 3, section 3, chapter 4, a _key of "3" changes
	 * the first three.
	 */
	private void setSelected(String _key,String _value){
		for(int i = 0; i < mDataSource.size(); i++){
			if(mDataSource.get(i).get("zhangjiexh").toString().trim().equals(_key)){
				mDataSource.get(i).put("checked", _value);
			}
		}
	}
	
	private BaseAdapter mBaseAdapter = new BaseAdapter() {
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			CheckBox checked;
			
			// Chapter rows get a checkbox that toggles the whole chapter; section rows toggle only
			// themselves.
			if(mDataSource.get(position).get("type").toString().trim().equals("1")){//章节
				view = Helper.findView(mContext, R.layout.books_info_video_item_zhangjie_down);
				((TextView)view.findViewById(R.id.tag2)).setText(mDataSource.get(position).get("zhangjiemc").toString());
				
				checked = (CheckBox)view.findViewById(R.id.tag3);
				checked.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String _key = mDataSource.get(position).get("zhangjiexh").toString().trim();
						// The new value comes from the chapter row's own flag, so a "1" turns the
						// chapter and all its sections to "0", even when some sections were
						// already unchecked.
						if(mDataSource.get(position).get("checked").toString().trim().equals("1")){
							setSelected(_key,"0");
						}else{
							setSelected(_key,"1");
						}
						notifyDataSetChanged();
					}
				});
			}else{ //小结
				view = Helper.findView(mContext, R.layout.books_info_video_item_xiaojie_down);
				((TextView)view.findViewById(R.id.tag2)).setText(mDataSource.get(position).get("titles").toString());
				
				checked = (CheckBox)view.findViewById(R.id.tag3);
				if(mDataSource.get(position).get("checked").toString().trim().equals("1")){
					checked.setChecked(true);
				}else{
					checked.setChecked(false);
				}
				checked.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mDataSource.get(position).get("checked").toString().trim().equals("1")){
							// Stores Integer 0 or 1 rather than a String; every read goes through
							// toString().trim(), so both forms compare as "0" or "1".
							mDataSource.get(position).put("checked", 0);
						}else{
							mDataSource.get(position).put("checked", 1);
						}
						notifyDataSetChanged();
					}
				});
			}
			
			// Sets the box from the row's flag so it matches the data after each
			// notifyDataSetChanged.
			if(mDataSource.get(position).get("checked").toString().trim().equals("1")){
				checked.setChecked(true);
			}else{
				checked.setChecked(false);
			}
			
			return view;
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
		case R.id.mTitle_submit:
				// Only checked section rows are copied, into new maps without zhangjiexh or
				// checked, with state_msg set to 等待下载 for BooksDown to show.
				mTempData.clear();
				// An empty list means the data has not loaded or the load failed, so a toast is
				// shown instead. With data loaded but nothing checked, BooksDown gets an empty
				// list and shows its completion dialog at once.
				if(mDataSource.size() > 0){
					for(int i = 0; i < mDataSource.size(); i++){
						mMap = new  HashMap<String, Object>();
						if(mDataSource.get(i).get("type").toString().trim().equals("2") && mDataSource.get(i).get("checked").toString().trim().equals("1")){
							mMap.put("type", "2"); //小结
							mMap.put("rid", mDataSource.get(i).get("rid"));
							mMap.put("titles", mDataSource.get(i).get("titles"));
							mMap.put("pic_big", mDataSource.get(i).get("pic_big"));
							mMap.put("state_msg", "等待下载");
							mTempData.add(mMap);
						}
					}
					
					// BooksDown reads this list back through CurrentState.getOffline_Data().
					CurrentState.setOffline_Data(mTempData);
					Intent mIntent = new Intent();
					mIntent.setClass(mContext, BooksDown.class);
					startActivity(mIntent);
					
					finish();
				}else{
					Helper.toash(mContext, "正在读取数据，请稍后...");
				}
			break;
		case R.id.no_internet_read: // 断网刷新！
			requestData();
			break;
		default:
			break;
		}
		
	}
    
	private String error ="";
	private String zhangjiexh = "";
	/**
	 * Shows the spinner panel and clears the rows before loading, so a retry starts from an empty
	 * list.
	 */
	private void requestData(){
		mListView.setVisibility(View.GONE);
		no_internet_text.setVisibility(View.GONE);  
		no_internet_read.setVisibility(View.GONE);
		no_internet.setVisibility(View.VISIBLE);
		no_internet_img.setVisibility(View.VISIBLE);
		
		mDataSource.clear();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Rows are collected here, in maps of this thread's own, and handed to the main
				// thread, which adds them and tells the list.
				ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				Map<String, Object> mMap;
				try{
					// Any failure in the request, the check or the parsing, including a missing
					// key, goes to the catch and posts message 99, and then no rows are posted.
					JSONArray array = Helper.VerifyJSONArray(Helper.httpGet(Helper.getVideo_ml(CurrentState.getR_Id())),"video_ml_jg", "items");
					for (int i = 0; i < array.length(); i++) {
						zhangjieObject = array.getJSONObject(i);
						zhangjiexh = zhangjieObject.get("zhangjiexh").toString().trim();
						
						mMap = new  HashMap<String, Object>();
						mMap.put("type", "1"); //章节
						// Chapter names get a 1-based number, so a first chapter "Intro" shows as
						// "1.Intro".
						mMap.put("zhangjiemc", (i+1) + "." + zhangjieObject.get("zhangjiemc").toString());
						mMap.put("zhangjiexh", zhangjiexh);
						mMap.put("checked", "1");
						rows.add(mMap);
		
						xiaojieArray = zhangjieObject.getJSONArray("xiaojie");
						for(int j = 0; j < xiaojieArray.length(); j++){
							xiaojieObject = xiaojieArray.getJSONObject(j);
							
							mMap = new  HashMap<String, Object>();
							mMap.put("type", "2"); //小结
							mMap.put("rid", xiaojieObject.get("rid"));
							mMap.put("titles", xiaojieObject.get("titles"));
							mMap.put("pic_big", xiaojieObject.get("pic_big"));
							// Sections carry their chapter's zhangjiexh, which setSelected matches
							// on.
							mMap.put("zhangjiexh", zhangjiexh);
							mMap.put("checked", "1");
							rows.add(mMap);
						}
					}
					
					// Message 1 carries the whole list at once.
					mHandler.obtainMessage(1, rows).sendToTarget();
					
				}catch (Exception e) {
					// error keeps the exception's message; message 99 itself carries nothing.
					error = e.getMessage();
					mHandler.sendEmptyMessage(99);
				}
				
			}
		}).start();
	}
	
	/**
	 * Created on the main thread as a field of the activity, so handleMessage runs there and may
	 * touch views and mDataSource.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				// requestData cleared the list before the thread started, so the new rows replace
				// the old ones.
				mDataSource.addAll((ArrayList<Map<String, Object>>) msg.obj);
				no_internet.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mBaseAdapter.notifyDataSetChanged();
			}
			if(msg.what == 99){
				no_internet_img.setVisibility(View.GONE);
				no_internet_read.setVisibility(View.VISIBLE);
				
				// No connection leads to Helper.noInternet, otherwise a load-failed toast; the
				// retry image's case in onClick calls requestData again.
				if(!Helper.isOpenNetwork(mContext)){
					Helper.noInternet(mContext);
				}else{
					Helper.toash(mContext, "网络不给力，加载失败");
				}
			}
		};
	};

}
