/*
 * Both public calls funnel into request. It opens one connection, optionally streams a UTF-8 form
 * body, rejects non-2xx codes and reads the whole body before disconnecting.
 */
package com.taltatec.sbw.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP helpers; call them from worker threads only. Responses are read as UTF-8.
 */
public class HttpUtils {

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	/**
	 * GETs the url and returns the body. A transport failure or a non-2xx answer throws.
	 */
	public static String doGet(String url) throws IOException {
		return request("GET", url, null);
	}

	/**
	 * POSTs params, an already encoded "k=v&k2=v2" string, as a form and returns the body. A
	 * transport failure or a non-2xx answer throws.
	 */
	public static String doPost(String url, String params) throws IOException {
		// A null params still sends a POST with an empty body, since request writes a body
		// whenever it is non-null.
		return request("POST", url, params == null ? "" : params);
	}

	private static String request(String method, String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			if (body != null) {
				byte[] data = body.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The length is the encoded byte count, not the character count: one Chinese
				// character is three UTF-8 bytes.
				conn.setFixedLengthStreamingMode(data.length);
				OutputStream out = conn.getOutputStream();
				out.write(data);
				out.close();
			}
			int code = conn.getResponseCode();
			// Error bodies are never read; the caller sees only the code and the URL in the
			// exception.
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code + " " + url);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1)
				buf.write(b, 0, n);
			in.close();
			// Decoding only after all chunks are collected keeps a multi-byte character split
			// across two 4096-byte reads intact.
			return buf.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
