/*
 * Drives the app's first screens under Robolectric against the stub server: the four-page guide on
 * first launch, the book list on the main screen, the type picker in the title bar, the drag of
 * the content panel, and the separate type screen. Each test starts activities through launch,
 * start or next, runs the main looper with idle or waitFor, and reads what is on screen with
 * texts. The second launch in the first test and the reopened main screen in the second check what
 * the app kept from the earlier steps.
 */
package com.taltatec.book;

import static com.taltatec.book.host.AppHost.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatec.book.common.ReplaceTypes;
import com.taltatec.sbw.utils.SPUtils;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void firstLaunchShowsGuideThenBooksFromServer() throws Exception {
		Activity home = launch();
		assertTrue(home instanceof Home);
		ViewPager pager = (ViewPager) home.findViewById(R.id.vp);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		idle();
		pager.getChildAt(0).performClick();
		MainActivity main = (MainActivity) next();
		assertTrue(home.isFinishing());

		ListView books = rows(tab(main), R.id.mListView, 4);
		assertTrue(texts(books).contains("西游记绘本"));
		waitFor("launch image hidden", () -> main.findViewById(R.id.launchimage).getVisibility() == View.GONE);
		assertEquals("全部图书", ((TextView) main.findViewById(R.id.mTitle_Text)).getText().toString());

		// Once the guide has been gone through, a new launch finishes the launcher screen at once
		// and starts MainActivity directly.
		Activity again = launch();
		assertTrue(again.isFinishing());
		assertTrue(next() instanceof MainActivity);
	}

	@Test
	public void typePickerSavesTypeAndReloadsBooks() throws Exception {
		MainActivity main = openMain();
		rows(tab(main), R.id.mListView, 4);
		main.findViewById(R.id.main_title_type).performClick();
		ListView types = rows(main, R.id.main_type_listview, 5);
		waitFor("type rows drawn", () -> types.getChildCount() >= 3);
		assertEquals("全部图书", texts(types.getChildAt(0)).get(0));
		// Row 0 is 全部图书, so row 2 is the second real type; the position and id are both passed as
		// 2.
		types.performItemClick(types.getChildAt(2), 2, 2);
		idle();
		assertEquals("历史", ((TextView) main.findViewById(R.id.mTitle_Text)).getText().toString());
		ListView books = (ListView) tab(main).findViewById(R.id.mListView);
		waitFor("history books", () -> texts(books).contains("明朝那些事"));
		assertFalse(texts(books).contains("西游记绘本"));

		// A fresh main screen shows the same title, so the chosen type outlives the activity that
		// chose it.
		MainActivity reopened = openMain();
		assertEquals("历史", ((TextView) reopened.findViewById(R.id.mTitle_Text)).getText().toString());
	}

	@Test
	public void contentPanelFollowsFingerDraggedFromLeftEdge() throws Exception {
		MainActivity main = openMain();
		rows(tab(main), R.id.mListView, 4);
		View button = main.findViewById(R.id.main_title_left_btn);
		FrameLayout.LayoutParams content = (FrameLayout.LayoutParams) main.findViewById(R.id.layout_right).getLayoutParams();
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Six moves, at x 15, 25 and on up to 65, each stamped x ms after the down at x 5.
		for (int x = 15; x <= 65; x += 10)
			button.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 5, 0));
		assertEquals(60, content.leftMargin); // the finger moved 60 px
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 65, 5, 0));
		// After the finger lifts, the panel's left margin goes back from 60 to 0 over the
		// following looper frames.
		waitFor("panel back", () -> content.leftMargin == 0);
	}

	@Test
	public void typeScreenListsTypesAndSavesChoice() throws Exception {
		Activity types = start(new Intent(app(), ReplaceTypes.class));
		ListView list = rows(types, R.id.mListView, 4);
		waitFor("type rows drawn", () -> list.getChildCount() >= 2);
		assertEquals("历史", texts(list.getChildAt(1)).get(0));
		list.performItemClick(list.getChildAt(1), 1, 0);
		// Picking a type ends the screen with result code 11, and the type's name is saved under
		// currTypeName.
		assertEquals(11, shadowOf(types).getResultCode());
		assertEquals("历史", SPUtils.get(app(), "currTypeName", ""));
	}
}
