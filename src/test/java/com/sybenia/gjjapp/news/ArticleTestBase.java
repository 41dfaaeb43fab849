package com.sybenia.gjjapp.news;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sybenia.gjjapp.AppTestBase;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshListView;

/** Helpers for the article screens' tests: list rows. */
public abstract class ArticleTestBase extends AppTestBase {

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
}
