/*
 * Turns a picture file into a compact upload string in two passes. getSmallBitmap first reads only
 * the bounds and picks a power-of-two sample size, then decodes the reduced bitmap. bitmapToString
 * compresses that bitmap to JPEG and Base64-encodes it.
 */
package com.taltatec.book.extend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

/**
 * Downscaled decoding and compact JPEG/Base64 encoding of picture files, for upload.
 */
public class PictureUtil {

	private static final int MAX_WIDTH = 480;
	private static final int MAX_HEIGHT = 800;

	/**
	 * The picture at filePath, downscaled, as Base64 (no line breaks) of a JPEG at quality 60.
	 */
	public static String bitmapToString(String filePath) throws FileNotFoundException {
		Bitmap bm = getSmallBitmap(filePath);
		// A null decode means the file is missing or not an image, and it is reported as an
		// exception rather than as an empty string.
		if (bm == null)
			throw new FileNotFoundException("not a picture: " + filePath);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 60, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Decodes the file with a power-of-two inSampleSize so it fits about 480x800; null when it
	 * cannot be decoded.
	 */
	public static Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		// Doubles only while both halved sides still reach the limits, so neither side drops below
		// them. A 3000x4000 file gives 2, then 4 (750x1000), and stops there because 4000/8 is
		// under 800.
		while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth)
			inSampleSize *= 2;
		return inSampleSize;
	}
}
