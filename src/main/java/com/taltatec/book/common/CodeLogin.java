/*
 * Logs in with a phone number and a six-digit code sent by SMS. A send tap checks the network and
 * number. sendCode then makes a code with getRandom, sends it on a worker thread and, on success,
 * starts a one-second Timer whose ticks count down on the send button. A login tap compares the
 * typed code with tokenCode, and validLogin fetches the account, stores it in shared preferences
 * and closes the screen. tokenCode, tmpTimeCount, mTimer and mTimerTask are shared by the worker
 * thread, the timer thread and the main-thread handlers.
 */
package com.taltatec.book.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltatec.book.Login;
import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CodeLogin extends Activity implements View.OnClickListener {
	private CodeLogin mContext;
	private EditText mTel, mCode;
	private SharedPreferences spf;
	private Button main_login_send_code;
	private String mResult;

	Timer mTimer;
	TimerTask mTimerTask;
	/**
	 * Empty until a code is made and emptied again when a send fails, so no typed code matches
	 * then.
	 */
	String tokenCode = "";
	/**
	 * Seconds since a successful send; each tick adds one and the handler ends the countdown at
	 * 60.
	 */
	int tmpTimeCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_code_login);
		mContext = this;
		spf = Helper.getSharedPreferences(mContext);
		initFun();
	}

	// 验证登录
	private void validLogin() {
		Helper.mDialog(this, "正在验证,请稍后...");
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Helper.cancel();
				// 1 comes after the account is committed, 2 for a refused or unreadable reply, 3
				// when the server can't be reached.
				if (msg.what == 1) {
					Helper.mToast(mContext, "登录成功，欢迎回来");
					CurrentState.setMainActivity(true);
					finish();
					Helper.startPushService(mContext);
				}
				if (msg.what == 2) {
					Helper.mToast(mContext, "用户名或密码错误,请重新输入");
				}
				if (msg.what == 3) {
					Helper.noInternet(mContext);
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String request = Helper.getLogincheck(mTel.getText().toString().trim());
					String result = Helper.httpGet(request);
					// httpGet answers "unknown" when the server can't be reached; any other reply
					// that holds no account is a refused login (message 2).
					if (result.equals("unknown")) {
						mHandler.sendEmptyMessage(3);
						return;
					}
					JSONObject jsonObject = Helper.VerifyJSONObject(result, "dljg", "items");
					SharedPreferences.Editor mEditor = spf.edit();
					mEditor.putString("c_id", jsonObject.getString("c_id"));
					mEditor.putString("c_userid", jsonObject.getString("c_userid"));
					mEditor.putString("c_mobile", jsonObject.getString("c_mobile"));
					mEditor.putString("pic_small", Helper.getHead(jsonObject.getString("pic_small").trim()));
					// An empty c_sex is stored as 男; any other value is kept as received.
					mEditor.putString("c_sex", jsonObject.getString("c_sex").trim().length() == 0 ? "男" : jsonObject.getString("c_sex"));
					mEditor.putString("yonghu_lx", jsonObject.getString("yonghu_lx"));
					mEditor.putString("cache_file_subscription", "清空");

					// commit() writes synchronously on this worker thread, so the preferences hold
					// the account before message 1 is posted.
					mEditor.commit();
					mHandler.sendEmptyMessage(1);
					CurrentState.setCacheFileSubscription("");// 登陆后清除缓存
				} catch (Exception e) {
					mHandler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	private void initFun() {
		((TextView) findViewById(R.id.mTitle_Text)).setText("用户登录");
		mCode = (EditText) findViewById(R.id.main_login_code);
		mTel = (EditText) findViewById(R.id.main_login_tel);
		main_login_send_code = (Button) findViewById(R.id.main_login_send_code);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mTitle_back:
			finish();
			break;
		case R.id.main_login_send_code:
			if (!Helper.isOpenNetwork(this)) {
				Helper.noInternet(mContext);
				return;
			}
			if (mTel.getText().toString().trim().length() <= 0) {
				Helper.toash(mContext, "请输入手机号码");
				return;
			}
			// 验证手机号码是否正确
			if (!Helper.isMobileNO(mTel.getText().toString().trim())) {
				Helper.toash(mContext, "手机号码格式不正确");
				return;
			}
			tmpTimeCount = 0;
			sendCode();
			break;
		case R.id.main_login_other:
			// 转向其他登录方式界面
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), Login.class);
			startActivityForResult(intent, 10);
			break;
		case R.id.main_login_btn:
			if (!Helper.isOpenNetwork(this)) {
				Helper.noInternet(mContext);
				return;
			}
			if (mTel.getText().toString().trim().length() <= 0) {
				Helper.toash(mContext, "请输入手机号码");
				return;
			}
			// 验证手机号码是否正确
			if (!Helper.isMobileNO(mTel.getText().toString().trim())) {
				Helper.toash(mContext, "手机号码格式不正确");
				return;
			}
			if (mCode.getText().toString().trim().length() <= 0) {
				Helper.toash(mContext, "请输入验证码");
				return;
			}
			if (!mCode.getText().toString().trim().equals(tokenCode)) {
				Helper.toash(mContext, "验证码错误");
				return;
			}
			// While a send is in flight the button reads 正在发送 and login waits; once the countdown
			// starts the text changes and login is allowed.
			if (main_login_send_code.getText().toString().trim().equals("正在发送")) {
				return;
			}
			validLogin();
			break;
		}

		// Reached after every handled click that did not return early, the back button included.
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	// 生成随机6位数字
	private void getRandom() {
		tokenCode = "";
		// Each digit comes from nextInt(10) and leading zeros are kept, so the code is always six
		// characters, 000000 to 999999.
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < 6; i++) {
			tokenCode = tokenCode + (random.nextInt(10));
		}
	}

	// 发送短信验证码
	private void sendCode() {

		main_login_send_code.setText("正在发送");
		main_login_send_code.setBackgroundResource(R.drawable.def_btn_enable);
		main_login_send_code.setEnabled(false);

		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// what is the tick count, so 1 to 59 fall to the last branch and 60 ends the
				// countdown; 70 and 80 come from the sender thread, and ticks stop when the timer
				// is cancelled here at 60.
				if (msg.what == 60) {
					main_login_send_code.setText("发送验证码");
					main_login_send_code.setBackgroundResource(R.drawable.def_btn);
					main_login_send_code.setEnabled(true);
					tmpTimeCount = 0;
					try {
						mTimerTask.cancel();
						mTimerTask = null;
						mTimer.cancel();
						mTimer = null;
					} catch (Exception e) {

					}
				} else if (msg.what == 70) {
					Helper.noInternet(mContext);
					main_login_send_code.setText("发送验证码");
					main_login_send_code.setBackgroundResource(R.drawable.def_btn);
					main_login_send_code.setEnabled(true);
					tokenCode = "";

				} else if (msg.what == 80) {
					Helper.toash(mContext, "验证码已发送");
					tmpTimeCount = 0;
					// The screen may have closed (and dropped its timer) while the code was sent.
					if (mTimer != null)
						mTimer.schedule(mTimerTask, 0, 1000);

				} else {
					// Example: after 15 ticks the button reads (45)重新发送.
					main_login_send_code.setText("(" + (60 - msg.what) + ")重新发送");
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					getRandom();
					// 发信息调用
					mResult = Helper.sendSMS(mTel.getText().toString().trim(), tokenCode);
					// A reply shorter than five characters after trimming counts as a failed send.
					if (mResult.trim().length() < 5) {
						mHandler.sendEmptyMessage(70);
					} else {
						// 验证码发送成功
						mHandler.sendEmptyMessage(80);
					}

				} catch (Exception e) {
					Helper.log(e.getMessage());
					mHandler.sendEmptyMessage(70);
				}
			}
		}).start();

		// 创建TimerTask
		// A send that failed left its timer unscheduled; it is cancelled before the new one.
		if (mTimer != null)
			mTimer.cancel();
		// Made on the main thread before sendCode returns, so both exist when this handler, on the
		// same thread, later sees 80.
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.obtainMessage(++tmpTimeCount).sendToTarget();
			}
		};

	}

	// Login answers 10 once it has stored the user, who then lands on the main screen.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 10) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			mTimerTask.cancel();
			mTimerTask = null;
			mTimer.cancel();
			mTimer = null;
		} catch (Exception e) {

		}
		super.onDestroy();
	}

}
