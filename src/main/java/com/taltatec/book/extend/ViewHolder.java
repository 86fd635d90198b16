/*
 * Groups nine public View slots that callers fill and read back by field name.
 */
package com.taltatec.book.extend;

import android.view.View;

public class ViewHolder {
	public View tag1;
	public View tag2;
	public View tag3;
	public View tag4;
	public View tag5;
	public View tag6;
	public View tag7;
	public View tag15;
	public View tag17;
}
