/*
 * Robolectric tests that drive the chat screens, the reply notifications of PushService and the
 * location report through the app's real activities, then check the views, the RongIM client and
 * what the test server stored. Each test opens the main screen, logs in as 13800001170 (user 1170)
 * and moves through the menus from there. Work done on worker threads is awaited with waitFor,
 * which polls a condition. A test that builds PushService keeps its controller in push, so the
 * @After step can destroy it even when an assertion fails.
 */
package com.taltatec.book;

import static com.taltatec.book.host.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.taltatec.book.chat.Chat;
import com.taltatec.book.chat.ChatConversationList;
import com.taltatec.book.chat.ChatFriend;
import com.taltatec.book.common.Personal;
import com.taltatec.book.common.PushService;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.tabhost2.StudentsInfo;
import com.taltatec.book.tabhost3.ExpertsInfo;
import com.taltatec.sbw.utils.HttpUtils;
import com.taltatec.sbw.utils.SPUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Friends and chat, reply notifications (PushService) and the location report. */
public class ChatPushTest extends AppTestBase {

	/**
	 * Stays null in tests that never build the service, which is why stopPush checks it before
	 * destroying.
	 */
	private ServiceController<PushService> push;

	/** The RongIM stand-in keeps its state in statics: each test starts as a fresh process. */
	@Before
	public void freshRongIM() throws Exception {
		// setStatic looks the fields up by name, so renaming either field in RongIM makes every
		// test fail here with NoSuchFieldException.
		setStatic(RongIM.class, "sInstance", null);
		setStatic(RongIMClient.class, "sConnected", null);
	}

	@After
	public void stopPush() {
		// Only tests that built the service set push, and destroying it here ends the service's
		// lifecycle before the next test begins.
		if (push != null)
			push.destroy();
	}

	@Test
	public void chatHomeConnectsWithFetchedTokenThenWithStoredOne() throws Exception {
		MainActivity main = openMain();
		login(main, "13800001170");
		Chat chat = openChat(main);
		TabHost tabs = (TabHost) chat.findViewById(R.id.main_tabhost);
		assertTrue(chat.getCurrentActivity() instanceof ChatFriend);
		assertEquals("朋友", title(chat));
		assertEquals(R.drawable.al_, icon(tabs, 1));
		assertEquals(R.drawable.alc, icon(tabs, 0));

		// The connection is made asynchronously, so the client is polled until it exists before
		// its token is read.
		waitFor("RongIM connected", () -> RongIM.getInstance().getRongIMClient() != null);
		// The token is fetched and stored under "_token", with "0" as the default when nothing is
		// stored. Its "1170:" prefix matches the logged-in user, the same id that getCurrentUserId
		// reports.
		String token = (String) SPUtils.get(chat, "_token", "0");
		assertTrue(token, token.startsWith("1170:"));
		assertEquals(token, RongIM.getInstance().getRongIMClient().getToken());
		assertEquals("1170", RongIM.getInstance().getRongIMClient().getCurrentUserId());

		// Tab 2 is 我: selecting it shows alf for that tab and turns tab 1 from al_ back to ala, so
		// each tab has a selected and an unselected drawable.
		tabs.setCurrentTab(2);
		idle();
		assertEquals("我", title(chat));
		assertEquals(R.drawable.alf, icon(tabs, 2));
		assertEquals(R.drawable.ala, icon(tabs, 1));
		assertTrue(texts(chat.findViewById(R.id.chat_personal)).containsAll(List.of("星河书友", "男", "13800001170")));
		waitFor("the round avatar", () -> round(chat.findViewById(R.id.tag2)));
		tabs.setCurrentTab(0);
		idle();
		assertEquals("信息", title(chat));
		assertEquals(R.drawable.alb, icon(tabs, 0));
		// The title's back button finishes Chat itself, not just the tab inside it.
		chat.findViewById(R.id.mTitle_back).performClick();
		assertTrue(chat.isFinishing());

		// A later visit in a new process (not connected) connects with the stored token.
		RongIM.getInstance().getRongIMClient().disconnect();
		// With a token already stored and the client disconnected, the second visit must connect
		// with "1170:saved" and leave the stored value unchanged, as the last two asserts check.
		SPUtils.put(app(), "_token", "1170:saved");
		openChat(main);
		waitFor("RongIM connected again", () -> RongIM.getInstance().getRongIMClient() != null);
		assertEquals("1170:saved", RongIM.getInstance().getRongIMClient().getToken());
		assertEquals("1170:saved", SPUtils.get(app(), "_token", "0"));
	}

	@Test
	public void friendsListDetailMessageAndUnfollow() throws Exception {
		MainActivity main = openMain();
		login(main, "13800001170");
		Chat chat = openChat(main);
		Activity friends = chat.getCurrentActivity();
		// Rows arrive from a worker thread; rows waits until the list holds 2 children, in the
		// server's order 小红 then 王老师.
		ListView list = rows(friends, R.id.mListView, 2);
		assertEquals(List.of("小红", "王老师"), texts(list));
		waitFor("the avatars", () -> round(list.getChildAt(0).findViewById(R.id.tag1)) && round(list.getChildAt(1).findViewById(R.id.tag1)));
		// Loading the friend list also registers each friend's name and portrait URL with RongIM,
		// keyed by user id.
		assertEquals("小红", RongIM.getInstance().getUserInfo("1171").getName());
		assertEquals(server.base() + "/upload/head/u1201.png",
				RongIM.getInstance().getUserInfo("1201").getPortraitUri().toString());

		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity info = next();
		assertEquals(List.of("用户信息", "小红", "女", "发信息", "取消关注"), texts(info).subList(1, 6));
		// tag4 (发信息) finishes the detail screen and opens a conversation with 1171, which becomes
		// the first conversation.
		info.findViewById(R.id.tag4).performClick();
		assertTrue(info.isFinishing());
		RongIM.Conversation c = RongIM.getInstance().getConversationList().get(0);
		assertEquals("1171", c.getTargetId());
		assertEquals("小红", c.getTitle());

		list.performItemClick(list.getChildAt(1), 1, 1);
		info = next();
		assertTrue(texts(info).contains("王老师"));
		// tag5 (取消关注) removes only 1201 from the server's friend list of 1170, while 1171 stays.
		info.findViewById(R.id.tag5).performClick();
		waitToast("已取消关注");
		assertTrue(info.isFinishing());
		assertTrue(Helper.httpGet(Helper.getHaoyou_lb("1170")).contains("1171"));
		assertFalse(Helper.httpGet(Helper.getHaoyou_lb("1170")).contains("1201"));
		returnTo(chat);
		// The list reloads on return to Chat, so the removed friend disappears without reopening
		// the screen.
		waitFor("the friend gone", () -> texts(list).equals(List.of("小红")));
	}

	@Test
	public void recentConversationsListAndReopen() throws Exception {
		MainActivity main = openMain();
		login(main, "13800001170");
		Chat chat = openChat(main);
		TabHost tabs = (TabHost) chat.findViewById(R.id.main_tabhost);
		tabs.setCurrentTab(0);
		idle();
		ChatConversationList recent = (ChatConversationList) chat.getCurrentActivity();
		// With no conversation yet, the recent list shows the 暂无会话 placeholder.
		assertTrue(texts(recent).contains("暂无会话"));

		tabs.setCurrentTab(1);
		ListView friends = rows(chat.getCurrentActivity(), R.id.mListView, 2);
		// Messaging 小红 and then 王老师 puts the latest conversation first, so the list reads 王老师, 小红.
		// Reopening row 1 (小红) then moves it back to the front.
		for (int i = 0; i < 2; i++) {
			friends.performItemClick(friends.getChildAt(i), i, i);
			next().findViewById(R.id.tag4).performClick();
			returnTo(chat);
		}
		tabs.setCurrentTab(0);
		idle();
		ListView list = (ListView) recent.findViewById(R.id.conversationlist);
		assertEquals(List.of("王老师", "小红"), texts(list));
		list.performItemClick(list.getChildAt(1), 1, 1);
		idle();
		assertEquals("1171", RongIM.getInstance().getConversationList().get(0).getTargetId());
		assertEquals(List.of("小红", "王老师"), texts(list));
	}

	@Test
	public void replyNotificationsShownOpenTheThreadAndAreReportedBack() throws Exception {
		MainActivity main = openMain();
		login(main, "13800001170");
		// Login starts PushService. The service is built from that same intent so that it gets the
		// same extras.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		push = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first poll runs 5 s after start and posts one notification per thread with a new
		// reply: here one for 问同学 and one for 问专家.
		waitFor("the first poll (5 s)", () -> shadowOf(nm).size() == 2);
		Notification student = notification(nm, "[问同学] 红楼梦人物关系怎么记？");
		Notification expert = notification(nm, "[问专家] 如何培养阅读习惯？");
		assertEquals("有人回复了，点击查看最新消息", student.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's PendingIntent keeps the intent it opens; for the expert thread that
		// is ExpertsInfo with the question id, the expert's name and the expert's id.
		Intent toExpert = shadowOf(expert.contentIntent).getSavedIntent();
		assertEquals(ExpertsInfo.class.getName(), toExpert.getComponent().getClassName());
		assertEquals("1", toExpert.getStringExtra("wzj_id"));
		assertEquals("王建国", toExpert.getStringExtra("zj_xingming"));
		assertEquals("1201", toExpert.getStringExtra("zj_id"));
		// After notifying, the service reports back, and the server's jk_zj_hf_jg for 1170 drops
		// to 0.
		waitFor("reported back", () -> Helper.httpGet(Helper.getPushServiceUrl("1170")).contains("\"jk_zj_hf_jg\":0"));

		Activity thread = start(shadowOf(student.contentIntent).getSavedIntent());
		assertTrue(thread instanceof StudentsInfo);
		waitFor("the thread", () -> texts(thread).containsAll(List.of("红楼梦人物关系怎么记？", "可以画一张人物关系图。")));

		// The next poll (every 300 s) brings only a new reply.
		HttpUtils.doPost(Helper.getWenti_hf(), "wtx_id=1&c_id=1171&neirong=" + java.net.URLEncoder.encode("再补充一句", "UTF-8"));
		// Rather than waiting the 300 s period, mTimerTask is read by reflection and run once on a
		// thread. join makes the count checks see that poll's result.
		Thread poll = new Thread((Runnable) getField(push.get(), "mTimerTask"));
		poll.start();
		poll.join();
		// Only the new reply adds a notification: 3 in all, two of them with the same 问同学 title.
		assertEquals(3, shadowOf(nm).size());
		assertEquals(2, titles(nm).stream().filter("[问同学] 红楼梦人物关系怎么记？"::equals).count());
		waitFor("reported back again", () -> Helper.httpGet(Helper.getPushServiceUrl("1170")).contains("\"jk_zj_hf_jg\":0"));
	}

	@Test
	public void pushServiceStopsWithoutUserAndOnLogout() throws Exception {
		MainActivity main = openMain();
		// Built without an intent before anyone logs in, the service finds no user and stops
		// itself.
		push = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
		waitFor("stopped by itself", () -> shadowOf(push.get()).isStoppedBySelf());

		login(main, "13800001170");
		// Once logged in, this button opens Personal; tag5 and then tag12 in its dialog log out,
		// which stops PushService.
		main.findViewById(R.id.main_left_Login_ok).performClick();
		Activity personal = next();
		assertTrue(personal instanceof Personal);
		personal.findViewById(R.id.tag5).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tag12).performClick();
		Intent stopped = shadowOf(app()).getNextStoppedService();
		assertEquals(PushService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void loggedInStartReportsLocationAndCity() throws Exception {
		// The network fix at 31.23, 121.47 and the geocoder result 上海市 are both set before main
		// opens, so they are ready for the report that login triggers.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		Address city = new Address(Locale.CHINA);
		city.setLocality("上海市");
		shadowOf(LocationClient.getGeocoder(app())).setFromLocation(List.of(city));
		MainActivity main = openMain();
		// The server holds no city before login, so the fields checked below can only come from
		// this login.
		assertFalse(server.user(1170).has("dangqian_cs"));
		login(main, "13800001170");
		waitFor("location stored", () -> server.user(1170).has("dangqian_cs"));
		assertEquals("上海市", server.user(1170).optString("dangqian_cs"));
		assertEquals("121.47", server.user(1170).optString("jingdu"));
		assertEquals("31.23", server.user(1170).optString("weidu"));
	}

	private Chat openChat(MainActivity main) throws Exception {
		main.findViewById(R.id.main_left_wdpy).performClick();
		return (Chat) next();
	}

	/** An avatar downloaded from the server shows as the round 100x100 picture. */
	private static boolean round(android.view.View image) {
		android.graphics.drawable.Drawable d = ((ImageView) image).getDrawable();
		// Only an avatar scaled to the 100-pixel-wide round bitmap passes; a placeholder or a
		// drawable still loading fails.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 100;
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.mTitle_Text)).getText().toString();
	}

	private static int icon(TabHost tabs, int i) {
		ImageView img = (ImageView) tabs.getTabWidget().getChildAt(i).findViewById(R.id.main_tabhost_item_img);
		// getCreatedFromResId gives the resource the drawable was loaded from, so tab icons are
		// compared by their R.drawable id.
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	private static List<String> titles(NotificationManager nm) {
		List<String> out = new ArrayList<String>();
		for (Notification n : shadowOf(nm).getAllNotifications())
			out.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		return out;
	}

	private static Notification notification(NotificationManager nm, String title) {
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
				return n;
		// The message lists every title shown, so a wrong title is easy to spot when the test
		// fails.
		throw new AssertionError("no notification " + title + " in " + titles(nm));
	}

	private static Object getField(Object target, String name) throws Exception {
		// getDeclaredField searches only the target's own class, not its superclasses.
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		// A null target sets the static field.
		f.set(null, value);
	}
}
