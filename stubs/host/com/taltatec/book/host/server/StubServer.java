// Stand-in for the app's backend, for tests and the start class only; it is not the real server.
// One loopback HTTP server: /api/<Name> (JSON or text/plain), form web services under /ws/ and
// /rongyun/, static images under /upload/, /download/book.apk, advert pages /ad/<n>.html, the SMS
// gateway /sms/send and /sms/outbox, and section videos (*.flv) for any host, so that a run can use
// it as the http proxy for v.media-host.example and v.book-host.example.
package com.taltatec.book.host.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one HttpServer on the loopback address with daemon worker threads, builds the Store,
 * registers each area's routes in two name-keyed maps, and sets the book.server system property to
 * its base URL. Stop clears that property only if it still points at this server. Each request
 * merges the query parameters with the form body of a POST, and body values win on a repeated key.
 * The request is then routed under a lock on the Store: .flv paths for any host first, then /api/
 * by the name after the prefix, /ws/ and /rongyun/ by the last segment, uploads, the apk, advert
 * pages and SMS. A JSON, text or Bytes result is sent as 200, null as 404 and an exception as 500;
 * HEAD gets headers only, and video honours a single bytes= Range with 206 or 416. The shared
 * helpers build status and list envelopes and pages of ten rows from the offset, and num turns an
 * unparsable value into -1.
 */
public class StubServer {

	/** One endpoint: gets the merged query and form parameters, returns a JSONObject, String or Bytes. */
	public interface Route {
		Object handle(Map<String, String> p) throws Exception;
	}

	/** A binary answer. */
	static final class Bytes {
		final String type;
		final byte[] data;

		Bytes(String type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	static final int PAGE = 10;

	private final Store store;
	private final HttpServer http;
	private final ExecutorService pool;
	private final String base;
	private final Map<String, Route> api = new HashMap<>();
	private final Map<String, Route> ws = new HashMap<>();

	private StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://localhost:" + http.getAddress().getPort();
		store = Store.load(base);
		new BooksApi(store).routes(api);
		new QuestionsApi(store).routes(api);
		new WorksApi(store).routes(api, ws);
		new UsersApi(store).routes(api, ws);
		new CollectionsApi(store).routes(api);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
	}

	/** Starts on a free loopback port and points the app at it (system property book.server). */
	public static StubServer start() throws IOException {
		return start(0);
	}

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		s.http.start();
		System.setProperty("book.server", s.base);
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		if (base.equals(System.getProperty("book.server")))
			System.clearProperty("book.server");
	}

	public String base() {
		return base;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The SMS messages sent so far, [{mobile,text}], oldest first. */
	public JSONArray outbox() {
		synchronized (store) {
			return new JSONArray(store.outbox);
		}
	}

	/** A copy of the stored user record, or null. */
	public JSONObject user(int cId) {
		synchronized (store) {
			JSONObject u = store.user(cId);
			return u == null ? null : copy(u);
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("stub server at " + s.base());
	}

	// ---- dispatch ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path == null)
				path = "/";
			Map<String, String> p = params(ex);
			Object out;
			synchronized (store) {
				out = route(path, p, ex);
			}
			if (out == null)
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			else if (out instanceof Bytes)
				send(ex, 200, ((Bytes) out).type, ((Bytes) out).data);
			else if (out instanceof JSONObject || out instanceof JSONArray)
				send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
			else if (out != Boolean.TRUE)
				send(ex, 200, "text/plain; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Returns the answer, null for 404, or TRUE when the exchange was already answered. */
	private Object route(String path, Map<String, String> p, HttpExchange ex) throws Exception {
		if (path.endsWith(".flv"))
			return video(path, ex) ? Boolean.TRUE : null;
		if (path.startsWith("/api/")) {
			Route r = api.get(path.substring(5));
			return r == null ? null : r.handle(p);
		}
		if (path.startsWith("/ws/") || path.startsWith("/rongyun/")) {
			Route r = ws.get(path.substring(path.lastIndexOf('/') + 1));
			return r == null ? null : r.handle(p);
		}
		if (path.startsWith("/upload/")) {
			byte[] img = store.image(path.substring(path.lastIndexOf('/') + 1));
			return img == null ? null : new Bytes(Store.imageType(img), img);
		}
		if (path.equals("/download/book.apk"))
			return new Bytes("application/vnd.android.package-archive",
					("book " + store.version).getBytes(StandardCharsets.UTF_8));
		if (path.startsWith("/ad/")) {
			for (JSONObject a : store.adverts)
				if (store.expand(a.optString("dizhi")).equals(base + path))
					return new Bytes("text/html; charset=utf-8", ("<html><head><title>" + a.optString("biaoti")
							+ "</title></head><body><h1>" + a.optString("biaoti") + "</h1></body></html>")
							.getBytes(StandardCharsets.UTF_8));
			return null;
		}
		if (path.equals("/sms/send")) {
			String mobile = p.getOrDefault("mobile", ""), text = p.getOrDefault("text", "");
			if (!mobile.matches("\\d{5,15}") || text.isEmpty())
				return "fail";
			store.outbox.add(obj("mobile", mobile, "text", text));
			return "receipt:" + store.outbox.size();
		}
		if (path.equals("/sms/outbox"))
			return new JSONArray(store.outbox);
		return null;
	}

	/** Serves the seeded video for a known section path, with Range support. */
	private boolean video(String path, HttpExchange ex) throws IOException {
		byte[] data = store.video(path);
		if (data == null)
			return false;
		int from = 0, to = data.length - 1, code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
			String[] r = range.substring(6).trim().split("-", -1);
			try {
				if (r[0].isEmpty()) {
					from = Math.max(0, data.length - Integer.parseInt(r[1]));
				} else {
					from = Integer.parseInt(r[0]);
					if (!r[1].isEmpty())
						to = Math.min(to, Integer.parseInt(r[1]));
				}
			} catch (NumberFormatException e) {
				from = data.length;
			}
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				send(ex, 416, "text/plain", new byte[0]);
				return true;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		byte[] part = java.util.Arrays.copyOfRange(data, from, to + 1);
		send(ex, code, "video/x-flv", part);
		return true;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		if (head)
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}

	// ---- parameters ----

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equals(ex.getRequestMethod())) {
			try (InputStream in = ex.getRequestBody()) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				in.transferTo(buf);
				parseForm(buf.toString(StandardCharsets.UTF_8), p);
			}
		}
		return p;
	}

	static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	// ---- envelope helpers shared by the area handlers ----

	/** Builds an object from key/value pairs; null becomes "". */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			put(o, (String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return o;
	}

	static JSONObject put(JSONObject o, String k, Object v) {
		try {
			return o.put(k, v);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** {statusKey: 1|0} */
	static JSONObject status(String key, boolean ok) {
		return obj(key, ok ? 1 : 0);
	}

	/** {statusKey: 1, dataKey: rows}, or status 0 with an empty array when there are no rows. */
	static JSONObject list(String statusKey, String dataKey, List<JSONObject> rows) {
		return obj(statusKey, rows.isEmpty() ? 0 : 1, dataKey, new JSONArray(rows));
	}

	/** The page of rows starting at parameter offset (default 0), PAGE rows, under "items". */
	static JSONObject page(String statusKey, List<JSONObject> rows, Map<String, String> p) {
		return list(statusKey, "items", slice(rows, p));
	}

	static List<JSONObject> slice(List<JSONObject> rows, Map<String, String> p) {
		int from = Math.max(0, num(p.get("offset")));
		if (from >= rows.size())
			return new ArrayList<>();
		return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + PAGE)));
	}

	/** Integer value of a parameter, or -1. */
	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
