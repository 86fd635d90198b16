/*
 * The start (not app code, not a test of it): runs the app under Robolectric, its host here,
 * against the stub server, as a person would see it. Run with the README's start command.
 * Prints what each screen shows and saves screenshots under target/.
 */
package com.taltatec.book.host;

import static com.taltatec.book.host.AppHost.*;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.taltatec.book.MainActivity;
import com.taltatec.book.R;
import com.taltatec.book.host.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		StubServer server = startServer();
		try {
			Activity home = launch();
			show("首次启动: " + home.getClass().getSimpleName(), home);
			screenshot(home, "home");
			ViewPager pager = (ViewPager) home.findViewById(R.id.vp);
			for (int i = 1; i < 4; i++) {
				pager.setCurrentItem(i);
				idle();
				System.out.println("  引导页 " + (i + 1) + "/4");
			}
			pager.getChildAt(pager.getChildCount() - 1).performClick();
			Activity main = next();
			show("点击最后一页后: " + main.getClass().getSimpleName(), main);
			View launchImage = main.findViewById(R.id.launchimage);
			waitFor("launch image hidden", () -> launchImage.getVisibility() == View.GONE);
			ListView books = (ListView) ((ActivityGroup) main).getCurrentActivity().findViewById(R.id.mListView);
			waitFor("books from the server", () -> books.getAdapter() != null && books.getAdapter().getCount() > 2);
			show("三秒后, 图书列表", main);
			screenshot(main, "main");

			View menuButton = main.findViewById(R.id.main_title_left_btn);
			View content = main.findViewById(R.id.layout_right);
			tap(menuButton);
			waitFor("menu open", () -> MainActivity.mSlidMenuIsOpen);
			System.out.println("== 左侧菜单打开, 内容左边距 " + ((FrameLayout.LayoutParams) content.getLayoutParams()).leftMargin);
			show("左侧菜单", main.findViewById(R.id.layout_left));
			screenshot(main, "main_menu");
			tap(menuButton);
			waitFor("menu closed", () -> !MainActivity.mSlidMenuIsOpen);
			System.out.println("== 左侧菜单关闭, 内容左边距 " + ((FrameLayout.LayoutParams) content.getLayoutParams()).leftMargin);

			main.findViewById(R.id.main_title_type).performClick();
			ListView types = (ListView) main.findViewById(R.id.main_type_listview);
			waitFor("type list", () -> types.getAdapter() != null && types.getAdapter().getCount() > 1);
			show("分类列表", types);
			screenshot(main, "main_types");
			main.findViewById(R.id.main_title_type).performClick();
			idle();

			Activity again = launch();
			System.out.println("== 再次启动: " + again.getClass().getSimpleName() + (again.isFinishing() ? " (已结束)" : ""));
			show("再次启动后: " + next().getClass().getSimpleName(), null);
		} finally {
			server.stop();
		}
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
	}

	private static void show(String title, Object screen) {
		System.out.println("== " + title);
		if (screen instanceof Activity) {
			System.out.println("   " + texts((Activity) screen));
		} else if (screen instanceof View) {
			System.out.println("   " + texts((View) screen));
		}
	}
}
