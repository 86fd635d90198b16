/*
 * Tests the works pages under Robolectric against the stub server: the list on tab 3 of the main
 * screen, publishing a work with a photo from the camera or the gallery, a work's detail with
 * replies, collecting and sharing, loading more replies, and the user detail screen with
 * following. Tests reach the server both through the app's screens and directly through api, to
 * add data first or to check afterwards what the app saved there. Steps that need a user log in
 * through login before them. The private helpers at the end pick a photo source in the dialog,
 * take the latest intent started for a result, write a small PNG and list a user's friends.
 */
package com.taltatec.book;

import static com.taltatec.book.QuestionsTest.*;
import static com.taltatec.book.host.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatec.book.common.UserDetail;
import com.taltatec.book.tabhost4.WorksInfo;
import com.taltatec.book.tabhost4.WorksPush;
import com.taltatec.sbw.utils.HttpUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Issue 5, 晒作品 and 用户信息: works list, publishing with a photo, work detail, user detail and follow. */
public class WorksTest extends AppTestBase {

	@Test
	public void worksListShowsPictureWhenUploaded() throws Exception {
		MainActivity main = openMain();
		ListView list = shown(openTab(main, 3), 2);
		ListAdapter works = data(list);
		View first = works.getView(0, null, list), second = works.getView(1, null, list);
		assertEquals(List.of("星河书友", "2015-04-05 10:00", "今天读完了边城。"), texts(first));
		// The first work has no uploaded picture, so its picture view tag5 is gone; the second
		// work has one, so it is shown.
		assertEquals(View.GONE, first.findViewById(R.id.tag5).getVisibility());
		assertEquals(List.of("小红", "2015-04-05 09:00", "读完小王子画的插画。"), texts(second));
		assertEquals(View.VISIBLE, second.findViewById(R.id.tag5).getVisibility());
		// A tap on the footer row beside its text opens nothing.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		// getNextStartedActivity gives null here only if the footer tap started nothing.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void publishAWorkWithAPhoto() throws Exception {
		MainActivity main = openMain();
		ListView list = shown(openTab(main, 3), 2);
		main.findViewById(R.id.main_title_rigth_btn).performClick();
		// Without a login the title button only shows this toast and opens no screen.
		waitToast("您还没有登录,无法发布作品");

		login(main, "13800001171");
		main.findViewById(R.id.main_title_rigth_btn).performClick();
		Activity push = next();
		assertTrue(push instanceof WorksPush);
		push.findViewById(R.id.mTitle_submit).performClick();
		// The submit is refused while the text is empty, before any picture has been chosen.
		assertEquals("内容不能为空!", ShadowToast.getTextOfLatestToast());

		// Leaving the camera or the gallery without a picture chooses none and is no error.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choosePhoto(push, R.id.img_choose_type_camera);
		Intent left = askedFor(push, MediaStore.ACTION_IMAGE_CAPTURE);
		// The toast count is taken before the two cancelled results, so a toast shown while
		// handling either of them would change it.
		int toasts = ShadowToast.shownToastCount();
		shadowOf(push).receiveResult(left, Activity.RESULT_CANCELED, null);
		choosePhoto(push, R.id.img_choose_type_photo);
		shadowOf(push).receiveResult(askedFor(push, Intent.ACTION_PICK), Activity.RESULT_CANCELED, null);
		assertEquals(toasts, ShadowToast.shownToastCount());
		// tag2 stays visible while no picture is chosen; the steps below show tag4 taking its
		// place once one is.
		assertEquals(View.VISIBLE, push.findViewById(R.id.tag2).getVisibility());

		// The camera writes the photo to the file it was given on the memory card.
		choosePhoto(push, R.id.img_choose_type_camera);
		Intent camera = askedFor(push, MediaStore.ACTION_IMAGE_CAPTURE);
		// The app passes the camera a file Uri in EXTRA_OUTPUT; writing a PNG at that path does
		// what the camera would do before answering RESULT_OK.
		writePng(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(push).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, push.findViewById(R.id.tag4).getVisibility());
		assertEquals(View.GONE, push.findViewById(R.id.tag2).getVisibility());
		// tag5 drops the chosen picture, so tag4 hides and tag2 shows again.
		push.findViewById(R.id.tag5).performClick();
		assertEquals(View.GONE, push.findViewById(R.id.tag4).getVisibility());
		assertEquals(View.VISIBLE, push.findViewById(R.id.tag2).getVisibility());

		// The gallery answers with a media Uri that the media provider resolves to the file.
		File picked = new File(app().getCacheDir(), "picked.png");
		writePng(picked);
		gallery(picked.getAbsolutePath());
		choosePhoto(push, R.id.img_choose_type_photo);
		Intent pick = askedFor(push, Intent.ACTION_PICK);
		shadowOf(push).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		assertEquals(View.VISIBLE, push.findViewById(R.id.tag4).getVisibility());

		((EditText) push.findViewById(R.id.tag1)).setText("我的读书笔记");
		push.findViewById(R.id.mTitle_submit).performClick();
		// The upload runs off the main thread, so the test waits for the toast instead of checking
		// at once.
		waitToast("发布成功");
		assertTrue(push.isFinishing());
		// The publish screen has finished; bringing the main screen back to the front is followed
		// by waiting until the list holds three works.
		returnTo(main);
		loaded(list, 3);
		// The new work comes first and carries the name of the user logged in above, 小红.
		assertEquals(List.of("小红", "我的读书笔记"), List.of(rowTexts(list).get(0).get(0), rowTexts(list).get(0).get(2)));
		assertEquals(View.VISIBLE, data(list).getView(0, null, list).findViewById(R.id.tag5).getVisibility());
		// pic_small_zp must be "0," followed by a file name; the name after those two characters
		// is then fetched from /upload/works/ to prove the server stored a non-empty file.
		String zp = api("Zuopin_lb").getJSONArray("items").getJSONObject(0).getString("pic_small_zp");
		assertTrue(zp, zp.matches("0,[^,]+"));
		assertTrue(HttpUtils.doGet(server.base() + "/upload/works/" + zp.substring(2)).length() > 0);
	}

	@Test
	public void workDetailRepliesCollectsAndSharesThePicture() throws Exception {
		MainActivity main = openMain();
		login(main, "13800001170");
		ListView list = shown(openTab(main, 3), 2);
		// Row 1 is 小红's work, which starts with one reply.
		Activity info = tapRow(list, 1);
		assertTrue(info instanceof WorksInfo);
		ListView replies = shown(info, 1);
		View header = replies.getChildAt(0);
		assertTrue(texts(header).containsAll(List.of("小红", "读完小王子画的插画。")));
		assertEquals(View.VISIBLE, header.findViewById(R.id.tag5).getVisibility());
		// Replies are numbered by floor in order, so the single starting reply is 第1楼.
		assertEquals(List.of("星河书友", "第1楼", "画得真好！"), rowTexts(replies).get(0).subList(0, 3));

		reply(info, "配色很棒", 2);
		// The reply just sent becomes the second row and 第2楼.
		assertEquals(List.of("星河书友", "第2楼", "配色很棒"), rowTexts(replies).get(1).subList(0, 3));

		info.findViewById(R.id.main_replay_collection).performClick();
		waitToast("收藏成功");
		// Collecting leaves the soft keyboard hidden.
		assertFalse(shadowOf((InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		// The collections of user 1170 are read back from the server, and the first one must point
		// at work 1.
		assertEquals("1", api("CollectionInfo?offset=0&view=v_sc_szp_lb&c_id=1170").getJSONArray("items")
				.getJSONObject(0).getString("szp_id"));
		info.findViewById(R.id.main_replay_share).performClick();
		Intent send = shared();
		String picture = server.base() + "/upload/works/w1.png";
		// Sharing carries the picture's full URL both as imageUrl and after a newline in the
		// shared text.
		assertEquals(picture, send.getStringExtra("imageUrl"));
		assertEquals("读完小王子画的插画。\n" + picture, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void workRepliesAskedForTwiceWhileAPageLoadsComeOnce() throws Exception {
		// Ten more replies to work 1 make 11 with the one it starts with, so the first page shows
		// 10 and one is left for the next page.
		for (int i = 0; i < 10; i++)
			api("Zuopin_hf", "szp_id=1&c_id=1170&neirong=r" + i);
		Activity info = tapRow(shown(openTab(openMain(), 3), 2), 1);
		ListView replies = shown(info, 10);
		// Scrolling to the last row is what lets an idle scroll state ask for the next page.
		replies.setSelection(replies.getCount() - 1);
		later(100);
		// Both idle events are sent while serverLock() is held; the list must still end with 11
		// rows, not 12 with the extra reply added twice.
		synchronized (serverLock()) {
			for (int i = 0; i < 2; i++)
				((AbsListView.OnScrollListener) info).onScrollStateChanged(replies, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
		loaded(replies, 11);
		// Waiting for the app's workers before the last count makes sure no second page answer is
		// still on its way.
		workersDone();
		assertEquals(11, data(replies).getCount());
	}

	// ---- 用户详情与关注 ----

	@Test
	public void userDetailFollowsAndUnfollows() throws Exception {
		MainActivity main = openMain();
		ListView list = shown(openTab(main, 3), 2);
		// tag1 on a row opens the author's user detail, which asks for a login first.
		data(list).getView(1, null, list).findViewById(R.id.tag1).performClick();
		waitToast("请登录后查看用户信息");

		login(main, "13800001170");
		data(list).getView(1, null, list).findViewById(R.id.tag1).performClick();
		Activity detail = next();
		assertTrue(detail instanceof UserDetail);
		ListView works = shown(detail, 1);
		TextView follow = (TextView) detail.findViewById(R.id.tag4);
		waitFor("profile", () -> "小红".equals(((TextView) detail.findViewById(R.id.tag2)).getText().toString()));
		assertEquals("女", ((TextView) detail.findViewById(R.id.tag3)).getText().toString());
		// User 1170 already follows 小红 at the start, so the button first reads 取消关注.
		assertEquals("取消关注", follow.getText().toString());
		assertEquals(View.VISIBLE, follow.getVisibility());
		assertEquals(List.of("小红", "2015-04-05 09:00", "读完小王子画的插画。"), rowTexts(works).get(0));

		follow.performClick();
		// Unfollowing asks for confirmation in a dialog; following again below goes straight to
		// its toast.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitToast("已取消关注");
		assertEquals("关注Ta", follow.getText().toString());
		assertFalse(friendsOf(1170).contains("1171"));

		follow.performClick();
		waitToast("关注成功，你可以在我的朋友中给Ta发送消息啦!");
		assertEquals("取消关注", follow.getText().toString());
		assertTrue(friendsOf(1170).contains("1171"));

		// Opening a work from the profile's list leads to the same work detail screen as the works
		// tab.
		works.performItemClick(works.getAdapter().getView(1, null, works), 1, 0);
		Activity work = next();
		assertTrue(work instanceof WorksInfo);
		assertTrue(texts(work).contains("读完小王子画的插画。"));

		// Row 0 is the logged-in user's own work, so this opens that user's own profile, where the
		// follow button is gone.
		data(list).getView(0, null, list).findViewById(R.id.tag1).performClick();
		Activity own = next();
		shown(own, 1);
		waitFor("own profile", () -> "星河书友".equals(((TextView) own.findViewById(R.id.tag2)).getText().toString()));
		assertEquals(View.GONE, own.findViewById(R.id.tag4).getVisibility());
	}

	// ---- helpers ----

	private static void choosePhoto(Activity push, int button) {
		// tag2 opens the photo source dialog, and the chosen button is clicked in the latest
		// dialog.
		push.findViewById(R.id.tag2).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/** The latest activity started for a result (they come newest first), which must be for this action. */
	private static Intent askedFor(Activity a, String action) {
		Intent last = null;
		// Draining the whole queue keeps earlier requests out of later calls; only the first one
		// read, the newest, is kept.
		for (org.robolectric.shadows.ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null;)
			if (last == null)
				last = r.intent;
		assertEquals(action, last.getAction());
		return last;
	}

	private static void writePng(File file) throws Exception {
		file.getParentFile().mkdirs();
		// A 64 by 48 RGB image with one red pixel gives the app a real PNG it can decode.
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		img.setRGB(3, 3, 0xFF0000);
		ImageIO.write(img, "png", file);
	}

	private static List<String> friendsOf(int cId) throws Exception {
		List<String> out = new ArrayList<String>();
		// Keeps each haoyou_id as text, so checks compare against strings such as "1171".
		JSONArray items = api("Haoyou_lb?c_id=" + cId).getJSONArray("items");
		for (int i = 0; i < items.length(); i++)
			out.add(items.getJSONObject(i).getString("haoyou_id"));
		return out;
	}
}
