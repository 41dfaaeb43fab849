package com.sybenia.gjjapp.news;

import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sybenia.gjjapp.AppTestBase;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshListView;

/** Helpers for the article screens' tests: touch gestures, list rows and an address nothing answers. */
public abstract class ArticleTestBase extends AppTestBase {

	/** Pulls the list down from its top (down) or up from its bottom, by touch events on the PullToRefreshListView. */
	protected static void pull(PullToRefreshListView list, boolean down) {
		ListView view = list.getRefreshableView();
		view.setSelection(down ? 0 : view.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		float from = down ? 10 : list.getHeight() - 10;
		drag(list, list.getWidth() / 2f, from, 0, down ? 40 : -40);
	}

	/** DOWN at (x, y), six MOVEs of (dx, dy) each, then UP. */
	protected static void drag(View view, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 6; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i, y + dy * i, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, x + dx * 6, y + dy * 6, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of a TextView in the list's row at position. */
	protected static String row(PullToRefreshListView list, int position, int textId) {
		ListView view = list.getRefreshableView();
		View row = view.getAdapter().getView(position, null, view);
		return ((TextView) row.findViewById(textId)).getText().toString();
	}

	/** Taps the list's row at position as a user would. */
	protected static void tapRow(PullToRefreshListView list, int position) {
		ListView view = list.getRefreshableView();
		view.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		View row = view.getChildAt(position - view.getFirstVisiblePosition());
		view.performItemClick(row, position, position);
	}

	/** An address where nothing listens. */
	protected static String deadUrl() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return "http://127.0.0.1:" + port + "/";
	}
}
