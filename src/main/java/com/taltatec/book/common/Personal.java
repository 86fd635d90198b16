/*
 * A profile screen that shows the nickname, sex, mobile number and head image from CurrentState,
 * and lets the user edit and save them. Saving sends the nickname and sex over HTTP on a worker
 * thread, then copies them into SharedPreferences. A new head image moves through several activity
 * results: camera capture or gallery pick, then a 90×90 crop, a saved bitmap and an upload. Upload
 * and save results come back to the UI thread through a Handler as message 1 (success) or 2
 * (failure). The fields mPhotoUrl, mPhotoFile and mSelectItemPicPath carry state from one activity
 * result to the next. Logging out clears the stored login keys and stops PushService.
 */
package com.taltatec.book.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.entity.WebService;
import com.taltatec.book.extend.PictureUtil;
import com.taltatec.book.extend.RemoteImageHelper;
import com.taltatec.sbw.utils.SPUtils;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class Personal extends Activity implements View.OnClickListener {
	private Context mContext;
	private EditText nickName;
	private TextView sex;
	private SharedPreferences spf;
	private Intent mIntent;
	/**
	 * Set to the uploaded file by the upload thread; deleted only after a successful upload.
	 */
	private File mFile; 
	/**
	 * The crop's input image; in the camera flow it is also the crop's output.
	 */
	private Uri mPhotoUrl; 
	private File mPhotoFile;
	private String mResult;
	/**
	 * Written by the upload thread before it sends message 1, and read by the handler only in that
	 * case.
	 */
	private String mHeadImage = "";
	/**
	 * The photo and sex dialogs are built once and reused; the exit dialog is built again on every
	 * call.
	 */
	private Dialog mPhotoDialog;
	/**
	 * Holds the camera target path, the gallery file path, and finally the saved crop that
	 * uploadHead sends.
	 */
	private String mSelectItemPicPath = ""; 
	private Dialog mSexDialog;
	private Dialog mExitDialog;
	ImageView tag2;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal);
		mContext = this;
		spf = Helper.getSharedPreferences(mContext);
		initFunc();
	}

	private void initFunc() {
		nickName = (EditText) findViewById(R.id.tag3);
		 
		// Caps the nickname at 7 characters, pasted text included.
		nickName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
		sex = (TextView) findViewById(R.id.tag6);
		
		sex.setText(CurrentState.getC_Sex());
		// The nickname field shows CurrentState.getC_UserId(); postSubmit writes the edited text
		// back under the c_userid key.
		nickName.setText(CurrentState.getC_UserId());
		// Puts the cursor after the existing text.
		nickName.setSelection(nickName.length()); 
		((TextView) findViewById(R.id.tag7)).setText(CurrentState
				.getC_UserMobile());
		
		Helper.loadHead(mContext, CurrentState.getC_UserPicSmll(),findViewById(R.id.tag2));  
		
		findViewById(R.id.tag5).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mChooseExitType();
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mTitle_back: 
			finish();
			break;
		case R.id.mTitle_submit:
			// Saving needs the network, so it stops here without starting the worker thread.
			if (!Helper.isOpenNetwork(mContext)) {
				Helper.noInternet(mContext);
				return;
			}
			postSubmit(); 
			break; 
		case R.id.tag1:
			// The photo flow ends in an upload, so it is blocked up front when there is no
			// network.
			if (!Helper.isOpenNetwork(this)) {
				Helper.mToast(mContext, "无网络连接,无法上传头像");
				return;
			}
			mChoosePhotoType();
			break;          
		case R.id.tag4: 
			mChooseSexType();
		case R.id.tag11://取消
			if(mExitDialog!=null){
			mExitDialog.cancel();}
			break;
		case R.id.tag10://取消
			// Reached only from a button inside the sex dialog, so the dialog already exists here.
			mSexDialog.cancel(); 
			break;
		case R.id.tag12://确定  
			exitSystem();
			break;      
		case R.id.tag8:   
			sex.setText("男");
			mSexDialog.cancel(); 
			break;
		case R.id.tag9:
			sex.setText("女"); 
			mSexDialog.cancel(); 
			break;
		case R.id.img_choose_type_camera:
			// Closing the dialog first keeps it off-screen while the camera runs.
			mPhotoDialog.cancel();
			mTakePhoto();
			break;        
		case R.id.img_choose_type_photo:
			mPhotoDialog.cancel();
			try {
				Intent picture = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Request code 3 routes the result to the gallery branch of onActivityResult.
				startActivityForResult(picture, 3); 
			} catch (Exception e) {
				Helper.mToast(mContext, "处理失败，请重新选择");
			}
			break;
		case R.id.img_choose_type_cancel: 
			mPhotoDialog.cancel();
			break;
		default:
			break;
		} 
	} 
 
	/**
	 * The flow runs by request code. Code 2 is the camera capture and 3 is the gallery pick, and
	 * both lead to the crop. Code 55 is the cropped bitmap, which is saved and then uploaded. A
	 * screen the user cancelled leads nowhere.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{ 
		if (requestCode == 2 && resultCode == RESULT_OK) 
		{
			try 
			{
				// The crop reads the captured file through mPhotoUrl and writes over it.
				mIntent = new Intent("com.android.camera.action.CROP");
				mIntent.setDataAndType(mPhotoUrl, "image/*");
				mIntent.putExtra("crop", "true");
				mIntent.putExtra("output", mPhotoUrl);
				mIntent.putExtra("aspectX", 1); 
				mIntent.putExtra("aspectY", 1);
				// With aspect 1:1 and 90×90 output, the crop is a small square; return-data asks
				// for the bitmap in the result extras, which the code-55 branch reads as "data".
				mIntent.putExtra("outputX", 90);
				mIntent.putExtra("outputY", 90);
				mIntent.putExtra("return-data", true);
				startActivityForResult(mIntent, 55);
			} catch (Exception e) { 
				Helper.mToast(mContext, "您选择的图片无效，请重新选择");
			}
		}
		if (requestCode == 3 && resultCode == RESULT_OK) 
		{
			try {
				Uri selectedImage = data.getData();
				String[] filePathColumns = { MediaStore.Images.Media.DATA };
				// Turns the gallery content URI into a file path through the DATA column; the
				// finally block closes the cursor even if reading fails.
				Cursor c = getContentResolver().query(selectedImage,
						filePathColumns, null, null, null);
				try {
					c.moveToFirst();
					int columnIndex = c.getColumnIndex(filePathColumns[0]);
					mSelectItemPicPath = c.getString(columnIndex);
				} finally {
					c.close();
				}
				Helper.log("相册选择图片地址:" + mSelectItemPicPath);
				mPhotoUrl = Uri.fromFile(new File(mSelectItemPicPath));
				// The crop writes its square to a photo file of the app's own, as the camera's
				// does, not over the picked picture.
				mPhotoFile = new File(Helper.getCacheDirectory(), new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".png");
				mIntent = new Intent("com.android.camera.action.CROP");
				mIntent.setDataAndType(mPhotoUrl, "image/*");
				mIntent.putExtra("crop", "true");
				mIntent.putExtra("output", Uri.fromFile(mPhotoFile));
				mIntent.putExtra("aspectX", 1);
				mIntent.putExtra("aspectY", 1);
				mIntent.putExtra("outputX", 90);
				mIntent.putExtra("outputY", 90);
				mIntent.putExtra("return-data", true);
				startActivityForResult(mIntent, 55);
			} catch (Exception e) {
				Helper.mToast(mContext, "您选择的图片无效，请重新选择");
			}
		} 
		if (requestCode == 55 && resultCode == RESULT_OK)
		{ 
			try {
				// The cropped bitmap comes back in extras under "data", as return-data requested.
				Bitmap cameraBitmap = (Bitmap) data.getExtras().get("data");   
				mSelectItemPicPath =  RemoteImageHelper.saveBitmap(cameraBitmap);
				Helper.log("保存截取后图片成功:" + mSelectItemPicPath);
				// Uploads only when the saved path is longer than 5 characters, so an empty path
				// skips the upload.
				if (mSelectItemPicPath.length() > 5) {
					uploadHead();
				}
			
			} catch (Exception e) {
				// Clearing the path keeps a failed crop from being uploaded later.
				mSelectItemPicPath = "";
				Helper.mToast(mContext, "您选择的图片无效，请重新选择");  
			}
		} 
		super.onActivityResult(requestCode, resultCode, data); 
	}
	private void uploadHead() {
		Helper.mDialog(this, "数据处理中,请稍后...");
		// Created on the UI thread, so handleMessage runs there and can touch the views.
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Helper.cancel();
				try {
					// Any message other than 1 ends in the failure toast, and the return skips
					// deleting the file.
					if (msg.what != 1)
						throw new Exception();
					// The new image URL is saved under pic_small and in CurrentState, so later
					// screens load the same head.
					SharedPreferences.Editor mEditor = spf.edit(); 
					mEditor.putString("pic_small", mHeadImage);
					mEditor.commit();    
					CurrentState.setC_UserPicSmll(mHeadImage);
					Helper.loadHead(mContext, mHeadImage,findViewById(R.id.tag2)); 
					Helper.mToast(mContext, "头像已更新");  
					CurrentState.setMainActivity(true);
				} catch (Exception e) {
					Helper.mToast(mContext, "网络不稳定,头像上传失败");
					return;
				}
				try {
					if (mFile != null)
						mFile.delete();
				} catch (Exception e) {
				}  
			}
		};
		// Network work runs off the UI thread; its only way back is through mHandler.
		new Thread(new Runnable() {    
			public void run() {    
				try {
					WebService mWebService = new WebService(
							Helper.webservice_namespace,
							Helper.getWebServiceUrl(),
							"UploadImg");
					HashMap<String, String> mField = new HashMap<String, String>();
					mFile = new File(mSelectItemPicPath);
					mField.put("mImgFileName", mFile.getName());
					// The image is sent as the string that PictureUtil.bitmapToString builds from
					// the file at that path.
					mField.put("mImgFile", PictureUtil.bitmapToString(mSelectItemPicPath));
					mField.put("mUserId", CurrentState.getC_Id()); 
					mResult = Helper.ConnectWebService(mWebService, mField) .toString().trim();    
					Helper.log("mResult:" + mResult);                                  
					// A reply of one character or less, or the literal "unknown", counts as a
					// failure before any JSON parsing.
					if (mResult.length() <= 1 || mResult.equals("unknown"))
						throw new Exception();
					JSONObject jsonObject = new JSONObject(mResult);
					// The upload counts as successful only when shangchuan_jg is 1; anything else
					// sends message 2.
					if (jsonObject.getInt("shangchuan_jg") != 1) 
						throw new Exception();
					// The returned imageName passes through Helper.getHead before it is stored.
					mHeadImage = Helper.getHead(jsonObject.getString("imageName"));
					Helper.log("用户ID："+CurrentState.getC_Id()+"解析头像后:"+mHeadImage);
					mHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					Helper.log(e.getMessage());
					mHandler.sendEmptyMessage(2);
				}
			}     
		}).start();   
	}
	private void mTakePhoto() {   
		try {   
			// 执行拍照前，应该先判断SD卡是否存在         
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {         
				// 获取时间戳   
				String mFileName = new SimpleDateFormat("yyyyMMddHHmmssSSS") 
						.format(new Date());   
				mPhotoFile = new File(Helper.getCacheDirectory(), mFileName + ".png");  
				mPhotoUrl = Uri.fromFile(mPhotoFile);
				// 跳转到摄像头进行拍摄等工作      
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);     
				intent.putExtra("orientation", 0); 
				// 将拍照结果保存至mPhotoFile        
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUrl);   
				// Holds the capture path for now; the code-55 branch replaces it with the saved
				// crop.
				mSelectItemPicPath = mPhotoFile.getAbsolutePath();
				startActivityForResult(intent, 2);      
			} else {        
				Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG) .show(); 
			} 
		} catch (Exception e) {  
			// Any exception while setting up the capture is reported as a missing camera.
			Toast.makeText(this, "无法找到摄像头", Toast.LENGTH_LONG).show();  
		}  
	}


	public void mChooseSexType() { 
		try {
		if (mSexDialog == null) { 
			// A bottom-anchored, full-width, 80%-opaque dialog that neither back nor an outside
			// touch can close, so only its own buttons dismiss it.
			mSexDialog = new Dialog(this, R.style.choose_dialog);
			mSexDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View mSexView = LayoutInflater.from(this).inflate(R.layout.sex_choose_type, null);
			mSexDialog.setContentView(mSexView);
			mSexDialog.setCanceledOnTouchOutside(false);
			mSexDialog.setCancelable(false);
			Window dialogWindow = mSexDialog.getWindow();
			WindowManager.LayoutParams p = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.BOTTOM);
			p.width = getWindowManager().getDefaultDisplay().getWidth();
			p.alpha = 0.8f; 
			dialogWindow.setAttributes(p);
			mSexView.findViewById(R.id.tag8).setOnClickListener(this);
			mSexView.findViewById(R.id.tag9).setOnClickListener(this);
			mSexView.findViewById(R.id.tag10).setOnClickListener(this);
		}
		mSexDialog.show();
		}catch(Exception e) {}
	}
	

	public void mChoosePhotoType() {
		try {
		if (mPhotoDialog == null) {    
			mPhotoDialog = new Dialog(this, R.style.choose_dialog);
			mPhotoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View mPhotoView = LayoutInflater.from(this).inflate(
					R.layout.upload_img_choose_type, null);
			mPhotoDialog.setContentView(mPhotoView);
			mPhotoDialog.setCanceledOnTouchOutside(false);
			mPhotoDialog.setCancelable(false);
			Window dialogWindow = mPhotoDialog.getWindow();
			WindowManager.LayoutParams p = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.BOTTOM);
			p.width = getWindowManager().getDefaultDisplay().getWidth();   
			p.alpha = 0.8f; 
			dialogWindow.setAttributes(p);
			mPhotoView.findViewById(R.id.img_choose_type_camera).setOnClickListener(this);
			mPhotoView.findViewById(R.id.img_choose_type_photo) .setOnClickListener(this);
			mPhotoView.findViewById(R.id.img_choose_type_cancel).setOnClickListener(this);
		}
		mPhotoDialog.show();
		}catch(Exception e) {}
	}
	
	private void postSubmit() { 
		// Nickname and sex are read on the worker thread and URL-encoded before going into the
		// request.
		Helper.mDialog(mContext, "正在保存，请稍后...");
		final Handler mHandler = new Handler() {    
			@Override   
			public void handleMessage(Message msg) {  
				Helper.cancel(); 
				if (msg.what == 1){
					Helper.mToast(mContext, "资料信息已保存");       
					CurrentState.setMainActivity(true);
				}
				if (msg.what == 2) 
					Helper.mToast(mContext, "保存失败，请重试");   
			}  
	   };     
		new Thread(new Runnable() {      
			   public void run() { 
				try {  
					String httpUrl = Helper.getGerenxinximod(
							CurrentState.getC_Id(),
							URLEncoder.encode(nickName.getText().toString().trim()), 
							URLEncoder.encode(sex.getText().toString().trim()) ); 
					String result = Helper.httpGet(httpUrl);
					// Preferences are written only if Helper.VerifyData returns without throwing
					// for "xiugai_jg"; any exception sends message 2 instead.
					Helper.VerifyData(result, "xiugai_jg");  
					SharedPreferences.Editor mEditor = spf.edit();  
					mEditor.putString("c_userid", nickName.getText().toString().trim()); 
					mEditor.putString("c_sex", sex.getText().toString().trim());
					mEditor.commit();  
					mHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					Helper.log(e.getMessage());
					mHandler.sendEmptyMessage(2);
				}
			}   
		}).start();
	}
	
	private void exitSystem() {
		try {
			CurrentState.setMainActivity(true);
			SharedPreferences.Editor mEditor = spf.edit();    
			// Removes the six stored login keys together in a single commit.
			mEditor.remove("c_id");
			mEditor.remove("c_userid");
			mEditor.remove("c_mobile");     
			mEditor.remove("pic_small");   
			mEditor.remove("c_sex");  
			mEditor.remove("yonghu_lx");
			mEditor.commit();
			CurrentState.setWhetherLogin(false); 
			Helper.toash(mContext, "您已退出登录");
			// c_id is also removed from the SPUtils store, which is separate from spf.
			SPUtils.remove(mContext, "c_id");
			// finish does not stop this method, so the service stop below still runs.
			finish();
			
			Intent mIntent = new Intent();
			mIntent.setClass(mContext, PushService.class);
			mContext.stopService(mIntent); 
		} catch (Exception e) 
		{}
	}
	
	public void mChooseExitType() {
		try { 
			// Unlike the other two dialogs, this one is rebuilt each time; the reference always
			// points to the newest one for the cancel button.
			mExitDialog = new Dialog(this, R.style.choose_dialog);   
			mExitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View mExitView = LayoutInflater.from(this).inflate(R.layout.exit_choose_type,null);
			mExitDialog.setContentView(mExitView);
			mExitDialog.setCanceledOnTouchOutside(false);
			mExitDialog.setCancelable(false);
			Window dialogWindow = mExitDialog.getWindow();
			WindowManager.LayoutParams p = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.BOTTOM);   
			p.width = getWindowManager().getDefaultDisplay().getWidth();
			p.alpha = 0.8f;
			dialogWindow.setAttributes(p);  
			mExitView.findViewById(R.id.tag11).setOnClickListener(this);
			mExitView.findViewById(R.id.tag12).setOnClickListener(this);  
			mExitDialog.show(); 
		}catch(Exception e){}
	}
 
}
