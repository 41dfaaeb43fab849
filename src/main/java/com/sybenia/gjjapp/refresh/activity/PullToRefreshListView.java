/*
 * Supplies a plain ListView as the refreshable child of PullToRefreshBase and decides when a pull
 * may start. A pull down needs the first row at the top and fully shown, and a pull up needs the
 * last row's bottom within the list.
 */
package com.sybenia.gjjapp.refresh.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的列表
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView listView = new ListView(context);
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListAdapter adapter = refreshableView.getAdapter();
		// With no adapter or no rows, both pulls are allowed.
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		View first = refreshableView.getChildAt(0);
		// getChildAt(0) is the first visible child, null before layout; a top of 0 or more means
		// no part of it is scrolled off.
		return refreshableView.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= 0;
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListAdapter adapter = refreshableView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		View last = refreshableView.getChildAt(refreshableView.getChildCount() - 1);
		return refreshableView.getLastVisiblePosition() == refreshableView.getCount() - 1 && last != null
				&& last.getBottom() <= refreshableView.getHeight();
	}
}
