/*
 * Shows one book's details as a three-tab screen: a details tab drawn from views in this layout,
 * plus video and comment tabs that host child activities. Book fields come from the launching
 * intent's extras, or from a background HTTP fetch when those extras are absent or the current
 * title is empty. The fetched JSON reaches the main thread through the shared bookObject field.
 * Posting a comment or adding to the collection also runs on worker threads, which report to
 * mHandler with code 199 for failure, 200 for a posted comment and 300 for a saved collection
 * entry.
 */
package com.taltatec.book.tabhost1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.sbw.utils.HttpUtils;
import com.taltatec.sbw.utils.StringUtils;
import com.taltatec.sbw.utils.T;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Extends ActivityGroup so its local activity manager can run the video and comment child
 * activities inside the tabs.
 */
public class BooksInfo extends ActivityGroup implements View.OnClickListener {

	private BooksInfo mContext;
	private TabHost mTabHost;
	private View mTabView;
	/**
	 * Written by the worker thread in getBookInfo and read by mBookHandler. If the fetch throws,
	 * it keeps its previous value (null at first), so the handler's getString throws and a failure
	 * toast is shown.
	 */
	JSONObject bookObject = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.books_info);
		mContext = this;
		// Used to hide the soft keyboard after the comment dialog is cancelled or a comment is
		// posted.
		im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initFun(getIntent().getExtras());
	}

	private void initFun(Bundle mBundle) {
		mTabHost = (TabHost) findViewById(R.id.books_info_tab_host);
		// Must run before any tab is added, because the video and comment tabs are built from
		// Intents and need the local activity manager.
		mTabHost.setup(this.getLocalActivityManager());
		// Resets every indicator's line and text to the default colours, then repaints only the
		// selected tab with def_bg.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
					mTabView = mTabHost.getTabWidget().getChildAt(i);
					mTabView.findViewById(R.id.books_info_tabhost_item_line).setBackgroundColor(getResources().getColor(R.color.lines));
					((TextView) mTabView.findViewById(R.id.books_info_tabhost_item_text)).setTextColor(getResources().getColor(R.color.def_font_ena));
				}
				mTabView = mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab());
				mTabView.findViewById(R.id.books_info_tabhost_item_line).setBackgroundColor(getResources().getColor(R.color.def_bg));
				((TextView) mTabView.findViewById(R.id.books_info_tabhost_item_text)).setTextColor(getResources().getColor(R.color.def_bg));
			}
		});
		// With no resource id, nothing is fetched and no tabs are added; the screen shows just the
		// toast.
		if (StringUtils.isEmpty(CurrentState.getR_Id())) {
			T.showLong(mContext, "读取图书信息失败");
		}else{
			// An empty title or no extras means the caller passed no book fields, so they are
			// fetched from the server; otherwise the extras carry titles, pic_small, author,
			// pl_num and contents.
			if(StringUtils.isEmpty(CurrentState.getR_Title()) || mBundle == null){
				getBookInfo();
			}else{
				mTabHost.addTab(mTabHost.newTabSpec("详情").setIndicator(createTabView("详情")).setContent(R.id.tag1));
				mTabHost.addTab(mTabHost.newTabSpec("视频").setIndicator(createTabView("视频")).setContent(new Intent(mContext, BooksInfoVideo.class)));
				mTabHost.addTab(mTabHost.newTabSpec("评论").setIndicator(createTabView("评论")).setContent(new Intent(mContext, BooksInfoReply.class)));
				// Index 1 is the video tab, since tabs are added in the order details (0), video
				// (1), comments (2).
				mTabHost.setCurrentTab(1);
				// Every key read here must be present in the extras: a missing key gives a null,
				// and toString on it throws.
				mShareText=mBundle.getString("titles").toString();
				mShareImage=mBundle.getString("pic_small").toString();
				((TextView) findViewById(R.id.tag2)).setText(mShareText);
				((TextView) findViewById(R.id.tag3)).setText(mBundle.getString("author").toString());
				((TextView) findViewById(R.id.tag4)).setText(mBundle.getString("pl_num").toString());
				((TextView) findViewById(R.id.tag5)).setText(Html.fromHtml(mBundle.getString("contents").toString()));
				((TextView) findViewById(R.id.tag5)).setMovementMethod(ScrollingMovementMethod.getInstance());
				Helper.loadImage(mContext, mShareImage, findViewById(R.id.tag1));
			}
		}
	}

	/**
	 * Shows a progress dialog, fetches the book on a worker thread, then posts code 200 to a
	 * handler that fills the views.
	 */
	@SuppressLint("HandlerLeak")
	private void getBookInfo(){
		Helper.mDialog(mContext, "正在读取图书信息,请稍后...");
		// Built on the calling thread, so handleMessage runs on the UI thread, where views may be
		// changed.
		final Handler mBookHandler = new Handler() {
			public void handleMessage(Message msg) {
				Helper.cancel();
				try {
					mShareText=bookObject.getString("titles").toString();
					// The raw pic_small value goes through Helper.getBookImage, unlike the extras
					// path, which uses the string directly.
					mShareImage=Helper.getBookImage(bookObject.get("pic_small"));
					((TextView) findViewById(R.id.tag2)).setText(mShareText);
					((TextView) findViewById(R.id.tag3)).setText(StringUtils.isEmpty(bookObject.getString("author"))?"示例出版社":bookObject.getString("author"));
					((TextView) findViewById(R.id.tag4)).setText(bookObject.getString("pl_num").toString());
					((TextView) findViewById(R.id.tag5)).setText(Html.fromHtml(StringUtils.isEmpty(bookObject.getString("contents"))?"示例出版社":bookObject.getString("contents")));
					((TextView) findViewById(R.id.tag5)).setMovementMethod(ScrollingMovementMethod.getInstance());
					Helper.loadImage(mContext, mShareImage, findViewById(R.id.tag1));
					// Tabs are added only after every field was read; if any read throws, the
					// catch block runs and no tabs appear.
					mTabHost.addTab(mTabHost.newTabSpec("详情").setIndicator(createTabView("详情")).setContent(R.id.tag1));
					mTabHost.addTab(mTabHost.newTabSpec("视频").setIndicator(createTabView("视频")).setContent(new Intent(mContext, BooksInfoVideo.class)));
					mTabHost.addTab(mTabHost.newTabSpec("评论").setIndicator(createTabView("评论")).setContent(new Intent(mContext, BooksInfoReply.class)));
					mTabHost.setCurrentTab(1);
				} catch (Exception e) {
					Helper.log(e.getMessage());
					// The toast text depends on whether the network is up, telling a dead
					// connection apart from a server-side failure.
					if (Helper.isOpenNetwork(mContext)) {
						T.showLong(mContext, "读取图书信息失败");
					} else {
						T.showLong(mContext, "网络不可用,读取图书信息失败");
					}
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The request URL is built from the current resource id alone.
					String mBookInfo=Helper.httpGet(Helper.getBookInfo(CurrentState.getR_Id()));
					// If this throws, the exception is swallowed and the handler still receives
					// its message.
					bookObject= Helper.VerifyJSONObject(mBookInfo, "video_lb_jg", "items");
				} catch (Exception e) {
				}
				// The handler reports failure itself when bookObject is missing
				mBookHandler.sendEmptyMessage(200);
			}
		}).start();
	}

	/**
	 * The indicator's line colour is not set here; the tab-change listener sets it when a tab is
	 * selected.
	 */
	private View createTabView(String text) {
		View mTabView = LayoutInflater.from(mContext).inflate(R.layout.books_info_tabhost_item, null);
		TextView msg = (TextView) mTabView.findViewById(R.id.books_info_tabhost_item_text);
		msg.setText(text);
		return mTabView;
	}

	/**
	 * Built on the first mReply call and reused afterwards, so the typed text and listeners are
	 * kept.
	 */
	private Dialog mReplyDialog;
	private String mShareText,mShareImage;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mTitle_back:
				finish();
			break;
		case R.id.mTitle_submit:  
			// Both values stay null until book data has loaded from the extras or the fetch.
			Helper.showShare(mContext,mShareText,mShareImage);
			break;
		case R.id.main_replay_send:
			mReply();
			break;
		case R.id.main_replay_collection:
			if(! CurrentState.isWhetherLogin()){
				Helper.mToast(getApplicationContext() , "您还没有登录,无法添加到我的收藏");
			}else{
				mCollection();
			}			
			break;
		case R.id.main_replay_share:
			Intent mIntent = new Intent();
			mIntent.setClass(mContext, BooksDownList.class);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}


	/**
	 * If VerifyData throws, the request counts as failed and code 199 is sent; otherwise code 300
	 * is sent.
	 */
	private void mCollection() {
		Helper.mDialog(mContext, "正在收藏,请稍后...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Helper.VerifyData(Helper.httpGet(Helper.getCollection("add", CurrentState.getC_Id(), CurrentState.getR_Id(), "t_tushu_sc")), "wh_jg");
					mHandler.obtainMessage(300).sendToTarget();
				} catch (Exception e) {
					mHandler.obtainMessage(199).sendToTarget();
				}
			}
		}).start();
	}

	InputMethodManager im;

	private void mReply() {
		if(! CurrentState.isWhetherLogin()){
			Helper.mToast(getApplicationContext() , "您还没有登录,无法发表评论");
		}else{
			// Later calls just reshow the existing dialog instead of inflating a new one.
			if (mReplyDialog != null) {
				mReplyDialog.show();
			} else {
				View mChooseView = LayoutInflater.from(this).inflate(R.layout.reply, null);
				mReplyDialog = new Dialog(this, R.style.choose_dialog);
				mReplyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mReplyDialog.setContentView(mChooseView);
				mReplyDialog.setCanceledOnTouchOutside(true);
				mReplyDialog.setCancelable(true);
				Window dialogWindow = mReplyDialog.getWindow();
				WindowManager.LayoutParams p = dialogWindow.getAttributes();
				dialogWindow.setGravity(Gravity.CENTER);
				// Stretches the dialog to the full display width.
				p.width = getWindowManager().getDefaultDisplay().getWidth();
				dialogWindow.setAttributes(p);

				mReply_text = (EditText) mChooseView.findViewById(R.id.reply_text);
				mReply_btn = (Button) mChooseView.findViewById(R.id.reply_btn);

				mReplyDialog.setContentView(mChooseView);
				mReplyDialog.show();
				mReplyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				});
				mReply_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Text that is empty or only whitespace, such as "   ", trims to length 0
						// and is rejected without a request.
						if (mReply_text.getText().toString().trim().length() <= 0) {
							Helper.mToast(mContext, "评论内容不能为空");
						} else {
							Helper.mDialog(mContext, "请稍后...");
							new Thread( new Runnable() {
								@Override
								public void run() {
									try {
										// The trimmed text is URL-encoded before being placed in
										// the body, so "a b" becomes pl_nr=a+b.
										// URLEncoder.encode(String) uses the platform default
										// charset.
										String param = String.format("rid=%s&c_id=%s&pl_nr=%s", CurrentState.getR_Id(), CurrentState.getC_Id(), URLEncoder.encode(mReply_text.getText().toString().trim()));
										Helper.VerifyData(HttpUtils.doPost(Helper.getShipin_pl_add(), param), "pl_add_jg");
										mHandler.obtainMessage(200).sendToTarget();
									} catch (Exception e) {
										mHandler.obtainMessage(199).sendToTarget();
									}
								}
							}).start();
						}
					}
				});
			}
		}
	}
	EditText mReply_text;
	Button mReply_btn;
	/**
	 * Created when the activity is constructed on the main thread, so worker-thread messages are
	 * handled on the UI thread. Every code first dismisses the progress dialog.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				Helper.cancel();
				if (msg.what == 199) {
					Helper.mToast(mContext, "服务器忙，请稍后重试");
				}
				if (msg.what == 200) {
					Helper.mToast(mContext, "评论成功");
					mReplyDialog.cancel();
					mReply_text.setText("");
					try {
						// getCurrentActivity returns the child activity of the selected tab. The
						// comment list is reloaded only when the comments tab is showing.
						Activity currActivity = getCurrentActivity();
						if (currActivity instanceof BooksInfoReply) {
							BooksInfoReply mReply = (BooksInfoReply) currActivity;
							mReply.isReload = true;
							mReply.onResume();
						}
					} catch (Exception e) {
					}
					// Hides the keyboard that was opened for typing the comment.
					im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// Code 300 is sent only by mCollection after the server accepts the collection
				// request.
				if (msg.what == 300) {
					Helper.mToast(mContext, "收藏成功");
				}
			} catch (Exception e) {
			}
		};
	};
}
