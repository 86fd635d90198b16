/*
 * Shows the chosen expert from the intent extras and posts a new question to that expert. onClick
 * requires a network, a non-empty title and a description of at least five characters before
 * calling push. push shows a dialog and sends the form on a worker thread. Its handler closes the
 * dialog and either reports a busy server or toasts success, finishes and sets the experts-refresh
 * flag so the Experts list reloads on its next resume.
 */
package com.taltatec.book.tabhost3;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.sbw.utils.HttpUtils;

import java.net.URLEncoder;

public class ExpertsChoosePush extends Activity implements View.OnClickListener {

	EditText tag4, tag5;
	Context mContext;
	String zj_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experts_choose_push);
		mContext = this;
		Bundle mBundle = getIntent().getExtras();
		initFun(mBundle);
	}

	private void initFun(Bundle mBundle) {
		// Kept for push; it is the expert's c_id, passed under this key by ExpertsChoose.
		zj_id = mBundle.getString("zj_id");
		((TextView) findViewById(R.id.tag2)).setText(mBundle.getString(
				"C_userid").toString());
		((TextView) findViewById(R.id.tag3)).setText(mBundle
				.getString("C_name").toString() + "(专家)");
		Helper.loadHead(mContext, mBundle.getString("pic_small").toString(),
				findViewById(R.id.tag1));
		tag4 = (EditText) findViewById(R.id.tag4);
		tag5 = (EditText) findViewById(R.id.tag5);
	}

	private void push() {
		Helper.mDialog(mContext, "正在提交,请稍后...");
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Helper.cancel();
				if (msg.what == 199) {
					Helper.mToast(mContext, "服务器忙，请重试");
				}
				if (msg.what == 200) {
					Helper.mToast(mContext, "提问成功");
					ExpertsChoosePush.this.finish();
					// Experts.onResume reads this flag, clears it and reloads its list from the
					// first page.
					CurrentState.setExpertsRefresh(true);
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// tag4 为标题，tag5 为问题描述
					String params = String
							.format("c_id=%s&neirong=%s&biaoti=%s&c_code=%s&zj_id=%s",
									CurrentState.getC_Id(),
									URLEncoder.encode(tag5.getText().toString()
											.trim()),
									URLEncoder.encode(tag4.getText().toString()
											.trim()),
									CurrentState.getCurrTypeId(), zj_id);
					// 校验数据
					Helper.VerifyData(HttpUtils.doPost(Helper.getWenti_zj_add(),
							params), "wenti_add_jg");
					mHandler.obtainMessage(200).sendToTarget();
				} catch (Exception e) {
					mHandler.obtainMessage(199).sendToTarget();
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mTitle_back:
			this.finish();
			break;
		case R.id.mTitle_submit:
			if (!Helper.isOpenNetwork(mContext)) {
				Helper.noInternet(mContext);
				return;
			}
			// Trimmed lengths are checked, so whitespace-only input is rejected: an empty title,
			// or a description under 5 characters such as four letters padded with spaces, stops
			// the submit with a toast.
			if (tag4.getText().toString().trim().length() <= 0) {
				Helper.toash(mContext, "标题不能为空");
				return;
			}
			if (tag5.getText().toString().trim().length() < 5) {
				Helper.toash(mContext, "问题描述太短啦,最少5个字符");
				return;
			}
			push();
			break;
		}
	}
}
