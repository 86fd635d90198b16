/*
 * Stand-in for afinal's HttpHandler: one download of the FinalHttp stand-in. It downloads with
 * HttpURLConnection on a worker thread and reports start, progress, success (the target File)
 * and failure to its AjaxCallBack on the main thread. stop() ends the transfer; no callback
 * follows it and nothing is deleted.
 */
package net.tsz.afinal.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class is not generic and uses neither AsyncTask nor HttpClient, unlike afinal's
 * HttpHandler<T>. Each download runs on its own thread through HttpURLConnection and never resumes
 * a partial file.
 */
public class HttpHandler {

	/** Progress is reported at most this often (and once more at the end). */
	private static final long PROGRESS_INTERVAL_MS = 100;
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final String url;
	private final String target;
	private final AjaxCallBack<File> callback;

	private volatile boolean stopped;
	private volatile HttpURLConnection connection;
	private Thread worker;

	/** A download of url into the file target; FinalHttp.download creates and starts it. */
	public HttpHandler(String url, String target, AjaxCallBack<File> callback) {
		this.url = url;
		this.target = target;
		this.callback = callback;
	}

	/** Starts the worker thread (once). */
	public synchronized HttpHandler start() {
		if (worker == null) {
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					download();
				}
			}, "FinalHttp-download");
			worker.start();
		}
		return this;
	}

	/**
	 * Stops the download at once; the partly written file stays where it is. The connection is
	 * closed on a thread of its own, since disconnect() waits for a read in progress to return.
	 */
	public void stop() {
		stopped = true;
		final HttpURLConnection c = connection;
		if (c != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						c.disconnect();
					} catch (RuntimeException e) {
						// already closed
					}
				}
			}, "FinalHttp-stop").start();
		}
		Thread t;
		synchronized (this) {
			t = worker;
		}
		if (t != null) {
			t.interrupt();
		}
	}

	private void download() {
		post(new Runnable() {
			@Override
			public void run() {
				callback.onStart();
			}
		});
		HttpURLConnection c = null;
		int status = 0;
		try {
			File file = new File(target);
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(CONNECT_TIMEOUT_MS);
			c.setReadTimeout(READ_TIMEOUT_MS);
			c.setInstanceFollowRedirects(true);
			connection = c;
			if (stopped) {
				return;
			}
			status = c.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " " + c.getResponseMessage());
			}
			// getContentLength() gives -1 when the length is unknown. Progress is then reported
			// only once, at the end, with count equal to the bytes written.
			final long total = c.getContentLength();
			long written = 0;
			long lastReport = Long.MIN_VALUE / 2;
			InputStream in = c.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while (!stopped && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					written += n;
					long now = System.nanoTime() / 1000000L;
					if (total > 0 && now - lastReport >= PROGRESS_INTERVAL_MS) {
						lastReport = now;
						reportProgress(total, written);
					}
				}
				out.flush();
			} finally {
				try {
					out.close();
				} catch (IOException e) {
				}
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (stopped) {
				return;
			}
			if (total > 0 && written < total) {
				throw new IOException("connection closed after " + written + " of " + total + " bytes");
			}
			reportProgress(total > 0 ? total : written, written);
			final File result = file;
			post(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess(result);
				}
			});
		} catch (final Throwable t) {
			if (stopped) {
				return;
			}
			final int errorNo = status >= 300 ? status : 0;
			final String message = t.getMessage() != null ? t.getMessage() : t.toString();
			post(new Runnable() {
				@Override
				public void run() {
					callback.onFailure(t, errorNo, message);
				}
			});
		} finally {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	private void reportProgress(final long count, final long current) {
		post(new Runnable() {
			@Override
			public void run() {
				callback.onLoading(count, current);
			}
		});
	}

	/** Runs r on the main thread unless the download has been stopped by then. */
	private void post(final Runnable r) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!stopped) {
					r.run();
				}
			}
		});
	}
}
