/*
 * Blank-text test and null-tolerant UTF-8 URL encoding.
 */
package com.taltatec.sbw.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

	/**
	 * True for null, "" and text of blanks only.
	 */
	public static boolean isEmpty(String s) {
		// trim drops every char up to the space character, so tabs and newlines also count as
		// blank.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * URL-encodes the text as UTF-8; null gives "".
	 */
	public static String utf8Encode(String s) throws UnsupportedEncodingException {
		return s == null ? "" : URLEncoder.encode(s, "UTF-8");
	}
}
