/*
 * Downloads, one at a time, the section files chosen on the previous screen and shows each one's
 * progress in a list. The rows come from CurrentState.getOffline_Data(). beginDownload fetches the
 * row at currDownloadIndex through FinalHttp, and each success or failure callback marks the row
 * through setState, advances the index and calls beginDownload again. These calls form a chain
 * that ends at the list size with a completion dialog. The adapter stores each row's status
 * TextView in the row map under "obj", and setState reaches the screen through it. Stopping, from
 * the title button or the back key, clears keepDownloading, stops the current handler and closes
 * the screen.
 */
package com.taltatec.book.tabhost1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

public class BooksDown extends Activity implements View.OnClickListener {
	/**
	 * Points at this activity, which is the Context for inflating views and building dialogs.
	 */
	private BooksDown mContext;
	ListView mListView;
	/**
	 * Rows handed over by the selection screen, each with titles, pic_big, state_msg and, once
	 * bound, obj; setState writes state_msg back so a rebound row keeps its status.
	 */
	private ArrayList<Map<String, Object>> mDataSource;
	
	FinalHttp finalHttp;
	/**
	 * Handle of the running download, kept so the stop dialogs can stop it.
	 */
	HttpHandler handler;
	boolean keepDownloading = true;
	/**
	 * urlString holds the rebuilt address of the current item and targetFile its local path;
	 * setState uses targetFile to delete a failed file.
	 */
	String urlString = "",targetFile;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.books_down);

		mContext = this;
		finalHttp = new FinalHttp();
		initFun();
	}
	

	private void initFun() {
		mDataSource = CurrentState.getOffline_Data();
		
		((TextView) findViewById(R.id.mTitle_Text)).setText(CurrentState.getR_Title());
		
		findViewById(R.id.mTitle_submit).setOnClickListener(this);
		
		mListView = (ListView) findViewById(R.id.mListView);
		mListView.addHeaderView(getHeaderView(CurrentState.getR_Title()));
		mListView.setAdapter(mBaseAdapter);
		
		 beginDownload(); //开始下载
	}
	
	private View getHeaderView(String title) {
		View mHeader = LayoutInflater.from(mContext).inflate(R.layout.view_header, null);
		((TextView) mHeader.findViewById(R.id.view_header_title)).setText(title);
		return mHeader;
	}
	
	//设置item状态显示
	// @level 1:下载 2:下载成功 3:下载失败
	private void setState(int index,int progress,int level){
		// Level 3 also deletes targetFile, the partly written file of the current item. Any
		// exception, such as a row whose view was never bound ("obj" null), is swallowed; the
		// status is saved first, so that row shows it once bound.
		try{
			TextView mTextView = (TextView) mDataSource.get(index).get("obj");
			String value = "";
			if(level == 1){
				value = "已下载"+ progress +"%";
			}
			if(level == 2){
				value = "已下载";
			}
			if(level == 3){
				value = "下载失败";
				try{
					new File(targetFile).delete();
				}catch (Exception dEx) { }
			}
			mDataSource.get(index).put("state_msg", value);
			mTextView.setText(value);
		}catch(Exception ex){
			
		}
		
	}
	
	//执行下载=================================================
	private int currDownloadIndex = 0; //当前正在下载的视频序列号
	/**
	 * Starts the item at currDownloadIndex, or shows the completion dialog when the index equals
	 * the list size; with an empty list that dialog appears at once. Any exception here, such as a
	 * missing pic_big, shows the busy dialog, which closes the screen.
	 */
	private void beginDownload(){
		try {
			if(currDownloadIndex != mDataSource.size()){
				urlString = mDataSource.get(currDownloadIndex).get("pic_big").toString();
				String _start = "book-host.example";
				int start_value = (urlString.indexOf(_start) + _start.length()) + 1;
				Helper.log(urlString.indexOf(_start)+"/"+_start.length());
				String[] address = urlString.substring(start_value).split("/");
				urlString = "http://v.book-host.example/";
				for (int i = 0; i < address.length;) {
					String item = address[i];
					item = URLEncoder.encode(item).replace("+", "%20");
					urlString += item;
					i += 1;
					if(i < address.length){urlString += "/";}
				}
				
				Helper.log("下载地址："+urlString);
				
				File mBook = Helper.createBooksDirectory(CurrentState.getR_Title());
				// The file is named after the last segment before encoding, "c.mp4" in the
				// example, inside the book's own directory.
				targetFile = mBook.getAbsolutePath() + "/"+ address[(address.length -1)];
				Helper.log("图书存储SD目录："+targetFile);
				
				handler = finalHttp.download(urlString, targetFile, new AjaxCallBack<File>() {
					
					@Override
					public void onLoading(long count, long current) {
						// The float cast keeps the division from truncating: 250 of 1000 bytes
						// gives 25, and equal counts give 100 directly.
						int progress = current == count ? 100 : (int) (current/(float)count * 100);
						setState(currDownloadIndex, progress, 1);
					}
					
					@Override
					public void onSuccess(File t) {
						setState(currDownloadIndex, 0, 2);
						// keepDownloading stays true until the user confirms stopping; only then
						// does the chain end.
						if(keepDownloading){currDownloadIndex ++;beginDownload();}
					}
					
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						// Level 3 also removes the partial file; a failure still moves the chain
						// on to the next item.
						setState(currDownloadIndex, 0, 3);
						if(keepDownloading){currDownloadIndex ++;beginDownload();}
					}
				});

			}else{
				new AlertDialog.Builder(mContext)
				.setTitle("系统提示")
				.setMessage("已全部下载完成\n\n请通过首页-离线缓存查看章节视频")
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
			}
		} catch (Exception ex) {
			new AlertDialog.Builder(mContext)
			.setTitle("系统提示")
			.setMessage("服务器忙，请稍后重试")
			.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
		}

	}
	
	private BaseAdapter mBaseAdapter = new BaseAdapter() {
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row view is built on every call, ignoring convertView, and its status TextView
			// is stored in the row map as "obj", so setState updates whichever view was bound last
			// for that row.
			View view = Helper.findView(mContext, R.layout.books_info_video_item_xiaojie_down_item);
			
			((TextView)view.findViewById(R.id.tag2)).setText(mDataSource.get(position).get("titles").toString().trim());
			
			TextView tag3 = (TextView)view.findViewById(R.id.tag3);
			tag3.setText(mDataSource.get(position).get("state_msg").toString().trim());
			mDataSource.get(position).put("obj", tag3);
			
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
		case R.id.mTitle_submit :
			// Asks before stopping; 继续下载 only closes the dialog and the download goes on.
			new AlertDialog.Builder(mContext)
			.setTitle("系统提示")
			.setMessage("确定要停止下载吗?")
			.setPositiveButton("停止下载", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cleared before stop so that a callback arriving afterwards does not start
					// the next item. No download was started for an empty list or a failed
					// request.
					keepDownloading = false;
					if (handler != null) {
						handler.stop();
					}
					handler = null;
					finish();
				}
			})
			.setNegativeButton("继续下载", null)
			.show();
		default:
			break;
		}
		
	}

	/**
	 * Back does not call super, so the screen closes only through this stop dialog, which does the
	 * same as the title button.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(mContext)
		.setTitle("系统提示")
		.setMessage("确定要停止下载吗?")
		.setPositiveButton("停止下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				keepDownloading = false;
				if (handler != null) {
					handler.stop();
				}
				handler = null;
				finish();
			}
		})
		.setNegativeButton("继续下载", null)
		.show();
	}

}
