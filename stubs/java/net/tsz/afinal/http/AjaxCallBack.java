/*
 * Stand-in for afinal's AjaxCallBack: the callback of the FinalHttp stand-in's download. Every
 * method runs on the main thread; override the ones you need.
 */
package net.tsz.afinal.http;

/**
 * There is no progress(boolean, rate) switch; onLoading fires without opting in, unlike afinal.
 */
public abstract class AjaxCallBack<T> {

	/** Before the request is sent. */
	public void onStart() {
	}

	/** Progress: count is the total length in bytes, current the bytes written so far. */
	public void onLoading(long count, long current) {
	}

	/** The finished result (for a download, the target File). */
	public void onSuccess(T t) {
	}

	/**
	 * The request failed. errorNo is the HTTP status when the server answered with an error
	 * status, else 0; strMsg describes the failure.
	 */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
