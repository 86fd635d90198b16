/*
 * Gives a list pull-to-refresh by moving a header whose top margin is its only position.
 * onInterceptTouchEvent takes a downward drag away from the list only when the list is at its top.
 * onTouchEvent then moves the header and switches status between PULL and RELEASE. Letting go in
 * RELEASE starts the refresh, and the listener must later call finishRefreshing to return to DONE.
 * The last refresh time is kept in the shared preferences under a key built from the id given with
 * the listener.
 */
package com.taltatec.book.extend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatec.book.R;
import com.taltatec.book.entity.Helper;

/**
 * Vertical layout that wraps a list (id mListView) with a pull-down header (layout
 * drop_to_refresh). When the list is at its top, dragging down past the header's height and
 * releasing shows "refreshing" and calls the listener's onRefresh() on a new thread;
 * finishRefreshing() hides the header again on the main thread.
 */
public class RefreshableView extends LinearLayout {

	public interface PullToRefreshListener {
		void onRefresh();
	}

	private static final int STATUS_PULL = 0;
	private static final int STATUS_RELEASE = 1;
	private static final int STATUS_REFRESHING = 2;
	private static final int STATUS_DONE = 3;
	private static final long MINUTE = 60 * 1000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final View header;
	private final View arrow, progressBar;
	private final TextView description, updatedAt;
	private final LinearLayout.LayoutParams headerParams;
	private final int touchSlop;
	/**
	 * Negative header height; used as a top margin, it puts the header just above the view's top
	 * edge.
	 */
	private int hideHeaderHeight;
	private int status = STATUS_DONE;
	private float yDown;
	private PullToRefreshListener mListener;
	private int mId;
	private AbsListView listView;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = LayoutInflater.from(context).inflate(R.layout.drop_to_refresh, null);
		arrow = header.findViewById(R.id.arrow);
		progressBar = header.findViewById(R.id.progress_bar);
		description = (TextView) header.findViewById(R.id.description);
		updatedAt = (TextView) header.findViewById(R.id.updated_at);
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		hideHeaderHeight = -header.getMeasuredHeight();
		headerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerParams.topMargin = hideHeaderHeight;
		addView(header, 0, headerParams);
		// Moves shorter than this are left to the list as taps or small scrolls.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * id names this list's "last updated" time in the preferences, so each screen keeps its own.
	 */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
		mId = id;
		updateHeader();
	}

	/**
	 * Ends a refresh: records the time when one was running and hides the header. Safe from any
	 * thread and when no refresh is running.
	 */
	public void finishRefreshing() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Any other thread, such as the refresh thread, hands the call to the main looper.
			mHandler.post(this::finishRefreshing);
			return;
		}
		// Only a real refresh records a time; a pull let go too early also ends here and leaves
		// the stored time unchanged.
		if (status == STATUS_REFRESHING)
			prefs().edit().putLong(key(), System.currentTimeMillis()).commit();
		status = STATUS_DONE;
		setHeaderTop(hideHeaderHeight);
		updateHeader();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			yDown = ev.getRawY();
		else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE)
			return status != STATUS_REFRESHING && ev.getRawY() - yDown > touchSlop && isListAtTop();
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While refreshing, touches that reach this view are consumed without moving the header.
		if (status == STATUS_REFRESHING)
			return true;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			yDown = ev.getRawY();
			return isListAtTop();
		case MotionEvent.ACTION_MOVE:
			float distance = ev.getRawY() - yDown;
			if (distance <= 0) {
				setHeaderTop(hideHeaderHeight);
				return true;
			}
			// Half the finger's travel, so the header follows a little behind it.
			setHeaderTop((int) (distance / 2) + hideHeaderHeight);
			// With a 120-pixel header, a 300-pixel drag gives 150 - 120 = 30 > 0, which means
			// RELEASE; the drag must exceed twice the header height.
			int next = headerParams.topMargin > 0 ? STATUS_RELEASE : STATUS_PULL;
			if (next != status) {
				status = next;
				updateHeader();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (status == STATUS_RELEASE)
				startRefreshing();
			else if (status == STATUS_PULL)
				finishRefreshing();
			return true;
		default:
			return true;
		}
	}

	/** Shows the refreshing header and runs the listener on a new thread. */
	private void startRefreshing() {
		status = STATUS_REFRESHING;
		setHeaderTop(0);
		updateHeader();
		// The listener is read once, so a later setOnRefreshListener does not change the running
		// refresh.
		final PullToRefreshListener listener = mListener;
		if (listener == null) {
			finishRefreshing();
			return;
		}
		// Nothing here ends the refresh; status stays REFRESHING and the header stays shown until
		// the listener calls finishRefreshing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				listener.onRefresh();
			}
		}).start();
	}

	private boolean isListAtTop() {
		// The list is looked up lazily by id, since children inflated from a layout are added
		// after this constructor runs.
		if (listView == null) {
			View v = findViewById(R.id.mListView);
			if (v instanceof AbsListView)
				listView = (AbsListView) v;
		}
		if (listView == null || listView.getChildCount() == 0)
			return true;
		// An empty list counts as at top; otherwise the first item must be showing and not
		// scrolled above the top padding.
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	private void setHeaderTop(int top) {
		// Caps the margin at the header height, so the header moves down by at most its own
		// height.
		headerParams.topMargin = Math.min(top, -hideHeaderHeight);
		header.setLayoutParams(headerParams);
	}

	private void updateHeader() {
		if (description != null)
			description.setText(status == STATUS_RELEASE ? "释放立即刷新"
					: status == STATUS_REFRESHING ? "正在刷新…" : "下拉可以刷新");
		if (arrow != null) {
			arrow.setVisibility(status == STATUS_REFRESHING ? View.GONE : View.VISIBLE);
			arrow.setRotation(status == STATUS_RELEASE ? 180f : 0f);
		}
		if (progressBar != null)
			progressBar.setVisibility(status == STATUS_REFRESHING ? View.VISIBLE : View.GONE);
		if (updatedAt != null)
			updatedAt.setText(lastUpdatedText());
	}

	private String lastUpdatedText() {
		long last = prefs().getLong(key(), -1);
		if (last < 0)
			return "暂未更新过";
		// For example, 2.5 hours passed is 9,000,000 ms, and 9,000,000 / HOUR truncates to 2; a
		// negative gap means the clock went back.
		long passed = System.currentTimeMillis() - last;
		if (passed < 0)
			return "时间有问题";
		if (passed < MINUTE)
			return "刚刚更新";
		if (passed < HOUR)
			return "上次更新于" + passed / MINUTE + "分钟前";
		if (passed < DAY)
			return "上次更新于" + passed / HOUR + "小时前";
		return "上次更新于" + passed / DAY + "天前";
	}

	private String key() {
		return "updated_at" + mId;
	}

	private SharedPreferences prefs() {
		return Helper.getSharedPreferences(getContext());
	}
}
