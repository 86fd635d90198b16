/*
 * Lets the user submit a new question, with the title in tag1 and the description in tag2. The
 * submit button checks the network, then requires a non-empty title and a trimmed description of
 * at least 5 characters before calling push. push posts the form on a worker thread and reports
 * back through a Handler with 200 or 199. Success closes the screen and sets
 * CurrentState.setStudentsRefresh(true).
 */
package com.taltatec.book.tabhost2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.sbw.utils.HttpUtils;

import java.net.URLEncoder;

/**
 * 学员提问问题界面
 */
public class StudentsPush extends Activity implements View.OnClickListener {

	Context mContext;
	EditText tag1;
	EditText tag2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.students_push);
		mContext = this;
		initFun();
	}

	private void initFun() {
		tag1 = (EditText) findViewById(R.id.tag1);
		tag2 = (EditText) findViewById(R.id.tag2);
	}

	private void push() {
		Helper.mDialog(mContext, "正在提交,请稍后...");
		// Created inside push on the main thread, so handleMessage runs there; it first closes the
		// progress dialog shown above.
		Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				Helper.cancel();
				if (msg.what == 199) {
					Helper.mToast(mContext, "服务器忙，请稍后重试");
				}
				if (msg.what == 200) {
					Helper.mToast(mContext, "提问成功");
					finish();
					// finish() only schedules closing, so the refresh flag is still set.
					CurrentState.setStudentsRefresh(true);
				}
			};
		};
		new Thread(
				new Runnable() {

					@Override
					public void run() {
						try {
							// Title and description are URL-encoded; c_id and c_code come from
							// CurrentState unencoded. The post goes to Helper.getWenti_hf() and is
							// checked for the key wenti_add_jg.
							String param = String
									.format("c_id=%s&neirong=%s&biaoti=%s&c_code=%s",
											CurrentState.getC_Id(),
											URLEncoder.encode(tag2.getText().toString()
													.trim()),
											URLEncoder.encode(tag1.getText().toString()
													.trim()),
											CurrentState.getCurrTypeId());
							Helper.VerifyData(HttpUtils.doPost(
									Helper.getWenti_hf(), param), "wenti_add_jg");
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
				finish();
				break;
			case R.id.mTitle_submit:
				if (Helper.isOpenNetwork(mContext) == false) {
					Helper.noInternet(mContext);
				} else {
					if (tag1.getText().toString().trim().length() <= 0) {
						Helper.toash(mContext, "标题不能为空");
					} else if (tag2.getText().toString().trim().length() < 5) {
						Helper.toash(mContext, "问题描述太短啦,最少5个字符");
					} else {
						push();
					}
				}
				break;
			default:
				break;
		}
	}
}
