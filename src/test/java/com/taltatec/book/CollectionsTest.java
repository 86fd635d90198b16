/*
 * Robolectric tests for the 我的收藏, 我的发布 and 我的订阅 screens, checking the rows shown, which detail
 * screens open, and the state the server keeps. The main field caches the logged-in MainActivity,
 * so collections() and subscriptions() log in only when a test has not done so already. A test
 * that logs in as another user sets main first. open and tap go through held, which holds
 * serverLock while the next activity starts, so the server answers only after the screen is shown.
 */
package com.taltatec.book;

import static com.taltatec.book.host.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatec.book.common.Collection;
import com.taltatec.book.common.MySubscription;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.tabhost1.BooksInfo;
import com.taltatec.book.tabhost2.StudentsInfo;
import com.taltatec.book.tabhost3.ExpertsInfo;
import com.taltatec.book.tabhost4.WorksInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** 我的收藏, 我的发布 and 我的订阅, reached from the left menu when logged in as 星河书友 (1170). */
public class CollectionsTest extends AppTestBase {

	/**
	 * This toast appears when the first collection list loads. The first test checks that later
	 * lists do not show it again.
	 */
	private static final String TIP = "小提示：长按选中收藏即可删除";

	/**
	 * Null at the start of each test, because JUnit creates a new instance of the class for every
	 * test method.
	 */
	private MainActivity main;

	@Test
	public void collectionTilesListWhatWasCollectedAndOpenIt() throws Exception {
		Activity col = collections();
		Activity books = open(col, R.id.tag1);
		assertEquals("图书收藏", title(books));
		ListView list = shows(books, "史记故事", "司马迁");
		assertTrue(ShadowToast.showedToast(TIP));
		// Resetting here means the final assertFalse sees only toasts shown after the first list.
		ShadowToast.reset();
		Activity book = tap(list, 0);
		assertTrue(book instanceof BooksInfo);
		// Opening a collected book makes 104 the current r id.
		assertEquals("104", CurrentState.getR_Id());
		waitFor("the book", () -> texts(book).contains("史记故事"));

		Activity questions = open(col, R.id.tag2);
		assertEquals("问题收藏", title(questions));
		list = shows(questions, "小红", "三国哪个版本好？");
		Activity question = tap(list, 0);
		assertTrue(question instanceof StudentsInfo);
		assertEquals("2", question.getIntent().getStringExtra("wtx_id"));

		Activity experts = open(col, R.id.tag3);
		assertEquals("问专家收藏", title(experts));
		// The expert and works collections start empty and show 收藏列表为空.
		waitFor("empty", () -> texts(experts).contains("收藏列表为空"));
		Activity works = open(col, R.id.tag4);
		assertEquals("作品收藏", title(works));
		waitFor("empty", () -> texts(works).contains("收藏列表为空"));
		assertFalse("the tip is shown once", ShadowToast.showedToast(TIP));
	}

	@Test
	public void myQuestionsExpertQuestionsAndWorksOpenTheirDetail() throws Exception {
		Activity col = collections();
		Activity asked = open(col, R.id.tag10);
		assertEquals("问同学(提问)", title(asked));
		ListView list = shows(asked, "红楼梦人物关系怎么记？");
		// The 提问 list holds only the questions of 1170, so 小红's question is absent.
		assertFalse("only the user's own", texts(list).contains("三国哪个版本好？"));
		assertEquals("1", tap(list, 0).getIntent().getStringExtra("wtx_id"));

		// 问专家(提问) → ExpertsInfo; collected there, it shows among 问专家收藏
		Activity expert = open(col, R.id.tag11);
		assertEquals("问专家(提问)", title(expert));
		list = shows(expert, "向 王建国 提问：", "如何培养阅读习惯？");
		Activity detail = tap(list, 0);
		assertTrue(detail instanceof ExpertsInfo);
		collect(detail);
		list = shows(open(col, R.id.tag3), "如何培养阅读习惯？");
		assertEquals("1", tap(list, 0).getIntent().getStringExtra("wzj_id"));

		// 晒作品(自己) → WorksInfo; collected there, it shows among 作品收藏
		Activity works = open(col, R.id.tag15);
		assertEquals("晒作品(自己)", title(works));
		list = shows(works, "今天读完了边城。");
		// Each row shows author, time and text, and the footer reads 上拉加载更多 while more pages may
		// follow.
		assertEquals(List.of("星河书友", "2015-04-05 10:00", "今天读完了边城。", "上拉加载更多"), texts(list));
		detail = tap(list, 0);
		assertTrue(detail instanceof WorksInfo);
		collect(detail);
		list = shows(open(col, R.id.tag4), "今天读完了边城。");
		assertEquals("2", tap(list, 0).getIntent().getStringExtra("szp_id"));
	}

	@Test
	public void longPressRemovesACollection() throws Exception {
		Activity books = open(collections(), R.id.tag1);
		ListView list = shows(books, "史记故事");
		AlertDialog confirm = longPress(list, 0);
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("你确定要删除选中的收藏吗?"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("删除成功");
		waitFor("empty list", () -> texts(books).contains("收藏列表为空"));
		// Deleting the only book leaves the server's book count at 0, while the question
		// collection keeps its 1.
		assertEquals(0, collected("v_sc_tushu_lb").optInt("sc_ts_lb_jg"));
		assertEquals(1, collected("v_sc_wentx_lb").optInt("sc_ts_lb_jg"));
	}

	@Test
	public void subscriptionsToggleSaveAndBecomeTheTypePicker() throws Exception {
		Activity sub = subscriptions();
		ListView list = shows(sub, "少儿");
		// Subscribed categories come first with 移除, the others follow with 添加. Each toggle moves
		// its row to the other group, as the next assert shows.
		assertEquals(List.of("文学", "移除", "历史", "移除", "科普", "添加", "少儿", "添加"), texts(list));
		toggle(list, "科普");
		toggle(list, "文学");
		assertEquals(List.of("历史", "移除", "科普", "移除", "文学", "添加", "少儿", "添加"), texts(list));
		sub.findViewById(R.id.mTitle_submit).performClick();
		waitToast("订阅成功");
		// Only the submit button saves; the server then stores the ids of the two subscribed
		// categories.
		assertEquals("[2,3]", server.user(1170).optJSONArray("subscriptions").toString());

		sub.findViewById(R.id.mTitle_back).performClick();
		assertTrue(sub.isFinishing());
		returnTo(main);
		main.findViewById(R.id.main_title_type).performClick();
		ListView types = rows(main, R.id.main_type_listview, 3);
		waitFor("the picker laid out", () -> types.getChildCount() == 3);
		// After saving, the type picker lists 全部图书 followed by the subscribed categories only.
		assertEquals(List.of("全部图书", "历史", "科普"), texts(types));
	}

	@Test
	public void pagingAndARefusedRemoval() throws Exception {
		// 12 books collected (as BooksInfo's 收藏 does): ten a page, newest first; the footer loads the
		// last two, then says no more
		for (int rid = 101; rid <= 112; rid++)
			if (rid != 104)
				Helper.httpGet(Helper.getCollection("add", "1170", String.valueOf(rid), "t_tushu_sc"));
		Activity col = collections();
		Activity books = open(col, R.id.tag1);
		ListView list = rows(books, R.id.mListView, 11);
		later(500);
		// After the pause there are still 11 entries, so only one page was loaded.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("西游记绘本", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tag2)).getText());
		TextView footer = (TextView) books.findViewById(R.id.tag17);
		// the network goes away while page 2 is on its way: the page that came is shown all the same
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Holding serverLock delays the page 2 reply until the network is cut. Page 2 therefore
		// arrives offline, and its 2 rows are still added: 12 rows plus the footer make 13.
		synchronized (serverLock()) {
			footer.performClick();
			shadowOf(cm).setActiveNetworkInfo(null);
		}
		waitFor("page 2", () -> list.getAdapter().getCount() == 13 && "上拉加载更多".equals(footer.getText().toString()));
		shadowOf(cm).setActiveNetworkInfo(online);
		assertEquals("红楼梦导读", ((TextView) list.getAdapter().getView(10, null, list).findViewById(R.id.tag2)).getText());
		footer.performClick();
		// With all 12 rows loaded, a third tap sets the footer text at once, with no request.
		assertEquals("没有更多数据", footer.getText().toString());

		// a collection removed meanwhile elsewhere: the server refuses, the row stays
		Activity questions = open(col, R.id.tag2);
		ListView qs = shows(questions, "三国哪个版本好？");
		AlertDialog confirm = longPress(qs, 0);
		// The collection is deleted on the server between the long press and the confirm, so the
		// delete fails and the row stays.
		Helper.httpGet(Helper.getCollection("shanchu", "1170", "2", "t_wentx_sc"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("服务器忙，请稍后重试");
		assertTrue(texts(qs).contains("三国哪个版本好？"));
	}

	@Test
	public void emptyListsAndAnEmptySubscription() throws Exception {
		// an expert without questions or works of his own, subscribed to 历史 only
		main = openMain();
		login(main, "13900001202");
		Activity col = collections();
		// User 1202 has no questions or works of their own, so all three 我的发布 tiles show 暂无数据.
		for (int tile : new int[] { R.id.tag10, R.id.tag11, R.id.tag15 }) {
			Activity mine = open(col, tile);
			waitFor("暂无数据", () -> texts(mine).contains("暂无数据"));
		}
		// opened offline: the retry image, which reloads once the network is back
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity sub = subscriptions();
		View retry = sub.findViewById(R.id.no_internet_read);
		// Opened with no active network, the screen shows only the retry image, and tapping it
		// after reconnecting loads the list.
		assertEquals(View.VISIBLE, retry.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		retry.performClick();
		ListView list = shows(sub, "少儿");
		assertEquals(List.of("历史", "移除", "文学", "添加", "科普", "添加", "少儿", "添加"), texts(list));
		toggle(list, "历史");
		sub.findViewById(R.id.mTitle_submit).performClick();
		// Removing the only subscription is refused on submit, and the server keeps [2].
		waitToast("我的订阅不能为空");
		assertEquals("[2]", server.user(1202).optJSONArray("subscriptions").toString());
	}

	// ---- helpers ----

	/** Logs in as 星河书友 and opens 我的收藏 from the left menu. */
	private Activity collections() throws Exception {
		if (main == null) {
			main = openMain();
			login(main, "13800001170");
		}
		main.findViewById(R.id.main_left_wdsc).performClick();
		Activity col = next();
		assertTrue(col instanceof Collection);
		return col;
	}

	private Activity subscriptions() throws Exception {
		if (main == null) {
			main = openMain();
			login(main, "13800001170");
		}
		main.findViewById(R.id.main_left_wddy).performClick();
		Activity sub = next();
		assertTrue(sub instanceof MySubscription);
		return sub;
	}

	/**
	 * Taps a tile and shows the screen it asked for. The list screens fill their rows from a worker
	 * thread; as on a device, the first page arrives after the screen is first drawn, so the stub
	 * server holds its answers until then.
	 */
	private Activity open(Activity from, int tile) throws Exception {
		from.findViewById(tile).performClick();
		return held();
	}

	private Activity tap(ListView list, int position) throws Exception {
		// Rows arrive from a worker thread, so this waits until the row exists before clicking.
		waitFor("row " + position, () -> list.getChildCount() > position);
		list.performItemClick(list.getChildAt(position), position, 0);
		return held();
	}

	private Activity held() throws Exception {
		// While this test thread holds serverLock the server cannot answer, so the new screen is
		// started and drawn before its first page arrives.
		synchronized (serverLock()) {
			return next();
		}
	}

	/** Waits until the screen's list shows the texts. */
	private static ListView shows(Activity a, String... shown) throws InterruptedException {
		ListView list = (ListView) a.findViewById(R.id.mListView);
		waitFor(List.of(shown).toString(), () -> texts(list).containsAll(List.of(shown)));
		return list;
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.mTitle_Text)).getText().toString();
	}

	private static AlertDialog longPress(ListView list, int position) throws Exception {
		waitFor("row " + position, () -> list.getChildCount() > position);
		View row = list.getChildAt(position);
		// Calls the long-click listener directly instead of simulating a touch, then runs pending
		// tasks so the dialog is showing before it is fetched.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, 0);
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Taps 收藏 on a detail screen and goes back. */
	private static void collect(Activity detail) throws Exception {
		ShadowToast.reset();
		detail.findViewById(R.id.main_replay_collection).performClick();
		waitToast("收藏成功");
		// Finishing the detail screen returns to the collections screen for the next open.
		detail.finish();
		idle();
	}

	/** Taps the 添加/移除 of the named category. */
	private static void toggle(ListView list, String name) throws InterruptedException {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.mysubscription_item_text)).getText().toString().equals(name)) {
				row.findViewById(R.id.mysubscription_item_btn).performClick();
				// Waits for the list to lay out again, so the rows read afterwards match the new
				// order.
				waitFor("rows rebound", () -> !list.isLayoutRequested());
				return;
			}
		}
		// Reached only when no visible row has the name.
		fail("no row " + name);
	}

	private static JSONObject collected(String view) throws Exception {
		// Reads page 0 of the named server view for user 1170 as JSON.
		return new JSONObject(Helper.httpGet(Helper.getCollectionInfo(0, view, "1170")));
	}
}
