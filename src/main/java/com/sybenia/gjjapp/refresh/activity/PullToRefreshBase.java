/*
 * A vertical LinearLayout holding a header, a content view supplied by the subclass, and a footer.
 * It takes over a vertical drag when the mode allows that direction and the subclass reports the
 * content is at its top or bottom edge. Dragging past the threshold and releasing sets refreshing,
 * shows the progress label and calls the listener. Until onRefreshComplete runs, touches are not
 * intercepted and no new pull starts.
 */
package com.sybenia.gjjapp.refresh.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybenia.gjjapp.R;

/**
 * 下拉刷新、上拉加载的容器: 顶部下拉为刷新类型1, 底部上拉为刷新类型2 (与 mode 属性的取值相同)
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * Bit flags that mode is tested against, so a mode of 3 enables both directions.
	 */
	public static final int MODE_PULL_DOWN_TO_REFRESH = 0x1;
	public static final int MODE_PULL_UP_TO_REFRESH = 0x2;
	/**
	 * The finger distance is divided by this, so the finger must travel twice the threshold.
	 */
	private static final float FRICTION = 2.0f;

	protected T refreshableView;
	private int mode;
	/**
	 * Stays 1 until the first refresh happens.
	 */
	private int refreshType = MODE_PULL_DOWN_TO_REFRESH;
	/**
	 * Direction of the current drag; set only when a drag is intercepted.
	 */
	private int pullDirection;
	private boolean refreshing;
	private boolean beingDragged;
	private float initialY;
	private int touchSlop;
	private int threshold;
	private View header;
	private View footer;
	private OnRefreshListener onRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		mode = a.getInteger(R.styleable.PullToRefresh_mode, MODE_PULL_DOWN_TO_REFRESH);
		a.recycle();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60dp in pixels: at density 3 that is 180px, so the finger must move 360px.
		threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		// Header and footer are separate copies of the same layout.
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		footer = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
		refreshableView = createRefreshableView(context);
		addView(header);
		// Zero height with weight 1 lets the content fill whatever space the header and footer
		// leave.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footer);
	}

	/**
	 * Called from the superclass constructor before subclass field initializers run, so it must
	 * not rely on subclass fields.
	 */
	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/**
	 * 最近一次刷新的方向: 1 下拉, 2 上拉
	 */
	public int getRefreshType() {
		return refreshType;
	}

	/**
	 * The owner must call this after a refresh; otherwise no further pull is accepted.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, the content view gets every touch.
		if (refreshing) {
			return false;
		}
		switch (event.getAction()) {
		// A new gesture records its start point and clears any earlier drag.
		case MotionEvent.ACTION_DOWN:
			initialY = event.getY();
			beingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - initialY;
			// Only moves beyond the touch slop count; with mode 1 an upward drag is never taken.
			if (Math.abs(dy) > touchSlop) {
				if (dy > 0 && (mode & MODE_PULL_DOWN_TO_REFRESH) != 0 && isReadyForPullDown()) {
					pullDirection = MODE_PULL_DOWN_TO_REFRESH;
					beingDragged = true;
				} else if (dy < 0 && (mode & MODE_PULL_UP_TO_REFRESH) != 0 && isReadyForPullUp()) {
					pullDirection = MODE_PULL_UP_TO_REFRESH;
					beingDragged = true;
				}
			}
			break;
		default:
			break;
		}
		// Returning true sends the rest of the gesture to onTouchEvent.
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshing || !beingDragged) {
			return false;
		}
		View label = pullDirection == MODE_PULL_DOWN_TO_REFRESH ? header : footer;
		// Measured from the DOWN position over the whole gesture, divided by FRICTION.
		boolean past = Math.abs(event.getY() - initialY) / FRICTION >= threshold;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			label.setVisibility(VISIBLE);
			label.findViewById(R.id.pull_to_refresh_progress).setVisibility(GONE);
			((TextView) label.findViewById(R.id.pull_to_refresh_text)).setText(pullDirection == MODE_PULL_DOWN_TO_REFRESH
					? (past ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_down_label)
					: (past ? R.string.pull_to_refresh_uprelease_label : R.string.pull_to_refresh_pull_up_label));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			beingDragged = false;
			// CANCEL never starts a refresh, even when past the threshold.
			if (past && event.getAction() == MotionEvent.ACTION_UP) {
				refreshing = true;
				// Recorded so the listener can ask getRefreshType which edge was pulled.
				refreshType = pullDirection;
				label.findViewById(R.id.pull_to_refresh_progress).setVisibility(VISIBLE);
				((TextView) label.findViewById(R.id.pull_to_refresh_text)).setText(R.string.pull_to_refresh_refreshing_label);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else {
				// Released short of the threshold, the label is simply hidden.
				label.setVisibility(GONE);
			}
			return true;
		default:
			// Other actions are consumed while a drag is in progress.
			return true;
		}
	}
}
