/*
 * Stand-in for afinal's FinalHttp (only download(url, target, callback)): a small working
 * replacement; the download itself runs in the HttpHandler stand-in (HttpURLConnection on a
 * worker thread, callbacks on the main thread).
 */
package net.tsz.afinal;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import java.io.File;

public class FinalHttp {

	/**
	 * Downloads url into the file target (replacing it). Returns at once; the callback hears
	 * onStart, onLoading(total, written), then onSuccess(File) or onFailure on the main thread,
	 * unless the returned handler is stopped first.
	 */
	public HttpHandler download(String url, String target, AjaxCallBack<File> callback) {
		// Each download starts its own thread, where afinal runs downloads on a shared thread
		// pool.
		return new HttpHandler(url, target, callback).start();
	}
}
