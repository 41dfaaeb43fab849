/*
 * Tests loss reporting for housing fund passbooks (对账簿挂失) and the loss receipt, against member
 * m1's three seed passbooks. Passbooks 101, 102 and 103 appear as list rows 0 to 2. Helpers read a
 * row as pipe-joined texts, press its action button, and confirm the loss dialog. Several tests
 * change a passbook on the server before or between steps with passbook, so the screen and the
 * server disagree as they would after a change made elsewhere. The receipt screen is opened by
 * passbook id, either from the list's 浏览 button or directly.
 */
package com.sybenia.gjjapp.passbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybenia.gjjapp.AppTestBase;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.moneypassbook.activity.MoneyPassBookCheck;
import com.sybenia.gjjapp.moneypassbook.activity.MoneyPassBookList;
import com.sybenia.gjjapp.news.activity.ShowPicActivity;

/** 对账簿挂失 (MoneyPassBookList) and its receipt 挂失回执 (MoneyPassBookCheck). A tall screen shows all three rows. */
@Config(qualifiers = "h800dp")
public class MoneyPassBookTest extends AppTestBase {
	/**
	 * The full dialog text for a passbook that was never issued. Its last part, 住房公积金对账簿发放机构, is
	 * the clickable link.
	 */
	private static final String NOT_ISSUED = "您的住房公积金对账簿未发放，请持身份证或住房公积金缴存登记的其他证件到我中心住房公积金对账簿发放机构领取。";

	/** The seed record of m1's passbook with this id. */
	private JSONObject passbook(String id) throws Exception {
		JSONArray passbooks = server.data.getJSONObject("passbooks").getJSONArray("m1");
		for (int i = 0; i < passbooks.length(); i++) {
			if (passbooks.getJSONObject(i).getString("id").equals(id)) {
				return passbooks.getJSONObject(i);
			}
		}
		// An unknown id fails the test at once rather than returning null.
		throw new AssertionError(id);
	}

	/** Starts the list as an explicit intent does and waits for its rows. */
	private MoneyPassBookList openList() {
		MoneyPassBookList list = Robolectric.buildActivity(MoneyPassBookList.class, new Intent(app(), MoneyPassBookList.class)).setup().get();
		// The rows arrive after the list turns visible, so the wait needs all three.
		waitUntil(() -> list.mListView.getVisibility() == View.VISIBLE && list.mListView.getChildCount() == 3);
		return list;
	}

	/** What row i shows: number, state, open date, logout date, button. */
	private static String row(MoneyPassBookList list, int i) {
		View row = list.mListView.getChildAt(i);
		StringBuilder text = new StringBuilder();
		for (int id : new int[] { R.id.moneypassbook_text001, R.id.moneypassbook_text002, R.id.moneypassbook_text003,
				R.id.moneypassbook_text004, R.id.moneypassbook_show }) {
			// Every field is followed by '|', so an empty logout date shows as "||", as in
			// "2008050001|已发放|2008-05-20||挂失|".
			text.append(((TextView) row.findViewById(id)).getText()).append('|');
		}
		return text.toString();
	}

	private static void press(MoneyPassBookList list, int i) {
		list.mListView.getChildAt(i).findViewById(R.id.moneypassbook_show).performClick();
	}

	private static void confirmAndWait(MoneyPassBookList list, int i, String rowText) {
		press(list, i);
		waitForDialog("是否确认挂失？");
		pressDialog(R.id.button2);
		// Waits for the reloaded list to show the row's new text, which also proves that the
		// reload happened.
		waitUntil(() -> list.mListView.getChildCount() == 3 && row(list, i).equals(rowText));
	}

	private static String today() {
		// Gives today's date in the rows' yyyy-MM-dd form, to match the logout date a reported
		// passbook shows.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	@Test
	public void loggedOutAsksToLoginAndExpiredSessionGoesToLogin() throws Exception {
		// With no login, opening the list asks to log in, and confirming starts BindPhone.
		MoneyPassBookList list = Robolectric.buildActivity(MoneyPassBookList.class, new Intent(app(), MoneyPassBookList.class)).setup().get();
		waitForDialog("本功能需要先进行登录,请问需要立即登录吗?");
		pressDialog(R.id.button2);
		assertEquals(BindPhone.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// Marks the app as logged in with a session the server rejects. The receipt screen then
		// toasts, finishes and starts BindPhone.
		app().setSessionId("expired");
		app().setLogStatus(true);
		MoneyPassBookCheck check = Robolectric.buildActivity(MoneyPassBookCheck.class,
				new Intent(app(), MoneyPassBookCheck.class).putExtra("moneyPassbookId", "103")).setup().get();
		waitForToast("登录已失效,请重新登录");
		assertTrue(check.isFinishing());
		assertEquals(BindPhone.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listShowsPassbooksAndPullDownReloads() throws Exception {
		loginAs("13800138000");
		MoneyPassBookList list = openList();
		assertEquals("2008050001|已发放|2008-05-20||挂失|", row(list, 0));
		assertEquals("2013030002|未发放|2013-03-05||挂失|", row(list, 1));
		assertEquals("2005070003|已挂失|2005-07-08|2010-09-15|浏览|", row(list, 2));

		// Row 0 becomes lost on the server only, so just the pull-down reload can bring its new
		// state and logout date.
		passbook("101").put("state", "2").put("stateName", "已挂失").put("logoutDate", "2024-06-01");
		pull(list.mPullRefreshListView, true);
		waitUntil(() -> row(list, 0).equals("2008050001|已挂失|2008-05-20|2024-06-01|浏览|"));
	}

	@Test
	public void reportIssuedPassbookLost() throws Exception {
		loginAs("13800138000");
		MoneyPassBookList list = openList();
		confirmAndWait(list, 0, "2008050001|已挂失|2008-05-20|" + today() + "|浏览|");
		assertEquals("提交成功", latestToast());
		// State "2" is the lost state, the same value the test above gives with 已挂失.
		assertEquals("2", passbook("101").getString("state"));
	}

	@Test
	public void notIssuedPassbookLinksToFundPage() throws Exception {
		loginAs("13800138000");
		MoneyPassBookList list = openList();
		press(list, 1);
		waitForDialog(NOT_ISSUED);
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView2);
		// The message dialog has one button, as button1 is gone.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.button1).getVisibility());
		Spanned text = (Spanned) message.getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(1, links.length);
		assertEquals("住房公积金对账簿发放机构", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

		// Clicking the link opens an http page with ACTION_VIEW, and passbook 102 keeps state "0".
		links[0].onClick(message);
		Intent page = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http", page.getData().getScheme());
		assertEquals("0", passbook("102").getString("state"));
		pressDialog(R.id.button2);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void notIssuedPassbookOpenedBy2012CanBeReported() throws Exception {
		// With an open date of 2012-01-01, the unissued passbook gets the usual confirmation
		// instead of NOT_ISSUED.
		passbook("102").put("accountOpenDate", "2012-01-01");
		loginAs("13800138000");
		MoneyPassBookList list = openList();
		confirmAndWait(list, 1, "2013030002|已挂失|2013-03-05|" + today() + "|浏览|");
		assertEquals("2", passbook("102").getString("state"));
	}

	@Test
	public void passbookLostMeanwhileIsRefused() throws Exception {
		loginAs("13800138000");
		MoneyPassBookList list = openList();
		// The list still offers 挂失 for row 0, but the server already holds it as lost and refuses.
		passbook("101").put("state", "2").put("stateName", "已挂失");
		press(list, 0);
		waitForDialog("是否确认挂失？");
		pressDialog(R.id.button2);
		waitForDialog("该对账簿已挂失,不能挂失");
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.button1).getVisibility());
	}

	@Test
	public void browseLostPassbookOpensReceipt() throws Exception {
		loginAs("13800138000");
		MoneyPassBookList list = openList();
		press(list, 2);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(MoneyPassBookCheck.class.getName(), intent.getComponent().getClassName());
		assertEquals("103", intent.getStringExtra("moneyPassbookId"));
		MoneyPassBookCheck check = Robolectric.buildActivity(MoneyPassBookCheck.class, intent).setup().get();
		waitUntil(() -> check.extractView.getVisibility() == View.VISIBLE);
		// The receipt image is decoded to a bitmap 360 pixels wide.
		assertEquals(360, ((BitmapDrawable) check.cardInfo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void receiptOpensInViewerAndSavesToPictures() throws Exception {
		loginAs("13800138000");
		MoneyPassBookCheck check = Robolectric.buildActivity(MoneyPassBookCheck.class,
				new Intent(app(), MoneyPassBookCheck.class).putExtra("moneyPassbookId", "103")).setup().get();
		waitUntil(() -> check.extractView.getVisibility() == View.VISIBLE);

		check.cardInfo.performClick();
		Intent viewer = shadowOf(check).getNextStartedActivity();
		assertEquals(ShowPicActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets type "3" and shows the same 360-pixel-wide picture.
		assertEquals("3", viewer.getStringExtra("type"));
		Activity pic = Robolectric.buildActivity(ShowPicActivity.class, viewer).setup().get();
		ImageView big = (ImageView) pic.findViewById(R.id.BigImage);
		waitUntil(() -> big.getVisibility() == View.VISIBLE);
		assertEquals(360, big.getDrawable().getIntrinsicWidth());

		check.findViewById(R.id.moneypassbookcheck_button).performClick();
		assertEquals("下载图片至相册成功", latestToast());
		ShadowContentResolver resolver = shadowOf(check.getContentResolver());
		// Saving the receipt inserts an image into MediaStore's external images.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
	}

	@Test
	public void receiptOfPassbookNotLostIsRefused() throws Exception {
		loginAs("13800138000");
		Robolectric.buildActivity(MoneyPassBookCheck.class,
				new Intent(app(), MoneyPassBookCheck.class).putExtra("moneyPassbookId", "101")).setup();
		// Passbook 101 is not lost, so asking for its receipt is refused.
		waitForDialog("该对账簿没有挂失回执");
	}
}
