/*
 * Drives the offline-caching flow under Robolectric, from the main screen through a book's detail
 * to the section chooser, the download screen, the files in the book folder, the offline list,
 * playback and deletion. The helpers share state through the fields: downList sets main and title,
 * and offline, states and the folder checks depend on them, so each test first calls downList,
 * downloadChapter1 or openMain. slowVideoHost starts a local socket server and points the
 * http.proxyPort property at it, so video requests reach that server instead. After each test,
 * closeVideoHost closes that server and every socket it kept open.
 */
package com.taltatec.book;

import static com.taltatec.book.host.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatec.book.common.OfflineCaching;
import com.taltatec.book.common.OfflineCachingVideo;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;
import com.taltatec.book.tabhost1.BooksDown;
import com.taltatec.book.tabhost1.BooksDownList;
import com.taltatec.book.tabhost1.BooksPlay;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Offline caching: choose sections, download them, browse, play and delete the downloads. */
public class OfflineTest extends AppTestBase {

	/**
	 * Set by downList or by the test itself; offline returns to this activity, so it must be
	 * assigned before offline is called.
	 */
	private MainActivity main;
	/**
	 * Read from CurrentState while the detail is open; the download rows begin with it and
	 * Helper.createBooksDirectory names the book folder after it.
	 */
	private String title;
	/**
	 * Null unless slowVideoHost ran; closing it makes the blocked accept throw, which ends the
	 * server thread.
	 */
	private ServerSocket videoHost;
	private final List<Socket> held = new CopyOnWriteArrayList<Socket>();

	/**
	 * Runs after every test, so a stalled connection never lasts into the next test; with no
	 * server and no held sockets it does nothing.
	 */
	@After
	public void closeVideoHost() throws Exception {
		if (videoHost != null)
			videoHost.close();
		for (Socket s : held)
			s.close();
	}

	/** From the start: the first book of the list, its detail, the download button. */
	private Activity downList() throws Exception {
		main = openMain();
		// Waits until the books tab shows 4 rows before clicking, because the click needs a
		// laid-out child at position 1.
		ListView books = rows(tab(main), R.id.mListView, 4);
		books.performItemClick(books.getChildAt(1), 1, 1);
		Activity info = next();
		// Read before leaving the detail so the title belongs to the book just opened.
		title = CurrentState.getR_Title();
		info.findViewById(R.id.main_replay_share).performClick();
		Activity list = next();
		assertTrue(list instanceof BooksDownList);
		return list;
	}

	/** Waits until the chapters and sections are shown. */
	private static void loaded(Activity list) throws InterruptedException {
		ListView rows = (ListView) list.findViewById(R.id.mListView);
		// Seven rows are the title header, two chapters, and two sections under each chapter.
		waitFor("sections", () -> rows.getVisibility() == View.VISIBLE && rows.getChildCount() == 7);
	}

	/** The box of list row n (0 is the header), once the row is laid out. */
	private static CheckBox box(Activity a, int n) throws InterruptedException {
		ListView list = (ListView) a.findViewById(R.id.mListView);
		// Rows are laid out after the data arrives, so it waits until child n exists before
		// reading its tag3 check box.
		waitFor("row " + n, () -> list.getChildCount() > n);
		return (CheckBox) list.getChildAt(n).findViewById(R.id.tag3);
	}

	/**
	 * One character per row 1 to 6, with 1 for checked; all checked gives "111111" and chapter 1
	 * cleared gives "000111".
	 */
	private static String boxes(Activity a) throws InterruptedException {
		String s = "";
		for (int i = 1; i <= 6; i++)
			s += box(a, i).isChecked() ? "1" : "0";
		return s;
	}

	private static AlertDialog dialog(String message) throws InterruptedException {
		// It matches on a prefix, so the completion dialog's longer message still matches its
		// first line; it also checks isShowing, so an old dismissed dialog does not count.
		waitFor("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(message));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * idle runs the main looper, so the click's effects, such as finishing the activity or showing
	 * a toast, are in place before the caller asserts.
	 */
	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	private static List<String> rowTexts(Activity a) {
		return texts(a.findViewById(R.id.mListView));
	}

	/** Waits until the download rows read title, section, state, ... as given. */
	private void states(Activity down, String... rows) throws InterruptedException {
		// Copied into an ArrayList because the list from Arrays.asList cannot grow; the title is
		// prepended since the download list's first row shows it.
		List<String> want = new ArrayList<String>(Arrays.asList(rows));
		want.add(0, title);
		// Polled, not asserted once, because the row states change while the downloads run.
		waitFor("rows " + want, () -> rowTexts(down).equals(want));
	}

	/** Chooses chapter 1 only, downloads it to the end and closes the completion dialog. */
	private void downloadChapter1() throws Exception {
		Activity list = downList();
		loaded(list);
		// Row 4 is chapter 2, and clicking a chapter box clears its sections too, so only chapter
		// 1's two sections stay chosen (files 1-1.flv and 1-2.flv).
		box(list, 4).performClick();
		list.findViewById(R.id.mTitle_submit).performClick();
		Activity down = next();
		// The negative button closes the completion dialog and also finishes the download screen,
		// as the next assertion requires.
		press(dialog("已全部下载完成"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(down.isFinishing());
	}

	/** The left menu's 离线缓存. */
	private Activity offline() throws Exception {
		// Brings back the activity in main, so the left menu with the offline entry is on screen.
		returnTo(main);
		main.findViewById(R.id.main_left_xlhc).performClick();
		Activity off = next();
		assertTrue(off instanceof OfflineCaching);
		return off;
	}

	/** Waits until every row of the list is laid out. */
	private static ListView shown(Activity a) throws InterruptedException {
		ListView list = (ListView) a.findViewById(R.id.mListView);
		// Needs more than one adapter row, so a list with only its label row is not taken as
		// shown, and every row must be a laid-out child.
		waitFor("all rows", () -> list.getAdapter().getCount() > 1 && list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	private Activity openBook(Activity off) throws Exception {
		ListView books = shown(off);
		// Position 1 is the first book after the list's label row.
		books.performItemClick(books.getChildAt(1), 1, 1);
		Activity videos = next();
		assertTrue(videos instanceof OfflineCachingVideo);
		shown(videos);
		return videos;
	}

	/**
	 * Takes the video host's place (through the run's proxy setting): it sends the headers and the
	 * first 250 of 1000 bytes, then closes the connection or holds it open.
	 */
	private void slowVideoHost(boolean close) throws Exception {
		// Port 0 lets the system pick a free loopback port; 50 is the accept backlog.
		videoHost = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				// Serves connections one after another until videoHost is closed; every section
				// download gets the same partial answer.
				while (true) {
					Socket s = videoHost.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					// Reads and discards the request line and the headers up to the blank line;
					// what was requested is never checked.
					while (!in.readLine().isEmpty()) {
					}
					OutputStream out = s.getOutputStream();
					// It declares 1000 bytes but sends only 250, so a client that tracks progress
					// stops at 25%, the 已下载25% the stop test expects.
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.write(new byte[250]);
					out.flush();
					// With close set, the body ends early and the client sees a short transfer;
					// otherwise the socket goes into held and the client waits for bytes that
					// never come.
					if (close)
						s.close();
					else
						held.add(s);
				}
			} catch (Exception e) {
				// closed at the end of the test
			}
		});
		// Daemon, so a thread blocked in accept never keeps the JVM running.
		t.setDaemon(true);
		t.start();
		// Only the proxy port changes; after this the app's video requests arrive at this server.
		System.setProperty("http.proxyPort", String.valueOf(videoHost.getLocalPort()));
	}

	@Test
	public void chooseSectionsByChapterAndSection() throws Exception {
		Activity list = downList();
		loaded(list);
		// All six boxes start checked.
		assertEquals(Arrays.asList(title, "1.第1章", "第1节", "第2节", "2.第2章", "第1节", "第2节"), rowTexts(list));
		assertEquals("111111", boxes(list));
		// Clearing chapter 1 clears its two sections; the wait watches row 2 because the sections
		// update after the click.
		box(list, 1).performClick();
		ListView rows = (ListView) list.findViewById(R.id.mListView);
		waitFor("chapter 1 cleared", () -> !((CheckBox) rows.getChildAt(2).findViewById(R.id.tag3)).isChecked());
		assertEquals("000111", boxes(list));
		// Row 5 is chapter 2's first section; only that box changes, which gives "000101".
		box(list, 5).performClick();
		later(100);
		assertEquals("000101", boxes(list));

		list.findViewById(R.id.mTitle_submit).performClick();
		// Submitting finishes the chooser and opens the download screen for the chosen sections.
		assertTrue(list.isFinishing());
		Activity down = next();
		assertTrue(down instanceof BooksDown);
		// Three rows are the title, the one chosen section and its state; the state is left
		// unchecked because it changes while the download runs.
		waitFor("one row", () -> rowTexts(down).size() == 3);
		assertEquals(Arrays.asList(title, "第2节"), rowTexts(down).subList(0, 2));
	}

	@Test
	public void sectionListLoadFailureRetries() throws Exception {
		// Kept so the server address can be restored before retrying.
		String base = server.base();
		MainActivity m = openMain();
		ListView books = rows(tab(m), R.id.mListView, 4);
		books.performItemClick(books.getChildAt(1), 1, 1);
		Activity info = next();
		// Nothing listens on port 1 of localhost, so loading the section list fails.
		System.setProperty("book.server", "http://localhost:1");
		info.findViewById(R.id.main_replay_share).performClick();
		Activity list = next();
		waitFor("retry view", () -> list.findViewById(R.id.no_internet_read).getVisibility() == View.VISIBLE);
		assertEquals("网络不给力，加载失败", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, list.findViewById(R.id.mListView).getVisibility());
		// Submitting before any sections have loaded only shows a toast and keeps the screen open.
		list.findViewById(R.id.mTitle_submit).performClick();
		assertEquals("正在读取数据，请稍后...", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());

		// With the server restored, tapping the retry view reloads, hides the failure view, and
		// brings back all six sections checked.
		System.setProperty("book.server", base);
		list.findViewById(R.id.no_internet_read).performClick();
		loaded(list);
		assertEquals(View.GONE, list.findViewById(R.id.no_internet).getVisibility());
		assertEquals("111111", boxes(list));
	}

	@Test
	public void downloadEverySectionToTheBookFolder() throws Exception {
		Activity list = downList();
		loaded(list);
		list.findViewById(R.id.mTitle_submit).performClick();
		Activity down = next();
		assertEquals(title, ((TextView) down.findViewById(R.id.mTitle_Text)).getText().toString());
		AlertDialog done = dialog("已全部下载完成");
		assertEquals("已全部下载完成\n\n请通过首页-离线缓存查看章节视频", shadowOf(done).getMessage().toString());
		// All four sections appear in list order, each name followed by its state.
		states(down, "第1节", "已下载", "第2节", "已下载", "第1节", "已下载", "第2节", "已下载");

		// Every saved file must equal the bundled sample video byte for byte.
		byte[] video = getClass().getResourceAsStream("/video/sample.flv").readAllBytes();
		File folder = Helper.createBooksDirectory(title);
		String[] names = folder.list();
		Arrays.sort(names);
		// Files are named chapter-section.flv; they are sorted because folder.list() gives no
		// order.
		assertEquals(Arrays.asList("1-1.flv", "1-2.flv", "2-1.flv", "2-2.flv"), Arrays.asList(names));
		for (String name : names)
			assertArrayEquals(video, Files.readAllBytes(new File(folder, name).toPath()));
		press(done, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(down.isFinishing());
	}

	@Test
	public void brokenDownloadsAreMarkedAndRemoved() throws Exception {
		Activity list = downList();
		loaded(list);
		// Every connection closes after 250 of 1000 bytes, so no section can finish.
		slowVideoHost(true);
		list.findViewById(R.id.mTitle_submit).performClick();
		Activity down = next();
		// The completion dialog still appears when every section has failed.
		dialog("已全部下载完成");
		states(down, "第1节", "下载失败", "第2节", "下载失败", "第1节", "下载失败", "第2节", "下载失败");
		// Failed partial files are not kept, so the book folder ends up empty.
		assertEquals(0, Helper.createBooksDirectory(title).list().length);
	}

	@Test
	public void stopAsksThenStopsTheRunningDownload() throws Exception {
		Activity list = downList();
		loaded(list);
		// Held connections stall the first section at 25% while the other three stay queued.
		slowVideoHost(false);
		list.findViewById(R.id.mTitle_submit).performClick();
		Activity down = next();
		states(down, "第1节", "已下载25%", "第2节", "等待下载", "第1节", "等待下载", "第2节", "等待下载");

		// Back only asks to confirm; the negative button keeps the download going and the screen
		// open.
		down.onBackPressed();
		press(dialog("确定要停止下载吗?"), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(down.isFinishing());
		down.findViewById(R.id.mTitle_submit).performClick();
		// Timed from the tap, so a stop that waited for the stalled read would break the 10-second
		// limit below.
		long tapped = System.currentTimeMillis();
		press(dialog("确定要停止下载吗?"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(down.isFinishing());
		assertTrue("the stalled transfer held up the screen", System.currentTimeMillis() - tapped < 10000);
		// After stopping, the first row keeps its last percentage, and only one connection was
		// ever made, so the queued sections never started.
		later(500);
		assertEquals("已下载25%", rowTexts(down).get(2));
		assertEquals(1, held.size());
	}

	@Test
	public void browseDownloadedBooksAndVideos() throws Exception {
		main = openMain();
		Activity empty = offline();
		// Before any download, the offline screen shows its empty text and hides the list.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.no_internet_text).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.mListView).getVisibility());

		downloadChapter1();
		// A file that is not a video, placed in the book folder; opening the book's video list
		// must delete it, as checked below.
		File stray = new File(Helper.createBooksDirectory(title), "notes.txt");
		assertTrue(stray.createNewFile());
		Activity off = offline();
		shown(off);
		assertEquals(Arrays.asList("图书列表", title), rowTexts(off));
		Activity videos = openBook(off);
		List<String> shown = rowTexts(videos);
		assertEquals(title, shown.get(0));
		// The two videos may come in either order, so they are sorted before the comparison.
		assertEquals(Arrays.asList("1-1.flv", "1-2.flv"), Arrays.asList(shown.get(1), shown.get(2)).stream().sorted().toList());
		assertEquals(3, shown.size());
		assertFalse(stray.exists());
		assertTrue(ShadowToast.showedToast("小提示：长按选中视频即可删除"));
	}

	@Test
	public void playDownloadedVideoFromTheLocalFile() throws Exception {
		downloadChapter1();
		Activity videos = openBook(offline());
		ListView list = shown(videos);
		String name = ((TextView) list.getChildAt(1).findViewById(R.id.tag1)).getText().toString();
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity play = next();
		assertTrue(play instanceof BooksPlay);
		File file = new File(Helper.createBooksDirectory(title), name);
		// The player gets the absolute path of the local file in the source_address extra.
		assertEquals(file.getAbsolutePath(), play.getIntent().getStringExtra("source_address"));

		// The system decodes the local file (here: 2 s long) once the surface exists.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 100));
		SurfaceView surface = (SurfaceView) play.findViewById(R.id.mSurfaceView);
		// The fake surface holder never calls back by itself, so surfaceCreated is called on each
		// registered callback to start playback.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(surface.getHolder());
		later(200);
		assertTrue(((TextView) play.findViewById(R.id.vedioTiemTextView)).getText().toString().endsWith("/00:02"));
		assertEquals(View.GONE, play.findViewById(R.id.mLoading).getVisibility());
		later(2000);
		// After the 2-second duration, the title shows the file name without .flv, followed by the
		// finished suffix.
		assertEquals(name.replace(".flv", "") + "-已播放完毕", ((TextView) play.findViewById(R.id.mTitle_Text)).getText().toString());
	}

	@Test
	public void deleteOneVideoThenTheWholeBook() throws Exception {
		downloadChapter1();
		Activity off = offline();
		Activity videos = openBook(off);
		ListView list = shown(videos);
		String name = ((TextView) list.getChildAt(1).findViewById(R.id.tag1)).getText().toString();
		// The long-click listener is called directly; idle then lets the confirmation dialog
		// appear.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		idle();
		press(dialog("你确定要删除选中的视频吗?"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		File folder = Helper.createBooksDirectory(title);
		assertFalse(new File(folder, name).exists());
		// Of chapter 1's two files, one is left.
		assertEquals(1, folder.list().length);
		waitFor("one video left", () -> rowTexts(videos).size() == 2);

		// The title bar button deletes the whole book once confirmed, and the folder itself goes
		// away.
		videos.findViewById(R.id.mTitle_submit).performClick();
		press(dialog("你确定要删除该图书全部视频吗?"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, videos.findViewById(R.id.no_internet_text).getVisibility());
		assertFalse(folder.exists());

		videos.finish();
		// Back on the book list, the deleted book is gone, so the list hides and the empty text
		// shows.
		returnTo(off);
		assertEquals(View.VISIBLE, off.findViewById(R.id.no_internet_text).getVisibility());
		assertEquals(View.GONE, off.findViewById(R.id.mListView).getVisibility());
	}

	@Test
	public void stoppingWhenNothingWasChosenLeaves() throws Exception {
		Activity list = downList();
		loaded(list);
		// Clearing both chapter boxes leaves no section chosen, so the download screen has nothing
		// to fetch and shows its completion dialog at once.
		box(list, 1).performClick();
		box(list, 4).performClick();
		list.findViewById(R.id.mTitle_submit).performClick();
		Activity down = next();
		// Cancelling the dialog has the effect of a first back press, so the next back reaches the
		// activity and asks whether to stop.
		dialog("已全部下载完成").cancel(); // back closes the dialog first
		down.onBackPressed();
		press(dialog("确定要停止下载吗?"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(down.isFinishing());
	}
}
