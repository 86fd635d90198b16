/*
 * Drives the books tab end to end against the stub server: paging and pull-to-refresh of the book
 * list, the adverts pager, the book detail tabs, chapters, comments, collecting, sharing, the
 * video player, search and QR scanning. Each test opens MainActivity through openMain and reaches
 * screens by clicks, then checks views, started intents or the server's data read back over
 * HttpUtils. Before each test the default time zone is set to Asia/Shanghai and afterwards
 * restored, because comment times are formatted in it. Player tests register a ShadowMediaPlayer
 * MediaInfo for the section's URL before playing and fire the surface callbacks by hand. The row
 * helpers scroll a position into view first, because ListView has child views only for visible
 * rows.
 */
package com.taltatec.book;

import static com.taltatec.book.host.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taltatec.book.common.CodeToWebView;
import com.taltatec.book.common.MipcaActivityCapture;
import com.taltatec.book.common.UserDetail;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.host.AppHost;
import com.taltatec.book.host.server.StubServer;
import com.taltatec.book.tabhost1.BooksInfo;
import com.taltatec.book.tabhost1.BooksInfoReply;
import com.taltatec.book.tabhost1.BooksPlay;
import com.taltatec.sbw.utils.HttpUtils;
import com.taltatec.sbw.utils.SPUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 3: the books tab with its adverts, book detail with videos and comments, playing a section,
 * search and scanning a book's QR code.
 */
public class BooksTest extends AppTestBase {

	/** 西游记绘本's first section, as BooksPlay rewrites its pic_big. */
	private static final String VIDEO = "http://v.media-host.example/book-host.example/b112/1-1.flv";

	/**
	 * Default zone found before the test, put back in restoreTime so other test classes see the
	 * JVM's own zone.
	 */
	private TimeZone zone;

	@Before
	public void chinaTime() {
		zone = TimeZone.getDefault();
		// Fixes how comment times are formatted, e.g. the "2015-04-02 08:15" expected in the
		// comments test.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	@After
	public void restoreTime() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void bookListPagesRefreshesAndReportsEmptyOrOffline() throws Exception {
		MainActivity main = openMain();
		Activity books = tab(main);
		ListView list = rows(books, R.id.mListView, 12);
		assertEquals(12, list.getAdapter().getCount()); // header, first page of 10, footer
		assertEquals("西游记绘本", title(list, 1));
		TextView footer = (TextView) books.findViewById(R.id.tag17);
		assertEquals("上拉加载更多", footer.getText().toString());

		// Drags up at most eight times and stops early once the footer row is visible; reaching
		// the end is what asks for the next page.
		for (int i = 0; i < 8 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++)
			drag(list, list.getHeight() - 20, 20);
		// 14 rows: the header, ten books of page one, two of page two, and the footer.
		rows(books, R.id.mListView, 14);
		assertEquals("红楼梦导读", title(list, 12));
		// With every book loaded, a click on the footer only changes its text to the no-more
		// state.
		footer.performClick();
		assertEquals("没有更多数据", footer.getText().toString());

		list.setSelection(0);
		idle();
		// A downward drag from y 60 to 560 on the refreshable view, at the top of the list, pulls
		// to refresh and reloads page one.
		drag(books.findViewById(R.id.refreshable_view), 60, 560);
		waitFor("first page again", () -> list.getAdapter().getCount() == 12 && list.getVisibility() == View.VISIBLE);
		assertEquals("上拉加载更多", footer.getText().toString());

		// a saved type that has no books
		SPUtils.put(app(), "currTypeId", "9");
		SPUtils.put(app(), "currTypeName", "戏剧");
		Activity empty = tab(openMain());
		TextView message = (TextView) empty.findViewById(R.id.no_internet_text);
		waitFor("empty message", () -> message.getVisibility() == View.VISIBLE);
		assertEquals("暂无戏剧相关图书", message.getText().toString());

		// Back to type "0" so the offline launch below would load books once the network returns.
		SPUtils.put(app(), "currTypeId", "0");
		network(false);
		Activity offline = tab(openMain());
		View retry = offline.findViewById(R.id.no_internet_read);
		assertEquals(View.VISIBLE, retry.getVisibility());
		waitToast("网络不给力,请检查网络连接");
		network(true);
		retry.performClick();
		rows(offline, R.id.mListView, 12);
		assertEquals(View.GONE, offline.findViewById(R.id.no_internet).getVisibility());
	}

	@Test
	public void askingForMoreWhileAPageLoadsAddsItOnce() throws Exception {
		Activity books = tab(openMain());
		ListView list = rows(books, R.id.mListView, 12);
		TextView footer = (TextView) books.findViewById(R.id.tag17);
		// While the lock is held the first click's request cannot be answered, so the second click
		// lands while that page is still loading.
		synchronized (serverLock()) {
			footer.performClick();
			footer.performClick();
			assertEquals("正在加载数据，请稍后...", footer.getText().toString());
		}
		rows(books, R.id.mListView, 14);
		// Waits for every worker so that a second, duplicate page would have arrived before the
		// count is checked.
		workersDone();
		assertEquals(14, list.getAdapter().getCount()); // header, 12 books, footer
		assertEquals("上拉加载更多", footer.getText().toString());
	}

	@Test
	public void advertsOpenWebPageOrBookFetchedById() throws Exception {
		MainActivity main = openMain();
		Activity books = tab(main);
		rows(books, R.id.mListView, 12);
		ViewPager pager = (ViewPager) books.findViewById(R.id.vp);
		// Any page other than 0 shows that the pager turned without a touch.
		waitFor("the adverts turn by themselves", () -> pager.getCurrentItem() != 0);
		// The advert list is stored under "guanggao_lb" after it loads.
		assertTrue(((String) SPUtils.get(app(), "guanggao_lb", "")).contains("新书推荐"));

		pager.setCurrentItem(1);
		idle();
		assertEquals("新书推荐", ((TextView) books.findViewById(R.id.vp_title)).getText().toString());
		// The dot for the page on screen gets the dot_focused drawable.
		assertTrue(shadowOf(books.findViewById(R.id.vp_dot1).getBackground()).getCreatedFromResId() == R.drawable.dot_focused);
		page(pager).performClick();
		Activity web = next();
		assertTrue(web instanceof CodeToWebView);
		assertEquals(server.base() + "/ad/2.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		web.onBackPressed();
		assertTrue(web.isFinishing());

		pager.setCurrentItem(0);
		idle();
		assertEquals("红楼梦导读", ((TextView) books.findViewById(R.id.vp_title)).getText().toString());
		page(pager).performClick();
		BooksInfo info = (BooksInfo) next();
		// The advert carries only a book id, so BooksInfo has no tab activity until that book has
		// been fetched.
		waitFor("the book fetched by id", () -> info.getCurrentActivity() != null);
		assertEquals("红楼梦导读", text(info, R.id.tag2));
		assertEquals("曹雪芹", text(info, R.id.tag3));
		assertEquals("2", text(info, R.id.tag4));
	}

	@Test
	public void bookDetailShowsListFieldsWithVideoTabSelected() throws Exception {
		BooksInfo info = openBook(openMain(), "史记故事");
		assertEquals("史记故事", text(info, R.id.tag2));
		assertEquals("司马迁", text(info, R.id.tag3));
		assertEquals("1评论", text(info, R.id.tag4));
		assertEquals("《史记故事》视频讲解，共两章。", text(info, R.id.tag5).trim());
		cover(info);
		TabHost tabs = (TabHost) info.findViewById(R.id.books_info_tab_host);
		assertEquals(3, tabs.getTabWidget().getChildCount());
		assertEquals(1, tabs.getCurrentTab());
		// Tab 1 is the one selected on opening; its label takes def_bg and the other two take
		// def_font_ena, in tab order.
		int[] colours = { R.color.def_font_ena, R.color.def_bg, R.color.def_font_ena };
		for (int i = 0; i < 3; i++) {
			TextView label = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(R.id.books_info_tabhost_item_text);
			assertEquals(new String[] { "详情", "视频", "评论" }[i], label.getText().toString());
			assertEquals(info.getResources().getColor(colours[i]), label.getCurrentTextColor());
		}
	}

	@Test
	public void chaptersListSectionsOpenPlayerAndRetryAfterFailure() throws Exception {
		MainActivity main = openMain();
		BooksInfo info = openBook(main, "史记故事");
		// Six rows: two chapter headers and their sections, numbered per chapter, so row 4 is
		// chapter 2's first section.
		ListView videos = rows(info.getCurrentActivity(), R.id.mListView, 6);
		assertEquals("1.第1章", rowText(videos, 0));
		assertEquals("第2节", rowText(videos, 2));
		assertEquals("2.第2章", rowText(videos, 3));
		// A chapter header that was not reached by scanning is not drawn in def_bg.
		assertNotEquals(info.getResources().getColor(R.color.def_bg), rowView(videos, 0).getCurrentTextColor());
		tapRow(videos, 4);
		Intent play = shadowOf(app()).getNextStartedActivity();
		assertEquals(BooksPlay.class.getName(), play.getComponent().getClassName());
		assertEquals("第1节", play.getStringExtra("source_title"));
		assertEquals("http://v.media-host.example/book-host.example/b104/2-1.flv", play.getStringExtra("source_address"));

		// The port is kept so the server can be restarted at the same address the app already
		// uses.
		int port = server.port();
		server.stop();
		returnTo(main);
		Activity video = openBook(main, "小王子").getCurrentActivity();
		waitToast("网络不给力，加载失败");
		View retry = video.findViewById(R.id.no_internet_read);
		assertEquals(View.VISIBLE, retry.getVisibility());
		// The field is replaced so teardown stops this new server.
		server = StubServer.start(port);
		retry.performClick();
		ListView again = rows(video, R.id.mListView, 6);
		assertEquals(View.VISIBLE, again.getVisibility());
		assertEquals(View.GONE, video.findViewById(R.id.no_internet).getVisibility());
	}

	@Test
	public void commentsNumberFloorsPageAndNeedLoginForProfiles() throws Exception {
		MainActivity main = openMain();
		BooksInfo info = openBook(main, "史记故事");
		// Tab 2 is the comments tab.
		Activity reply = tab(info, 2);
		// Two rows: the one stored comment and the footer.
		ListView list = rows(reply, R.id.mListView, 2);
		assertEquals("星河书友", rowText(list, 0, R.id.tag2));
		assertEquals("第1楼", rowText(list, 0, R.id.tag3));
		assertEquals("2015-04-02 08:15", rowText(list, 0, R.id.tag4));
		assertEquals("史记故事孩子很喜欢。", rowText(list, 0, R.id.tag5));
		TextView footer = (TextView) reply.findViewById(R.id.tag17);
		footer.performClick();
		assertEquals("没有更多数据", footer.getText().toString());
		// Posts a comment straight to the server, outside the app, so only a refresh can show it.
		HttpUtils.doPost(Helper.getShipin_pl_add(), "rid=104&c_id=1171&pl_nr=%E5%A5%BD"); // from another phone
		drag(reply.findViewById(R.id.refreshable_view), 60, 560);
		// Three rows: two comments and the footer; the new comment, 第2楼, sits at index 1.
		waitFor("comments reloaded", () -> list.getAdapter().getCount() == 3);
		assertEquals("第2楼", rowText(list, 1, R.id.tag3));
		assertEquals("好", rowText(list, 1, R.id.tag5));
		// Taps the first row's tag1 view while logged out: a toast is shown and no activity is
		// started.
		list.getChildAt(0).findViewById(R.id.tag1).performClick();
		waitToast("请登录后查看用户信息");
		assertNull(shadowOf(app()).getNextStartedActivity());

		returnTo(main);
		Activity none = tab(openBook(main, "西游记绘本"), 2);
		TextView message = (TextView) none.findViewById(R.id.no_internet_text);
		waitFor("empty comments", () -> message.getVisibility() == View.VISIBLE);
		assertEquals("评论空空，快抢沙发!", message.getText().toString());
	}

	@Test
	public void commentsPageOnAfterEachPageArrives() throws Exception {
		// Twenty more comments on book 104 make 21 with the stored one; with ten per page, the
		// rows are 11, then 21, then 22 counting the footer.
		for (int i = 0; i < 20; i++)
			HttpUtils.doPost(Helper.getShipin_pl_add(), "rid=104&c_id=1171&pl_nr=" + i);
		Activity reply = tab(openBook(openMain(), "史记故事"), 2);
		ListView list = rows(reply, R.id.mListView, 11);
		TextView footer = (TextView) reply.findViewById(R.id.tag17);
		// Each footer click comes right after the previous page arrived, checking that paging is
		// allowed again at once.
		footer.performClick();
		rows(reply, R.id.mListView, 21);
		footer.performClick();
		rows(reply, R.id.mListView, 22);
		assertEquals("第21楼", rowText(list, 20, R.id.tag3));
	}

	@Test
	public void postingCommentStoresItAndReloadsComments() throws Exception {
		MainActivity main = openMain();
		BooksInfo info = openBook(main, "史记故事");
		info.findViewById(R.id.main_replay_send).performClick();
		waitToast("您还没有登录,无法发表评论");
		// Logged out, tapping send shows a toast and no dialog.
		assertNull(ShadowDialog.getLatestDialog());

		returnTo(main);
		login(main, "13800001171");
		info = openBook(main, "史记故事");
		BooksInfoReply reply = (BooksInfoReply) tab(info, 2);
		ListView list = rows(reply, R.id.mListView, 2);
		info.findViewById(R.id.main_replay_send).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		EditText text = (EditText) dialog.findViewById(R.id.reply_text);
		// Text of only spaces is rejected like empty text.
		text.setText("  ");
		dialog.findViewById(R.id.reply_btn).performClick();
		waitToast("评论内容不能为空");
		// The ampersand must survive the form encoding of the post to come back unchanged in the
		// list.
		text.setText("讲得生动 & 有趣");
		dialog.findViewById(R.id.reply_btn).performClick();
		waitToast("评论成功");
		assertFalse(dialog.isShowing());
		assertEquals("", text.getText().toString());
		waitFor("the new comment", () -> list.getAdapter().getCount() == 3);
		assertEquals("小红", rowText(list, 1, R.id.tag2));
		assertEquals("第2楼", rowText(list, 1, R.id.tag3));
		assertEquals("讲得生动 & 有趣", rowText(list, 1, R.id.tag5));
		// The server's pl_num for book 104 goes from 1 to 2, read back through the same API the
		// app uses.
		assertEquals("2", book("104").getString("pl_num"));

		// Logged in, tapping a commenter's tag1 view opens UserDetail instead of the login toast.
		list.getChildAt(0).findViewById(R.id.tag1).performClick();
		Activity profile = next();
		assertTrue(profile instanceof UserDetail);
	}

	@Test
	public void collectingNeedsLoginThenServerRecordsBook() throws Exception {
		MainActivity main = openMain();
		BooksInfo info = openBook(main, "小王子");
		info.findViewById(R.id.main_replay_collection).performClick();
		waitToast("您还没有登录,无法添加到我的收藏");

		returnTo(main);
		login(main, "13800001170");
		openBook(main, "小王子").findViewById(R.id.main_replay_collection).performClick();
		waitToast("收藏成功");
		// Reads user 1170's collection from the server; its first item must be book 111, the one
		// just collected.
		String mine = HttpUtils.doGet(Helper.getCollectionInfo(0, "v_sc_tushu_lb", "1170"));
		assertEquals("111", Helper.VerifyJSONArray(mine, "sc_ts_lb_jg", "items").getJSONObject(0).getString("rid"));
	}

	@Test
	public void shareOffersTitleAndCover() throws Exception {
		openBook(openMain(), "小王子").findViewById(R.id.mTitle_submit).performClick();
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the book title, a newline, then the cover URL on the stub server.
		assertEquals("小王子\n" + server.base() + "/upload/book/b111.png", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void playingShowsTimeHidesToolsSeeksAndLeavesOnSecondBack() throws Exception {
		// Checks the section's video can really be fetched, before the player is faked below.
		HttpURLConnection served = (HttpURLConnection) new URL(VIDEO).openConnection(); // through the run's proxy
		try (InputStream in = served.getInputStream()) {
			assertEquals(200, served.getResponseCode());
			assertTrue(in.readAllBytes().length > 0);
		}
		// MediaInfo(90000, 500): a 90 s video that becomes ready after 500 ms, so the time label
		// reads "/01:30".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new MediaInfo(90000, 500));
		BooksPlay play = playFirstSection();
		assertEquals(DataSource.toDataSource(VIDEO), player(play).getDataSource());
		TextView time = (TextView) play.findViewById(R.id.vedioTiemTextView);
		// Any of the first nine seconds counts as playing, since polling time is not exact.
		waitFor("playing time", () -> time.getText().toString().matches("00:0[1-9]/01:30"));
		assertEquals("第1节", ((TextView) play.findViewById(R.id.mTitle_Text)).getText().toString());
		assertEquals(View.GONE, play.findViewById(R.id.mLoading).getVisibility());
		assertEquals(R.drawable.stop_play, shadowOf(play.findViewById(R.id.playButton).getBackground()).getCreatedFromResId());

		View top = play.findViewById(R.id.tool_top);
		waitFor("toolbars hidden after 5 s", () -> top.getVisibility() == View.GONE);
		assertEquals(View.GONE, play.findViewById(R.id.tool_bottom).getVisibility());
		play.findViewById(R.id.toolCenter).performClick();
		assertEquals(View.VISIBLE, top.getVisibility());

		SeekBar seek = (SeekBar) play.findViewById(R.id.seekBar);
		int before = seek.getProgress();
		// If the seek bar's max is the 90000 ms length, its default key step is max/20 = 4500 ms,
		// hence the later check for a position at least 4500 past where it was.
		seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// The loading view shows as soon as a seek starts.
		assertEquals(View.VISIBLE, play.findViewById(R.id.mLoading).getVisibility());
		later(100);
		assertTrue(player(play).getCurrentPositionRaw() >= before + 4500);

		// Clicking while playing pauses and turns the button to start_play.
		play.findViewById(R.id.playButton).performClick();
		assertEquals(R.drawable.start_play, shadowOf(play.findViewById(R.id.playButton).getBackground()).getCreatedFromResId());

		// A first back press only warns with a toast; the second one within the app's window
		// closes the player.
		play.onBackPressed();
		waitToast("再按一次退出播放");
		assertFalse(play.isFinishing());
		play.onBackPressed();
		assertTrue(play.isFinishing());
		close(play);
	}

	@Test
	public void streamErrorTellsWhetherNetworkIsMissing() throws Exception {
		// With -1 as the preparation delay the player never becomes ready, so the loading view
		// stays until the error.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new MediaInfo(90000, -1)); // never ready
		BooksPlay play = playFirstSection();
		TextView reason = (TextView) play.findViewById(R.id.loading_text);
		assertEquals("正在加载...", reason.getText().toString());
		// The error is raised by hand; the message depends on whether an active network exists.
		player(play).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertEquals(View.VISIBLE, play.findViewById(R.id.mLoading).getVisibility());
		assertEquals(View.GONE, play.findViewById(R.id.loading_img).getVisibility());
		assertEquals("网络不给力,播放失败", reason.getText().toString());
		close(play);

		network(false);
		// Relaunches the same section with the same intent while offline, so only the network
		// state differs from the first case.
		BooksPlay offline = (BooksPlay) start(play.getIntent());
		surface(offline);
		player(offline).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertEquals("无网络连接,播放失败", ((TextView) offline.findViewById(R.id.loading_text)).getText().toString());
		close(offline);
	}

	@Test
	public void searchFindsBestMatchRecommendsAndOpensByID() throws Exception {
		MainActivity main = openMain();
		rows(tab(main), R.id.mListView, 12);
		main.findViewById(R.id.main_title_search_btn).performClick();
		Activity search = next();
		search.findViewById(R.id.search_btn).performClick();
		// An empty query shows a toast and no search is started.
		waitToast("请输入要搜索的书名");
		EditText input = (EditText) search.findViewById(R.id.search_text);

		input.setText("没有这本书");
		search(search);
		// With no match, the nodata view is shown and the result view hidden.
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_nodata).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.search_data).getVisibility());

		input.setText("小王子");
		search(search);
		assertEquals(View.GONE, search.findViewById(R.id.search_nodata).getVisibility());
		assertEquals("小王子", text(search, R.id.tag2));
		assertEquals("圣埃克苏佩里", text(search, R.id.tag3));
		assertEquals("0评论", text(search, R.id.tag4));
		cover(search);
		// Two recommended books are listed under the best match.
		ListView recommended = rows(search, R.id.mListView, 2);
		assertEquals("安徒生童话", title(recommended, 0));
		// A book with no author shows 匿名作者 in its row.
		assertEquals("匿名作者", rowText(recommended, 1, R.id.tag3)); // 西游记绘本 has no author

		search.findViewById(R.id.search_data).performClick();
		BooksInfo info = (BooksInfo) next();
		waitFor("the book fetched by id", () -> info.getCurrentActivity() != null);
		assertEquals("小王子", text(info, R.id.tag2));
		assertEquals("0", text(info, R.id.tag4));
	}

	@Test
	public void scanningBookCodeOpensChapterAndWebCodeOpensPage() throws Exception {
		MainActivity main = openMain();
		rows(tab(main), R.id.mListView, 12);
		// The scanned code is BOOK_CODE_PREFIX followed by "101:2"; book 101 opens with its second
		// chapter scrolled to the top.
		BooksInfo info = (BooksInfo) scan(main, MipcaActivityCapture.BOOK_CODE_PREFIX + "101:2");
		waitFor("the book fetched by id", () -> info.getCurrentActivity() != null);
		assertEquals("红楼梦导读", ((TextView) info.findViewById(R.id.tag2)).getText().toString());
		ListView chapters = rows(info.getCurrentActivity(), R.id.mListView, 6);
		// Position 3 is chapter 2's header (chapter 1 and its sections take 0 to 2), and it is
		// drawn in def_bg.
		assertEquals(3, chapters.getFirstVisiblePosition()); // scrolled to the chapter
		TextView second = (TextView) chapters.getChildAt(3 - chapters.getFirstVisiblePosition()).findViewById(R.id.tag2);
		assertEquals("2.第2章", second.getText().toString());
		assertEquals(info.getResources().getColor(R.color.def_bg), second.getCurrentTextColor());

		returnTo(main);
		// A code that is a plain web address opens CodeToWebView on that page.
		Activity web = scan(main, server.base() + "/ad/2.html");
		assertTrue(web instanceof CodeToWebView);
		assertEquals(server.base() + "/ad/2.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	// ---- helpers

	/** Opens a book of the first page from the books tab. */
	private BooksInfo openBook(MainActivity main, String title) throws Exception {
		// Only the ten books of page one are searched; index 0 is the header and the last row is
		// the footer, so both are skipped.
		ListView list = rows(tab(main), R.id.mListView, 12);
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			if (title.equals(title(list, i))) {
				tapRow(list, i);
				BooksInfo info = (BooksInfo) next();
				assertNotNull(info.getCurrentActivity());
				return info;
			}
		}
		// Fails the test if the title is not on page one.
		throw new AssertionError("no book " + title);
	}

	/** Taps a tab of the book detail and answers its activity. */
	private static Activity tab(BooksInfo info, int index) {
		((TabHost) info.findViewById(R.id.books_info_tab_host)).getTabWidget().getChildAt(index).performClick();
		// idle lets the tab change take effect before the current activity is read.
		idle();
		return info.getCurrentActivity();
	}

	private static void search(Activity search) throws InterruptedException {
		search.findViewById(R.id.search_btn).performClick();
		// Checked right after the click, before the reply, so the loading view must appear at
		// once.
		assertEquals(View.VISIBLE, search.findViewById(R.id.search_loading).getVisibility());
		waitFor("search result", () -> search.findViewById(R.id.search_cont).getVisibility() == View.VISIBLE);
	}

	private static JSONObject book(String rid) throws Exception {
		// Reads a book's record through the same API and JSON helper the app uses.
		return Helper.VerifyJSONObject(HttpUtils.doGet(Helper.getBookInfo(rid)), "video_lb_jg", "items");
	}

	/** Waits for the cover (tag1) downloaded from the server. */
	private static void cover(Activity a) throws InterruptedException {
		ImageView image = (ImageView) a.findViewById(R.id.tag1);
		// The layout's own placeholder is built from a resource; a BitmapDrawable not made from
		// one (id -1) can only be a downloaded cover.
		waitFor("the cover", () -> image.getDrawable() instanceof BitmapDrawable
				&& shadowOf(image.getDrawable()).getCreatedFromResId() == -1);
	}

	private static String title(ListView list, int position) {
		// Each list item is a Map, and its "titles" key holds the book name.
		return String.valueOf(((Map<?, ?>) list.getAdapter().getItem(position)).get("titles"));
	}

	/** Scrolls the row into view and taps it. */
	private static void tapRow(ListView list, int position) {
		// setSelection with idle lays the row out, so getChildAt works; child indexes start at the
		// first visible position.
		list.setSelection(position);
		idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Goes through performItemClick so the list's OnItemClickListener gets the same position
		// and id a tap gives.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static TextView rowView(ListView list, int position) {
		return rowView(list, position, R.id.tag2);
	}

	private static TextView rowView(ListView list, int position, int id) {
		list.setSelection(position);
		idle();
		return (TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
	}

	private static String rowText(ListView list, int position) {
		return rowText(list, position, R.id.tag2);
	}

	private static String rowText(ListView list, int position, int id) {
		return rowView(list, position, id).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The advert page on screen. */
	private static View page(ViewPager pager) {
		// The page on screen is the child whose left edge equals the pager's scroll offset.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return pager.getChildAt(i);
		// Fails if the pager has not laid out its page yet.
		throw new AssertionError("no advert page on screen");
	}

	/** A finger drag from fromY to toY down the middle of the view, then lifted. */
	private static void drag(View v, float fromY, float toY) throws InterruptedException {
		float x = v.getWidth() / 2f;
		// All events share one down time, so views treat them as a single gesture.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		// Ten moves with 16 ms between them, about one frame each, so scroll and pull-to-refresh
		// thresholds see a steady drag.
		for (int i = 1; i <= 10; i++) {
			later(16);
			v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
					fromY + (toY - fromY) * i / 10, 0));
		}
		later(16);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
		// One second after lifting lets the fling or refresh animation run on.
		later(1000);
	}

	private static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi NetworkInfo means online; null as the active network means offline.
		shadowOf(cm).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED) : null);
	}


	/** Opens 西游记绘本 from the books tab and plays its first section; the surface comes up. */
	private BooksPlay playFirstSection() throws Exception {
		// The first section of this book is the section VIDEO points to.
		BooksInfo info = openBook(openMain(), "西游记绘本");
		// Row 1 is the first section under chapter 1's header.
		tapRow(rows(info.getCurrentActivity(), R.id.mListView, 6), 1);
		BooksPlay play = (BooksPlay) next();
		surface(play);
		return play;
	}

	private static ShadowMediaPlayer player(BooksPlay play) {
		// Reads BooksPlay's private field "mediaPlayer"; it must already hold a player, or
		// shadowOf gets null.
		return shadowOf(ReflectionHelpers.<MediaPlayer>getField(play, "mediaPlayer"));
	}

	/** The system creates the player's surface. */
	private static void surface(Activity play) {
		SurfaceView view = (SurfaceView) play.findViewById(R.id.mSurfaceView);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		// Calls surfaceCreated on every registered callback, standing in for the system's window,
		// since that is when BooksPlay attaches the player.
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		idle();
	}

	/** Opens the scanner from the books tab's title bar and shows the camera a QR code of text. */
	private static Activity scan(MainActivity main, String text) throws Exception {
		main.findViewById(R.id.main_title_rigth_btn).performClick();
		Activity scanner = next();
		assertTrue(scanner instanceof MipcaActivityCapture);
		Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
		// The QR image is as large as the preview, so each preview pixel maps to one matrix cell.
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame is a full luma plane of width*height bytes plus interleaved chroma of half
		// that size; at 640x480 that is 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma, so only the luma plane carries the code.
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				nv21[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
		shadowOf(camera).invokePreviewCallback(nv21);
		// The scanner finishes once it has read the code and started the screen that next returns.
		waitFor("code read", scanner::isFinishing);
		return next();
	}

	@Test
	public void coverInMemoryShowsAtOnceWhenItsRowComesBack() throws Exception {
		Activity books = tab(openMain());
		ListView list = rows(books, R.id.mListView, 12);
		// Downloading the first book's cover puts it in the app's image memory.
		cover(books); // the first book's cover
		// Scrolls half a screen at a time until the footer shows, so row 1 leaves the screen and
		// its view is reused.
		while (list.getLastVisiblePosition() < list.getCount() - 1)
			list.scrollListBy(list.getHeight() / 2);
		assertTrue(list.getFirstVisiblePosition() > 1);
		while (list.getFirstVisiblePosition() > 0)
			list.scrollListBy(-list.getHeight() / 2);
		ImageView image = (ImageView) list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.tag1);
		// On coming back the row is checked at once, with no wait: the cover must already be the
		// bitmap from memory, not the placeholder.
		assertEquals(-1, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void videoOverAnHourShowsHoursOfItsLength() throws Exception {
		// 5400000 ms is one hour and thirty minutes, shown with an hours field.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new MediaInfo(5400000, 500));
		BooksPlay play = playFirstSection();
		TextView time = (TextView) play.findViewById(R.id.vedioTiemTextView);
		waitFor("playing", () -> player(play).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals("01:30:00", time.getText().toString().split("/")[1]);
		close(play);
	}

	@Test
	public void seekBarMovesAgainAfterComingBack() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new MediaInfo(90000, 500));
		BooksPlay play = playFirstSection();
		SeekBar seek = (SeekBar) play.findViewById(R.id.seekBar);
		waitFor("seek bar moving", () -> seek.getProgress() > 0);
		// Stops the screen, then waits for its workers to end, so any progress updater of the
		// first run is gone before the restart.
		lifecycle(play).pause().stop();
		workersDone();
		lifecycle(play).restart().start().resume();
		int back = seek.getProgress();
		// Progress must grow more than a second past its value right after resuming, so a bar that
		// stayed still fails.
		waitFor("seek bar moving again", () -> seek.getProgress() > back + 1000);
		close(play);
	}

	@Test
	public void comingBackAfterTheSurfaceWentKeepsOnePlayer() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new MediaInfo(90000, 500));
		BooksPlay play = playFirstSection();
		waitFor("playing", () -> player(play).getState() == ShadowMediaPlayer.State.STARTED);
		lifecycle(play).pause().stop();
		SurfaceView view = (SurfaceView) play.findViewById(R.id.mSurfaceView);
		// Destroys the surface while stopped, as the system does when the window goes.
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			c.surfaceDestroyed(view.getHolder());
		lifecycle(play).restart().start().resume();
		// The player is read before the new surface comes up; after it comes up, that player must
		// be released (END) and a second one playing.
		ShadowMediaPlayer first = player(play);
		surface(play);
		assertEquals(ShadowMediaPlayer.State.END, first.getState());
		waitFor("playing again", () -> player(play).getState() == ShadowMediaPlayer.State.STARTED);
		close(play);
	}

	/** The screen's lifecycle as the system drives it (the host's controller). */
	private static ActivityController<?> lifecycle(Activity a) {
		// Reads AppHost's private static map "controllers"; gives null for an activity the host
		// did not start.
		Map<Activity, ActivityController<?>> all = ReflectionHelpers.getStaticField(AppHost.class, "controllers");
		return all.get(a);
	}
}
