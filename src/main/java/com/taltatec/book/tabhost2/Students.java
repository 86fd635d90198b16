/*
 * Shows a paged list of items fetched over HTTP, with pull-down refresh and a footer that loads
 * the next page. A pull or onResume calls onRefresh, which clears mDataSource on the main thread
 * and calls onLoadingData. That method fetches the page at the current list size on a worker
 * thread, builds one map per JSON item and posts the rows to mHandler. The handler appends the
 * rows only if the offset still matches, switches between the list and the no-data panel, and ends
 * the refresh animation. mBaseAdapter renders mDataSource, and tapping a row opens StudentsInfo
 * with that row's fields.
 */
package com.taltatec.book.tabhost2;

import android.app.Activity;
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
import com.taltatec.book.extend.RefreshableView;
import com.taltatec.book.extend.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own refresh, click, item-click and scroll listener, so all triggers for
 * loading meet in this class.
 */
public class Students extends Activity implements View.OnClickListener,RefreshableView.PullToRefreshListener,AdapterView.OnItemClickListener,AbsListView.OnScrollListener {
	private Students mContext;
	private ListView mListView;
	private RefreshableView refreshableView;
	private LinearLayout no_internet;
	private ImageView no_internet_read;
	private TextView no_internet_text;
	private ProgressBar no_internet_img;
	private TextView toMoreTextView;
	/**
	 * Holds one map per fetched item, keyed by JSON field names. Its size is also the paging
	 * offset, and only the main thread changes it.
	 */
	private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();
	public boolean isReload = false;
	private Intent mIntent;
	
	/**
	 * Adapter position of the last visible row. Because the footer is counted, this equals
	 * mDataSource.size() exactly when the footer is on screen. For example, with 20 rows, first
	 * visible 15 and 6 visible, it is 15+6-1 = 20.
	 */
	private int  mListViewLastIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tabhost_students);
		mContext = this;
		initFun();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Any running refresh animation is stopped first. A reload from scratch follows only when
		// the flag is set or nothing is loaded yet, and the flag is cleared before the reload so
		// one request serves it.
		refreshableView.finishRefreshing();
		if(CurrentState.isStudentsRefresh()==true || mDataSource.size()==0){
			CurrentState.setStudentsRefresh(false);
			onRefresh();
		}
	}
	private void initFun(){
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		refreshableView.setOnRefreshListener(this,2);
		
		no_internet = (LinearLayout)findViewById(R.id.no_internet);
		no_internet_read = (ImageView)findViewById(R.id.no_internet_read);
		no_internet_text = (TextView)findViewById(R.id.no_internet_text);
		no_internet_img = (ProgressBar)findViewById(R.id.no_internet_img);
		
		mListView = (ListView)findViewById(R.id.mListView);
		// The footer is added before setAdapter, which older Android versions require for footers
		// to show.
		createFooterView();
		mListView.setAdapter(mBaseAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
	}
	private void createFooterView() {
	    View footerView = LayoutInflater.from(mContext).inflate(R.layout.pull_to_refresh, null);
	    toMoreTextView = (TextView) footerView.findViewById(R.id.tag17);
	    toMoreTextView.setOnClickListener(this);
	    mListView.addFooterView(footerView);
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mListViewLastIndex = firstVisibleItem + visibleItemCount -1;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// the footer sits at index mDataSource.size()
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mListViewLastIndex == mDataSource.size()){
			toLoadMore();
		}
	}
	public void toLoadMore(){
		// A new page is requested only when Helper.isLoadMore allows it. false marks the request
		// as a load-more, so a failure reports 999 and not 99.
		if(Helper.isLoadMore(toMoreTextView, mDataSource)){
			toMoreTextView.setText("正在加载数据，请稍后...");
			onLoadingData(false);
		}
	}
	@Override
	public void onRefresh() {
		// Must clear before loading, because the request offset is taken from mDataSource.size().
		// The pull-down calls this on a worker thread, so the list is cleared and told on the main
		// thread.
		runOnUiThread(new Runnable(){public void run(){
			mDataSource.clear();
			mBaseAdapter.notifyDataSetChanged();
			onLoadingData(true);
		}});
	}
	private void onLoadingData(final boolean type) {
	// The offset is taken here and handed back with the rows.
	final int offset = mDataSource.size();
	new Thread(new Runnable(){public void run(){
		// Rows are collected here and handed to the main thread, which adds them and tells the list.
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try {
			// A type id of "0" uses the unfiltered list request; any other id builds the per-type
			// request from it.
			String request = Helper.getWenti_lb_dg(CurrentState.getCurrTypeId());
			if(CurrentState.getCurrTypeId().equals("0"))
				request = Helper.getWenti_lb();
			// Any exception here or in the loop, such as a failed request or a missing key, skips
			// the success message and reports failure instead.
			JSONArray items = Helper.VerifyJSONArray(Helper.httpGetPage(request, offset), "wenti_lb_jg","items");
			for (int j = 0; j < items.length(); j++) {
				JSONObject jsonObject = items.getJSONObject(j);
				Map<String, Object> mMap = new HashMap<String, Object>();
				mMap.put("wtx_id", jsonObject.get("wtx_id"));
				mMap.put("wenti_lx", jsonObject.get("wenti_lx"));
				mMap.put("zhuti_id", jsonObject.get("zhuti_id"));
				mMap.put("biaoti", jsonObject.get("biaoti"));
				mMap.put("neirong", jsonObject.get("neirong"));
				// Time and picture values are stored already formatted, so the adapter and
				// onItemClick read the processed forms.
				mMap.put("shijian", Helper.dataFormat(jsonObject.get("shijian")));
				mMap.put("pic_small", Helper.getHead(jsonObject.get("pic_small").toString().trim()));
				mMap.put("c_id", jsonObject.get("c_id"));
				mMap.put("C_userid", jsonObject.get("C_userid"));
				rows.add(mMap);
			}
			// what 1 carries the request offset in arg1 and the rows in obj.
			mHandler.obtainMessage(1, offset, 0, rows).sendToTarget();
		} catch (Exception e) {
			// 99: refresh failed, 999: loading more failed
			mHandler.sendEmptyMessage(type?99:999);
		}
	}}).start();
	}
	
	private Handler mHandler = new Handler(){public void handleMessage(Message msg) {
	// Rows asked from an offset the list no longer ends at (a refresh cleared it meanwhile) are left
	// out.
	if (msg.what==1 && msg.arg1==mDataSource.size()) {
		// For example, a load-more sent at offset 20 whose reply arrives after a refresh has
		// cleared the list finds size 0; 20 ≠ 0, so those rows are dropped.
		mDataSource.addAll((ArrayList<Map<String, Object>>) msg.obj);
		toMoreTextView.setText("上拉加载更多");
		no_internet.setVisibility(View.GONE);
		no_internet_read.setVisibility(View.GONE);
		no_internet_text.setVisibility(View.GONE);
		no_internet_img.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		mBaseAdapter.notifyDataSetChanged();
	}
	// A failed refresh hides the list. With the network on, the failure is shown as an empty-list
	// text; without it, the image and Helper.noInternet are shown.
	if (msg.what==99) {
		no_internet.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		no_internet_img.setVisibility(View.GONE);
		no_internet_read.setVisibility(View.GONE);
		no_internet_text.setVisibility(View.GONE);
		if(Helper.isOpenNetwork(mContext)){
			no_internet_text.setVisibility(View.VISIBLE);
			no_internet_text.setText("问题空空，快抢沙发!");
		}else{
			no_internet_read.setVisibility(View.VISIBLE);
			Helper.noInternet(mContext);
		}
	}
	// A failed load-more changes only the footer text, which depends on whether the network is on.
	if (msg.what==999) {
		if (Helper.isOpenNetwork(mContext))
			toMoreTextView.setText("没有更多数据");
		else
			toMoreTextView.setText("无网络连接,请重试");
	}
	// The animation is ended for every message, so neither a failed nor a dropped reply leaves the
	// pull-down spinning.
	refreshableView.finishRefreshing();
}};
	private BaseAdapter mBaseAdapter = new BaseAdapter(){
 
	@Override
	public int getCount() {
		// The footer is not counted here; ListView adds it after these rows.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		// Recycled row views keep their child views in a ViewHolder, so findViewById runs only
		// when a row is first inflated.
		if(convertView==null){
			convertView = Helper.findView(mContext, R.layout.students_item);
			mHolder = new ViewHolder();
			mHolder.tag1 = convertView.findViewById(R.id.tag1);
			mHolder.tag2 = convertView.findViewById(R.id.tag2);
			mHolder.tag3 = convertView.findViewById(R.id.tag3);
			mHolder.tag4 = convertView.findViewById(R.id.tag4);
			mHolder.tag5 = convertView.findViewById(R.id.tag5);
			convertView.setTag(mHolder);
		}else{
			mHolder = (ViewHolder)convertView.getTag();
		}
		((TextView)mHolder.tag2).setText(mDataSource.get(position).get("C_userid").toString());
		((TextView)mHolder.tag3).setText(mDataSource.get(position).get("shijian").toString());
		((TextView)mHolder.tag4).setText(mDataSource.get(position).get("biaoti").toString());
		((TextView)mHolder.tag5).setText(mDataSource.get(position).get("neirong").toString());
		Helper.loadHead(mContext,mDataSource.get(position).get("pic_small").toString(), mHolder.tag1);
		
		// The listener is set again on each bind, so a recycled view always uses the position it
		// currently shows.
		mHolder.tag1.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
			CurrentState.setTarget_Id(mContext, mDataSource.get(position).get("c_id").toString());
			}});
		return convertView;
	}};
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		try{
			mIntent = new Intent();
			// Clicking the footer gives position mDataSource.size(); get then throws, the catch
			// takes it, and nothing is opened.
			mIntent.putExtra("c_id", mDataSource.get(position).get("c_id").toString());
			mIntent.putExtra("wtx_id", mDataSource.get(position).get("wtx_id").toString());
			mIntent.putExtra("C_userid", mDataSource.get(position).get("C_userid").toString());
			mIntent.putExtra("shijian", mDataSource.get(position).get("shijian").toString());
			mIntent.putExtra("neirong", mDataSource.get(position).get("neirong").toString());
			mIntent.putExtra("biaoti", mDataSource.get(position).get("biaoti").toString());
			mIntent.putExtra("pic_small", mDataSource.get(position).get("pic_small").toString());
			mIntent.setClass(mContext, StudentsInfo.class);
			startActivity(mIntent);
		}catch(Exception e){
			
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.no_internet_read:
			// Setting the flag makes the following onResume reload from scratch.
			CurrentState.setStudentsRefresh(true);
			onResume();
			break;
		case R.id.tag17:
			toLoadMore();
			break;
		}
	}
}
