/*
 * Tests the notice list screen: its numbered rows, paging by pull up and reloading by pull down, a
 * version reply that is not JSON, and an unreachable server. A further test runs the menu key's
 * dialog and the back key on the list, laws and article screens alike. open waits for the first
 * page to load, and rows counts the list view's entries.
 */
package com.sybenia.gjjapp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sybenia.common.base.FinalValues;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.index.activity.MainTabActivity;
import com.sybenia.gjjapp.laws.activity.Laws;
import com.sybenia.gjjapp.news.activity.News;
import com.sybenia.gjjapp.news.activity.NewsInfo;

public class NewsTest extends ArticleTestBase {

	private News open() {
		News news = Robolectric.buildActivity(News.class).setup().get();
		waitUntil(() -> news.loading.getVisibility() == View.GONE);
		return news;
	}

	private static int rows(News news) {
		return news.mPullRefreshListView.getRefreshableView().getCount();
	}

	@Test
	public void listIsNumberedAndRowOpensArticle() {
		News news = open();
		assertEquals("通知通告", ((TextView) news.findViewById(R.id.titlename)).getText().toString());
		assertEquals(View.VISIBLE, news.mPullRefreshListView.getVisibility());
		assertEquals(10, rows(news));
		assertEquals("1", row(news.mPullRefreshListView, 0, R.id.news_tv_num));
		assertEquals("关于调整住房公积金缴存比例的通告", row(news.mPullRefreshListView, 0, R.id.news_tv_mingcheng));
		// Rows are numbered from 1 in list order, so the tenth row reads "10".
		assertEquals("10", row(news.mPullRefreshListView, 9, R.id.news_tv_num));

		tapRow(news.mPullRefreshListView, 2);
		Intent next = shadowOf(news).getNextStartedActivity();
		assertEquals(NewsInfo.class.getName(), next.getComponent().getClassName());
		// Tapping the third row starts the article screen with that row's article id.
		assertEquals("5103", next.getStringExtra("id"));
	}

	@Test
	public void pullUpAppendsNextPageAndPullDownReloads() {
		News news = open();
		pull(news.mPullRefreshListView, false);
		// Page 2 adds a single row, numbered 11, after the first page's ten.
		waitUntil(() -> rows(news) == 11);
		assertEquals(2, news.nowPage);
		assertEquals("11", row(news.mPullRefreshListView, 10, R.id.news_tv_num));
		assertEquals("住房公积金服务热线更换号码的通告", row(news.mPullRefreshListView, 10, R.id.news_tv_mingcheng));

		// page 3 is empty: the page number steps back, the rows stay
		pull(news.mPullRefreshListView, false);
		waitForToast("已经没有数据");
		assertEquals(2, news.nowPage);
		assertEquals(11, rows(news));

		pull(news.mPullRefreshListView, true);
		// Pull down drops the appended row and reloads page 1.
		waitUntil(() -> rows(news) == 10);
		assertEquals(1, news.nowPage);
		assertEquals("1", row(news.mPullRefreshListView, 0, R.id.news_tv_num));
	}

	@Test
	public void versionReplyThatIsNotJsonShowsFailure() {
		News news = open();
		// The handler replaces the version endpoint's reply with an HTML body, which the app must
		// treat as a connection failure.
		server.on("WebApplyClient/getVersion", request -> "<html>登录</html>".getBytes("UTF-8"));
		// Opening the options menu shows the app's own menu dialog, whose check-update entry sends
		// the version request.
		news.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.checkupdateview).performClick();
		waitForDialog("服务器连接失败");
	}

	@Test
	public void unreachableServerShowsFailure() throws Exception {
		FinalValues.SERVICE_TESTURL = deadUrl();
		News news = open();
		waitForDialog("服务器连接失败");
		assertEquals(View.VISIBLE, news.mPullRefreshListView.getVisibility());
		// After the failure, the list view stays shown but empty.
		assertEquals(0, rows(news));
	}

	@Test
	public void backAndMenuKeys() {
		// Each screen is built with no extras, and the same key sequence runs on all three.
		for (Class<? extends Activity> screen : java.util.Arrays.asList(News.class, Laws.class, NewsInfo.class)) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			View window = activity.getWindow().getDecorView();
			// Both DOWN and UP are sent, as a real key press does.
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
			Dialog menu = ShadowDialog.getLatestDialog();
			assertTrue(screen.getSimpleName(), menu.isShowing());
			// The clean-cache entry is checked by prefix only: its label followed by an opening
			// parenthesis.
			assertTrue(((TextView) menu.findViewById(R.id.cleancache)).getText().toString().startsWith("清理缓存("));
			menu.findViewById(R.id.cancelview).performClick();
			assertTrue(!menu.isShowing());

			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(activity.isFinishing());
			Intent next = shadowOf(activity).getNextStartedActivity();
			// Back from the two list screens returns to the main tab screen; the article screen
			// only finishes.
			if (screen == NewsInfo.class) {
				assertEquals(null, next);
			} else {
				assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
			}
		}
	}
}
