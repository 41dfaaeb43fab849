package com.sybenia.gjjapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.index.po.UserInfo;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshListView;

import fundserver.FundServer;

/**
 * Starts the stand-in fund server for each test and points the app at it; waits for the app's
 * background tasks by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected FundServer server;

	@Before
	public void startServer() throws Exception {
		server = new FundServer(0);
		FinalValues.SERVICE_TESTURL = server.url();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static CommonData app() {
		return (CommonData) RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds (at most 15 s). */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a toast with this text. */
	protected static void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The text of the latest DialogMenu shown (textView2), or null. */
	protected static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		View view = dialog.findViewById(R.id.textView2);
		return view == null ? null : ((TextView) view).getText().toString();
	}

	/** Waits for a DialogMenu with this message. */
	protected static void waitForDialog(String text) {
		waitUntil(() -> text.equals(dialogText()));
	}

	/** Presses a button (R.id.button1 or button2) of the latest DialogMenu. */
	protected static void pressDialog(int buttonId) {
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Menu 检测更新 on a screen while the version check fails (this failure dialog), then its retry, answered "no version". */
	protected void retryAFailedVersionCheck(Activity screen, String failure) throws Exception {
		server.on("WebApplyClient/getVersion", request -> new JSONObject());
		screen.onMenuOpened(0, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.checkupdateview).performClick();
		waitForDialog(failure);
		server.on("WebApplyClient/getVersion", request -> new JSONObject().put("status", "0"));
		pressDialog(R.id.button2);
		waitForToast("版本获取失败");
	}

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

	/** An address where nothing listens. */
	protected static String deadUrl() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return "http://127.0.0.1:" + port + "/";
	}

	/** A precondition for screens that need a member: the session and login that WelcomeActivity and BindPhone make. */
	protected void loginAs(String phone) throws Exception {
		HttpUtil http = new HttpUtil();
		Map<String, String> map = new LinkedHashMap<String, String>();
		String sid = new JSONObject(http.requestURI(server.url() + "WebApplyClient/getSessionId.do", map)).getString("sessionId");
		map.put("cellPhoneNumber", FundServer.des(phone));
		http.requestURI(server.url() + "WebApplyClient/appLogin.do;jsessionid=" + sid, map);
		map.clear();
		JSONObject info = new JSONObject(http.requestURI(server.url() + "WebApplyClient/getUserInfo.do;jsessionid=" + sid, map));
		app().setSessionId(sid);
		app().setUserInfo(new UserInfo(info));
		app().setLogStatus(true);
	}
}
