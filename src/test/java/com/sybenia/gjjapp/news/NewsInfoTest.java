/*
 * Tests the article screen and the picture viewer it opens. open starts the article screen with an
 * optional id extra, html reads the last markup given to the WebView, and callBridge calls the
 * object the page's script sees under JSInterface. The tests walk from one article to the next
 * until the server has none, and check that unknown or missing ids are reported. Others retry
 * after a failed request and follow a picture tap and an attachment link out of the page. The
 * viewer is fed a bundled drawable, a local file, a missing file and a missing URL.
 */
package com.sybenia.gjjapp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybenia.common.base.FinalValues;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.news.activity.NewsInfo;
import com.sybenia.gjjapp.news.activity.ShowPicActivity;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

public class NewsInfoTest extends ArticleTestBase {

	private static NewsInfo open(String id) {
		Intent intent = new Intent();
		// A null id leaves the extra out entirely, so the missing-id path runs.
		if (id != null) {
			intent.putExtra("id", id);
		}
		return Robolectric.buildActivity(NewsInfo.class, intent).setup().get();
	}

	private static String title(NewsInfo info) {
		return info.newsTitle.getText().toString();
	}

	private static String html(NewsInfo info) {
		// Reads the markup from the last loadDataWithBaseURL call recorded by the WebView shadow.
		return shadowOf(info.webview).getLastLoadDataWithBaseURL().data;
	}

	private static String attribute(String html, String name) {
		// The leading space matches a whole attribute name only; the group takes everything up to
		// the next double quote, and a missing attribute fails the assertion with its name as the
		// message.
		Matcher m = Pattern.compile(" " + name + "=\"([^\"]+)\"").matcher(html);
		assertTrue(name, m.find());
		return m.group(1);
	}

	/** Calls the page's bridge as the page's script does: only methods marked @JavascriptInterface are reachable. */
	private static void callBridge(NewsInfo info, String method, String arg) throws Exception {
		Object bridge = shadowOf(info.webview).getJavascriptInterface("JSInterface");
		// getMethod finds only public methods, here ones taking a single String.
		Method m = bridge.getClass().getMethod(method, String.class);
		assertNotNull(method + " reachable from the page", m.getAnnotation(JavascriptInterface.class));
		// The bridge's class need not be public, and invoking its method from another package
		// would otherwise throw IllegalAccessException.
		m.setAccessible(true);
		m.invoke(bridge, arg);
	}

	/** What the picture screen shows: "WxH" of the picture, or "error" for the error image. */
	private static String showPic(Intent intent) {
		ShowPicActivity pic = Robolectric.buildActivity(ShowPicActivity.class, intent).setup().get();
		// The viewer's picture is checked only after its progress bar is hidden.
		waitUntil(() -> pic.progressBar.getVisibility() == View.GONE);
		ImageView image = (ImageView) pic.findViewById(R.id.BigImage);
		assertEquals(View.VISIBLE, image.getVisibility());
		Drawable drawable = image.getDrawable();
		// A loaded picture arrives as the zoom library's bitmap drawable, so its pixel size is
		// reported; anything else is compared with the error drawable, and "?" puts an unexpected
		// drawable into the failure message.
		if (drawable instanceof IBitmapDrawable) {
			return ((IBitmapDrawable) drawable).getBitmap().getWidth() + "x" + ((IBitmapDrawable) drawable).getBitmap().getHeight();
		}
		return shadowOf(drawable).getCreatedFromResId() == R.drawable.error ? "error" : "?";
	}

	private static Intent picture(String picUrl, String type) {
		Intent intent = new Intent().putExtra("picUrl", picUrl);
		// A null type leaves the extra out, so the viewer's default source handling is used.
		return type == null ? intent : intent.putExtra("type", type);
	}

	@Test
	public void showsArticleThenNextUntilTheLast() {
		NewsInfo info = open("5110");
		waitUntil(() -> info.loading.getVisibility() == View.GONE);
		assertEquals("消息动态", ((TextView) info.findViewById(R.id.titlename)).getText().toString());
		assertEquals("关于暂停受理纸质申请的通知", title(info));
		assertEquals("2026-12-10", info.newsDate.getText().toString());
		// The article's content ends the HTML page handed to the WebView.
		assertTrue(html(info).endsWith("<p>关于暂停受理纸质申请的通知。</p>"));
		assertEquals(View.VISIBLE, info.dataView.getVisibility());

		info.findViewById(R.id.newsinfo_next).performClick();
		waitUntil(() -> "住房公积金服务热线更换号码的通告".equals(title(info)));
		assertEquals("5111", info.infoID);
		assertEquals("2026-12-05", info.newsDate.getText().toString());

		info.findViewById(R.id.newsinfo_next).performClick();
		// After the last article, the id, the title and the shown views stay as they were.
		waitForToast("没有下一条信息");
		assertEquals("5111", info.infoID);
		assertEquals("住房公积金服务热线更换号码的通告", title(info));
		assertEquals(View.GONE, info.loading.getVisibility());
		assertEquals(View.VISIBLE, info.newsView.getVisibility());
	}

	@Test
	public void unknownOrMissingIdIsReported() {
		NewsInfo unknown = open("9999");
		waitForToast("信息不存在");
		assertEquals(View.GONE, unknown.loading.getVisibility());
		assertEquals("", title(unknown));

		// Without any id, the screen reports through a dialog rather than a toast.
		open(null);
		waitForDialog("信息不存在");
	}

	@Test
	public void failedRequestOffersRetry() throws Exception {
		FinalValues.SERVICE_TESTURL = deadUrl();
		NewsInfo info = open("5102");
		waitForDialog("服务器连接失败,需要重新查询吗?");
		// The address is restored before the prompt is answered, so the retry reaches the live
		// server.
		FinalValues.SERVICE_TESTURL = server.url();
		pressDialog(R.id.button2);
		waitUntil(() -> "住房公积金业务系统升级暂停服务的通知".equals(title(info)));
	}

	@Test
	public void pictureOpensViewerAndLinkOpensBrowser() throws Exception {
		NewsInfo info = open("5101");
		waitUntil(() -> info.loading.getVisibility() == View.GONE);
		String html = html(info);
		// Each image in the page carries a click handler that calls doAction with the image
		// element.
		assertTrue(html.contains("<img onclick='javascript:doAction(\"img\", this);' src="));
		String src = attribute(html, "src");
		// The rehref attribute holds the attachment address that is later passed to downFile.
		String href = attribute(html, "rehref");
		assertEquals(server.url() + "pics/5101.png", src);

		callBridge(info, "showImage", src);
		Intent show = shadowOf(info).getNextStartedActivity();
		assertEquals(ShowPicActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(src, show.getStringExtra("picUrl"));
		// the 160x120 picture, downloaded, fills the screen's width
		assertEquals("320x240", showPic(show));

		// The attachment link leaves the app as an ACTION_VIEW intent carrying the full server
		// URL.
		callBridge(info, "downFile", href);
		Intent view = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.url() + "pics/5101-fj.png", view.getDataString());
	}

	@Test
	public void viewerIsNotTurnedToLandscapeWhenItsWindowChanges() {
		ActivityController<ShowPicActivity> viewer = Robolectric.buildActivity(ShowPicActivity.class, picture("main_top", "1")).setup();
		// a window resized in multi-window: the viewer keeps running and gets onConfigurationChanged
		Configuration config = new Configuration(viewer.get().getResources().getConfiguration());
		config.windowConfiguration.setBounds(new Rect(0, 0, 320, 400));
		viewer.configurationChange(config);
		// SCREEN_ORIENTATION_USER means the viewer has not forced landscape after the bounds
		// changed.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, viewer.get().getRequestedOrientation());
	}

	@Test
	public void viewerShowsSampleDrawableLocalFileOrErrorImage() throws Exception {
		// Type "1" names a bundled drawable, which the viewer scales to the screen width.
		assertEquals("320x160", showPic(picture("main_top", "1")));

		File file = new File(app().getCacheDir(), "photo.png");
		// The picture is first copied from the server into the app's cache, so that type "2" can
		// read it as a file path.
		Files.copy(new URL(server.url() + "pics/2101.png").openStream(), file.toPath());
		assertEquals("320x240", showPic(picture(file.getPath(), "2")));

		// A missing local file and a missing server picture both end on the error image.
		assertEquals("error", showPic(picture(new File(app().getCacheDir(), "none.png").getPath(), "2")));
		assertEquals("error", showPic(picture(server.url() + "pics/none.png", null)));
	}
}
