// Stand-in for the app's backend, for tests and the start class only; it is not the real server.
// Area E (show works): feed, user profile with works and follow flag, replies, publish, and the
// UploadImgXQ web service that attaches a picture to a work. Work replies never notify.
package com.taltatec.book.host.server;

import static com.taltatec.book.host.server.StubServer.blank;
import static com.taltatec.book.host.server.StubServer.num;
import static com.taltatec.book.host.server.StubServer.obj;
import static com.taltatec.book.host.server.StubServer.page;
import static com.taltatec.book.host.server.StubServer.put;
import static com.taltatec.book.host.server.StubServer.status;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class WorksApi {

	private final Store s;

	WorksApi(Store s) {
		this.s = s;
	}

	void routes(Map<String, StubServer.Route> api, Map<String, StubServer.Route> ws) {
		api.put("Zuopin_lb", p -> page("wenti_lb_jg", works(w -> true), p));
		api.put("Zuopin_grxx", this::profile);
		api.put("Zuopin_xq_dg", this::replies);
		api.put("Zuopin_hf", this::reply);
		api.put("Zuopin_add", this::add);
		ws.put("UploadImgXQ", this::upload);
	}

	/** Work row (E1, E6, F3); pic_small_zp is "0" or "0,<file>[,<file>...]". */
	static JSONObject row(Store s, JSONObject w) {
		JSONObject u = s.userOrEmpty(w.optInt("c_id"));
		return obj("zhuti_id", w.optString("zhuti_id"), "szp_id", w.optString("szp_id"), "c_id", w.optString("c_id"),
				"biaoti", w.optString("biaoti"), "neirong", w.optString("neirong"), "shijian", w.optString("shijian"),
				"C_userid", u.optString("c_userid"), "pic_small", u.optString("pic_small"), "pic_small_zp",
				w.optString("pic_small_zp", "0"));
	}

	private List<JSONObject> works(Predicate<JSONObject> test) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject w : Store.newest(Store.where(s.works, w -> QuestionsApi.topic(w) && test.test(w)), "szp_id"))
			out.add(row(s, w));
		return out;
	}

	/** E6: profile of targetId (grxxitems), isgz = c_id follows targetId, and targetId's works. */
	private Object profile(Map<String, String> p) {
		int target = num(p.get("targetId")), cId = num(p.get("c_id"));
		JSONObject u = s.user(target);
		JSONObject r = page("wenti_lb_jg", u == null ? List.of() : works(w -> w.optInt("c_id") == target), p);
		List<JSONObject> info = u == null ? List.of()
				: List.of(obj("c_id", u.optString("c_id"), "c_userid", u.optString("c_userid"), "c_sex",
						u.optString("c_sex"), "pic_small", u.optString("pic_small")));
		put(r, "grxx_jg", info.isEmpty() ? 0 : 1);
		put(r, "grxxitems", new JSONArray(info));
		put(r, "isgz", s.follows(cId, target) ? 1 : 0);
		return r;
	}

	private Object replies(Map<String, String> p) {
		int id = num(p.get("szp_id"));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject w : Store.oldest(Store.where(s.works, w -> w.optInt("zhuti_id") == id), "szp_id")) {
			JSONObject u = s.userOrEmpty(w.optInt("c_id"));
			out.add(obj("szp_id", w.optString("szp_id"), "zhuti_id", w.optString("zhuti_id"), "biaoti",
					w.optString("biaoti"), "neirong", w.optString("neirong"), "shijian", w.optString("shijian"),
					"c_id", w.optString("c_id"), "C_userid", u.optString("c_userid"), "pic_small",
					u.optString("pic_small")));
		}
		return page("wenti_xq_jg", id > 0 ? out : List.of(), p);
	}

	private Object reply(Map<String, String> p) {
		int cId = num(p.get("c_id"));
		JSONObject t = Store.find(s.works, "szp_id", num(p.get("szp_id")));
		if (t == null || !QuestionsApi.topic(t) || s.user(cId) == null || blank(p.get("neirong")))
			return status("wenti_hf_add_jg", false);
		s.works.add(obj("szp_id", Store.nextId(s.works, "szp_id"), "zhuti_id", t.optInt("szp_id"), "biaoti", "",
				"neirong", p.get("neirong").trim(), "shijian", Store.now(), "c_id", cId, "c_code", 0,
				"pic_small_zp", "0"));
		return status("wenti_hf_add_jg", true);
	}

	/** E2: publishes a work without picture; lastid is its szp_id. */
	private Object add(Map<String, String> p) {
		int cId = num(p.get("c_id"));
		if (s.user(cId) == null || blank(p.get("neirong")))
			return obj("wenti_add_jg", 0, "lastid", 0);
		int id = Store.nextId(s.works, "szp_id");
		s.works.add(obj("szp_id", id, "zhuti_id", 0, "biaoti", p.getOrDefault("biaoti", "0"), "neirong",
				p.get("neirong").trim(), "shijian", Store.now(), "c_id", cId, "c_code",
				Math.max(0, num(p.get("c_code"))), "pic_small_zp", "0"));
		return obj("wenti_add_jg", 1, "lastid", id);
	}

	/** E3: stores the picture and appends it to the work's pic_small_zp ("0" becomes "0,<file>"). */
	private Object upload(Map<String, String> p) {
		JSONObject w = Store.find(s.works, "szp_id", num(p.get("lastid")));
		String name = w == null || !QuestionsApi.topic(w) || blank(p.get("mImgFile")) ? null
				: s.saveUpload("w" + w.optInt("szp_id"), p.get("mImgFileName"), p.get("mImgFile"));
		if (name == null)
			return obj("shangchuan_jg", 0, "imageName", "");
		String zp = w.optString("pic_small_zp", "0");
		put(w, "pic_small_zp", (zp.isEmpty() ? "0" : zp) + "," + name);
		return obj("shangchuan_jg", 1, "imageName", name);
	}
}
