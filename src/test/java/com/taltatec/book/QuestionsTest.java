/*
 * Tests the classmates and experts question tabs against the stub server: listing by book type,
 * paging, pull-to-refresh, asking with input checks, detail screens with replies, collecting,
 * sharing, and the reply notifications the server keeps. Tests seed and read server data through
 * api, which builds its URL from the book.server system property at call time, so setting that
 * property moves both the app and these calls to a new address. The static helpers at the end open
 * tabs, pick a type, wait for list data, and read row texts through the unwrapped adapter. These
 * helpers wait on conditions rather than sleeping, because lists fill only after network replies
 * arrive.
 */
package com.taltatec.book;

import static com.taltatec.book.host.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.taltatec.book.tabhost2.StudentsInfo;
import com.taltatec.book.tabhost2.StudentsPush;
import com.taltatec.book.tabhost3.ExpertsChoose;
import com.taltatec.book.tabhost3.ExpertsChoosePush;
import com.taltatec.book.tabhost3.ExpertsInfo;
import com.taltatec.sbw.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Issue 5, 问同学 and 问专家: lists, asking, details with replies, and the reply notifications left on the server. */
public class QuestionsTest extends AppTestBase {

	// ---- 问同学 ----

	@Test
	public void questionListShowsNewestOfTheTypeOrEmptyText() throws Exception {
		// A person touches the screen, so the device is in touch mode.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		MainActivity main = openMain();
		// Tab 1 is the classmates tab; two seeded questions load.
		Activity students = openTab(main, 1);
		ListView list = shown(students, 2);
		List<List<String>> r = rowTexts(list);
		// A row reads name, time, title, then description.
		assertEquals(List.of("小红", "2015-04-03 10:00", "三国哪个版本好？", "想给孩子买一本三国，推荐哪个版本？"), r.get(0));
		assertEquals("红楼梦人物关系怎么记？", r.get(1).get(2));
		// Someone asks meanwhile; pulling the list down shows it.
		api("Wenti_hf", "c_id=1170&biaoti=%E6%96%B0&neirong=%E6%B2%A1%E4%BA%BA%E5%9B%9E%E5%A4%8D&c_code=2");
		// After the refresh, the newly posted question comes first, which makes three rows.
		pullDown(students);
		loaded(list, 3);
		assertEquals("新", rowTexts(list).get(0).get(2));

		// Picking type 2 reloads the tab with only that type's questions, two of them.
		pickType(main, 2);
		openTab(main, 1);
		loaded(list, 2);
		assertEquals("三国哪个版本好？", rowTexts(list).get(1).get(2));

		// Type 3 has no classmate questions, so the list hides and the empty text shows.
		pickType(main, 3);
		openTab(main, 1);
		TextView empty = (TextView) students.findViewById(R.id.no_internet_text);
		waitFor("empty text", () -> empty.isShown());
		assertEquals("问题空空，快抢沙发!", empty.getText().toString());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void askClassmatesChecksInputAndListsTheQuestion() throws Exception {
		MainActivity main = openMain();
		ListView list = shown(openTab(main, 1), 2);
		// Logged out, the title bar's ask button only shows a toast.
		main.findViewById(R.id.main_title_rigth_btn).performClick();
		waitToast("您还没有登录,无法向同学提问");

		login(main, "13800001171");
		pickType(main, 1);
		openTab(main, 1);
		main.findViewById(R.id.main_title_rigth_btn).performClick();
		Activity push = next();
		assertTrue(push instanceof StudentsPush);
		// The form checks the empty title first, then rejects a three-character description
		// because at least 5 are required.
		push.findViewById(R.id.mTitle_submit).performClick();
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) push.findViewById(R.id.tag1)).setText("唐诗怎么背？");
		((EditText) push.findViewById(R.id.tag2)).setText("背不下");
		push.findViewById(R.id.mTitle_submit).performClick();
		assertEquals("问题描述太短啦,最少5个字符", ShadowToast.getTextOfLatestToast());
		((EditText) push.findViewById(R.id.tag2)).setText("总是背了就忘，怎么办？");
		push.findViewById(R.id.mTitle_submit).performClick();
		waitToast("提问成功");
		assertTrue(push.isFinishing());

		returnTo(main);
		// Returning reloads the list, and the new question is first.
		loaded(list, 2);
		List<String> row = rowTexts(list).get(0);
		assertEquals(List.of("小红", "唐诗怎么背？", "总是背了就忘，怎么办？"), List.of(row.get(0), row.get(2), row.get(3)));
		// The server stored it under type 1 with the logged-in user's id.
		JSONObject stored = api("Wenti_lb_dg?typeId=1").getJSONArray("items").getJSONObject(0);
		assertEquals("唐诗怎么背？", stored.getString("biaoti"));
		assertEquals("1171", stored.getString("c_id"));
	}

	@Test
	public void questionDetailRepliesCollectsAndShares() throws Exception {
		MainActivity main = openMain();
		login(main, "13800001171");
		ListView list = shown(openTab(main, 1), 2);
		Activity info = tapRow(list, 1);
		assertTrue(info instanceof StudentsInfo);
		// The one seeded reply loads; the question header is child 0 of the replies list.
		ListView replies = shown(info, 1);
		List<String> header = texts(replies.getChildAt(0));
		assertTrue(header.containsAll(List.of("星河书友", "红楼梦人物关系怎么记？", "人物太多了，有什么好办法记住吗？")));
		assertEquals(List.of("小红", "第1楼", "可以画一张人物关系图。", "2015-04-03 12:00"), rowTexts(replies).get(0));

		// The send button opens a reply dialog, and an empty reply is refused with a toast.
		info.findViewById(R.id.main_replay_send).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.reply_btn).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.reply_text)).setText("按家族分开记");
		dialog.findViewById(R.id.reply_btn).performClick();
		waitToast("回复成功");
		// After success, the replies reload to two and the dialog closes.
		loaded(replies, 2);
		assertEquals(List.of("小红", "第2楼", "按家族分开记"), rowTexts(replies).get(1).subList(0, 3));
		assertFalse(dialog.isShowing());

		info.findViewById(R.id.main_replay_collection).performClick();
		waitToast("收藏成功");
		// Collecting stores this question's id in the server's collection view for the user.
		assertEquals("1", api("CollectionInfo?offset=0&view=v_sc_wentx_lb&c_id=1171").getJSONArray("items")
				.getJSONObject(0).getString("wtx_id"));

		info.findViewById(R.id.main_replay_share).performClick();
		// Sharing goes through a chooser, and the shared text is the title and the description on
		// separate lines.
		Intent send = shared();
		assertEquals("红楼梦人物关系怎么记？\n人物太多了，有什么好办法记住吗？", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void newQuestionDetailShowsEmptyRowAndLoggedOutActionsAreRefused() throws Exception {
		// Seeds a question with no replies, which sorts first; that makes three rows, and row 0 is
		// tapped.
		api("Wenti_hf", "c_id=1171&biaoti=%E6%96%B0&neirong=%E6%B2%A1%E4%BA%BA%E5%9B%9E%E5%A4%8D&c_code=0");
		MainActivity main = openMain();
		ListView list = shown(openTab(main, 1), 3);
		Activity info = tapRow(list, 0);
		ListView replies = shown(info, 1);
		// With no replies, a placeholder row shows and the footer reports that there is no more
		// data.
		assertTrue(texts(replies).contains("暂无回复"));
		assertEquals("没有更多数据", ((TextView) info.findViewById(R.id.tag17)).getText().toString());

		info.findViewById(R.id.main_replay_send).performClick();
		assertEquals("您还没有登录,无法发表评论", ShadowToast.getTextOfLatestToast());
		info.findViewById(R.id.main_replay_collection).performClick();
		assertEquals("您还没有登录,无法添加到我的收藏", ShadowToast.getTextOfLatestToast());
		// Tapping the asker's name while logged out is refused, so no activity is started.
		replies.getChildAt(0).findViewById(R.id.tag1).performClick();
		assertEquals("请登录后查看用户信息", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void questionsAndRepliesPageTenAtATime() throws Exception {
		// Ten new questions plus the two seeded make 12, more than a page of 10; eleven replies to
		// question 1 plus its seeded reply make 12 replies.
		for (int i = 0; i < 10; i++)
			api("Wenti_hf", "c_id=1171&biaoti=q" + i + "&neirong=n" + i + "&c_code=0");
		for (int i = 0; i < 11; i++)
			api("Wenti_hf", "wtx_id=1&c_id=1170&neirong=r" + i);
		MainActivity main = openMain();
		Activity students = openTab(main, 1);
		ListView list = shown(students, 10);
		TextView more = (TextView) students.findViewById(R.id.tag17);
		// The footer loads the second page, so 12 rows, with the oldest seeded question last.
		more.performClick();
		loaded(list, 12);
		assertEquals("红楼梦人物关系怎么记？", rowTexts(list).get(11).get(2));
		// Another tap finds nothing more, and the footer says so.
		more.performClick();
		assertEquals("没有更多数据", more.getText().toString());

		Activity info = tapRow(list, 11);
		ListView replies = shown(info, 10);
		// The first page of replies ends at floor 10.
		assertEquals("第10楼", rowTexts(replies).get(9).get(1));
		// Here only scrolling to the end loads more: the list comes to rest with its footer in view.
		replies.setSelection(replies.getCount() - 1);
		later(100);
		((AbsListView.OnScrollListener) info).onScrollStateChanged(replies, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Floor 11 holds r9: the seeded reply is floor 1, then r0 to r9 fill floors 2 to 11.
		loaded(replies, 12);
		assertEquals(List.of("星河书友", "第11楼", "r9"), rowTexts(replies).get(10).subList(0, 3));
	}

	@Test
	public void questionListWithoutNetworkOffersRetry() throws Exception {
		MainActivity main = openMain();
		// Saved so the network can be restored after the offline part.
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Both the network state and the server address are cut off, so loading fails either way.
		System.setProperty("book.server", "http://localhost:9");
		Activity students = openTab(main, 1);
		View retry = students.findViewById(R.id.no_internet_read);
		waitFor("retry image", retry::isShown);
		assertEquals("网络不给力,请检查网络连接", ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(up);
		System.setProperty("book.server", server.base());
		// Retrying with both restored loads the list and hides the retry image.
		retry.performClick();
		ListView list = shown(students, 2);
		assertTrue(list.isShown());
		assertFalse(retry.isShown());
	}

	// ---- 问专家 ----

	@Test
	public void expertQuestionListNamesTheExpert() throws Exception {
		MainActivity main = openMain();
		// Expert rows put an ask-to line naming the expert between the time and the title.
		ListView list = shown(openTab(main, 2), 2);
		assertEquals(List.of("小红", "2015-04-04 10:00", "向 李秀英 提问：", "历史入门读什么？", "零基础想读历史，从哪本开始？"),
				rowTexts(list).get(0));
		assertEquals("向 王建国 提问：", rowTexts(list).get(1).get(2));
		// A tap on the footer row beside its text opens nothing.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void askAnExpertOfTheType() throws Exception {
		MainActivity main = openMain();
		ListView list = shown(openTab(main, 2), 2);
		// Logged out, asking an expert only shows a toast.
		main.findViewById(R.id.main_title_rigth_btn).performClick();
		waitToast("您还没有登录,无法向专家提问");

		login(main, "13800001171");
		// With type 3 picked, the expert chooser lists that type's one expert.
		pickType(main, 3);
		openTab(main, 2);
		main.findViewById(R.id.main_title_rigth_btn).performClick();
		Activity choose = next();
		assertTrue(choose instanceof ExpertsChoose);
		ListView experts = shown(choose, 1);
		assertEquals(List.of("张老师", "张明远"), rowTexts(experts).get(0));
		// Choosing an expert finishes the chooser and opens the form, which names the expert.
		experts.performItemClick(experts.getAdapter().getView(0, null, experts), 0, 0);
		Activity push = next();
		assertTrue(push instanceof ExpertsChoosePush);
		assertTrue(choose.isFinishing());
		assertTrue(texts(push).containsAll(List.of("张老师", "张明远(专家)")));

		// The same checks as the classmate form, on fields tag4 and tag5.
		push.findViewById(R.id.mTitle_submit).performClick();
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) push.findViewById(R.id.tag4)).setText("恐龙为什么灭绝？");
		((EditText) push.findViewById(R.id.tag5)).setText("短");
		push.findViewById(R.id.mTitle_submit).performClick();
		assertEquals("问题描述太短啦,最少5个字符", ShadowToast.getTextOfLatestToast());
		((EditText) push.findViewById(R.id.tag5)).setText("孩子问我，我答不上来。");
		push.findViewById(R.id.mTitle_submit).performClick();
		waitToast("提问成功");
		assertTrue(push.isFinishing());
		returnTo(main);
		loaded(list, 1);
		assertEquals(List.of("向 张明远 提问：", "恐龙为什么灭绝？"), rowTexts(list).get(0).subList(2, 4));
		// The stored question carries the chosen expert's id.
		assertEquals("1203", api("Wenti_zj_lb_dg?typeId=3").getJSONArray("items").getJSONObject(0).getString("zj_id"));
	}

	@Test
	public void expertQuestionDetailRepliesCollectsAndShares() throws Exception {
		MainActivity main = openMain();
		login(main, "13900001201");
		ListView list = shown(openTab(main, 2), 2);
		Activity info = tapRow(list, 1);
		assertTrue(info instanceof ExpertsInfo);
		// The expert question's header is child 0 of the replies list; its first reply is floor 1.
		ListView replies = shown(info, 1);
		assertTrue(texts(replies.getChildAt(0)).containsAll(List.of("星河书友", "向 王建国 提问：", "如何培养阅读习惯？")));
		assertEquals(List.of("王老师", "第1楼", "每天固定半小时亲子共读。"), rowTexts(replies).get(0).subList(0, 3));

		info.findViewById(R.id.main_replay_send).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.reply_btn).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.reply_text)).setText("再配合绘本。");
		dialog.findViewById(R.id.reply_btn).performClick();
		waitToast("回复成功");
		loaded(replies, 2);
		assertEquals(List.of("王老师", "第2楼", "再配合绘本。"), rowTexts(replies).get(1).subList(0, 3));

		info.findViewById(R.id.main_replay_collection).performClick();
		waitToast("收藏成功");
		// The expert question's id is stored in the experts' collection view for user 1201.
		assertEquals("1", api("CollectionInfo?offset=0&view=v_sc_laoshi_lb&c_id=1201").getJSONArray("items")
				.getJSONObject(0).getString("wzj_id"));
		info.findViewById(R.id.main_replay_share).performClick();
		assertEquals("如何培养阅读习惯？\n孩子不爱读书，王老师有什么建议？", shared().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void repliesBySomeoneElseLeaveANotificationForTheAsker() throws Exception {
		MainActivity main = openMain();
		login(main, "13800001170");
		ListView list = shown(openTab(main, 1), 2);
		// reply waits for two replies, the seeded one plus this one; afterwards this user has two
		// pending notifications.
		reply(tapRow(list, 1), "我自己补充一下", 2);
		assertEquals(2, api("PushServiceUrl?c_id=1170").getJSONArray("items").length());

		// A reply to row 0 leaves one notification for user 1171, recording the classmates table
		// and question id 2.
		reply(tapRow(list, 0), "看看少儿版", 2);
		JSONArray pending = api("PushServiceUrl?c_id=1171").getJSONArray("items");
		assertEquals(1, pending.length());
		assertEquals("t_wen_tx", pending.getJSONObject(0).getString("t_table"));
		assertEquals("2", pending.getJSONObject(0).getString("zhuti_id"));

		ListView experts = shown(openTab(main, 2), 2);
		// A reply on the experts tab adds a second notification for the same user, this one from
		// the experts table and naming the expert.
		reply(tapRow(experts, 0), "可以从明朝开始", 1);
		pending = api("PushServiceUrl?c_id=1171").getJSONArray("items");
		assertEquals(2, pending.length());
		assertEquals("t_wen_zj", pending.getJSONObject(1).getString("t_table"));
		assertEquals("李秀英", pending.getJSONObject(1).getString("zj_xingming"));
	}

	// ---- helpers (WorksTest uses them too) ----

	/** Taps the tab indicator. */
	static Activity openTab(MainActivity main, int i) {
		((TabHost) main.findViewById(R.id.main_tabhost)).getTabWidget().getChildAt(i).performClick();
		// idle runs the looper so the tab switch has finished before tab(main) returns the current
		// tab's activity.
		idle();
		return tab(main);
	}

	/** Drags the list down past its header and lets go. */
	static void pullDown(Activity a) {
		View v = a.findViewById(R.id.refreshable_view);
		// All events share one timestamp; the drag starts at y 20 and moves in steps of 40 up to
		// 400, well beyond the header.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		for (int y = 40; y <= 400; y += 40)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	/** Picks a type in the books tab's type list (0 = 全部图书, then the codes in order). */
	static void pickType(MainActivity main, int i) throws Exception {
		openTab(main, 0);
		main.findViewById(R.id.main_title_type).performClick();
		// The type list must lay out 5 rows before a click can land.
		ListView types = rows(main, R.id.main_type_listview, 5);
		// getView builds a new row, so the click works whether or not that row is on screen.
		types.performItemClick(types.getAdapter().getView(i, null, types), i, 0);
		idle();
	}

	/** Waits until the list shows exactly n data rows and has been told of them. */
	static ListView loaded(ListView list, int n) throws InterruptedException {
		// data(list) counts only data rows; the second condition waits until the ListView's own
		// count matches its adapter, meaning it has taken in the data change.
		waitFor(n + " rows", () -> list.getAdapter() != null && data(list).getCount() == n
				&& list.getCount() == list.getAdapter().getCount());
		return list;
	}

	static ListView shown(Activity a, int n) throws InterruptedException {
		return loaded((ListView) a.findViewById(R.id.mListView), n);
	}

	static ListAdapter data(ListView list) {
		ListAdapter a = list.getAdapter();
		// Unwraps the adapter ListView adds when it has headers or footers; two questions plus a
		// footer give 2 here but 3 on the wrapper.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** What each data row shows, whether or not it is scrolled into view. */
	static List<List<String>> rowTexts(ListView list) {
		List<List<String>> out = new ArrayList<List<String>>();
		ListAdapter a = data(list);
		// Rows are built from the adapter rather than read from children, so rows that are
		// scrolled out of view are included.
		for (int i = 0; i < a.getCount(); i++)
			out.add(texts(a.getView(i, null, list)));
		return out;
	}

	/** Taps data row i and opens the screen it asks for. */
	static Activity tapRow(ListView list, int i) throws Exception {
		// Skips header views, so with one header, data row 0 is position 1.
		int pos = i + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		return next();
	}

	/** Replies through the dialog and waits until the replies are reloaded, n of them. */
	static void reply(Activity info, String text, int n) throws Exception {
		info.findViewById(R.id.main_replay_send).performClick();
		// The reply dialog is the latest dialog, the one the send click just opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.reply_text)).setText(text);
		dialog.findViewById(R.id.reply_btn).performClick();
		waitToast("回复成功");
		// Waits for n replies so the next step sees the reloaded list.
		shown(info, n);
	}

	/** The text shared through the chooser the app opened. */
	static Intent shared() {
		// Takes the next started intent, fails unless it is a chooser, and returns the intent
		// inside it.
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** A GET or form POST to the stub server's API, answered as JSON. */
	static JSONObject api(String pathAndQuery) throws Exception {
		// Reads book.server at each call, so it uses whatever address the test set last.
		return new JSONObject(HttpUtils.doGet(System.getProperty("book.server") + "/api/" + pathAndQuery));
	}

	static JSONObject api(String path, String form) throws Exception {
		// The caller passes form already URL-encoded, and it is sent as the POST body.
		return new JSONObject(HttpUtils.doPost(System.getProperty("book.server") + "/api/" + path, form));
	}
}
