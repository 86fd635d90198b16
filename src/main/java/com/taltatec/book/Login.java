/*
 * Runs the phone-number and password login screen. The login button checks, in order, the network,
 * a non-empty phone number, its format and a non-empty password, and stops at the first failure
 * with a toast. Only then does validLogin call the "Login" web service on a worker thread, which
 * reports its outcome to a Handler as a message code. On success the user's profile is written to
 * shared preferences, CurrentState is marked, and the screen finishes with result code 10.
 */
package com.taltatec.book;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.book.common.CodeLogin;
import com.taltatec.book.common.Registered;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.entity.WebService;

import java.util.HashMap;

import org.json.JSONObject;

public class Login extends Activity implements View.OnClickListener {

	private TextView upPassword, btnReg;
	private EditText mPwd, mTel;
	private Button btnLogin;
	/**
	 * The raw service reply, written by the worker thread in validLogin and parsed by its Handler
	 * on message 1.
	 */
	private String mResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_login);
		// initFun must run first, because it binds btnLogin and the input fields that the listener
		// below uses.
		initFun();

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (!Helper.isOpenNetwork(Login.this)) {
					Helper.noInternet(getApplication());
					return;
				}
				// 验证手机号码
				if (mTel.getText().toString().trim().length() <= 0) {
					Toast.makeText(Login.this, "请输入手机号码", Toast.LENGTH_LONG)
							.show();
					return;
				}
				// 验证手机号码格式
				if (!Helper.isMobileNO(mTel.getText().toString().trim())) {
					Toast.makeText(Login.this, "手机号码格式不正确",
							Toast.LENGTH_LONG).show();
					return;
				}
				// 验证密码
				if (mPwd.getText().toString().trim().length() <= 0) {
					Toast.makeText(Login.this, "登录密码不能为空",
							Toast.LENGTH_LONG).show();
				} else {
					validLogin();
				}
			}
		});

	}

	/**
	 * 
	 * 验证登录
	 */
	private void validLogin() {
		Helper.mDialog(Login.this, "正在登录,请稍后...");

		// Created on the UI thread, so handleMessage runs there and can touch views. Codes: 1
		// means a reply arrived, 2 means the reply was "unknown", 3 means the call threw.
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The progress dialog is dismissed for every code before the code is handled.
				Helper.cancel();
				if (msg.what == 1) {
					try {
						// A missing key or a reply that cannot be parsed throws into the catch
						// below, which reports it as a wrong account or password rather than as a
						// server error.
						JSONObject jsonObject = new JSONObject(mResult);
						SharedPreferences spf = Helper
								.getSharedPreferences(Login.this);
						SharedPreferences.Editor mEditor = spf.edit();// 取得编辑器
						mEditor.putString("c_id", jsonObject.getString("c_id"));
						// The server's nickname is stored as c_userid and its account as c_mobile;
						// head goes through Helper.getHead before it is stored.
						mEditor.putString("c_userid",
								jsonObject.getString("nickname"));
						mEditor.putString("c_mobile",
								jsonObject.getString("account"));
						mEditor.putString("mCurrEmail",
								jsonObject.getString("email"));
						mEditor.putString("pic_small",
								Helper.getHead(jsonObject.getString("head")));
						mEditor.commit();
						CurrentState.setMainActivity(true);
						Helper.mToast(getApplicationContext(), "登录成功，欢迎回来");
						// Result code 10 is set only on this success path; closing through onClick
						// leaves the default canceled result.
						setResult(10);
						finish();
					} catch (Exception e) {
						Helper.log("validLogin:" + e.getMessage());
						Helper.toash(getApplicationContext(),
								"用户名或密码错误,请重新输入");
					}
				}
				if (msg.what == 2) {
					Helper.mToast(getApplicationContext(), "用户名或密码错误,请重新输入");
				}
				if (msg.what == 3) {
					Helper.noInternet(getApplicationContext());
				}
			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				// 调用服务
				WebService mWebService = new WebService(Helper.webservice_namespace, Helper.getWebServiceUrl(), "Login");
				try {
					HashMap<String, String> mField = new HashMap<String, String>();
					mField.put("mAccount", mTel.getText().toString().trim());
					mField.put("mPwd", mPwd.getText().toString().trim());
					// 网络服务器返回的查询结果
					mResult = Helper.ConnectWebService(mWebService, mField)
							.toString().trim();
					// Only the exact string "unknown" counts as a rejected login. Any other reply,
					// even a malformed one, is sent as code 1 and is judged by the JSON parse.
					if (mResult.equals("unknown")) {
						mHandler.sendEmptyMessage(2);
					} else {

						mHandler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					// Also reached when the service returns null, because toString is called on
					// the result.
					mHandler.sendEmptyMessage(3);
				}
			}
		}).start();
	}

	/**
	 * 
	 * 初始化控件
	 */
	private void initFun() {
		((TextView) findViewById(R.id.mTitle_Text)).setText("用户登录");

		upPassword = (TextView) findViewById(R.id.main_login_forget_password);
		mPwd = (EditText) findViewById(R.id.main_login_pwd);
		mTel = (EditText) findViewById(R.id.main_login_tel);
		mTel.setInputType(InputType.TYPE_CLASS_PHONE);// 限制输入数字
		btnLogin = (Button) findViewById(R.id.main_login_btn);
		btnReg = (TextView) findViewById(R.id.main_login_reg);

		// 注册
		btnReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), Registered.class);
				startActivity(intent);
			}
		});

		// 忘记密码
		// There is no password reset here: the SMS-code login (CodeLogin, which opened this screen)
		// comes back to the front, and this screen closes.
		upPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), CodeLogin.class);
				// With these flags an existing CodeLogin in the task is brought forward and the
				// activities above it are cleared. If there is none, a new one simply starts on
				// top and this screen stays below it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Closes the screen without setting a result, so the caller receives the default canceled
		// result.
		finish();
	}
}
