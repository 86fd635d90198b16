/*
 * Scans QR codes from the back camera's preview and routes the text it reads. onResume opens the
 * camera and starts the preview, surfaceCreated attaches the preview to the SurfaceView, and
 * onPreviewFrame hands at most one NV21 frame at a time to a new thread that runs decode. Results
 * return to mHandler on the main thread, where isDecoding, isHandled and mResumed decide whether
 * handleResult runs. mHandler also drives repeated autofocus and the pause before scanning again,
 * and onPause clears pending messages and releases the camera.
 */
package com.taltatec.book.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.taltatec.book.R;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.tabhost1.BooksInfo;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * 二维码扫描：相机预览，逐帧（NV21）交给工作线程用 zxing 解码。
 * A book's code (BOOK_CODE_PREFIX + book id [+ ":" + chapter number]) opens BooksInfo on that
 * book and chapter; any other http(s) address opens CodeToWebView; anything else is a toast.
 * The camera is opened in onResume and released in onPause; preview frames arrive through
 * setPreviewCallback(this).
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, View.OnClickListener {

	/**
	 * 图书二维码格式: "taltatec-book:<rid>:<章节序号>", e.g. "taltatec-book:12:3" opens book 12 on
	 * the chapter whose zhangjiexh is 3; "taltatec-book:12" opens the book without a chapter.
	 */
	public static final String BOOK_CODE_PREFIX = "taltatec-book:";

	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CAMERA = 1;
	/** After a code that opens nothing, frames are ignored for this long. */
	private static final long RESCAN_DELAY_MS = 2000;
	/**
	 * Wait between autofocus passes when the focus mode is auto or macro.
	 */
	private static final long FOCUS_INTERVAL_MS = 2000;

	private MipcaActivityCapture mContext;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	/**
	 * Preview size read in openCamera; onPreviewFrame needs it to interpret the raw frame bytes.
	 */
	private int mPreviewWidth, mPreviewHeight;
	/**
	 * True between surfaceCreated and surfaceDestroyed. Attaching the preview display and
	 * autofocus both depend on it.
	 */
	private boolean hasSurface;
	/**
	 * False after onPause, so a decode result that arrives late is dropped instead of opening a
	 * screen.
	 */
	private boolean mResumed;
	/** A frame is with the decode thread; later frames are skipped until it answers. */
	private boolean isDecoding;
	/** A code was read; no more frames are taken until scanning resumes. */
	private boolean isHandled;
	/**
	 * Set once the camera permission has been requested, so a later failed open shows a toast
	 * instead of asking again on every resume.
	 */
	private boolean permissionAsked;

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both decode outcomes clear isDecoding, which lets onPreviewFrame take the next
			// frame.
			if (msg.what == R.id.decode_succeeded) {
				isDecoding = false;
				// A result is used only while the screen is in front and no earlier code is being
				// handled.
				if (mResumed && !isHandled) {
					handleResult((String) msg.obj);
				}
			} else if (msg.what == R.id.decode_failed) {
				isDecoding = false;
			} else if (msg.what == R.id.restart_preview) {
				// Only reopens frame intake; the preview itself keeps running the whole time.
				isHandled = false;
			} else if (msg.what == R.id.auto_focus) {
				autoFocus();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		mContext = this;
		findViewById(R.id.mTitle_back).setOnClickListener(this);
		((TextView) findViewById(R.id.mTitle_Text)).setText("二维码扫描");
		mHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		isHandled = false;
		isDecoding = false;
		openCamera();
	}

	@Override
	protected void onPause() {
		mResumed = false;
		// Drops queued decode, rescan and focus messages so none of them act on the released
		// camera. A decode thread that is still running can post later, and mResumed filters that
		// result out.
		mHandler.removeCallbacksAndMessages(null);
		closeCamera();
		super.onPause();
	}

	private void openCamera() {
		// Already open, for example when the permission is granted while the screen is resumed.
		if (mCamera != null) {
			return;
		}
		try {
			// Camera.open opens the first back-facing camera; it throws when the camera cannot be
			// opened and returns null when there is none.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null) {
			// On API 23 and later, if CAMERA is not granted and has not been asked for yet, it is
			// requested, and onRequestPermissionsResult then calls openCamera again. Any other
			// failure shows a toast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionAsked
					&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				permissionAsked = true;
				requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA);
			} else {
				Toast.makeText(mContext, "无法打开摄像头", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		try {
			mCamera.setDisplayOrientation(displayOrientation());
			Camera.Parameters parameters = mCamera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			// Continuous-picture mode focuses on its own. Without it the camera keeps its default
			// mode, and autoFocus drives focusing when that mode is auto or macro.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(parameters);
			}
		} catch (RuntimeException e) {
			// keep the camera's own settings
		}
		// Read after setParameters, so the size matches the settings in force.
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		mPreviewWidth = size.width;
		mPreviewHeight = size.height;
		// Registered before the preview starts, so the first frames reach onPreviewFrame.
		mCamera.setPreviewCallback(this);
		// Without a surface yet the preview waits for one (surfaceCreated supplies it).
		startPreview();
	}

	private void startPreview() {
		if (mCamera == null) {
			return;
		}
		try {
			// Without a surface the preview starts with no display; surfaceCreated calls this
			// method again to attach the holder.
			if (hasSurface) {
				mCamera.setPreviewDisplay(mHolder);
			}
			mCamera.startPreview();
		} catch (IOException e) {
			Toast.makeText(mContext, "无法打开摄像头", Toast.LENGTH_SHORT).show();
			return;
		} catch (RuntimeException e) {
			Toast.makeText(mContext, "无法打开摄像头", Toast.LENGTH_SHORT).show();
			return;
		}
		// Focusing starts only once the preview is shown on a surface.
		if (hasSurface) {
			autoFocus();
		}
	}

	private void autoFocus() {
		if (mCamera == null || !hasSurface) {
			return;
		}
		try {
			String mode = mCamera.getParameters().getFocusMode();
			// Other modes, such as continuous picture, need no autoFocus call. Each pass schedules
			// the next through mHandler, so the loop stops when onPause clears the messages or the
			// camera or surface is gone.
			if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode)) {
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						mHandler.sendEmptyMessageDelayed(R.id.auto_focus, FOCUS_INTERVAL_MS);
					}
				});
			}
		} catch (RuntimeException e) {
			// focusing is a nicety; frames still arrive
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			try {
				// The callback is removed before stopping, so no frame reaches onPreviewFrame for
				// a camera that is about to be released.
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
			} catch (RuntimeException e) {
			}
			mCamera.release();
			mCamera = null;
		}
	}

	/** Degrees that turn the back camera's picture upright on the current screen. */
	private int displayOrientation() {
		int degrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		// Used when the info for camera 0 cannot be read.
		int sensor = 90;
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(0, info);
			sensor = info.orientation;
		} catch (RuntimeException e) {
		}
		// The screen rotation is subtracted from the sensor's mounting angle. With the sensor at
		// 90, a screen at 0 gives 90, at 90 gives 0, and at 270 gives (90 - 270 + 360) % 360 =
		// 180.
		return (sensor - degrees + 360) % 360;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_CAMERA) {
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// When the screen is not resumed, the next onResume opens the camera instead.
			if (mResumed) {
				openCamera();
			}
		} else {
			Toast.makeText(mContext, "没有相机权限,无法扫描二维码", Toast.LENGTH_SHORT).show();
			// The screen cannot scan without the permission, so it closes.
			finish();
		}
	}

	// SurfaceHolder.Callback ==============================================
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Prevents a second surfaceCreated from restarting the preview.
		if (!hasSurface) {
			hasSurface = true;
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// After this, autoFocus does nothing and startPreview does not attach a display until
		// surfaceCreated runs again.
		hasSurface = false;
	}

	// Camera.PreviewCallback ==============================================
	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		final int width = mPreviewWidth;
		final int height = mPreviewHeight;
		// A frame is taken only when no code is being handled and no decode is running. It must
		// hold at least the luminance plane of width × height bytes, for example 307200 bytes for
		// 640×480.
		if (isHandled || isDecoding || data == null || width <= 0 || height <= 0
				|| data.length < width * height) {
			return;
		}
		// Set before the thread starts so that frames arriving meanwhile are skipped; mHandler
		// clears it on either result.
		isDecoding = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String text = decode(data, width, height);
				if (text != null) {
					mHandler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
				} else {
					mHandler.sendEmptyMessage(R.id.decode_failed);
				}
			}
		}).start();
	}

	/** The QR code's text in an NV21 frame (its luminance plane), or null when none is found. */
	private static String decode(byte[] data, int width, int height) {
		try {
			// The whole frame is read as luminance, without cropping or mirroring; the chroma
			// bytes after width × height are not used.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
					width, height, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
			// Text in the code is read as UTF-8.
			hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
			Result result = new MultiFormatReader().decode(bitmap, hints);
			return result.getText();
		} catch (ReaderException e) {
			return null;
		} catch (RuntimeException e) {
			// A runtime failure inside the reader counts as no code found, so the next frame is
			// tried.
			return null;
		}
	}

	// Result ==============================================================
	private void handleResult(String text) {
		// Set first, so frames that arrive while a screen opens or a toast shows are skipped.
		isHandled = true;
		String code = text == null ? "" : text.trim();
		// The prefix matches in any letter case. Splitting with -1 keeps empty pieces, so
		// "taltatec-book:12:" gives rid 12 with an empty chapter and opens the book without one.
		// "taltatec-book:12:3:4" has three pieces and is rejected.
		if (code.regionMatches(true, 0, BOOK_CODE_PREFIX, 0, BOOK_CODE_PREFIX.length())) {
			String[] parts = code.substring(BOOK_CODE_PREFIX.length()).split(":", -1);
			String rid = parts[0].trim();
			String chapter = parts.length > 1 ? parts[1].trim() : "";
			// Also rejected: an empty id, as in "taltatec-book::3", or a chapter that contains
			// non-digits.
			if (parts.length <= 2 && rid.length() > 0 && chapter.matches("\\d*")) {
				// MainActivity cleared R_Id/R_Title/R_Video_Id; with no title BooksInfo fetches
				// the book by id, and BooksInfoVideo highlights the chapter in R_Video_Id.
				CurrentState.setR_Id(rid);
				CurrentState.setR_Title(null);
				CurrentState.setR_Video_Id(chapter.length() > 0 ? chapter : null);
				Intent mIntent = new Intent();
				mIntent.setClass(mContext, BooksInfo.class);
				startActivity(mIntent);
				finish();
				return;
			}
			Toast.makeText(mContext, "无效的图书二维码", Toast.LENGTH_SHORT).show();
		} else if (code.regionMatches(true, 0, "http://", 0, 7) || code.regionMatches(true, 0, "https://", 0, 8)) {
			// Web addresses match in any letter case and are passed on whole.
			Intent mIntent = new Intent();
			mIntent.putExtra("mUrl", code);
			mIntent.setClass(mContext, CodeToWebView.class);
			startActivity(mIntent);
			finish();
			return;
		} else {
			Toast.makeText(mContext, "无法识别的二维码:" + code, Toast.LENGTH_SHORT).show();
		}
		// Nothing was opened: go on scanning after a pause, so one code is not toasted per frame.
		mHandler.sendEmptyMessageDelayed(R.id.restart_preview, RESCAN_DELAY_MS);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mTitle_back:
			finish();
			break;
		}
	}
}
