// Stand-in for the app's backend, for tests and the start class only; it is not the real server.
// Area G (SMS-code login check that creates unknown mobiles, the Login/Register/UploadImg web
// services, profile edit, location), J (version) and H (friends/follow, the GetToken web service).
package com.taltatec.book.host.server;

import static com.taltatec.book.host.server.StubServer.blank;
import static com.taltatec.book.host.server.StubServer.list;
import static com.taltatec.book.host.server.StubServer.num;
import static com.taltatec.book.host.server.StubServer.obj;
import static com.taltatec.book.host.server.StubServer.put;
import static com.taltatec.book.host.server.StubServer.status;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class UsersApi {

	static final String DEFAULT_HEAD = "default.png";

	private final Store s;

	UsersApi(Store s) {
		this.s = s;
	}

	void routes(Map<String, StubServer.Route> api, Map<String, StubServer.Route> ws) {
		api.put("Logincheck", this::loginCheck);
		api.put("Gerenxinximod", this::editProfile);
		api.put("Weizhixinxi", this::location);
		api.put("Version", p -> s.version);
		api.put("Haoyou_lb", this::friends);
		api.put("Haoyou_tj_qr", this::follow);
		api.put("Haoyou_qx", this::unfollow);
		ws.put("Login", this::login);
		ws.put("Register", this::register);
		ws.put("UploadImg", this::uploadHead);
		ws.put("GetToken", this::token);
	}

	private JSONObject newUser(String mobile, String password, String nickname, String email, String head) {
		JSONObject u = obj("c_id", Store.nextId(s.users, "c_id"), "c_mobile", mobile, "password", password,
				"email", email, "c_userid", nickname, "c_sex", "", "pic_small", head, "yonghu_lx", "0", "expert", 0,
				"xingming", "", "subscriptions", new JSONArray());
		s.users.add(u);
		return u;
	}

	/** G1: the user with this mobile (created when unknown; the SMS code is checked by the app). */
	private Object loginCheck(Map<String, String> p) {
		String mobile = p.getOrDefault("mobile", "").trim();
		if (!mobile.matches("\\d{5,15}"))
			return list("dljg", "items", List.of());
		JSONObject u = s.userByMobile(mobile);
		if (u == null)
			u = newUser(mobile, "", "书友" + mobile.substring(mobile.length() - 4), "", DEFAULT_HEAD);
		return list("dljg", "items", List.of(obj("c_id", u.optString("c_id"), "c_userid", u.optString("c_userid"),
				"c_mobile", u.optString("c_mobile"), "pic_small", u.optString("pic_small"), "c_sex",
				u.optString("c_sex"), "yonghu_lx", u.optString("yonghu_lx"))));
	}

	/** G3: password login; "unknown" when the mobile/password pair does not match. */
	private Object login(Map<String, String> p) {
		JSONObject u = s.userByMobile(p.getOrDefault("mAccount", "").trim());
		String pwd = p.getOrDefault("mPwd", "").trim();
		if (u == null || pwd.isEmpty() || !pwd.equals(u.optString("password")))
			return "unknown";
		return obj("c_id", u.optString("c_id"), "nickname", u.optString("c_userid"), "account",
				u.optString("c_mobile"), "email", u.optString("email"), "head", u.optString("pic_small"));
	}

	/** G4: "successful", or a message shown to the user. */
	private Object register(Map<String, String> p) {
		String tel = p.getOrDefault("mTel", "").trim(), pwd = p.getOrDefault("mPwd", "").trim();
		String nick = p.getOrDefault("mNickname", "").trim(), email = p.getOrDefault("mEmail", "").trim();
		if (!tel.matches("\\d{5,15}") || pwd.length() < 6 || nick.isEmpty())
			return "注册信息不完整";
		if (s.userByMobile(tel) != null)
			return "该手机号码已注册";
		String head = DEFAULT_HEAD, file = p.getOrDefault("mImgFile", "no");
		if (!file.equals("no") && !blank(file)) {
			head = s.saveUpload("h" + Store.nextId(s.users, "c_id"), p.get("mImgFileName"), file);
			if (head == null)
				return "头像上传失败";
		}
		newUser(tel, pwd, nick, email, head);
		return "successful";
	}

	/** G5: stores the avatar and makes it the user's pic_small. */
	private Object uploadHead(Map<String, String> p) {
		JSONObject u = s.user(p.get("mUserId"));
		String name = u == null || blank(p.get("mImgFile")) ? null
				: s.saveUpload("h" + u.optInt("c_id"), p.get("mImgFileName"), p.get("mImgFile"));
		if (name == null)
			return obj("shangchuan_jg", 0, "imageName", "");
		put(u, "pic_small", name);
		return obj("shangchuan_jg", 1, "imageName", name);
	}

	/** G6: nickname and sex (男/女/保密). */
	private Object editProfile(Map<String, String> p) {
		JSONObject u = s.user(p.get("c_id"));
		String nick = p.getOrDefault("nickname", "").trim(), sex = p.getOrDefault("sex", "").trim();
		if (u == null || nick.isEmpty() || !(sex.equals("男") || sex.equals("女") || sex.equals("保密")))
			return status("xiugai_jg", false);
		put(u, "c_userid", nick);
		put(u, "c_sex", sex);
		return status("xiugai_jg", true);
	}

	/** G7: last position and city of the user. */
	private Object location(Map<String, String> p) {
		JSONObject u = s.user(p.get("c_id"));
		if (u == null)
			return status("wzxx_jg", false);
		for (String k : new String[] { "jingdu", "weidu", "shouji_lx", "dangqian_cs" })
			put(u, k, p.getOrDefault(k, ""));
		return status("wzxx_jg", true);
	}

	// ---- friends ----

	/** H1: everyone c_id follows, in follow order, from offset on (the app always sends 0). */
	private Object friends(Map<String, String> p) {
		int cId = num(p.get("c_id"));
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject f : Store.where(s.follows, f -> f.optInt("c_id") == cId)) {
			JSONObject u = s.user(f.optInt("haoyou_id"));
			if (u != null)
				out.add(obj("haoyou_id", u.optString("c_id"), "pic_small", u.optString("pic_small"), "c_userid",
						u.optString("c_userid"), "c_sex", u.optString("c_sex")));
		}
		int from = Math.min(out.size(), Math.max(0, num(p.get("offset"))));
		return list("haoyoulb_jg", "items", out.subList(from, out.size()));
	}

	private Object follow(Map<String, String> p) {
		int cId = num(p.get("c_id")), target = num(p.get("targetId"));
		if (s.user(cId) == null || s.user(target) == null || cId == target)
			return status("tianjiaqr_jg", false);
		if (!s.follows(cId, target))
			s.follows.add(obj("c_id", cId, "haoyou_id", target));
		return status("tianjiaqr_jg", true);
	}

	private Object unfollow(Map<String, String> p) {
		int cId = num(p.get("c_id")), target = num(p.get("targetId"));
		return status("quxiao_jg",
				s.follows.removeIf(f -> f.optInt("c_id") == cId && f.optInt("haoyou_id") == target));
	}

	/** H4: one token per user, issued on first request, "<c_id>:..." as the RongIM stand-in reads it. */
	private Object token(Map<String, String> p) {
		JSONObject u = s.user(p.get("userId"));
		if (u == null)
			return obj("code", 404, "userId", p.getOrDefault("userId", ""), "token", "");
		int id = u.optInt("c_id");
		String t = s.tokens.computeIfAbsent(id, k -> k + ":stub-" + UUID.randomUUID());
		return obj("code", 200, "userId", String.valueOf(id), "token", t);
	}
}
