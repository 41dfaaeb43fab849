/*
 * Drives the laws screen under Robolectric against the test server: two tabs in a pager, each with
 * its own pull-to-refresh list that loads its channel from the server. open builds the activity
 * and waits for the first tab's loading view to go away, and the helpers read row counts, tab
 * label colors and the cursor's animated offset. The tests switch tabs by click and by swipe. They
 * add articles to the server's data and pull each list to reload it or load a further page. They
 * also point the app at a dead address to see the failure dialog.
 */
package com.sybenia.gjjapp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybenia.common.base.FinalValues;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.laws.activity.Laws;
import com.sybenia.gjjapp.news.activity.NewsInfo;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshListView;

public class LawsTest extends ArticleTestBase {
	/**
	 * Channel ids keyed into the server's channels data; appending an article id to one of these
	 * arrays makes it appear in that tab's list.
	 */
	private static final String HOME = "297edff84dad35ca014de6da9c916111";
	private static final String REPAIR = "297edff84dad35ca014de6db6f78619e";

	private Laws open() {
		Laws laws = Robolectric.buildActivity(Laws.class).setup().get();
		waitUntil(() -> laws.homeLoading.getVisibility() == View.GONE);
		return laws;
	}

	/**
	 * A tab never shown has no adapter yet, so it counts as zero rows.
	 */
	private static int rows(PullToRefreshListView list) {
		return list.getRefreshableView().getAdapter() == null ? 0 : list.getRefreshableView().getCount();
	}

	/** Where the cursor bar stands now (its animation's x translation). */
	private static float cursorX(Laws laws) {
		// The cursor is moved by an animation on it rather than by layout, so its place is read
		// from that animation's transform at the current animation time; with no animation yet it
		// sits at 0.
		Animation animation = ((ImageView) laws.findViewById(R.id.cursor)).getAnimation();
		if (animation == null) {
			return 0;
		}
		Transformation t = new Transformation();
		animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
		float[] values = new float[9];
		t.getMatrix().getValues(values);
		// MTRANS_X is the x translation among the nine values of the 3x3 matrix.
		return values[Matrix.MTRANS_X];
	}

	/** A second of display frames: the pager's smooth scroll runs as the window is drawn. */
	private static void frames(Laws laws) {
		View root = laws.getWindow().getDecorView();
		// Each draw pass onto this window-sized bitmap advances the pager's scroll.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// 60 frames of 16 ms each add up to 960 ms of looper time.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(canvas);
		}
	}

	private static int tabColor(Laws laws, int tab) {
		// Each tab is a LinearLayout whose first child is its label.
		return ((TextView) ((LinearLayout) laws.findViewById(tab)).getChildAt(0)).getCurrentTextColor();
	}

	@Test
	public void tabsLoadWhenFirstShownAndMoveCursor() {
		Laws laws = open();
		assertEquals("政策法规", ((TextView) laws.findViewById(R.id.titlename)).getText().toString());
		assertEquals(3, rows(laws.homeList));
		assertEquals("1", row(laws.homeList, 0, R.id.laws_tv_num));
		assertEquals("住房公积金管理条例", row(laws.homeList, 0, R.id.laws_tv_mingcheng));
		// The shown tab's label takes the highlight color; the other tab's label is opaque black.
		assertEquals(0xFF2A78E4, tabColor(laws, R.id.id_tab_home));
		// the second tab is not asked for until it is shown
		assertTrue(laws.repairPageLoadFirst);
		assertEquals(0, rows(laws.repairList));

		laws.findViewById(R.id.id_tab_repair).performClick();
		frames(laws);
		// The second list is fetched only once the pager has settled on it, hence the frames
		// before the wait.
		waitUntil(() -> laws.repairLoading.getVisibility() == View.GONE);
		assertEquals(1, laws.mViewPager.getCurrentItem());
		assertEquals(2, rows(laws.repairList));
		assertEquals("解读：缴存比例调整的有关问题", row(laws.repairList, 0, R.id.laws_tv_mingcheng));
		assertEquals(0xFF2A78E4, tabColor(laws, R.id.id_tab_repair));
		assertEquals(0xFF000000, tabColor(laws, R.id.id_tab_home));
		float half = laws.mViewPager.getWidth() / 2f;
		// The test takes each tab as half the pager's width: for a 320-pixel pager, half is 160
		// and the cutoff 80, so an x above 80 is under the second tab and below it under the
		// first.
		assertTrue("cursor under the second tab: " + cursorX(laws), cursorX(laws) > half / 2);

		// swipe back to the first tab: the cursor follows, the loaded list is not asked for again
		drag(laws.mViewPager, 40, 100, 40, 0);
		frames(laws);
		waitUntil(() -> laws.mViewPager.getCurrentItem() == 0);
		assertEquals(0xFF2A78E4, tabColor(laws, R.id.id_tab_home));
		assertTrue("cursor under the first tab: " + cursorX(laws), cursorX(laws) < half / 2);
		// Still three rows: swiping back neither reloaded nor duplicated the first list.
		assertEquals(3, rows(laws.homeList));

		// Tapping the second row must start the article screen with that row's article id as the
		// "id" extra.
		tapRow(laws.homeList, 1);
		Intent next = shadowOf(laws).getNextStartedActivity();
		assertEquals(NewsInfo.class.getName(), next.getComponent().getClassName());
		assertEquals("2102", next.getStringExtra("id"));
	}

	@Test
	public void eachListReloadsAndLoadsMore() throws Exception {
		Laws laws = open();
		// pull up past the end: "已经没有数据", the page stays 1
		pull(laws.homeList, false);
		waitForToast("已经没有数据");
		assertEquals(1, laws.home_nowPage);
		assertEquals(3, rows(laws.homeList));

		// a new article in the channel shows after a pull down
		server.data.getJSONObject("articles").put("2104", new JSONObject().put("title", "住房公积金缴存管理办法")
				.put("articleDate", "2026-08-01").put("content", "<p>办法</p>"));
		// The new article must be both in the articles map and in the channel's id list for the
		// server to list it.
		server.data.getJSONObject("channels").getJSONArray(HOME).put("2104");
		pull(laws.homeList, true);
		// Pull down reloads page 1, which now includes the fourth article, numbered 4.
		waitUntil(() -> rows(laws.homeList) == 4);
		assertEquals("4", row(laws.homeList, 3, R.id.laws_tv_num));

		// Selecting the page in code, with no frames drawn, is still enough to start the second
		// tab's first load.
		laws.mViewPager.setCurrentItem(1);
		waitUntil(() -> rows(laws.repairList) == 2);
		// Nine more ids bring the channel to eleven articles, one more than the ten rows the later
		// reload expects on page 1.
		for (int i = 0; i < 9; i++) {
			String id = "23" + i;
			server.data.getJSONObject("articles").put(id, new JSONObject().put("title", "解读" + i)
					.put("articleDate", "2026-07-01").put("content", "<p>解读</p>"));
			server.data.getJSONObject("channels").getJSONArray(REPAIR).put(id);
		}
		pull(laws.repairList, false);
		// Page 2 holds only the eleventh article, appended after the two rows already shown, so it
		// becomes row 3 and is numbered on from them.
		waitUntil(() -> rows(laws.repairList) == 3);
		assertEquals(2, laws.repair_nowPage);
		assertEquals("3", row(laws.repairList, 2, R.id.laws_tv_num));
		assertEquals("解读8", row(laws.repairList, 2, R.id.laws_tv_mingcheng));
		pull(laws.repairList, true);
		// Reloading returns to page 1 and replaces the list with its first ten articles.
		waitUntil(() -> rows(laws.repairList) == 10);
		assertEquals(1, laws.repair_nowPage);
	}

	@Test
	public void unreachableServerShowsFailure() throws Exception {
		// Pointing the service address at an unreachable host makes the first load fail.
		FinalValues.SERVICE_TESTURL = deadUrl();
		Laws laws = open();
		waitForDialog("服务器连接失败");
		assertEquals(View.VISIBLE, laws.homeList.getVisibility());
		// After the failure the list stays visible and the first-load flag is still set.
		assertTrue(laws.homePageLoadFirst);
	}
}
