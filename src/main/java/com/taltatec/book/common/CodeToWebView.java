/*
 * Shows the web page passed in the Intent extra "mUrl" inside a WebView with JavaScript enabled,
 * and closes at once with a toast when that address is missing or blank. The title bar first shows
 * the address and switches to the page's title when one arrives. onDestroy tears the WebView down.
 */
package com.taltatec.book.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.book.R;

/**
 * 网页浏览：显示 Intent 中 "mUrl" 指向的网页（广告链接、扫描到的网址）。
 * Back steps back through the page history and closes the screen at its first page; the
 * title-bar back button closes it at once.
 */
public class CodeToWebView extends Activity implements View.OnClickListener {

	private WebView mWebView;
	private TextView mTitle_Text;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.code_to_webview);

		findViewById(R.id.mTitle_back).setOnClickListener(this);
		mTitle_Text = (TextView) findViewById(R.id.mTitle_Text);
		mWebView = (WebView) findViewById(R.id.webview);

		String mUrl = getIntent().getStringExtra("mUrl");
		if (mUrl == null || mUrl.trim().length() == 0) {
			Toast.makeText(this, "网页地址为空", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Trimmed once here, so the title and loadUrl both use the same address.
		mUrl = mUrl.trim();
		mTitle_Text.setText(mUrl);

		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this WebView rather than in an outside browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// A blank title keeps whatever the bar already shows, which at first is the
				// address.
				if (title != null && title.trim().length() > 0) {
					mTitle_Text.setText(title);
				}
			}
		});
		mWebView.loadUrl(mUrl);
	}

	@Override
	public void onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mTitle_back:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is detached from its parent before destroy, and the field is cleared so that
		// later calls such as onBackPressed skip it.
		if (mWebView != null) {
			mWebView.stopLoading();
			if (mWebView.getParent() instanceof ViewGroup) {
				((ViewGroup) mWebView.getParent()).removeView(mWebView);
			}
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}
}
