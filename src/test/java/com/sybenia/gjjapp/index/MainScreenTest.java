/*
 * Exercises WelcomeActivity and MainTabActivity against the test server's JSON data. The welcome
 * screen checks the network and gets a session. It then compares the server's android version with
 * the installed versionName and either offers the apk download or starts the main screen; failures
 * end in dialogs. The main screen lists channel 1's articles in a pull-to-refresh list and opens
 * articles, bottom menus and an options dialog. Tests change server.data or device state before
 * starting a screen, because each start reads them then.
 */
package com.sybenia.gjjapp.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sybenia.gjjapp.AppTestBase;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.index.activity.MainTabActivity;
import com.sybenia.gjjapp.index.activity.WelcomeActivity;
import com.sybenia.gjjapp.news.activity.NewsInfo;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshListView;
import com.sybenia.gjjapp.userinfo.activity.UserCenter;

public class MainScreenTest extends AppTestBase {

	private WelcomeActivity startWelcome() {
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	/**
	 * Waits until the loading view is no longer visible, so the list holds the server's articles
	 * before tests read it.
	 */
	private MainTabActivity startMain() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		waitUntil(() -> main.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
		return main;
	}

	/**
	 * mainlist is a PullToRefreshListView; its rows live in the ListView it wraps.
	 */
	private static ListView list(Activity main) {
		return ((PullToRefreshListView) main.findViewById(R.id.mainlist)).getRefreshableView();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A normal start ends by starting MainTabActivity, toasting the up-to-date message, finishing,
	 * and holding a non-empty session id.
	 */
	@Test
	public void startGetsSessionChecksVersionAndOpensMainScreen() {
		WelcomeActivity welcome = startWelcome();
		// peek leaves the intent in place for the get on the next line.
		waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertEquals(MainTabActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertEquals("已经是最新版本", latestToast());
		assertTrue(welcome.isFinishing());
		assertTrue(app().getSessionId().length() > 0);
	}

	/**
	 * With no active network, the dialog appears at once and accepting it opens the wireless
	 * settings.
	 */
	@Test
	public void startWithoutNetworkOffersTheSettings() {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		WelcomeActivity welcome = startWelcome();
		assertEquals("网络连接没有打开，请问需要打开网络连接吗?", dialogText());
		pressDialog(R.id.button2);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());
	}

	/**
	 * Three failures in turn. With the server stopped, the dialog's button2 finishes the screen.
	 * With no android version, the check fails with 版本获取失败. With a newer version 1.1 but storage
	 * removed, the download is refused with 找不到SD卡.
	 */
	@Test
	public void startFailures() throws Exception {
		server.stop();
		WelcomeActivity welcome = startWelcome();
		waitForDialog("服务器连接失败");
		pressDialog(R.id.button2);
		assertTrue(welcome.isFinishing());

		startServer();
		server.data.getJSONObject("versions").remove("android");
		startWelcome();
		waitForDialog("版本获取失败");

		server.data.getJSONObject("versions").put("android", new org.json.JSONObject().put("version", "1.1").put("name", "gjjapp.apk"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		startWelcome();
		waitForDialog("找不到SD卡");
	}

	/**
	 * Accepting a newer version shows the 正在更新 progress dialog and saves the apk to
	 * download/gjjapp.apk on external storage. It then starts an ACTION_VIEW install with the
	 * package-archive MIME type and finishes.
	 */
	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.data.getJSONObject("versions").getJSONObject("android").put("version", "1.1");
		WelcomeActivity welcome = startWelcome();
		waitForDialog("发现新版本是否下载");
		pressDialog(R.id.button2);
		AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("正在更新", shadowOf(progress).getTitle().toString());
		waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		Intent install = shadowOf(welcome).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Environment.getExternalStorageDirectory(), "download/gjjapp.apk");
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		// The served apk must be 2048 bytes: 256 times the 8 characters of "apk 1.1\n".
		assertEquals(256 * "apk 1.1\n".length(), apk.length());
		assertTrue(welcome.isFinishing());
	}

	/**
	 * With 1.9 installed, server version 1.10 must count as newer because 10 is compared with 9 as
	 * numbers; a text comparison would rank "1.10" below "1.9".
	 */
	@Test
	public void versionsAreComparedByTheirNumbers() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.9";
		server.data.getJSONObject("versions").getJSONObject("android").put("version", "1.10");
		startWelcome();
		waitForDialog("发现新版本是否下载");
	}

	/**
	 * Declining the update with button1 still continues to MainTabActivity.
	 */
	@Test
	public void declinedUpdateGoesOnToTheMainScreen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.data.getJSONObject("versions").getJSONObject("android").put("version", "1.1");
		WelcomeActivity welcome = startWelcome();
		waitForDialog("发现新版本是否下载");
		pressDialog(R.id.button1);
		waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertEquals(MainTabActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The first of ten rows uses the large firstbig layout with its image, and the others use the
	 * distorder layout. Rows 1 and 7 show main_right1 and row 3 hides its summary. Clicking row 1
	 * opens NewsInfo for id "102".
	 */
	@Test
	public void mainListShowsTheLatestArticlesAndOpensOne() {
		MainTabActivity main = startMain();
		ListView list = list(main);
		assertEquals(10, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("关于调整住房公积金缴存基数的通知", text(first, R.id.firstbig_tv_mingcheng));
		assertNotNull(first.findViewById(R.id.firstbig_imgV_right));
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("住房公积金贷款业务办理指南", text(second, R.id.distorder_tv_mingcheng));
		assertEquals("住房公积金贷款业务办理指南，详见正文。", text(second, R.id.distorder_tv_yonghu));
		assertEquals(R.drawable.main_right1, shadowOf(second.findViewById(R.id.distorder_imgV_right).getBackground()).getCreatedFromResId());
		View seventh = list.getAdapter().getView(7, null, list);
		assertEquals(R.drawable.main_right1, shadowOf(seventh.findViewById(R.id.distorder_imgV_right).getBackground()).getCreatedFromResId());
		View fourth = list.getAdapter().getView(3, null, list);
		assertEquals(View.GONE, fourth.findViewById(R.id.distorder_tv_yonghu).getVisibility());

		list.performItemClick(second, 1, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsInfo.class.getName(), open.getComponent().getClassName());
		assertEquals("102", open.getStringExtra("id"));
	}

	/**
	 * Puts article 120 first in channel 1 and pulls, so the first row must become 新通知; an empty
	 * channel then gives the 已经没有数据 toast.
	 */
	@Test
	public void pullingDownReloadsAndAnEmptyPageSaysSo() throws Exception {
		MainTabActivity main = startMain();
		server.data.getJSONObject("articles").put("120", new org.json.JSONObject().put("title", "新通知").put("resume", "摘要"));
		JSONArray channel = server.data.getJSONObject("channels").getJSONArray("1");
		// JSONArray cannot insert at a position, so a new array is built with "120" first and the
		// old ids copied after it.
		JSONArray fresh = new JSONArray().put("120");
		for (int i = 0; i < channel.length(); i++) {
			fresh.put(channel.get(i));
		}
		server.data.getJSONObject("channels").put("1", fresh);
		pull((PullToRefreshListView) main.findViewById(R.id.mainlist), true);
		ListView list = list(main);
		waitUntil(() -> "新通知".equals(text(list.getAdapter().getView(0, null, list), R.id.firstbig_tv_mingcheng)));

		server.data.getJSONObject("channels").put("1", new JSONArray());
		pull((PullToRefreshListView) main.findViewById(R.id.mainlist), true);
		waitForToast("已经没有数据");
	}

	/**
	 * Buttons 1, 2 and 4 each open a popup; the entry found by its title starts the listed
	 * activity and closes the popup. Button 3 goes to BindPhone while logged out and to UserCenter
	 * after loginAs.
	 */
	@Test
	public void bottomMenusStartTheirScreens() throws Exception {
		MainTabActivity main = startMain();
		String[][] menus = { { "1", "通知通告", "com.sybenia.gjjapp.news.activity.News" },
				{ "2", "贷款查询", "com.sybenia.gjjapp.loan.activity.Loan" },
				{ "4", "申报记录", "com.sybenia.gjjapp.applylist.activity.ApplyList" } };
		int[] buttons = { R.id.menu_button1, R.id.menu_button2, R.id.menu_button4 };
		for (int i = 0; i < menus.length; i++) {
			main.findViewById(buttons[i]).performClick();
			PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			ViewGroup rows = (ViewGroup) popup.getContentView().findViewById(R.id.layout_subcustommenu);
			View entry = null;
			for (int r = 0; r < rows.getChildCount(); r++) {
				if (menus[i][1].equals(text(rows.getChildAt(r), R.id.pop_item_textView))) {
					entry = rows.getChildAt(r);
				}
			}
			entry.performClick();
			assertEquals(menus[i][2], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			assertTrue(!popup.isShowing());
		}
		main.findViewById(R.id.menu_button3).performClick();
		assertEquals(BindPhone.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		loginAs("13800138000");
		main.findViewById(R.id.menu_button3).performClick();
		assertEquals(UserCenter.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The options dialog covers cache cleaning, cancel, update checks with and without a server
	 * version, and close, which finishes the screen. menu is taken once and clicked after each
	 * reopening, so onMenuOpened must show that same dialog again.
	 */
	@Test
	public void optionsMenuCleansCacheChecksUpdateAndExits() throws Exception {
		MainTabActivity main = startMain();
		new File(main.getCacheDir(), "old").createNewFile();
		// 2048 zero bytes make the label read 清理缓存(2.0KB), since 2048 / 1024 = 2.0, and cleaning
		// must leave the cache folder empty.
		java.nio.file.Files.write(new File(main.getCacheDir(), "old").toPath(), new byte[2048]);
		main.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals("清理缓存(2.0KB)", text(menu.getWindow().getDecorView(), R.id.cleancache));
		menu.findViewById(R.id.cleancacheview).performClick();
		assertEquals("缓存清理完成", latestToast());
		assertEquals(0, main.getCacheDir().list().length);

		main.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		menu.findViewById(R.id.cancelview).performClick();
		assertTrue(!menu.isShowing());

		main.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		menu.findViewById(R.id.checkupdateview).performClick();
		waitForToast("已经是最新版本");
		server.data.getJSONObject("versions").remove("android");
		main.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		menu.findViewById(R.id.checkupdateview).performClick();
		waitForToast("版本获取失败");

		main.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		menu.findViewById(R.id.closeview).performClick();
		assertTrue(main.isFinishing());
	}

	/**
	 * One back press only toasts 再按一次退出程序; the screen stays open and starts nothing.
	 */
	@Test
	public void backOnceAsksForASecondPress() {
		MainTabActivity main = startMain();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", latestToast());
		assertTrue(!main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
