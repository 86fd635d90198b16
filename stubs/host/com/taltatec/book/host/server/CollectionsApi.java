// Stand-in for the app's backend, for tests and the start class only; it is not the real server.
// Area F (favourites): add by target id, delete by the record's own id, list a view joined with the
// target rows. Tables t_tushu_sc/t_wentx_sc/t_laoshi_sc/t_shaixq_sc; views v_sc_tushu_lb,
// v_sc_wentx_lb, v_sc_laoshi_lb, v_sc_szp_lb.
package com.taltatec.book.host.server;

import static com.taltatec.book.host.server.StubServer.num;
import static com.taltatec.book.host.server.StubServer.obj;
import static com.taltatec.book.host.server.StubServer.page;
import static com.taltatec.book.host.server.StubServer.put;
import static com.taltatec.book.host.server.StubServer.status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Records and lists a user's favourites in the shared Store. Collection either adds a row that
 * points at a book, question, expert question or work, or deletes a row by its own id, user and
 * table; a repeated add returns success without making a duplicate. CollectionInfo maps a view to
 * a table and skips rows whose target is missing or is a reply. It merges each target's row fields
 * into the result, newest first, and pages the list.
 */
final class CollectionsApi {

	private static final Map<String, String> VIEWS = Map.of("v_sc_tushu_lb", "t_tushu_sc", "v_sc_wentx_lb",
			"t_wentx_sc", "v_sc_laoshi_lb", "t_laoshi_sc", "v_sc_szp_lb", "t_shaixq_sc");

	private final Store s;

	CollectionsApi(Store s) {
		this.s = s;
	}

	void routes(Map<String, StubServer.Route> api) {
		api.put("Collection", this::collection);
		api.put("CollectionInfo", this::info);
	}

	/** The collected target (a topic) of a table, or null. */
	private JSONObject target(String table, int id) {
		JSONObject t;
		switch (table) {
		case "t_tushu_sc":
			return Store.find(s.books, "rid", id);
		case "t_wentx_sc":
			t = Store.find(s.questions, "wtx_id", id);
			break;
		case "t_laoshi_sc":
			t = Store.find(s.expertQuestions, "wzj_id", id);
			break;
		case "t_shaixq_sc":
			t = Store.find(s.works, "szp_id", id);
			break;
		default:
			return null;
		}
		return t != null && QuestionsApi.topic(t) ? t : null;
	}

	private JSONObject row(String table, JSONObject t) {
		switch (table) {
		case "t_tushu_sc":
			return BooksApi.row(s, t);
		case "t_wentx_sc":
			return QuestionsApi.row(s, t);
		case "t_laoshi_sc":
			return QuestionsApi.expertRow(s, t);
		default:
			return WorksApi.row(s, t);
		}
	}

	/** F1 action=add (id = target id, idempotent), F2 action=shanchu (id = collection record id). */
	private Object collection(Map<String, String> p) {
		int cId = num(p.get("c_id")), id = num(p.get("id"));
		String table = p.getOrDefault("table", ""), action = p.getOrDefault("action", "");
		if (action.equals("add")) {
			if (s.user(cId) == null || target(table, id) == null)
				return status("wh_jg", false);
			for (JSONObject c : s.collections)
				if (c.optInt("c_id") == cId && c.optString("table").equals(table) && c.optInt("target") == id)
					return status("wh_jg", true);
			s.collections.add(obj("id", Store.nextId(s.collections, "id"), "c_id", cId, "table", table, "target", id));
			return status("wh_jg", true);
		}
		if (action.equals("shanchu")) {
			for (Iterator<JSONObject> it = s.collections.iterator(); it.hasNext();) {
				JSONObject c = it.next();
				if (c.optInt("id") == id && c.optInt("c_id") == cId && c.optString("table").equals(table)) {
					it.remove();
					return status("wh_jg", true);
				}
			}
		}
		return status("wh_jg", false);
	}

	/** F3: the user's favourites of a view, newest first, 10 from offset; sc_id is the target id. */
	private Object info(Map<String, String> p) {
		String table = VIEWS.getOrDefault(p.getOrDefault("view", ""), "");
		int cId = num(p.get("c_id"));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject c : Store.newest(Store.where(s.collections,
				c -> c.optInt("c_id") == cId && c.optString("table").equals(table)), "id")) {
			JSONObject t = target(table, c.optInt("target"));
			if (t == null)
				continue;
			JSONObject r = obj("id", c.optString("id"), "sc_id", c.optString("target"));
			JSONObject fields = row(table, t);
			for (Iterator<String> k = fields.keys(); k.hasNext();) {
				String key = k.next();
				put(r, key, fields.opt(key));
			}
			out.add(r);
		}
		return page("sc_ts_lb_jg", out, p);
	}
}
