// Stand-in for the app's backend, for tests and the start class only; it is not the real server.
// The in-memory state, seeded from the classpath resource "/seed.json" (stubs/data/seed.json).
// Records are kept as the seed's JSONObjects; callers synchronize on the Store.
package com.taltatec.book.host.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Holds the server's state in memory as lists of JSONObjects loaded from the classpath resource
 * /seed.json, and adds runtime maps for tokens, uploads and the SMS outbox. Loading fails with an
 * IOException when that resource is missing or is not valid JSON. The static helpers find and
 * filter records, and newest and oldest sort the given list in place. The next id is the largest
 * existing id plus one. Uploads are served as stored; for any other name that the seed or the
 * current records refer to, the class generates a 48x48 single-colour PNG and caches it. Videos
 * match a section URL by its last two path segments and are read from /video/ on the classpath,
 * with /video/sample.flv as the fallback.
 */
public final class Store {

	final String base;
	final String version;
	final List<JSONObject> categories, users, books, comments, adverts;
	/** Classmate posts (t_wen_tx), expert posts and works: topics have zhuti_id 0, replies the topic id. */
	final List<JSONObject> questions, expertQuestions, works;
	/** {c_id, haoyou_id}: c_id follows haoyou_id. */
	final List<JSONObject> follows;
	/** {id, c_id, table, target} */
	final List<JSONObject> collections;
	/** {id, c_id (topic owner), t_table, zhuti_id, shijian (reply time), done} */
	final List<JSONObject> notifications;
	final List<JSONObject> outbox = new ArrayList<>();
	final Map<Integer, String> tokens = new HashMap<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	private final Map<String, byte[]> generated = new HashMap<>();
	private final Set<String> seedImages;
	private int uploadSeq;

	private Store(String base, JSONObject seed) {
		this.base = base;
		version = seed.optString("version", "1.0");
		categories = rows(seed, "categories");
		users = rows(seed, "users");
		books = rows(seed, "books");
		comments = rows(seed, "comments");
		adverts = rows(seed, "adverts");
		questions = rows(seed, "questions");
		expertQuestions = rows(seed, "expert_questions");
		works = rows(seed, "works");
		follows = rows(seed, "follows");
		collections = rows(seed, "collections");
		notifications = rows(seed, "notifications");
		seedImages = imageNames();
	}

	static Store load(String base) throws IOException {
		try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
			if (in == null)
				throw new IOException("classpath resource /seed.json is missing");
			return new Store(base, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		} catch (org.json.JSONException e) {
			throw new IOException("bad /seed.json", e);
		}
	}

	private static List<JSONObject> rows(JSONObject seed, String key) {
		List<JSONObject> out = new ArrayList<>();
		JSONArray a = seed.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++)
			out.add(a.optJSONObject(i));
		return out;
	}

	// ---- lookups ----

	static JSONObject find(List<JSONObject> list, String key, int id) {
		for (JSONObject o : list)
			if (o.optInt(key, -1) == id)
				return o;
		return null;
	}

	static List<JSONObject> where(List<JSONObject> list, Predicate<JSONObject> test) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : list)
			if (test.test(o))
				out.add(o);
		return out;
	}

	/** Newest first by the id key. */
	static List<JSONObject> newest(List<JSONObject> list, String key) {
		list.sort(Comparator.comparingInt((JSONObject o) -> o.optInt(key)).reversed());
		return list;
	}

	/** Posting order by the id key. */
	static List<JSONObject> oldest(List<JSONObject> list, String key) {
		list.sort(Comparator.comparingInt((JSONObject o) -> o.optInt(key)));
		return list;
	}

	static int nextId(List<JSONObject> list, String key) {
		int max = 0;
		for (JSONObject o : list)
			max = Math.max(max, o.optInt(key));
		return max + 1;
	}

	JSONObject user(int cId) {
		return find(users, "c_id", cId);
	}

	JSONObject user(String cId) {
		return user(StubServer.num(cId));
	}

	/** The user or an empty record, for joins. */
	JSONObject userOrEmpty(int cId) {
		JSONObject u = user(cId);
		return u == null ? new JSONObject() : u;
	}

	JSONObject userByMobile(String mobile) {
		for (JSONObject u : users)
			if (u.optString("c_mobile").equals(mobile))
				return u;
		return null;
	}

	JSONObject category(int code) {
		return find(categories, "C_code", code);
	}

	boolean follows(int cId, int target) {
		for (JSONObject f : follows)
			if (f.optInt("c_id") == cId && f.optInt("haoyou_id") == target)
				return true;
		return false;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	String expand(String s) {
		return s.replace("{BASE}", base);
	}

	// ---- images ----

	/** Decodes a base64 upload and keeps it; returns the stored file name or null. */
	String saveUpload(String prefix, String fileName, String base64) {
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode(base64.replace(' ', '+'));
		} catch (RuntimeException e) {
			return null;
		}
		if (data.length == 0)
			return null;
		String ext = fileName == null ? "" : fileName.substring(fileName.lastIndexOf('.') + 1);
		if (!ext.matches("[A-Za-z0-9]{1,5}") || ext.equals(fileName))
			ext = imageType(data).endsWith("png") ? "png" : "jpg";
		String name = prefix + "_" + (++uploadSeq) + "." + ext.toLowerCase();
		uploads.put(name, data);
		return name;
	}

	/** An uploaded image, or a generated solid-colour PNG for a name the state refers to (now or at seed). */
	byte[] image(String name) {
		if (uploads.containsKey(name))
			return uploads.get(name);
		if (name.isEmpty() || !(seedImages.contains(name) || imageNames().contains(name)))
			return null;
		return generated.computeIfAbsent(name, Store::png);
	}

	/** Image file names the state refers to (avatars, covers, work pictures, advert pictures). */
	private Set<String> imageNames() {
		Set<String> names = new HashSet<>();
		for (JSONObject u : users)
			names.add(u.optString("pic_small"));
		for (JSONObject b : books)
			names.add(b.optString("pic_small"));
		for (JSONObject w : works)
			names.addAll(Arrays.asList(w.optString("pic_small_zp").split(",")));
		for (JSONObject a : adverts)
			names.add(a.optString("tupian").substring(a.optString("tupian").lastIndexOf('/') + 1));
		names.remove("0");
		return names;
	}

	private static byte[] png(String name) {
		int rgb = (name.hashCode() * 0x9E3779B1) & 0xFFFFFF | 0x303030;
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 48; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	static String imageType(byte[] d) {
		if (d.length > 3 && (d[0] & 0xFF) == 0x89 && d[1] == 'P')
			return "image/png";
		if (d.length > 2 && d[0] == 'G' && d[1] == 'I')
			return "image/gif";
		if (d.length > 2 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8)
			return "image/jpeg";
		return "application/octet-stream";
	}

	// ---- video ----

	/** Seeded video bytes when the path ends with a section's "<dir>/<name>.flv", else null. */
	byte[] video(String path) throws IOException {
		for (JSONObject b : books) {
			JSONArray chapters = b.optJSONArray("chapters");
			for (int i = 0; chapters != null && i < chapters.length(); i++) {
				JSONArray secs = chapters.optJSONObject(i).optJSONArray("xiaojie");
				for (int j = 0; secs != null && j < secs.length(); j++) {
					String url = secs.optJSONObject(j).optString("pic_big");
					String[] seg = url.split("/");
					if (seg.length < 2)
						continue;
					String tail = seg[seg.length - 2] + "/" + seg[seg.length - 1];
					if (path.endsWith("/" + tail))
						return resource("/video/" + seg[seg.length - 1]);
				}
			}
		}
		return null;
	}

	private static byte[] resource(String name) throws IOException {
		InputStream in = Store.class.getResourceAsStream(name);
		if (in == null)
			in = Store.class.getResourceAsStream("/video/sample.flv");
		if (in == null)
			throw new IOException("classpath resource /video/sample.flv is missing");
		try (InputStream r = in) {
			return r.readAllBytes();
		}
	}
}
