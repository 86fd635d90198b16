/*
 * Shows remote images in ImageView widgets, keeping decoded bitmaps in a static in-memory map and
 * raw bytes in files under Helper.getCacheDirectory named after the URL's hash. loadImage shows a
 * placeholder, then a worker thread tries the disk file and downloads into it when decoding yields
 * nothing. The worker posts the bitmap (what 1) or a failure (what 2) to a Handler created on the
 * calling thread, which sets the final image. Head images pass through toHeadBitmap to become
 * 100-pixel circles, and saveBitmap writes a bitmap out as a timestamped PNG.
 */
package com.taltatec.book.extend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.taltatec.book.R;
import com.taltatec.book.entity.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RemoteImageHelper {
	
	/**
	 * Filled from worker threads and read on the calling thread, so every access is synchronized;
	 * entries are never removed.
	 */
	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public static void loadImage(ImageView imageView, String imageUrl) {
		loadImage(imageView, imageUrl, true, false);
	}
	
	public static void loadHeadImage(ImageView imageView, String imageUrl) {
		loadImage(imageView, imageUrl, false, true);
	}
	

	/**
	 * With saveCache false, the memory check is skipped and the disk file is deleted, forcing a
	 * new download; the result still goes into the memory map. The no-argument Handler binds to
	 * the calling thread's Looper, so this must run on a thread that has one, normally the UI
	 * thread.
	 */
	public static void loadImage(ImageView imageView, String urlString, boolean saveCache, boolean isHead) {
		// A bitmap already in memory is shown at once, with no placeholder and no new load.
		if (saveCache && cache.containsKey(urlString)) {
			imageView.setImageBitmap(cache.get(urlString));
			return;
		}
		imageView.setImageResource(R.drawable.image_indicator);
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				try {
					if(message.what == 1){
						if (isHead) {
							imageView.setImageBitmap(toHeadBitmap((Bitmap) message.obj));
						} else {
							imageView.setImageBitmap((Bitmap) message.obj);
						}	
					}else{
						if (isHead) {
							imageView.setImageResource(R.drawable.headimage);
						} else {
							imageView.setImageResource(R.drawable.image_fail);
						}
					}
	            }catch(Exception ex){
	            	if (isHead) {
						imageView.setImageResource(R.drawable.headimage);
					} else {
						imageView.setImageResource(R.drawable.image_fail);
					}
	            }
			}
		};
		Runnable runnable = new Runnable(){
            public void run() {
            	File mFile = getFile(urlString);
            	// Removing the old file makes decodeFile return null below, which triggers the
            	// download.
            	if(!saveCache && mFile != null){
            		try{
            			if (mFile.exists()) {
            				mFile.delete();
            			}
            		}catch(Exception ex){
            			
            		}
            	}
            	try {
            		// A missing or undecodable file yields null here rather than an exception.
            		Bitmap mBitmap = decodeFile(mFile);
            		if (mBitmap == null) {
            			// Both streams are closed whether or not the copy succeeds.
            			try (InputStream input = download(urlString); OutputStream output = new FileOutputStream(mFile)) {
            				CopyStream(input, output);
            			}
            			mBitmap = decodeFile(mFile);
            		}
            		// A null bitmap is never stored, but it is still posted with what 1.
            		if (mBitmap != null) {
            			cache.put(urlString, mBitmap);
            		}
            		handler.obtainMessage(1, mBitmap).sendToTarget();
            	}catch(Exception ex){
            		// A failed download leaves no partial file for later loads to take as the image.
            		mFile.delete();
            		handler.obtainMessage(2).sendToTarget();
            	}
            }
        };
        new Thread(runnable).start();
    }   
	
	/**
	 * Width and height are both 100, so r is 100 and the corner radius of 50 is half the side,
	 * which turns the rounded rectangle into a full circle. SRC_IN then keeps the source bitmap
	 * only where that circle was painted, after scaling the whole source into the 100 by 100 rect.
	 */
	public static Bitmap toHeadBitmap(Bitmap bitmap) throws Exception{
		Bitmap backgroundBmp = null;
		int width  = 100;
		int height = 100;
		int r;
		if(width > height){
			r = height;
		}else{
			r = width;
		}
        try
        {
            backgroundBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(backgroundBmp);
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            RectF rect = new RectF(0, 0, r, r);
            canvas.drawRoundRect(rect, 50, 50, paint);
            

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
           
            canvas.drawBitmap(bitmap, null, rect, paint);
         
        }
        catch (Exception e)
        {
        	throw e;
        }

        return backgroundBmp;
    }
	
	
	/**
	 * The file name is the decimal hashCode of the URL, which can begin with a minus sign.
	 */
	private static File getFile(String url) {
		String mFileName = String.valueOf(url.hashCode());
		return new File(Helper.getCacheDirectory(), mFileName);
	}

	/**
	 * Copies in 1 KB chunks; a read or write error is passed on to the caller. Neither stream is
	 * closed here.
	 */
	public static void CopyStream(InputStream input, OutputStream output) throws IOException {
		try {
			int bytes = -1;
			byte[] buffer = new byte[1024];
			while ((bytes = input.read(buffer, 0, 1024)) != -1) {
				output.write(buffer, 0, bytes);
			}
		} catch (IOException ex) {
			throw ex;
		}
	}

	/**
	 * Returns null for a null file, an unreadable file, or bytes BitmapFactory cannot decode.
	 * Errors are swallowed.
	 */
	public static Bitmap decodeFile(File file) {
		Bitmap mBitmap = null;
		if (file != null) {
			try (FileInputStream input = new FileInputStream(file)) {
				mBitmap = BitmapFactory.decodeStream(input);
			} catch (Exception e) {
			}
		}
		return mBitmap;
	}
	
	/**
	 * Names the file by the current time down to the millisecond and returns its full path. PNG is
	 * lossless, so the quality argument of 90 has no effect. Errors are rethrown to the caller.
	 */
	public static String saveBitmap(Bitmap bmp) throws Exception { 
	    try {
	        //生成path这个绝对路径     
			String mFileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
			mFileName = Helper.getCacheDirectory() + "/" + mFileName + ".png"; 
	        FileOutputStream out = new FileOutputStream(mFileName); 
	        bmp.compress(Bitmap.CompressFormat.PNG, 90, out); 
	        out.flush(); 
	        out.close(); 
	        return mFileName;
	    } catch (Exception e) { 
	    	throw e;
	    } 
	} 

	/**
	 * The cast assumes URL.getContent returns a stream. If it does not, the ClassCastException
	 * reaches loadImage's catch, which reports failure.
	 */
	private static InputStream download(String urlString) throws MalformedURLException, IOException {
		URL url = new URL(urlString);
		return (InputStream) url.getContent();
	}
	
}
