/*
 * Robolectric tests that drive the account screens with clicks and typed text. They check toasts,
 * stored preferences, started intents and the records on a fake server reached through the AppHost
 * statics. Asynchronous replies are awaited with waitFor and waitToast, while idle and later move
 * the main looper; that is why the SMS countdown timer is swapped for LooperTimer. The tests cover
 * SMS-code and password login, registration with an avatar, profile and avatar edits, logout, the
 * version check, feedback mail and menu items that need login.
 */
package com.taltatec.book;

import static com.taltatec.book.host.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltatec.book.chat.Chat;
import com.taltatec.book.common.CodeLogin;
import com.taltatec.book.common.Collection;
import com.taltatec.book.common.MySubscription;
import com.taltatec.book.common.Personal;
import com.taltatec.book.common.PushService;
import com.taltatec.book.common.Registered;
import com.taltatec.book.entity.CurrentState;
import com.taltatec.book.entity.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	// ---------------------------------------------------------------- jobs

	@Test
	public void smsCodeLoginCountsDownAndShowsTheUserInTheMenu() throws Exception {
		MainActivity main = openMain();
		assertEquals(View.GONE, main.findViewById(R.id.main_left_Login_ok).getVisibility());
		main.findViewById(R.id.main_left_Login).performClick();
		Activity code = next();
		assertTrue(code instanceof CodeLogin);
		Button send = (Button) code.findViewById(R.id.main_login_send_code);
		send.performClick();
		// An empty phone field is checked before the format, and neither check sends anything.
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		// Ten digits fail the format check.
		type(code, R.id.main_login_tel, "1380000117");
		send.performClick();
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.outbox().length());

		type(code, R.id.main_login_tel, "13800001170");
		send.performClick();
		// The swap must happen before the countdown is scheduled on the screen's Timer, otherwise
		// the countdown would run on the wall clock and later() could not move it.
		onLooperClock(code);
		assertEquals("正在发送", send.getText().toString());
		assertFalse(send.isEnabled());
		waitToast("验证码已发送");
		JSONObject sms = server.outbox().getJSONObject(0);
		assertEquals("13800001170", sms.getString("mobile"));
		// The sent text is exactly six digits, and its value is reused below as the correct code.
		assertTrue(sms.getString("text").matches("\\d{6}"));
		idle();
		// After idle the first tick has already run, so the label starts at 59. Thirty seconds
		// later it reads 59 - 30 = 29, and 29 s more reach zero, which restores the label and
		// enables the button.
		assertEquals("(59)重新发送", send.getText().toString());
		later(30000);
		assertEquals("(29)重新发送", send.getText().toString());
		assertFalse(send.isEnabled());
		later(29000);
		assertEquals("发送验证码", send.getText().toString());
		assertTrue(send.isEnabled());

		code.findViewById(R.id.main_login_btn).performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		// Chooses a code that cannot equal the sent one.
		type(code, R.id.main_login_code, sms.getString("text").equals("000000") ? "111111" : "000000");
		code.findViewById(R.id.main_login_btn).performClick();
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		type(code, R.id.main_login_code, sms.getString("text"));
		code.findViewById(R.id.main_login_btn).performClick();
		waitToast("登录成功，欢迎回来");
		assertTrue(code.isFinishing());
		// The logged-in user's id is stored under c_id, here user 1170.
		assertEquals("1170", prefs().getString("c_id", ""));
		// Logging in starts PushService.
		assertEquals(PushService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		returnTo(main);
		assertEquals(View.GONE, main.findViewById(R.id.main_left_Login).getVisibility());
		assertEquals("星河书友", text(main, R.id.main_left_Login_ok_name));
		// The avatar is fetched in the background, so its arrival is polled for rather than
		// asserted at once.
		waitFor("the avatar", () -> headShown(main, R.id.main_left_Login_ok_pic));
	}

	@Test
	public void passwordLoginChecksInputAndRejectsAWrongPassword() throws Exception {
		Activity login = openLogin(openMain());
		login.findViewById(R.id.main_login_btn).performClick();
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		type(login, R.id.main_login_tel, "13800001170");
		login.findViewById(R.id.main_login_btn).performClick();
		assertEquals("登录密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.main_login_pwd, "654321");
		login.findViewById(R.id.main_login_btn).performClick();
		waitToast("用户名或密码错误,请重新输入");
		// A rejected password leaves the screen open and stores no user id.
		assertFalse(login.isFinishing());
		assertEquals("", prefs().getString("c_id", ""));

		// 忘记密码 brings back the SMS-code login below
		login.findViewById(R.id.main_login_forget_password).performClick();
		Intent back = shadowOf(app()).getNextStartedActivity();
		assertEquals(CodeLogin.class.getName(), back.getComponent().getClassName());
		// Masking checks only the CLEAR_TOP bit, so other flags on the intent do not matter.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void leavingWhileTheCodeIsSent() throws Exception {
		MainActivity main = openMain();
		main.findViewById(R.id.main_left_Login).performClick();
		Activity code = next();
		type(code, R.id.main_login_tel, "13800001170");
		// The send click, the back press and the close all happen while serverLock() is held. The
		// toast awaited after release shows that the send result is still reported once the screen
		// is gone.
		synchronized (serverLock()) {
			code.findViewById(R.id.main_login_send_code).performClick();
			code.findViewById(R.id.mTitle_back).performClick();
			close(code);
		}
		waitToast("验证码已发送");
	}

	@Test
	public void registerWithAPickedAvatarThenLogInByPassword() throws Exception {
		MainActivity main = openMain();
		main.findViewById(R.id.main_left_Login).performClick();
		Activity code = next();
		code.findViewById(R.id.main_login_other).performClick();
		Activity login = next();
		login.findViewById(R.id.main_login_reg).performClick();
		Activity reg = next();
		assertTrue(reg instanceof Registered);
		type(reg, R.id.main_login_tel, "13700000001");
		type(reg, R.id.main_login_nickname, "新书友");
		type(reg, R.id.main_login_pwd, "12345");
		type(reg, R.id.main_login_email, "new@bookapp.example");
		reg.findViewById(R.id.main_login_btn).performClick();
		// Five characters break the six-character minimum named in the toast.
		assertEquals("登录密码为字母和数字，最短6个字符", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.main_login_pwd, "abc123");
		// A domain without a dot is rejected as an invalid address.
		type(reg, R.id.main_login_email, "new@bookapp");
		reg.findViewById(R.id.main_login_btn).performClick();
		assertEquals("请输入有效的邮箱地址", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.main_login_email, "new@bookapp.example");

		// the gallery hands back the cropped picture it was asked for
		reg.findViewById(R.id.main_login_pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.img_choose_type_photo).performClick();
		Intent pick = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
		// The 90x90 bitmap from picture() shows as 100 pixels wide, so the screen displays its own
		// rendering of the result, not the returned bitmap itself.
		assertEquals(100, ((BitmapDrawable) ((ImageView) reg.findViewById(R.id.main_login_pic)).getDrawable()).getBitmap().getWidth());
		// a cancelled camera crops nothing, and a cancelled gallery keeps the avatar
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each choice is answered with RESULT_CANCELED; the null next activity proves no crop
		// request followed.
		for (int id : new int[] { R.id.img_choose_type_camera, R.id.img_choose_type_photo }) {
			reg.findViewById(R.id.main_login_pic).performClick();
			ShadowDialog.getLatestDialog().findViewById(id).performClick();
			shadowOf(reg).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
			assertNull(shadowOf(app()).getNextStartedActivity());
		}

		reg.findViewById(R.id.main_login_btn).performClick();
		// Registration is answered asynchronously, so the dialog is polled for.
		waitFor("the success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(texts(done.getWindow().getDecorView()).contains("注册成功，请返回登录"));
		// The negative button of the success dialog closes the Registered screen.
		done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(reg.isFinishing());
		// The new account got id 1205, and its uploaded avatar name begins with h, the id and an
		// underscore.
		JSONObject user = server.user(1205);
		assertEquals("13700000001", user.getString("c_mobile"));
		assertEquals("新书友", user.getString("c_userid"));
		assertTrue(user.getString("pic_small").startsWith("h1205_"));

		login.findViewById(R.id.main_login_reg).performClick();
		reg = next();
		type(reg, R.id.main_login_tel, "13800001170");
		type(reg, R.id.main_login_nickname, "重名");
		type(reg, R.id.main_login_pwd, "abc123");
		type(reg, R.id.main_login_email, "dup@bookapp.example");
		reg.findViewById(R.id.main_login_btn).performClick();
		// Registering a phone that already belongs to user 1170 is refused.
		waitToast("该手机号码已注册");

		// The Login screen is still open below the Registered screens, so it can be filled in
		// directly.
		type(login, R.id.main_login_tel, "13700000001");
		type(login, R.id.main_login_pwd, "abc123");
		login.findViewById(R.id.main_login_btn).performClick();
		waitToast("登录成功，欢迎回来");
		assertTrue(login.isFinishing());
		assertEquals("1205", prefs().getString("c_id", ""));
		// as the system does: Login's result goes to CodeLogin, which opened it for one
		shadowOf(code).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
		// CodeLogin finishes once it gets Login's result.
		assertTrue(code.isFinishing());
		returnTo(main);
		assertEquals(View.GONE, main.findViewById(R.id.main_left_Login).getVisibility());
		assertEquals("新书友", text(main, R.id.main_left_Login_ok_name));
		waitFor("the registered avatar", () -> headShown(main, R.id.main_left_Login_ok_pic));
	}

	@Test
	public void editProfileSavesNicknameAndSex() throws Exception {
		MainActivity main = openMain();
		login(main, "13800001170");
		Activity me = openPersonal(main);
		// The profile screen shows the user's nickname, sex and phone.
		assertTrue(texts(me).containsAll(Arrays.asList("星河书友", "男", "13800001170")));
		me.findViewById(R.id.tag4).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("男", "女", "取消"), texts(sheet.getWindow().getDecorView()));
		// tag9 is the 女 entry of the sheet.
		sheet.findViewById(R.id.tag9).performClick();
		assertEquals("女", text(me, R.id.tag6));
		type(me, R.id.tag3, "星河书友阅读达人们");
		// Nine typed characters come back as the first seven, so the field caps nicknames at
		// seven.
		assertEquals("星河书友阅读达", text(me, R.id.tag3));
		me.findViewById(R.id.mTitle_submit).performClick();
		waitToast("资料信息已保存");
		assertEquals("星河书友阅读达", prefs().getString("c_userid", ""));
		assertEquals("女", prefs().getString("c_sex", ""));
		assertEquals("星河书友阅读达", server.user(1170).getString("c_userid"));
		assertEquals("女", server.user(1170).getString("c_sex"));

		me.finish();
		returnTo(main);
		assertEquals("星河书友阅读达", text(main, R.id.main_left_Login_ok_name));
		// The new nickname also appears in the list served from Helper.getWenti_lb, so the rename
		// reached other server data.
		assertTrue(Helper.httpGet(Helper.getWenti_lb()).contains("\"C_userid\":\"星河书友阅读达\""));
	}

	@Test
	public void changeAvatarByCameraOrGalleryUploadsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = openMain();
		login(main, "13800001170");
		Activity me = openPersonal(main);

		// a cancelled camera crops nothing
		me.findViewById(R.id.tag1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.img_choose_type_camera).performClick();
		shadowOf(me).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(app()).getNextStartedActivity());

		// camera, then crop
		me.findViewById(R.id.tag1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.img_choose_type_camera).performClick();
		Intent camera = shadowOf(app()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A successful capture arrives with null data, yet a crop is still started.
		shadowOf(me).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(me).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
		waitToast("头像已更新");
		String head = server.user(1170).getString("pic_small");
		assertTrue(head.startsWith("h1170_"));
		// The preference keeps Helper.getHead of the server's file name, not the bare name.
		assertEquals(Helper.getHead(head), prefs().getString("pic_small", ""));
		waitFor("the new avatar", () -> headShown(me, R.id.tag2));

		// gallery: the media store names the picked file, then crop
		File picked = new File(app().getCacheDir(), "picked.png");
		// A real PNG on disk lets the crop request point at an existing file.
		try (FileOutputStream out = new FileOutputStream(picked)) {
			picture().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		gallery(picked.getPath());
		me.findViewById(R.id.tag1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.img_choose_type_photo).performClick();
		Intent pick = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(me).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		crop = shadowOf(app()).getNextStartedActivity();
		// The media-store URI is turned into the file's own URI before it is handed to the crop.
		assertEquals(Uri.fromFile(picked), crop.getData());
		// the square is written to a file of the app's, not over the picked picture
		assertEquals(Helper.getCacheDirectory(), new File(((Uri) crop.getParcelableExtra("output")).getPath()).getParentFile());
		shadowOf(me).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
		// The toast text is the same for both uploads, so the change of pic_small is what marks
		// the second one as done.
		waitFor("the gallery upload", () -> !Helper.getHead(head).equals(prefs().getString("pic_small", "")));
		String second = server.user(1170).getString("pic_small");
		assertEquals(Helper.getHead(second), prefs().getString("pic_small", ""));
		assertEquals("头像已更新", ShadowToast.getTextOfLatestToast());

		me.finish();
		returnTo(main);
		// CurrentState follows the newest avatar as well as the preferences.
		assertEquals(Helper.getHead(second), CurrentState.getC_UserPicSmll());
		waitFor("the menu avatar", () -> headShown(main, R.id.main_left_Login_ok_pic));

		offline();
		openPersonal(main).findViewById(R.id.tag1).performClick();
		// Offline, the tap is refused at once, so the toast is checked without waiting.
		assertEquals("无网络连接,无法上传头像", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutAsksFirstThenClearsTheUser() throws Exception {
		MainActivity main = openMain();
		login(main, "13800001170");
		Activity me = openPersonal(main);
		me.findViewById(R.id.tag5).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(texts(ask.getWindow().getDecorView()).contains("确定要退出登录吗?"));
		// tag11 cancels: the dialog closes and the user stays logged in.
		ask.findViewById(R.id.tag11).performClick();
		assertFalse(ask.isShowing());
		assertEquals("1170", prefs().getString("c_id", ""));

		me.findViewById(R.id.tag5).performClick();
		// tag12 confirms the logout.
		ShadowDialog.getLatestDialog().findViewById(R.id.tag12).performClick();
		assertEquals("您已退出登录", ShadowToast.getTextOfLatestToast());
		assertTrue(me.isFinishing());
		// Both the id and the nickname keys are removed, not emptied.
		assertFalse(prefs().contains("c_id"));
		assertFalse(prefs().contains("c_userid"));
		// Logout stops the PushService that login started.
		assertEquals(PushService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		returnTo(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_left_Login).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.main_left_Login_ok).getVisibility());

		// a phone the server does not know yet becomes a new user
		login(main, "13700000002");
		// The new user's default nickname ends in the phone's last four digits, and the account
		// takes id 1205, the same id the registration test's new account got.
		assertEquals("书友0002", text(main, R.id.main_left_Login_ok_name));
		assertEquals("13700000002", server.user(1205).getString("c_mobile"));
	}

	@Test
	public void versionCheckComparesWithTheServer() throws Exception {
		MainActivity main = openMain();
		main.findViewById(R.id.main_left_Version).performClick();
		// The first check finds a newer version and offers a download.
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("发现新版本，是否下载更新?"));
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Accepting opens Helper.getUpdateAppUrl in a viewer.
		assertEquals(Helper.getUpdateAppUrl(), view.getDataString());

		// With an installed version name of 1.1, the server has nothing newer.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.1";
		main.findViewById(R.id.main_left_Version).performClick();
		waitToast("目前是最新版本，感谢您的支持");

		offline();
		main.findViewById(R.id.main_left_Version).performClick();
		// The offline check is refused synchronously.
		assertEquals("网络不可用,无法检查更新", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackOpensAnEmail() throws Exception {
		MainActivity main = openMain();
		main.findViewById(R.id.main_left_Opinion).performClick();
		// Feedback starts an email intent with a fixed subject and body.
		Intent mail = shadowOf(app()).getNextStartedActivity();
		assertEquals("mailto:feedback@bookapp.example", mail.getDataString());
		assertEquals("意见反馈", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("自定义内容", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gatedMenuItemsNeedLogin() throws Exception {
		MainActivity main = openMain();
		int[] items = { R.id.main_left_wdsc, R.id.main_left_wdpy, R.id.main_left_wddy };
		for (int id : items) {
			main.findViewById(id).performClick();
			// Logged out, each gated entry starts CodeLogin instead of its screen.
			assertEquals(CodeLogin.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		}
		login(main, "13800001170");
		// items and screens are parallel arrays: the i-th menu entry must open the i-th screen.
		Class<?>[] screens = { Collection.class, Chat.class, MySubscription.class };
		for (int i = 0; i < items.length; i++) {
			main.findViewById(items[i]).performClick();
			Activity screen = next();
			assertEquals(screens[i], screen.getClass());
			// Each screen is finished and main resumed before the next click.
			screen.finish();
			returnTo(main);
		}
	}

	// ---------------------------------------------------------------- helpers

	/** java.util.Timer runs on the wall clock; this one runs its tasks on the main looper, so later(ms) moves it on. */
	private static class LooperTimer extends Timer {
		private final Handler handler = new Handler(Looper.getMainLooper());
		private boolean cancelled;

		LooperTimer() {
			// The base Timer's thread is a daemon and gets no tasks here, since schedule is
			// overridden.
			super(true);
		}

		@Override
		public void schedule(TimerTask task, long delay, long period) {
			handler.postDelayed(new Runnable() {
				public void run() {
					if (!cancelled) {
						task.run();
						// Rescheduling after each run gives fixed-delay repeats measured on the
						// looper clock.
						handler.postDelayed(this, period);
					}
				}
			}, delay);
		}

		@Override
		public void cancel() {
			// Posted runnables stay in the handler, so the flag is what stops them at their next
			// turn.
			cancelled = true;
			super.cancel();
		}
	}

	/** Puts the screen's countdown timer (made but not yet scheduled) on the app's clock. */
	private static void onLooperClock(Activity a) throws Exception {
		// getDeclaredField looks only at the activity's own class, so the Timer field must be
		// declared there under this exact name.
		Field f = a.getClass().getDeclaredField("mTimer");
		f.setAccessible(true);
		((Timer) f.get(a)).cancel();
		f.set(a, new LooperTimer());
	}

	private static Activity openLogin(MainActivity main) throws Exception {
		main.findViewById(R.id.main_left_Login).performClick();
		// From CodeLogin, main_login_other opens the password login screen.
		next().findViewById(R.id.main_login_other).performClick();
		return next();
	}

	private static Activity openPersonal(MainActivity main) throws Exception {
		main.findViewById(R.id.main_left_Login_ok).performClick();
		Activity me = next();
		assertTrue(me instanceof Personal);
		return me;
	}

	private static SharedPreferences prefs() {
		return Helper.getSharedPreferences(app());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The cropped picture a camera or gallery hands back. */
	private static Bitmap picture() {
		// A blank 90x90 ARGB bitmap; its size differs from the 100-pixel avatar that headShown
		// looks for.
		return Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888);
	}

	/** An avatar downloaded from the server shows as the round 100x100 picture. */
	private static boolean headShown(Activity a, int id) {
		Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
		// The width check tells a shown server avatar apart from any other drawable.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 100;
	}

	private static void offline() {
		// With no active network info, NetUtils.isConnected reports false.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}
}
