/*
 * Holds app-wide static state: a play position that starts at -1, and a shared Canvas with a
 * getter and setter.
 */
package com.taltatec.book.safe;

import android.graphics.Canvas;

public class Constants {
	public static int playPosition = -1; //正在播放
	
	private static Canvas canvas;

	public static Canvas getCanvas() {
		return canvas;
	}

	public static void setCanvas(Canvas canvas) {
		Constants.canvas = canvas;
	}
	
}
