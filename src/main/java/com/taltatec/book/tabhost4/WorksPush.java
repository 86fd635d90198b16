/*
 * Lets the user write a text post, optionally attach one picture from the camera or the gallery,
 * and submit it. onClick routes every tap: the add-picture view opens a bottom dialog whose
 * buttons come back to onClick, camera and gallery results arrive in onActivityResult, and
 * showImageView previews the file. Submitting posts the text on a worker thread; only after the
 * server accepts it is the picture uploaded with the returned id, and a Handler reports the result
 * on the main thread. The selected picture path is the state that all these steps share.
 */
package com.taltatec.book.tabhost4;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.entity.WebService;
import com.taltatec.book.extend.PictureUtil;
import com.taltatec.sbw.utils.HttpUtils;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

// 作品发布
public class WorksPush extends Activity implements View.OnClickListener
{
	private WorksPush mContext;
	private Intent mIntent;
	private Dialog mPhotoDialog;
	EditText tag1;
	View tag2;
	ImageView tag3;
	View tag4;
	View tag5;
	/**
	 * Post id from the server's reply, sent with the picture upload so the image is tied to the
	 * post just created.
	 */
	private int lastid = 0;
	/**
	 * An empty string means no picture is attached. The camera path sets it, as does the gallery
	 * result, and removing the picture or an unreadable image clears it. push uploads only when it
	 * is longer than 2 characters.
	 */
	private String mSelectItemPicPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.works_push);
		mContext = this;
		initFun();
	}

	/**
	 * Must run after setContentView. tag2 opens the picture chooser and tag5 removes the attached
	 * picture.
	 */
	private void initFun()
	{
		tag1 = (EditText) findViewById(R.id.tag1);
		tag2 = findViewById(R.id.tag2);
		tag2.setOnClickListener(this);
		tag3 = (ImageView) findViewById(R.id.tag3);
		tag4 = findViewById(R.id.tag4);
		tag5 = findViewById(R.id.tag5);
		tag5.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.mTitle_back:
			finish();
			break;
		case R.id.mTitle_submit:
			if (!Helper.isOpenNetwork(this))
			{
				Helper.mToast(mContext, "发送失败，无网络连接");
				break;
			}
			// The text is trimmed first, so content of only whitespace is rejected too.
			if (tag1.getText().toString().trim().length() <= 0)
			{
				Helper.toash(mContext, "内容不能为空!");
				break;
			}
			push();
			break;
		case R.id.tag2:
			mChoosePhotoType();
			break;
		case R.id.tag5:
			// Clearing the path makes push skip the upload. tag4 and tag5 are hidden and tag2 is
			// shown again.
			mSelectItemPicPath = "";
			tag5.setVisibility(View.GONE);
			tag4.setVisibility(View.GONE);
			tag2.setVisibility(View.VISIBLE);
			break;
		case R.id.img_choose_type_camera:
			mPhotoDialog.cancel();
			mTakePhoto();
			break;
		case R.id.img_choose_type_photo:
			mPhotoDialog.cancel();
			try
			{
				Intent picture = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Request code 55 is matched in onActivityResult.
				startActivityForResult(picture, 55);
			} catch (Exception e)
			{
				Helper.mToast(mContext, "处理失败，请重新选择");
			}
			break;
		case R.id.img_choose_type_cancel:
			mPhotoDialog.cancel();
			break;
		}
	}

	private void push()
	{
		Helper.mDialog(mContext, "正在提交,请稍后...");
		// The Handler is created in push on the main thread, so handleMessage runs there. Code 199
		// means failure and 200 success, and the dialog opened just above is closed for either
		// code.
		final Handler mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Helper.cancel();
				if (msg.what == 199)
					Helper.mToast(mContext, "服务器忙，请重试");
				if (msg.what == 200)
				{
					Helper.mToast(mContext, "发布成功");
					finish();
					CurrentState.setWorksRefresh(true);
				}
			}
		};
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// biaoti and c_code are always sent as 0. The one-argument URLEncoder.encode
					// uses the platform default charset.
					String param = String.format("c_id=%s&neirong=%s&biaoti=0&c_code=0", CurrentState.getC_Id(),
							URLEncoder.encode(tag1.getText().toString().trim()));
					String mResult = HttpUtils.doPost(Helper.getZuopin_add(), param);
					Helper.log("发布作品返回:" + mResult);
					Helper.VerifyData(mResult, "wenti_add_jg");
					try
					{
						// An empty reply, a one-character reply or the literal "unknown" counts as
						// failure and ends in the 199 message.
						if (mResult.length() <= 1 || mResult.equals("unknown"))
							throw new Exception();
						JSONObject jsonObject = new JSONObject(mResult);
						// Only a value of 1 counts as success; a missing key throws and also
						// yields 199.
						if (jsonObject.getInt("wenti_add_jg") != 1)
							throw new Exception();
						lastid = jsonObject.getInt("lastid");
						// 作品发布成功后再上传所选图片，上传失败不影响发布结果
						if (mSelectItemPicPath.length() > 2)
							try
							{
								Helper.log("布作品成功，发现图片开始上传");
								WebService mWebService = new WebService(Helper.webservice_namespace, Helper.getWebServiceUrl(),
										"UploadImgXQ");
								HashMap<String, String> mField = new HashMap<String, String>();
								mField.put("mImgFileName", new File(mSelectItemPicPath).getName());
								// The image file is sent as a string made by PictureUtil, with its
								// plain file name and the post id.
								mField.put("mImgFile", PictureUtil.bitmapToString(mSelectItemPicPath));
								mField.put("lastid", lastid + "");
								mResult = Helper.ConnectWebService(mWebService, mField).toString().trim();
								// Parsing only checks that the reply is JSON. A failure is caught
								// just below and logged, and the post still reports success.
								new JSONObject(mResult);
								Helper.VerifyData(mResult, "shangchuan_jg");
								Helper.log("上传照片返回结果:" + mResult);
							} catch (Exception e)
							{
								Helper.log("上传照片失败：" + e.getMessage());
							}
					} catch (Exception e)
					{
						// The return keeps the success message below from also being sent.
						mHandler.obtainMessage(199).sendToTarget();
						return;
					}
					mHandler.obtainMessage(200).sendToTarget();
				} catch (Exception e)
				{
					mHandler.obtainMessage(199).sendToTarget();
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 2 is the camera request from mTakePhoto. Code 55 is the gallery pick. A camera or
		// gallery left without a picture chooses none, so the path the camera was given is dropped.
		if (resultCode != RESULT_OK)
			mSelectItemPicPath = "";
		else if (requestCode == 2)
			showImageView();
		else if (requestCode == 55)
		{
			try
			{
				Uri selectedImage = data.getData();
				String[] filePathColumns =
				{ MediaStore.Images.Media.DATA };
				// A null cursor or an empty result throws, and the catch below shows the
				// invalid-image toast.
				Cursor c = getContentResolver().query(selectedImage, filePathColumns, null, null, null);
				try
				{
					c.moveToFirst();
					int columnIndex = c.getColumnIndex(filePathColumns[0]);
					mSelectItemPicPath = c.getString(columnIndex);
				} finally
				{
					c.close();
				}
				Helper.log("相册选择图片地址:" + mSelectItemPicPath);
				showImageView();
			} catch (Exception e)
			{
				Helper.mToast(mContext, "您选择的图片无效，请重新选择");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showImageView()
	{
		Helper.log("图片地址:" + mSelectItemPicPath);
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 decodes at half the width and height, so a 3000x4000 photo
			// becomes 1500x2000.
			options.inSampleSize = 2;
			Bitmap b = BitmapFactory.decodeFile(mSelectItemPicPath, options);
			// decodeFile returns null for an unreadable file, so getHeight throws and the fallback
			// branch runs.
			int height = b.getHeight();
			int width = b.getWidth();
			// On a 1080x1920 screen, 1500x2000 is halved to 750x1000 and the height check below
			// then leaves it alone. A height still above the screen is capped at screen height
			// minus 100 while the width stays, so the aspect ratio can change.
			if (width > CurrentState.getScreenWidthPixels())
			{
				width = width / 2;
				height = height / 2;
			}
			if (height > CurrentState.getScreenHeightPixels())
				height = CurrentState.getScreenHeightPixels() - 100;
			Helper.log(width + "/" + height);
			ViewGroup.LayoutParams tag3Params = tag3.getLayoutParams();
			tag3Params.width = width;
			tag3Params.height = height;
			tag3.setImageBitmap(b);
			tag2.setVisibility(View.GONE);
			tag5.setVisibility(View.VISIBLE);
			tag4.setVisibility(View.VISIBLE);
			tag3.setVisibility(View.VISIBLE);
		} catch (Exception e)
		{
			try
			{
				// The fallback shows PictureUtil's small bitmap in a fixed box of screen size
				// minus 100 on each side. If that also fails, the path is cleared so push will not
				// upload it.
				ViewGroup.LayoutParams tag3Params = tag3.getLayoutParams();
				tag3Params.width = CurrentState.getScreenWidthPixels() - 100;
				tag3Params.height = CurrentState.getScreenHeightPixels() - 100;
				tag3.setImageBitmap(PictureUtil.getSmallBitmap(mSelectItemPicPath));
				tag2.setVisibility(View.GONE);
				tag5.setVisibility(View.VISIBLE);
				tag4.setVisibility(View.VISIBLE);
				tag3.setVisibility(View.VISIBLE);
			} catch (Exception e1)
			{
				mSelectItemPicPath = "";
				Helper.log(e.getMessage());
				Helper.mToast(mContext, "该图片无效");
			}
		}
	}

	private void mTakePhoto()
	{
		try
		{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				// The name is a timestamp down to milliseconds, so repeated shots get distinct
				// files.
				final String mFileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
				File mPhotoFile = new File(Helper.getCacheDirectory(), mFileName + ".png");
				Uri mPhotoUrl = Uri.fromFile(mPhotoFile);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("orientation", 0);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUrl);
				// The path is stored before the camera starts, because onActivityResult for code 2
				// reads this field rather than the returned Intent.
				mSelectItemPicPath = mPhotoFile.getAbsolutePath();
				this.startActivityForResult(intent, 2);
			} else
				Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
		} catch (Exception e)
		{
			// Any exception here, for example no app to handle the capture Intent, ends in this
			// toast.
			Toast.makeText(this, "无法找到摄像头", Toast.LENGTH_LONG).show();
		}
	}

	public void mChoosePhotoType()
	{
		try
		{
			// The dialog is built once and reused, and its three buttons are routed to onClick.
			if (mPhotoDialog == null)
			{
				mPhotoDialog = new Dialog(this, R.style.choose_dialog);
				mPhotoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				View mPhotoView = LayoutInflater.from(this).inflate(R.layout.upload_img_choose_type, null);
				mPhotoDialog.setContentView(mPhotoView);
				// The back key and outside taps do not close it, so only its buttons can.
				mPhotoDialog.setCanceledOnTouchOutside(false);
				mPhotoDialog.setCancelable(false);
				Window dialogWindow = mPhotoDialog.getWindow();
				WindowManager.LayoutParams p = dialogWindow.getAttributes();
				dialogWindow.setGravity(Gravity.BOTTOM);
				p.width = getWindowManager().getDefaultDisplay().getWidth();
				// It spans the full display width at the bottom with 80% opacity.
				p.alpha = 0.80f;
				dialogWindow.setAttributes(p);
				mPhotoView.findViewById(R.id.img_choose_type_camera).setOnClickListener(this);
				mPhotoView.findViewById(R.id.img_choose_type_photo).setOnClickListener(this);
				mPhotoView.findViewById(R.id.img_choose_type_cancel).setOnClickListener(this);
			}
			mPhotoDialog.show();
		} catch (Exception e)
		{
		}
	}
}
