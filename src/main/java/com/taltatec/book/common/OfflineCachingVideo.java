/*
 * Lists the cached videos of one book and lets the user play or delete them. The book name and
 * path come from the launching intent. getOfflineData scans the cache folder and fills videoList,
 * the list the adapter draws from. A header view sits at list position 0, so every click handler
 * subtracts one to reach videoList. After each deletion, getOfflineData runs again to rebuild the
 * list and switch between the list and the empty view.
 */
package com.taltatec.book.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.taltatec.book.tabhost1.BooksPlay;
import com.taltatec.sbw.utils.FileUtils;
import com.taltatec.sbw.utils.SPUtils;

import java.io.File;
import java.util.ArrayList;

public class OfflineCachingVideo extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {
	
	private OfflineCachingVideo mContext;
	String book_name;
	String book_path;
	private ListView mListView;
	private View  no_internet_text;
	private ArrayList<File> videoList = new ArrayList<File>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_caching_video);
		mContext =this;
		// The activity needs both extras: with no extras at all getExtras returns null and the
		// next line throws.
		Bundle mBundle = getIntent().getExtras();
		book_name = mBundle.getString("book_name");
		book_path = mBundle.getString("book_path");
		Helper.log("图书名称："+book_name +"/地址："+book_path);
		no_internet_text = findViewById(R.id.no_internet_text);
		
		mListView =(ListView)this.findViewById(R.id.mListView);
		// On older Android versions a header must be added before setAdapter, so this order
		// matters.
		mListView.addHeaderView(getHeaderView(book_name));
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		
		getOfflineData();

	}
	
	private View getHeaderView(String title) {
		View mHeader = LayoutInflater.from(mContext).inflate(
				R.layout.view_header, null);
		((TextView) mHeader.findViewById(R.id.view_header_title))
				.setText(title);
		return mHeader;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header, so tapping position 3 opens videoList index 2; tapping the
		// header gives -1, get throws, and the empty catch ignores it.
		position -=1;//防止有HeaderView造成的问题
		try{
			Intent mIntent =new Intent();
			mIntent.setClass(mContext, BooksPlay.class);
			// BooksPlay receives the file name with its extension stripped by FileUtils, and the
			// absolute path for playback.
			mIntent.putExtra("source_title", FileUtils.getFileNameWithoutExtension(videoList.get(position).getName()));
			mIntent.putExtra("source_address", videoList.get(position).getAbsolutePath());
			startActivity(mIntent);
		}catch(Exception e){};
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mTitle_back:
			finish();
			break;
		case R.id.mTitle_submit://全部删除
			new AlertDialog.Builder(mContext)
					.setTitle("系统提示")
					.setMessage("你确定要删除该图书全部视频吗?")
					.setPositiveButton("删除",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									try {
										// This deletes under book_path, while the rescan below
										// reads the folder from
										// Helper.createBooksDirectory(book_name).
										Helper.deleteAllFiles(new File(book_path));
										Helper.toash(mContext,"删除成功");
										getOfflineData();
									} catch (Exception e) {
									}
								}
							})
					.setNegativeButton("保留", null).show();
			break;
		default:
			break;
		}
	}
	
	
	//获取离线缓存数据
	private void getOfflineData(){
		// The list is cleared first so each rescan rebuilds it instead of appending duplicates.
		videoList.clear();
		File bookCache =  Helper.createBooksDirectory(book_name);
		File[] bookFiles = bookCache.listFiles();
		for(File mBookFile : bookFiles)
		{
			// Only plain files whose extension from Helper.getFileToExtension equals "flv" are
			// kept; any other entry is deleted, and File.delete removes a folder only when it is
			// empty.
			if (mBookFile.isFile() && Helper.getFileToExtension(mBookFile.getName()).equals("flv")) {
				videoList.add(mBookFile);
			} else 
			{
				try {
					mBookFile.delete();
				}catch(Exception e) {}
				
			}
		}
		
		//是否有视频，有则显示列表，无则显示空提示并删除图书目录
		if (videoList.size() > 0) { 
			no_internet_text.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// The long-press hint shows with videos listed, and only while the stored flag is 0.
			// Setting it to 1 afterwards limits the hint to one showing per install.
			int _value = (Integer) SPUtils.get(mContext, "_offline_caching_toash", 0);
			if(_value == 0) {
				Helper.toash(mContext, "小提示：长按选中视频即可删除");
				SPUtils.put(mContext, "_offline_caching_toash", 1);//提示一次
			}
		} else {
			no_internet_text.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			
			try {
				File bookFile = new File(book_path);
				// With no videos left, the book folder is removed; File.delete succeeds here only
				// if the folder is already empty.
				bookFile.delete();
			}catch(Exception e) {}
			
		}
		// The adapter reads videoList directly, so it must be told after every rebuild.
		mAdapter.notifyDataSetChanged();
	}

	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is built fresh from Helper.findView and labelled with the full file name.
			convertView = Helper.findView(mContext,
					R.layout.offline_caching_item);
			((TextView) convertView.findViewById(R.id.tag1)).setText(videoList.get(position).getName());
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handlers work from position instead.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return videoList.get(position);
		}

		@Override
		public int getCount() {
			return videoList.size();
		}
	};

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// The header (position 0) is no video.
		if (position < 1) {
			// Returning false leaves the header's long press unconsumed.
			return false;
		}
		new AlertDialog.Builder(mContext)
			.setTitle("系统提示")
			.setMessage("你确定要删除选中的视频吗?")
			.setPositiveButton("删除",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							try {
								//减去HeaderView占用的位置
								File deleteFile = new File(videoList.get(position - 1).getAbsoluteFile().toString());
								if (deleteFile.delete()) {
									Helper.toash(mContext,"删除成功");
								}
								// The list is rescanned whether or not the delete succeeded.
								getOfflineData();
							} catch (Exception e) {
							}
						}
					})
			.setNegativeButton("保留", null).show();
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

}
