/*
 * Registration screen that checks phone number, nickname, password and email, then submits them to
 * the Register web service method. It can also attach an avatar, taken with the camera and then
 * cropped, or picked from the gallery. The avatar flow runs through mChooseType, onClick,
 * mTakePhoto and onActivityResult and ends with the saved image path in mSelectItemPicPath. reg
 * later reads that path and, when it is set, sends the file as base64. The network call runs on a
 * worker thread and reports back through a Handler with codes 1 (success dialog), 2 (network
 * failure) and 3 (show the text in mResult).
 */
package com.taltatec.book.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.book.R;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.entity.WebService;
import com.taltatec.book.extend.RemoteImageHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 【用户注册】
 */
public class Registered extends Activity implements View.OnClickListener {
	private EditText mTel, mPwd, mNickname,mEmail;
	private Button mBtn;
	private String mResult;
	private ImageView mPic;
	private Dialog mProgressDialog;
	private Toast toast;
	// 拍照相关参数定义
	private Dialog mChooseViewDialog = null;
	Intent mIntent;
	File mPhotoFile;
	/**
	 * Path of the saved cropped avatar; it stays empty when none was chosen and is reset to empty
	 * when saving fails.
	 */
	private String mSelectItemPicPath = "";
	/**
	 * File Uri that the camera writes to and that the crop step reads from and writes back to.
	 */
	private Uri mPhotoUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_registered);
		initFun();
		mBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and only the first failure is shown; every field is trimmed
				// first, so a password made only of spaces counts as empty.
				if (!Helper.isOpenNetwork(Registered.this)) {
					Toast.makeText(Registered.this, "无网络连接,请稍后重试", Toast.LENGTH_LONG)
							.show();
				} else if (mTel.getText().toString().trim().length() <= 0) {
					Toast.makeText(Registered.this, "请输入手机号码",
							Toast.LENGTH_LONG).show();
				} else if (!Helper.isMobileNO(mTel.getText().toString().trim())) {
					Toast.makeText(Registered.this, "手机号码格式不正确",
							Toast.LENGTH_LONG).show();
				} else if (mNickname.getText().toString().trim().length() <= 0) {
					Toast.makeText(Registered.this, "请输入昵称，方便我们称呼您",
							Toast.LENGTH_LONG).show();
				} else if (mPwd.getText().toString().trim().length() <= 0) {
					Toast.makeText(Registered.this, "登录密码不能为空",
							Toast.LENGTH_LONG).show();
				} else if (mPwd.getText().toString().trim().length() <= 5) {
					// A length of five or less is rejected, so six characters is the minimum; the
					// letters-and-digits rule in the message is not checked here.
					Toast.makeText(Registered.this, "登录密码为字母和数字，最短6个字符",
							Toast.LENGTH_LONG).show();
				} else if (mEmail.getText().toString().trim().length() <= 5) {
					// An email of five characters or fewer is rejected here, before Helper.isEmail
					// is consulted.
					Toast.makeText(Registered.this, "密保邮箱不能为空,长度最少6个字符",
							Toast.LENGTH_LONG).show();
				} else if (!Helper.isEmail(mEmail.getText().toString().trim())) {
					Toast.makeText(Registered.this, "请输入有效的邮箱地址",
							Toast.LENGTH_LONG).show();
				} else {
					// Reached only when every check above has passed.
					reg();
				}
			}
		});
	}

	private void reg() {
		// 注册结果处理
		final Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					new AlertDialog.Builder(Registered.this)
							.setTitle("系统提示")
							.setMessage("注册成功，请返回登录")
							.setNegativeButton("返回登录",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// finish closes this screen and returns to the one
											// that opened it.
											finish();
										}
									}).show();
				}
				if (msg.what == 2) {
					Helper.mToast(getApplicationContext(), "网络不稳定,注册失败");
				}
				if (msg.what == 3) {
					// The worker thread sets mResult before sending code 3; it holds either the
					// server's reply text or the invalid-image message.
					Helper.mToast(getApplicationContext(), mResult);
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					WebService mWebService = new WebService(Helper.webservice_namespace, Helper.getWebServiceUrl(), "Register");
					HashMap<String, String> mField = new HashMap<String, String>();
					// Both image fields default to "no" and are replaced only when an avatar path
					// exists.
					mField.put("mImgFileName", "no");
					mField.put("mImgFile", "no");
					// A path longer than five characters means onActivityResult saved an avatar;
					// otherwise the path is empty.
					if (mSelectItemPicPath.length() > 5) {
						try {
							mField.put("mImgFileName", new File(
									mSelectItemPicPath).getName());
							mField.put("mImgFile", Helper.ImageTobase64(
									mSelectItemPicPath));
						} catch (Exception e) {
							// The chosen avatar can't be read: nothing is registered, and the user is
							// asked to choose it again.
							mResult = "您选择的图片无效，请重新选择";
							mHandler.sendEmptyMessage(3);
							return;
						}
					}
					mField.put("mTel", mTel.getText().toString().trim());
					mField.put("mPwd", mPwd.getText().toString().trim());
					mField.put("mNickname", mNickname.getText().toString()
							.trim());
					mField.put("mEmail", mEmail.getText().toString()
							.trim());
					// The reply is compared as a string: "successful" leads to code 1, "unknown"
					// to code 2, and anything else is shown as is with code 3.
					mResult = Helper.ConnectWebService(mWebService, mField)
							.toString();
					Helper.log("mResult:" + mResult);
					if (mResult.equals("successful")) {
						mHandler.sendEmptyMessage(1);
					} else if (mResult.equals("unknown")) {
						mHandler.sendEmptyMessage(2);
					} else {
						mHandler.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					// Any exception, including toString on a null result from ConnectWebService,
					// is reported as a network failure.
					mHandler.sendEmptyMessage(2);
				}
			}
		}).start();
	}

	private void initFun() {
		TextView mTitle = (TextView) findViewById(R.id.mTitle_Text);
		LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
		mLeftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mPwd = (EditText) findViewById(R.id.main_login_pwd);
		mPic = (ImageView) findViewById(R.id.main_login_pic);
		mNickname = (EditText) findViewById(R.id.main_login_nickname);
		mBtn = (Button) findViewById(R.id.main_login_btn);
		mTel = (EditText) findViewById(R.id.main_login_tel);
		mEmail = (EditText) findViewById(R.id.main_login_email);
		
		mTel.setInputType(android.text.InputType.TYPE_CLASS_PHONE);// 设置键盘显示为数字

		mPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mChooseType();
			}
		});
		mTitle.setText("用户注册");
		// Only warns; the register button checks the network again before anything is sent.
		if (!Helper.isOpenNetwork(this)) {
			Toast.makeText(this, "无网络连接,请稍后重试", Toast.LENGTH_LONG).show();
		}
	}

	// 选择头像来源：拍照或系统相册
	public void mChooseType() {
		if (mChooseViewDialog == null) {
			mChooseViewDialog = new Dialog(this, R.style.choose_dialog);
			View mChooseView = LayoutInflater.from(this).inflate(
					R.layout.upload_img_choose_type, null);
			mChooseViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mChooseViewDialog.setContentView(mChooseView);
			mChooseViewDialog.setCanceledOnTouchOutside(false);// 点击空白处不取消
			mChooseViewDialog.setCancelable(false);// 返回键不取消
			// 自定义dialog在底部显示
			Window dialogWindow = mChooseViewDialog.getWindow();
			WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
			dialogWindow.setGravity(Gravity.BOTTOM);
			// Stretches the dialog to the full screen width and makes it slightly transparent.
			p.width = getWindowManager().getDefaultDisplay().getWidth();
			p.alpha = 0.8f;
			dialogWindow.setAttributes(p);
			// 拍照
			TextView img_choose_type_camera = (TextView) mChooseView
					.findViewById(R.id.img_choose_type_camera);
			// All three choices go to this activity's onClick, which closes the dialog first; the
			// dialog cannot be cancelled any other way, so these buttons are the only way out.
			img_choose_type_camera.setOnClickListener(this);
			// 取消
			TextView img_choose_type_cancel = (TextView) mChooseView
					.findViewById(R.id.img_choose_type_cancel);
			img_choose_type_cancel.setOnClickListener(this);
			// 从本地图库选择
			TextView img_choose_type_photo = (TextView) mChooseView
					.findViewById(R.id.img_choose_type_photo);
			img_choose_type_photo.setOnClickListener(this);
		}
		mChooseViewDialog.show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 使用系统相机拍照并剪辑; a screen the user cancelled leads nowhere
		if (requestCode == 2 && resultCode == RESULT_OK) {// 拍照返回
			try {
				mIntent = new Intent("com.android.camera.action.CROP");
				mIntent.setDataAndType(mPhotoUrl, "image/*");
				mIntent.putExtra("crop", "true");
				mIntent.putExtra("output", mPhotoUrl);
				mIntent.putExtra("aspectX", 1);
				mIntent.putExtra("aspectY", 1);
				mIntent.putExtra("outputX", 90);
				mIntent.putExtra("outputY", 90);
				mIntent.putExtra("return-data", true);
				startActivityForResult(mIntent, 55);// 跳回数据处理
			} catch (Exception e) {
				mToash("您选择的图片无效，请重新选择");
			}
		}
		// 剪辑结果处理
		if (requestCode == 55 && resultCode == RESULT_OK) {
			// Request 55 comes from both the crop step and the gallery picker. The cropped bitmap
			// arrives in the "data" extra and is saved to a file whose path reg reads. It is then
			// shown after passing through RemoteImageHelper.toHeadBitmap.
			try {
				Bitmap cameraBitmap = (Bitmap) data.getExtras().get("data");
				mSelectItemPicPath = RemoteImageHelper
						.saveBitmap(cameraBitmap);
				mLog("保存截取后图片成功:" + mSelectItemPicPath);
				// 显示头像
				Bitmap mHeadBitmap = RemoteImageHelper
						.decodeFile(new File(mSelectItemPicPath));
				mPic.setImageBitmap(RemoteImageHelper
						.toHeadBitmap(mHeadBitmap));
			} catch (Exception e) {
				// Clearing the path makes reg send no avatar rather than one chosen earlier.
				mSelectItemPicPath = "";
				mToash("您选择的图片无效，请重新选择");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void mLog(String msg) {
		Log.d("js315", msg);
	}

	private void mToash(Object msg) {
		// Cancelling the previous toast makes the new message replace it instead of waiting behind
		// it.
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onClick(View v) {
		// Every choice, including cancel, closes the dialog first.
		mChooseViewDialog.dismiss();
		switch (v.getId()) {
		case R.id.img_choose_type_camera:
			// 拍照获取头像
			mTakePhoto();
			break;
		case R.id.img_choose_type_photo:
			// 从图库中选择图片
			try {
				Toast.makeText(this, "请务必使用系统自带相册选择头像",
						Toast.LENGTH_LONG).show();
				// The gallery picker is asked for the same square 90×90 crop with return-data and
				// request 55, so its result goes straight to the crop-result branch without a
				// separate crop step.
				mIntent = new Intent("android.intent.action.GET_CONTENT");
				mIntent.addCategory("android.intent.category.OPENABLE");
				mIntent.setType("image/*");
				mIntent.putExtra("crop", "true");
				mIntent.putExtra("aspectX", 1);
				mIntent.putExtra("aspectY", 1);
				mIntent.putExtra("outputX", 90);
				mIntent.putExtra("outputY", 90);
				mIntent.putExtra("return-data", true);
				startActivityForResult(mIntent, 55);
			} catch (Exception e) {

			}
			break;
		case R.id.img_choose_type_cancel:

			break;
		default:

			break;
		}
	}

	// 拍照获取头像
	private void mTakePhoto() {
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// A millisecond timestamp as the file name gives each capture its own file in
				// Helper.getCacheDirectory().
				String mFileName = new SimpleDateFormat("yyyyMMddHHmmssSSS")
						.format(new Date());
				mPhotoFile = new File(Helper.getCacheDirectory(),
						mFileName + ".png");
				mPhotoUrl = Uri.fromFile(mPhotoFile);
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("orientation", 0);
				// EXTRA_OUTPUT makes the camera write the full picture to mPhotoUrl, which the
				// crop step then reads; the data Intent of request 2 is never read.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUrl);
				startActivityForResult(intent, 2);
			} else {
				Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			// Any exception here, such as no activity handling ACTION_IMAGE_CAPTURE, is reported
			// as a missing camera.
			Toast.makeText(this, "无法找到摄像头", Toast.LENGTH_LONG).show();
		}
	}
}
