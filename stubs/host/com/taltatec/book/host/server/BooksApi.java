// Stand-in for the app's backend, for tests and the start class only; it is not the real server.
// Area B (books, chapters, comments, search, adverts) and area A (categories and subscriptions).
package com.taltatec.book.host.server;

import static com.taltatec.book.host.server.StubServer.blank;
import static com.taltatec.book.host.server.StubServer.list;
import static com.taltatec.book.host.server.StubServer.num;
import static com.taltatec.book.host.server.StubServer.obj;
import static com.taltatec.book.host.server.StubServer.page;
import static com.taltatec.book.host.server.StubServer.put;
import static com.taltatec.book.host.server.StubServer.status;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BooksApi {

	private final Store s;

	BooksApi(Store s) {
		this.s = s;
	}

	void routes(Map<String, StubServer.Route> api) {
		api.put("Video_lb", p -> page("video_lb_jg", books(0), p));
		api.put("Video_lb_dg", p -> page("video_lb_jg", books(Math.max(0, num(p.get("typeId")))), p));
		api.put("BookInfo", this::bookInfo);
		api.put("Video_ml", this::chapters);
		api.put("Video_pl_lb", this::comments);
		api.put("Shipin_pl_add", this::addComment);
		api.put("SearchBook", this::search);
		api.put("Guanggao", this::adverts);
		api.put("Qufenlei", p -> list("fllb_jg", "items", categories(null)));
		api.put("Qufenlei_yh", this::subscriptions);
		api.put("Yonghu_dy_add", this::subscribe);
	}

	/** Book list row (B1, B3, B7, F3). */
	static JSONObject row(Store s, JSONObject b) {
		int rid = b.optInt("rid");
		return obj("rid", String.valueOf(rid), "titles", b.optString("titles"), "contents", b.optString("contents"),
				"ctype", b.optString("ctype"), "pid", b.optString("pid"), "appdate", b.optString("appdate"),
				"pic_small", b.optString("pic_small"), "hit", b.optString("hit"),
				"pl_num", String.valueOf(Store.where(s.comments, c -> c.optInt("rid") == rid).size()),
				"author", b.optString("author"));
	}

	/** Books of a type (0 = all), newest first. */
	private List<JSONObject> books(int type) {
		List<JSONObject> out = new ArrayList<>();
		List<JSONObject> all = Store.where(s.books, b -> type == 0 || b.optInt("ctype") == type);
		all.sort(Comparator.comparing((JSONObject b) -> b.optString("appdate"))
				.thenComparingInt(b -> b.optInt("rid")).reversed());
		for (JSONObject b : all)
			out.add(row(s, b));
		return out;
	}

	private Object bookInfo(Map<String, String> p) {
		JSONObject b = Store.find(s.books, "rid", num(p.get("rid")));
		return list("video_lb_jg", "items", b == null ? List.of() : List.of(row(s, b)));
	}

	private Object chapters(Map<String, String> p) {
		JSONObject b = Store.find(s.books, "rid", num(p.get("rid")));
		List<JSONObject> out = new ArrayList<>();
		JSONArray chapters = b == null ? null : b.optJSONArray("chapters");
		for (int i = 0; chapters != null && i < chapters.length(); i++) {
			JSONObject ch = chapters.optJSONObject(i);
			JSONArray secs = new JSONArray();
			JSONArray src = ch.optJSONArray("xiaojie");
			for (int j = 0; src != null && j < src.length(); j++) {
				JSONObject x = src.optJSONObject(j);
				secs.put(obj("rid", x.optString("rid"), "titles", x.optString("titles"), "pic_big",
						s.expand(x.optString("pic_big"))));
			}
			out.add(obj("zhangjiexh", ch.optString("zhangjiexh"), "zhangjiemc", ch.optString("zhangjiemc"),
					"xiaojie", secs));
		}
		return list("video_ml_jg", "items", out);
	}

	private Object comments(Map<String, String> p) {
		int rid = num(p.get("rid"));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject c : Store.oldest(Store.where(s.comments, c -> c.optInt("rid") == rid), "v_pl_id")) {
			JSONObject u = s.userOrEmpty(c.optInt("c_id"));
			out.add(obj("v_pl_id", c.optString("v_pl_id"), "c_id", c.optString("c_id"), "pl_nr",
					c.optString("pl_nr"), "pl_sj", c.optString("pl_sj"), "C_userid", u.optString("c_userid"),
					"pic_small", u.optString("pic_small")));
		}
		return page("video_pllb_jg", out, p);
	}

	private Object addComment(Map<String, String> p) {
		int rid = num(p.get("rid")), cId = num(p.get("c_id"));
		if (Store.find(s.books, "rid", rid) == null || s.user(cId) == null || blank(p.get("pl_nr")))
			return status("pl_add_jg", false);
		s.comments.add(obj("v_pl_id", Store.nextId(s.comments, "v_pl_id"), "rid", rid, "c_id", cId,
				"pl_nr", p.get("pl_nr").trim(), "pl_sj", Store.now()));
		return status("pl_add_jg", true);
	}

	/**
	 * itemsj: books whose title or author contains the text, best first (exact title, title, author).
	 * items: recommendations, i.e. the other matches, then books of the top match's type; without a
	 * match, the most-read books of the user's subscribed types (all types for none).
	 */
	private Object search(Map<String, String> p) {
		String text = p.getOrDefault("text", "").trim().toLowerCase();
		if (text.isEmpty())
			return obj("wenti_xq_jg", 0, "itemsj", new JSONArray(), "items", new JSONArray());
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject b : s.books) {
			String t = b.optString("titles").toLowerCase(), a = b.optString("author").toLowerCase();
			if (t.contains(text) || a.contains(text))
				hits.add(b);
		}
		hits.sort(Comparator.comparingInt((JSONObject b) -> rank(b, text)).thenComparingInt(b -> b.optInt("rid")));
		Set<JSONObject> rec = new LinkedHashSet<>();
		if (!hits.isEmpty()) {
			rec.addAll(hits.subList(1, hits.size()));
			int type = hits.get(0).optInt("ctype");
			rec.addAll(Store.where(s.books, b -> b.optInt("ctype") == type && b != hits.get(0)));
		} else {
			JSONObject u = s.user(p.get("c_id"));
			JSONArray subs = u == null ? null : u.optJSONArray("subscriptions");
			List<JSONObject> pool = new ArrayList<>();
			for (JSONObject b : s.books)
				if (subs == null || subs.length() == 0 || contains(subs, b.optInt("ctype")))
					pool.add(b);
			pool.sort(Comparator.comparingInt((JSONObject b) -> -num(b.optString("hit"))));
			rec.addAll(pool);
		}
		JSONArray itemsj = new JSONArray(), items = new JSONArray();
		for (JSONObject b : hits)
			itemsj.put(row(s, b));
		for (JSONObject b : rec)
			if (items.length() < StubServer.PAGE)
				items.put(row(s, b));
		return obj("wenti_xq_jg", 1, "itemsj", itemsj, "items", items);
	}

	private static int rank(JSONObject b, String text) {
		String t = b.optString("titles").toLowerCase();
		return t.equals(text) ? 0 : t.contains(text) ? 1 : 2;
	}

	private static boolean contains(JSONArray a, int v) {
		for (int i = 0; i < a.length(); i++)
			if (a.optInt(i) == v)
				return true;
		return false;
	}

	private Object adverts(Map<String, String> p) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject a : s.adverts)
			out.add(obj("biaoti", a.optString("biaoti"), "leixing", a.optString("leixing"), "tupian",
					s.expand(a.optString("tupian")), "dizhi", s.expand(a.optString("dizhi")), "isyx",
					a.optString("isyx")));
		return list("guanggao_lb_jg", "items", out);
	}

	/** The given category codes in order, or all categories for null. C_code is an int (getInt). */
	private List<JSONObject> categories(JSONArray codes) {
		List<JSONObject> out = new ArrayList<>();
		if (codes == null) {
			for (JSONObject c : s.categories)
				out.add(obj("C_code", c.optInt("C_code"), "C_name", c.optString("C_name")));
			return out;
		}
		for (int i = 0; i < codes.length(); i++) {
			JSONObject c = s.category(codes.optInt(i));
			if (c != null)
				out.add(obj("C_code", c.optInt("C_code"), "C_name", c.optString("C_name")));
		}
		return out;
	}

	/** A2: the user's subscriptions, all categories while the user has none. */
	private Object subscriptions(Map<String, String> p) {
		JSONObject u = s.user(p.get("c_id"));
		if (u == null)
			return list("fllb_jg", "items", List.of());
		JSONArray subs = u.optJSONArray("subscriptions");
		return list("fllb_jg", "items", categories(subs == null || subs.length() == 0 ? null : subs));
	}

	/** A3: replaces the subscriptions with c_fl_id (comma list of known codes); answers the new list. */
	private Object subscribe(Map<String, String> p) {
		JSONObject u = s.user(p.get("c_id"));
		JSONArray codes = new JSONArray();
		for (String part : p.getOrDefault("c_fl_id", "").split(",")) {
			if (part.trim().isEmpty())
				continue;
			int code = num(part);
			if (s.category(code) == null)
				return list("fllb_jg", "items", List.of());
			if (!contains(codes, code))
				codes.put(code);
		}
		if (u == null || codes.length() == 0)
			return list("fllb_jg", "items", List.of());
		put(u, "subscriptions", codes);
		return list("fllb_jg", "items", categories(codes));
	}
}
