// Stand-in for the app's backend, for tests and the start class only; it is not the real server.
// Areas C (ask classmates, table t_wen_tx) and D (ask experts), the experts list, and the reply
// notifications I1/I2 that a reply by someone other than the topic owner leaves for the owner.
package com.taltatec.book.host.server;

import static com.taltatec.book.host.server.StubServer.blank;
import static com.taltatec.book.host.server.StubServer.list;
import static com.taltatec.book.host.server.StubServer.num;
import static com.taltatec.book.host.server.StubServer.obj;
import static com.taltatec.book.host.server.StubServer.page;
import static com.taltatec.book.host.server.StubServer.put;
import static com.taltatec.book.host.server.StubServer.status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Serves classmate and expert question threads from the Store's questions and expertQuestions
 * lists, where a topic has zhuti_id 0 and each reply carries its topic's id. The list routes
 * filter topics by category (a typeId of 0 or less means all) or by poster, sort them newest first
 * and page them. The detail routes return only a topic's replies, in posting order. Asking or
 * replying checks the user, the text and the category, then appends a record with the next free id
 * and the current time. A reply by anyone other than the topic owner queues a notification for the
 * owner, which PushServiceUrl lists joined with the topic and the people involved and
 * CancelPushServiceUrl marks done. CollectionsApi also uses the static row builders and the topic
 * test.
 */
final class QuestionsApi {

	static final String CLASSMATE = "t_wen_tx", EXPERT = "t_wen_zj";

	private final Store s;

	QuestionsApi(Store s) {
		this.s = s;
	}

	void routes(Map<String, StubServer.Route> api) {
		api.put("Wenti_lb", p -> page("wenti_lb_jg", topics(q -> true), p));
		api.put("Wenti_lb_dg", p -> page("wenti_lb_jg", topics(ofType(p.get("typeId"))), p));
		api.put("Wenti_lb_gr", p -> page("wenti_lb_jg", topics(q -> q.optInt("c_id") == num(p.get("c_id"))), p));
		api.put("Wenti_xq_dg", this::replies);
		api.put("Wenti_hf", p -> p.containsKey("wtx_id") ? reply(p) : ask(p));
		api.put("Wenti_zj_lb", p -> page("wenti_lb_jg", expertTopics(q -> true), p));
		api.put("Wenti_zj_lb_dg", p -> page("wenti_lb_jg", expertTopics(ofType(p.get("typeId"))), p));
		api.put("Wenti_zj_lb_gr",
				p -> page("wenti_lb_jg", expertTopics(q -> q.optInt("c_id") == num(p.get("c_id"))), p));
		api.put("Wenti_xq_zj_dg", this::expertReplies);
		api.put("Wenti_zj_hf", this::expertReply);
		api.put("Wenti_zj_add", this::askExpert);
		api.put("Zhuanjia_lb", this::experts);
		api.put("PushServiceUrl", this::pending);
		api.put("CancelPushServiceUrl", this::cancel);
	}

	private static Predicate<JSONObject> ofType(String typeId) {
		int type = num(typeId);
		return q -> type <= 0 || q.optInt("c_code") == type;
	}

	static boolean topic(JSONObject q) {
		return q.optInt("zhuti_id") == 0;
	}

	/** Classmate post row (C1, C3, F3). */
	static JSONObject row(Store s, JSONObject q) {
		JSONObject u = s.userOrEmpty(q.optInt("c_id"));
		return obj("wtx_id", q.optString("wtx_id"), "wenti_lx", q.optString("wenti_lx"), "zhuti_id",
				q.optString("zhuti_id"), "biaoti", q.optString("biaoti"), "neirong", q.optString("neirong"),
				"shijian", q.optString("shijian"), "pic_small", u.optString("pic_small"), "c_id",
				q.optString("c_id"), "C_userid", u.optString("c_userid"), "yonghu_lx", u.optString("yonghu_lx"));
	}

	/** Expert post row (D1, D5, F3). zj_xingming is the expert's name. */
	static JSONObject expertRow(Store s, JSONObject q) {
		JSONObject u = s.userOrEmpty(q.optInt("c_id")), zj = s.userOrEmpty(q.optInt("zj_id"));
		return obj("wzj_id", q.optString("wzj_id"), "wenti_lx", q.optString("wenti_lx"), "zhuti_id",
				q.optString("zhuti_id"), "biaoti", q.optString("biaoti"), "neirong", q.optString("neirong"),
				"shijian", q.optString("shijian"), "pic_small", u.optString("pic_small"), "zj_id",
				q.optString("zj_id"), "zj_xingming", zj.optString("xingming"), "c_id", q.optString("c_id"),
				"C_userid", u.optString("c_userid"), "yonghu_lx", u.optString("yonghu_lx"));
	}

	private List<JSONObject> topics(Predicate<JSONObject> test) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject q : Store.newest(Store.where(s.questions, q -> topic(q) && test.test(q)), "wtx_id"))
			out.add(row(s, q));
		return out;
	}

	private List<JSONObject> expertTopics(Predicate<JSONObject> test) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject q : Store.newest(Store.where(s.expertQuestions, q -> topic(q) && test.test(q)), "wzj_id"))
			out.add(expertRow(s, q));
		return out;
	}

	// ---- classmates ----

	private Object replies(Map<String, String> p) {
		int id = num(p.get("wtx_id"));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject q : Store.oldest(Store.where(s.questions, q -> q.optInt("zhuti_id") == id), "wtx_id"))
			out.add(row(s, q));
		return page("wenti_xq_jg", id > 0 ? out : List.of(), p);
	}

	/** C4(a): a new question; c_code 0 (untyped) or a known category. */
	private Object ask(Map<String, String> p) {
		int cId = num(p.get("c_id")), code = Math.max(0, num(p.get("c_code")));
		if (s.user(cId) == null || blank(p.get("biaoti")) || blank(p.get("neirong"))
				|| (code != 0 && s.category(code) == null))
			return both(false, 0);
		int id = Store.nextId(s.questions, "wtx_id");
		s.questions.add(obj("wtx_id", id, "wenti_lx", "1", "zhuti_id", 0, "biaoti", p.get("biaoti").trim(),
				"neirong", p.get("neirong").trim(), "shijian", Store.now(), "c_id", cId, "c_code", code));
		return both(true, id);
	}

	/** C4(b): a reply to question wtx_id. */
	private Object reply(Map<String, String> p) {
		int cId = num(p.get("c_id"));
		JSONObject t = Store.find(s.questions, "wtx_id", num(p.get("wtx_id")));
		if (t == null || !topic(t) || s.user(cId) == null || blank(p.get("neirong")))
			return both(false, 0);
		int id = Store.nextId(s.questions, "wtx_id");
		String now = Store.now();
		s.questions.add(obj("wtx_id", id, "wenti_lx", "2", "zhuti_id", t.optInt("wtx_id"), "biaoti", "",
				"neirong", p.get("neirong").trim(), "shijian", now, "c_id", cId, "c_code", t.optInt("c_code")));
		notify(t.optInt("c_id"), cId, CLASSMATE, t.optInt("wtx_id"), now);
		return both(true, id);
	}

	private static JSONObject both(boolean ok, int id) {
		return obj("wenti_add_jg", ok ? 1 : 0, "wenti_hf_add_jg", ok ? 1 : 0, "lastid", id);
	}

	// ---- experts ----

	private Object expertReplies(Map<String, String> p) {
		int id = num(p.get("wzj_id"));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject q : Store.oldest(Store.where(s.expertQuestions, q -> q.optInt("zhuti_id") == id), "wzj_id"))
			out.add(expertRow(s, q));
		return page("wenti_xq_jg", id > 0 ? out : List.of(), p);
	}

	/** D4: asks expert zj_id; a non-zero c_code must be the expert's category, 0 takes the expert's. */
	private Object askExpert(Map<String, String> p) {
		int cId = num(p.get("c_id")), code = Math.max(0, num(p.get("c_code")));
		JSONObject zj = s.user(p.get("zj_id"));
		if (s.user(cId) == null || zj == null || zj.optInt("expert") <= 0 || blank(p.get("biaoti"))
				|| blank(p.get("neirong")) || (code != 0 && code != zj.optInt("expert")))
			return obj("wenti_add_jg", 0, "lastid", 0);
		int id = Store.nextId(s.expertQuestions, "wzj_id");
		s.expertQuestions.add(obj("wzj_id", id, "wenti_lx", "1", "zhuti_id", 0, "biaoti", p.get("biaoti").trim(),
				"neirong", p.get("neirong").trim(), "shijian", Store.now(), "c_id", cId, "c_code",
				zj.optInt("expert"), "zj_id", zj.optInt("c_id")));
		return obj("wenti_add_jg", 1, "lastid", id);
	}

	private Object expertReply(Map<String, String> p) {
		int cId = num(p.get("c_id"));
		JSONObject t = Store.find(s.expertQuestions, "wzj_id", num(p.get("wzj_id")));
		if (t == null || !topic(t) || s.user(cId) == null || blank(p.get("neirong")))
			return status("wenti_hf_add_jg", false);
		String now = Store.now();
		s.expertQuestions.add(obj("wzj_id", Store.nextId(s.expertQuestions, "wzj_id"), "wenti_lx", "2", "zhuti_id",
				t.optInt("wzj_id"), "biaoti", "", "neirong", p.get("neirong").trim(), "shijian", now, "c_id", cId,
				"c_code", t.optInt("c_code"), "zj_id", t.optInt("zj_id")));
		notify(t.optInt("c_id"), cId, EXPERT, t.optInt("wzj_id"), now);
		return status("wenti_hf_add_jg", true);
	}

	/** D3: experts of a category (0 = all). C_name carries the expert's name. */
	private Object experts(Map<String, String> p) {
		int type = num(p.get("typeId"));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject u : s.users)
			if (u.optInt("expert") > 0 && (type <= 0 || u.optInt("expert") == type))
				out.add(obj("c_id", u.optString("c_id"), "C_code", u.optString("expert"), "C_name",
						u.optString("xingming"), "C_userid", u.optString("c_userid"), "pic_small",
						u.optString("pic_small")));
		return list("zhuanjia_lb_jg", "items", out);
	}

	// ---- notifications ----

	private void notify(int owner, int replier, String table, int topicId, String when) {
		if (owner == replier)
			return;
		s.notifications.add(obj("id", Store.nextId(s.notifications, "id"), "c_id", owner, "t_table", table,
				"zhuti_id", topicId, "shijian", when, "done", false));
	}

	/** I1: pending notifications of c_id, joined with the topic and its owner. */
	private Object pending(Map<String, String> p) {
		int cId = num(p.get("c_id"));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject n : Store.oldest(Store.where(s.notifications,
				n -> n.optInt("c_id") == cId && !n.optBoolean("done")), "id")) {
			boolean classmate = CLASSMATE.equals(n.optString("t_table"));
			JSONObject t = Store.find(classmate ? s.questions : s.expertQuestions, classmate ? "wtx_id" : "wzj_id",
					n.optInt("zhuti_id"));
			if (t == null)
				continue;
			JSONObject owner = s.userOrEmpty(t.optInt("c_id"));
			out.add(obj("id", n.optString("id"), "t_table", n.optString("t_table"), "biaoti", t.optString("biaoti"),
					"shijian", n.optString("shijian"), "zhuti_id", n.optString("zhuti_id"), "zt_shijian",
					t.optString("shijian"), "neirong", t.optString("neirong"), "pic_small",
					owner.optString("pic_small"), "c_id", t.optString("c_id"), "c_userid",
					owner.optString("c_userid"), "zj_id", classmate ? "" : t.optString("zj_id"), "zj_xingming",
					classmate ? "" : s.userOrEmpty(t.optInt("zj_id")).optString("xingming")));
		}
		return list("jk_zj_hf_jg", "items", out);
	}

	/** I2: ids "12,15," (empty segments ignored); unknown or already done ids are fine. */
	private Object cancel(Map<String, String> p) {
		if (blank(p.get("ids")))
			return status("wh_jg", false);
		for (String part : p.get("ids").split(",")) {
			JSONObject n = Store.find(s.notifications, "id", num(part));
			if (n != null)
				put(n, "done", true);
		}
		return status("wh_jg", true);
	}
}
