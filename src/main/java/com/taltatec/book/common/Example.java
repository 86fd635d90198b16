/*
 * Shows a ListView inside a RefreshableView and fills it with the ten rows "a0" to "a9", both on
 * the first load and on every pull-to-refresh. initFun wires the scroll listener, the refresh
 * listener and the adapter, then loads the rows. pullRefreshData writes mDataSource and asks
 * mNotifyHandler to redraw, and the adapter reads each row's "obj" text. Coming to rest at the
 * bottom of the list shows a toast, and tapping a row or any clicked view opens BooksInfo.
 */
package com.taltatec.book.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.extend.RefreshableView;
import com.taltatec.book.extend.ViewHolder;
import com.taltatec.book.tabhost1.BooksInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * List screen with pull-to-refresh, filled with ten placeholder rows on each load.
 */
public class Example extends Activity implements
        View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        RefreshableView.PullToRefreshListener {

    private Context mContext;
    private Intent mIntent;
    private ListView mListView;
    private RefreshableView refreshableView;
    /**
     * One past the last visible row. onScroll updates it, and onScrollStateChanged compares it
     * with the row count when scrolling stops.
     */
    private int mListViewLastIndex = 0;
    /**
     * Reassigned for every new row in pullRefreshData, so each row gets its own map and earlier
     * rows are not overwritten.
     */
    private Map<String, Object> mMap;
    /**
     * Rows as maps with the single key "obj". The adapter reads this list directly.
     */
    private ArrayList<Map<String, Object>> mDataSource = new ArrayList<Map<String, Object>>();

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initFun() {
        refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
        mListView = (ListView) findViewById(R.id.mListView);
        mListView.setOnScrollListener(this);
        refreshableView.setOnRefreshListener(this, 0);
        mListView.setAdapter(mBaseAdapter);// 设置数据源
        // Loads the first ten rows at once; a later pull replaces them.
        pullRefreshData();
    }

    /**
     * Adapter updates go through this handler so they run on the thread that created the activity,
     * whichever thread filled mDataSource. msg.what is ignored.
     */
    private Handler mNotifyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mBaseAdapter.notifyDataSetChanged();
        }
    };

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
            // Every row reports id 0; the click handler here does not use row ids.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            ViewHolder mHolder;
            if (convertView == null) {
                // A row view is inflated only when there is none to reuse. Its child view is
                // cached in a ViewHolder tag so findViewById is not repeated for each row.
                convertView = Helper.findView(mContext, R.layout.books_item);
                mHolder = new ViewHolder();
                mHolder.tag1 = convertView.findViewById(R.id.tag1);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            ((TextView)mHolder.tag1).setText(mDataSource.get(position).get("obj").toString());
            return convertView;
        }
    };

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // This is one past the last visible row. For example, first 3 plus 7 visible gives 10,
        // which equals the size of a ten-row list when the bottom is on screen.
        mListViewLastIndex = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // More data is offered only once scrolling stops with the last row visible.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mListViewLastIndex == mDataSource.size()) {
            Helper.toash(mContext, "自动加载更多数据");
        }
    }

    @Override
    public void onRefresh() {
        try {
            // Holds the refresh indicator for three seconds before the data is reloaded.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        pullRefreshData();
        // Called after the rows are reloaded, so the refresh indicator closes over the new data.
        refreshableView.finishRefreshing();
    }

    private void pullRefreshData() {
        // The list is cleared first so a refresh replaces the rows ("a0" to "a9") instead of
        // appending to them.
        mDataSource.clear();
        for(int i = 0 ;i<10 ;i++){
            mMap = new HashMap<String, Object>();
            mMap.put("obj", "a" + i);
            mDataSource.add(mMap);
        }
        mNotifyHandler.sendEmptyMessage(10000);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Every row opens the same BooksInfo screen; neither the position nor the row's data is
        // passed on.
        mIntent = new Intent();
        mIntent.setClass(mContext, BooksInfo.class);
        startActivity(mIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Every clicked view this activity listens to falls into this branch.
        default:
            mIntent = new Intent();
            mIntent.setClass(mContext, BooksInfo.class);
            startActivity(mIntent);
            // Called right after startActivity so the slide-in from the right applies to this
            // transition.
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            break;
        }
    }
}
