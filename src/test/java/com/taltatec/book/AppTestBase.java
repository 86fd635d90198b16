/*
 * Gives every Robolectric test a fresh stub server and puts the app's static state back to
 * cold-start values before each test. After each test it closes the screens, stops the server and
 * waits for the app's worker threads to end. The helpers drive the app as a user would: open the
 * launcher, log in with the SMS code read from the stub server's outbox, wait for list rows or
 * toasts, and fake the media gallery. Most of them block through waitFor, so they must run on the
 * test thread.
 */
package com.taltatec.book;

import static com.taltatec.book.host.AppHost.*;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.host.server.StubServer;
import com.taltatec.sbw.utils.SPUtils;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each test gets a fresh stub server and the app's process-wide state as at a cold start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServer server;
	/**
	 * Snapshot of live threads taken at setup; workersDone waits only for threads that are not in
	 * it.
	 */
	private Set<Thread> threadsBefore;

	@Before
	public void setUpApp() throws Exception {
		// Taken first, before the server starts, so the server's own threads count as "before" and
		// are never waited on.
		threadsBefore = Thread.getAllStackTraces().keySet();
		server = com.taltatec.book.host.AppHost.startServer();
		// CurrentState and MainActivity keep static fields that outlive an activity, so a value
		// left by one test would reach the next; each is set back to its launch value here.
		CurrentState.setC_Id(null);
		CurrentState.setWhetherLogin(false);
		CurrentState.setMainActivity(false);
		CurrentState.setValue(null, null, "");
		CurrentState.setR_Id(null);
		CurrentState.setR_Title(null);
		CurrentState.setR_Video_Id("0");
		CurrentState.setBookRefresh(true);
		CurrentState.setStudentsRefresh(true);
		CurrentState.setExpertsRefresh(true);
		CurrentState.setWorksRefresh(true);
		CurrentState.setFriendRefresh(true);
		MainActivity.mSlidMenuIsOpen = false;
	}

	/**
	 * Takes the screens down and stops the server, then lets the app's worker threads of this test end and hand their results
	 * to the main looper while the app is still there, so none of it spills into the next test.
	 */
	@After
	public void stopServer() throws InterruptedException {
		closeAll();
		server.stop();
		workersDone();
		idle();
	}

	/** Lets the app's worker threads end and hand their results to the main looper. */
	protected void workersDone() throws InterruptedException {
		// Polls for at most 5 s and then returns without failing, so a worker that hangs delays
		// teardown but does not break it.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> !threadsBefore.contains(t) && !t.isDaemon() && t.getName().startsWith("Thread-"))) {
			// later(20) runs between polls so results a worker posts can be handled, letting a
			// worker that waits on the main thread finish.
			later(20);
			Thread.sleep(20);
		}
	}

	/** While a test holds this lock, the stub server answers nothing. */
	protected Object serverLock() throws Exception {
		// Reads the private field "store" by reflection; renaming it in StubServer makes this
		// throw NoSuchFieldException.
		Field store = StubServer.class.getDeclaredField("store");
		store.setAccessible(true);
		return store.get(server);
	}

	/** Opens the app as a returning user does: the launcher passes straight to MainActivity. */
	protected MainActivity openMain() throws Exception {
		// Stores 1 under "_is_firsh_app" before launch, so the launcher goes straight to
		// MainActivity.
		SPUtils.put(app(), "_is_firsh_app", 1);
		launch();
		return (MainActivity) next();
	}

	/**
	 * Logs in as a person does: the left menu's 登录 opens CodeLogin, the code sent by SMS (read from
	 * the stub gateway's outbox) is typed in, and MainActivity comes back to the front.
	 */
	protected void login(MainActivity main, String mobile) throws Exception {
		main.findViewById(R.id.main_left_Login).performClick();
		Activity code = next();
		((EditText) code.findViewById(R.id.main_login_tel)).setText(mobile);
		// The outbox length is taken before sending, so the code read below is the new message at
		// index sent and not one left by an earlier login.
		int sent = server.outbox().length();
		code.findViewById(R.id.main_login_send_code).performClick();
		// optJSONObject(sent) is read only once the outbox has grown past sent.
		waitFor("the SMS code", () -> server.outbox().length() > sent);
		((EditText) code.findViewById(R.id.main_login_code)).setText(server.outbox().optJSONObject(sent).optString("text"));
		waitToast("验证码已发送");
		// CodeLogin ignores 登录 while its send button still reads 正在发送 (until the countdown's first tick)
		android.widget.TextView send = (android.widget.TextView) code.findViewById(R.id.main_login_send_code);
		waitFor("the countdown", () -> !"正在发送".equals(send.getText().toString()));
		code.findViewById(R.id.main_login_btn).performClick();
		// Waits until CodeLogin finishes, which is the sign that the login call returned.
		waitFor("login", code::isFinishing);
		returnTo(main);
	}

	/** The activity of MainActivity's current tab. */
	protected static Activity tab(Activity host) {
		// Only valid while the host is an ActivityGroup; the cast fails for any other activity.
		return ((ActivityGroup) host).getCurrentActivity();
	}

	/** Waits until the list holds at least n rows (headers and footers included). */
	protected static ListView rows(Activity a, int id, int n) throws InterruptedException {
		ListView list = (ListView) a.findViewById(id);
		// Example: rows(books, id, 12) returns once a header, ten books and a footer are there; a
		// null adapter counts as not ready.
		waitFor(n + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() >= n);
		return list;
	}

	protected static void waitToast(String text) throws InterruptedException {
		// Compares only the most recent toast, so a toast that is replaced by another before a
		// poll is never seen.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The gallery answers with a picture of the media store: this file, as its _data column. */
	protected static void gallery(String path) {
		// The path lives in a static field, so the last call to gallery wins for every query until
		// it is called again.
		Gallery.path = path;
		// Registering under MediaStore.AUTHORITY sends any media-store query in the test to
		// Gallery.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the uri, projection, selection and order: every query yields a single row
			// with the given path in the _data column.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
