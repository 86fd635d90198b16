/*
 * Holds a static path and MediaPlayer; getInstance takes a path but stores nothing, and only locks
 * on the class while the player is null.
 */
package com.taltatec.book.safe;

import android.media.MediaPlayer;

public class MediaPlayUtil {
	private static String pathString;
	private static MediaPlayer mediaPlayer;
	
	public static  void getInstance(String path) {
		if(mediaPlayer == null){
			synchronized (MediaPlayUtil.class) {
				
			}
		}
	}
}
