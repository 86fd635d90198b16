/*
 * Returns a bare file name from a path string.
 */
package com.taltatec.sbw.utils;

public class FileUtils {

	/**
	 * "dir/xxx.flv" gives "xxx"; a name without a dot is returned without its folder only.
	 */
	public static String getFileNameWithoutExtension(String fileName) {
		if (fileName == null)
			return "";
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps names like ".profile" whole; only the last extension goes, so "a.tar.gz"
		// gives "a.tar".
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
