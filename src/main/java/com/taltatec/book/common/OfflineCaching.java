/*
 * Lists the books cached on the device and opens a playback screen for the one the user picks.
 * Every time the activity resumes, getOfflineData rescans the cache directory. It keeps each
 * non-empty subdirectory in bookList, toggles between the list and an empty-state view, and
 * refreshes the adapter. Each row shows a folder name. A click passes that folder's name and
 * absolute path to OfflineCachingVideo.
 */
package com.taltatec.book.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.Helper;

import java.io.File;
import java.util.ArrayList;

/**
 * 离线缓存
 */

public class OfflineCaching extends Activity implements View.OnClickListener {

    private OfflineCaching mContext;
    private ListView mListView;
    private View no_internet_text;
    /**
     * One entry per cached book folder. It is rebuilt from disk by getOfflineData, and the adapter
     * and click handler index into it.
     */
    private ArrayList<File> bookList = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_caching);
        mContext = this;
        no_internet_text = this.findViewById(R.id.no_internet_text);
        mListView = (ListView) this.findViewById(R.id.mListView);
        mListView.addHeaderView(getHeaderView("图书列表"));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // 减去列表头占用的位置
                position = position - 1;
                try {
                    Intent mIntent = new Intent();
                    mIntent.putExtra("book_name", bookList.get(position).getName());
                    mIntent.putExtra("book_path", bookList.get(position).getAbsolutePath());
                    mIntent.setClass(mContext, OfflineCachingVideo.class);
                    startActivity(mIntent);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescanning here, rather than only in onCreate, makes the list reflect folders added or
        // removed while another screen was on top.
        getOfflineData();
    }

    private View getHeaderView(String title) {
        View mHeader = LayoutInflater.from(mContext).inflate(R.layout.view_header, null);
        ((TextView) mHeader.findViewById(R.id.view_header_title)).setText(title);
        return mHeader;
    }

    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return bookList.size();
        }

        @Override
        public Object getItem(int position) {
            return bookList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView, and its text is
            // the folder name.
            View view = Helper
                    .findView(mContext, R.layout.offline_caching_item);
            ((TextView) view.findViewById(R.id.tag1)).setText(bookList.get(
                    position).getName());
            return view;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTitle_back:
                finish();
                break;
            default:
                break;
        }

    }

    private void getOfflineData() {
        bookList.clear();
        File bookCache = Helper.getBooksCacheDirectory();
        File[] fileArray = bookCache.listFiles();

        for (File mBookFile : fileArray) {
            // Plain files and empty folders are skipped, so only folders holding at least one
            // entry count as books.
            if (mBookFile.isDirectory() && mBookFile.listFiles().length > 0) {
                bookList.add(mBookFile);
            }
        }
        // With no books, the empty-state text replaces the list entirely.
        if (bookList.size() > 0) {
            no_internet_text.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            no_internet_text.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }
}
