/*
 * Tests the outside loan query screen and the two screens its rows open, the repayment plan and
 * the repayment detail, against the test server. In one path loginAs logs in the saved member and
 * the screen lists that member's loans at once. In the other, a fresh session logs in through the
 * dialog with card number, account and amount, after which the app stores a token under
 * "tokenOut". Row buttons yield intents that start GiveBackPlan or GiveBackDetail, and plan values
 * are checked both as shown text and as fields decrypted with the server's DES key. The last test
 * shows that later calls need that token and the session it was issued in.
 */
package com.sybenia.gjjapp.outside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sybenia.common.base.CommonXML;
import com.sybenia.common.encode.DES;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.AppTestBase;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.givebackdetail.activity.GiveBackDetail;
import com.sybenia.gjjapp.givebackplan.activity.GiveBackPlan;
import com.sybenia.gjjapp.outsidedetail.activity.OutsideDetail;
import com.sybenia.gjjapp.outsideloan.activity.OutSideLoan;

import fundserver.FundServer;

/** 贷款基本信息 (OutSideLoan) with its login dialog, 还款计划 and 贷款归还明细; the token the login gives. */
@Config(qualifiers = "h800dp")
public class OutSideLoanTest extends AppTestBase {
	/**
	 * The inputs the dialog login matches on; with the amount 300000 they select exactly one loan.
	 */
	static final String ZHAO_CARD = "44010619800808001X";
	static final String ZHAO_ACCOUNT = "6228480012345678";

	/** The session WelcomeActivity gets for a phone that is not logged in. */
	void newSession() throws Exception {
		// A fresh session id from the server replaces the app's current one; the token test also
		// uses this to drop the session a token was issued in.
		app().setSessionId(new JSONObject(new HttpUtil().requestURI(server.url() + "WebApplyClient/getSessionId.do",
				new LinkedHashMap<String, String>())).getString("sessionId"));
	}

	/** Starts OutSideLoan as an explicit intent does. */
	static OutSideLoan open() {
		// setup runs the activity through to resume, so the dialog, or the member's loan request,
		// is already under way when this returns.
		return Robolectric.buildActivity(OutSideLoan.class, new Intent(app(), OutSideLoan.class)).setup().get();
	}

	static EditText edit(Dialog dialog, int id) {
		return (EditText) dialog.findViewById(id);
	}

	/** Fills the login dialog and presses 确定. */
	static void query(String idCard, String account, String money) {
		// Takes the latest dialog shown, so this must follow the screen's own login dialog with no
		// other dialog shown in between.
		Dialog dialog = ShadowDialog.getLatestDialog();
		edit(dialog, R.id.outside_edit1).setText(idCard);
		edit(dialog, R.id.outside_edit2).setText(account);
		edit(dialog, R.id.outside_edit3).setText(money);
		dialog.findViewById(R.id.outside_ok).performClick();
	}

	/** Logs in as 张三, the saved member, and waits for his two loans. */
	OutSideLoan loginAsZhang() throws Exception {
		loginAs("13800138000");
		OutSideLoan screen = open();
		// The list can turn visible before its rows are laid out, so the wait also checks the
		// child count.
		waitUntil(() -> screen.mListView.getVisibility() == View.VISIBLE && screen.mListView.getChildCount() == 2);
		return screen;
	}

	/** Logs in through the dialog as 赵六 and waits for the list. */
	OutSideLoan loginAsZhao() throws Exception {
		newSession();
		OutSideLoan screen = open();
		query(ZHAO_CARD, ZHAO_ACCOUNT, "300000");
		waitUntil(() -> screen.mListView.getVisibility() == View.VISIBLE && screen.mListView.getChildCount() == 1);
		return screen;
	}

	/** What loan row i shows. */
	static String loanRow(OutSideLoan screen, int i) {
		return texts(screen.mListView.getChildAt(i), R.id.outsidelist_text1, R.id.outsidelist_text2, R.id.outsidelist_text3,
				R.id.outsidelist_text4, R.id.outsidelist_text5, R.id.outsidelist_text6, R.id.outsidelist_text7);
	}

	static String texts(View view, int... ids) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			// One space goes between columns and none before the first: three columns reading a, b
			// and c give "a b c", and an empty column leaves two spaces in a row.
			text.append(i == 0 ? "" : " ").append(((TextView) view.findViewById(ids[i])).getText());
		}
		return text.toString();
	}

	/** Presses a button of loan row i and returns the screen it starts. */
	static Intent press(OutSideLoan screen, int i, int button) {
		// getChildAt indexes laid-out children; they match list positions here because each list
		// is still at its top.
		screen.mListView.getChildAt(i).findViewById(button).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// The intent's component is checked first, so a button that starts the wrong screen fails
		// here.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String plain(JsonObject item, String key) throws Exception {
		// Plan items hold their fields DES-encrypted; the server's key turns them back into plain
		// strings.
		return DES.decryptDES(item.get(key).getAsString(), FundServer.KEY);
	}

	@Test
	public void loggedOutQueriesThroughTheDialog() throws Exception {
		newSession();
		OutSideLoan screen = open();
		// While logged out, the list stays hidden behind the login dialog.
		assertEquals(View.INVISIBLE, screen.mListView.getVisibility());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View clear1 = dialog.findViewById(R.id.outside_clear1);
		// The clear button shows only while its field has text, and clearing hides it again.
		assertEquals(View.INVISIBLE, clear1.getVisibility());
		edit(dialog, R.id.outside_edit1).setText(ZHAO_CARD);
		assertEquals(View.VISIBLE, clear1.getVisibility());
		clear1.performClick();
		assertEquals("", edit(dialog, R.id.outside_edit1).getText().toString());
		assertEquals(View.INVISIBLE, clear1.getVisibility());
		dialog.findViewById(R.id.outside_ok).performClick();
		assertEquals("证件号码不能为空", latestToast());
		// A failed check marks the empty field's row with a background, and typing into the field
		// removes the mark.
		assertNotNull(dialog.findViewById(R.id.outside_view1).getBackground());
		edit(dialog, R.id.outside_edit1).setText(ZHAO_CARD);
		assertNull(dialog.findViewById(R.id.outside_view1).getBackground());
		dialog.findViewById(R.id.outside_ok).performClick();
		// Checks run in the order card, account, amount, with one toast per press.
		assertEquals("还款账号不能为空", latestToast());
		edit(dialog, R.id.outside_edit2).setText(ZHAO_ACCOUNT);
		dialog.findViewById(R.id.outside_ok).performClick();
		assertEquals("贷款金额不能为空", latestToast());
		assertNotNull(dialog.findViewById(R.id.outside_view3).getBackground());

		// query sets all three fields again before pressing OK.
		query(ZHAO_CARD, ZHAO_ACCOUNT, "300000");
		assertTrue(!dialog.isShowing());
		waitUntil(() -> screen.mListView.getVisibility() == View.VISIBLE && screen.mListView.getChildCount() == 1);
		assertEquals("赵六 身份证 44010619800808001X 广州市天河区体育西路100号 300000.00 240 逾期", loanRow(screen, 0));
		assertEquals(View.VISIBLE, screen.mListView.getChildAt(0).findViewById(R.id.outsidelist_button1).getVisibility());

		// This button opens a new login dialog filled with the last query's values.
		screen.findViewById(R.id.newsinfo_next).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again != dialog && again.isShowing());
		assertEquals(ZHAO_CARD, edit(again, R.id.outside_edit1).getText().toString());
		assertEquals("300000", edit(again, R.id.outside_edit3).getText().toString());
	}

	@Test
	public void wrongAmountIsRefusedAndTheDialogComesBack() throws Exception {
		newSession();
		OutSideLoan screen = open();
		query(ZHAO_CARD, ZHAO_ACCOUNT, "300001");
		waitForToast("未查询到符合条件的贷款信息");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("300001", edit(dialog, R.id.outside_edit3).getText().toString());
		// A refused query stores no token.
		assertEquals(View.INVISIBLE, screen.mListView.getVisibility());
		assertEquals("", CommonXML.getString(app(), "tokenOut", ""));
	}

	@Test
	public void loggedInListsTheMembersLoansAtOnce() throws Exception {
		OutSideLoan screen = loginAsZhang();
		assertEquals("张三 身份证 440602198501011234 佛山市禅城区季华五路18号 120000.00 120 正常还款", loanRow(screen, 0));
		assertEquals("张三 身份证 440602198501011234 佛山市南海区桂城南海大道3号 50000.00 12 正常还款", loanRow(screen, 1));
		// 还款计划 only for a loan being repaid by instalments; the second is repaid at once at the end
		assertEquals(View.VISIBLE, screen.mListView.getChildAt(0).findViewById(R.id.outsidelist_button1).getVisibility());
		assertEquals(View.GONE, screen.mListView.getChildAt(1).findViewById(R.id.outsidelist_button1).getVisibility());
		Intent plan = press(screen, 0, R.id.outsidelist_button1);
		assertEquals(GiveBackPlan.class.getName(), plan.getComponent().getClassName());
		// The plan intent carries the loan id and a state, joined here as "id state".
		assertEquals("9001 2", plan.getStringExtra("id") + " " + plan.getStringExtra("state"));
		assertEquals("9002", press(screen, 1, R.id.outsidelist_button2).getStringExtra("id"));
		Intent records = press(screen, 1, R.id.outsidelist_button3);
		assertEquals(OutsideDetail.class.getName(), records.getComponent().getClassName());
		assertEquals("9002", records.getStringExtra("id"));
	}

	@Test
	public void planListsTheInstalments() throws Exception {
		OutSideLoan screen = loginAsZhang();
		GiveBackPlan plan = start(GiveBackPlan.class, press(screen, 0, R.id.outsidelist_button1));
		// The adapter holds all 120 instalments while only a few rows are laid out, so the wait
		// asks for more than two children and the count is read from the adapter.
		waitUntil(() -> plan.hundsView.getVisibility() == View.VISIBLE && plan.mListView.getChildCount() > 2);
		assertEquals("还款计划", ((TextView) plan.findViewById(R.id.titlename)).getText());
		assertEquals(120, plan.adapter.getCount());
		int[] columns = { R.id.giveback_text1, R.id.giveback_text2, R.id.giveback_text3, R.id.giveback_text4, R.id.giveback_text5,
				R.id.giveback_text6 };
		// The last column is the sum of the four amounts before it: 1000.00 + 310.00 + 0.00 + 5.00
		// = 1315.00 here, and 1000.00 + 307.42 + 0.00 + 5.00 = 1312.42 in the next row.
		assertEquals("2024-02-20 1000.00 310.00 0.00 5.00 1315.00", texts(plan.mListView.getChildAt(0), columns));
		assertEquals("2024-03-20 1000.00 307.42 0.00 5.00 1312.42", texts(plan.mListView.getChildAt(1), columns));
	}

	@Test
	public void equalInstalmentsRepayTheWholeLoan() throws Exception {
		OutSideLoan screen = loginAsZhao();
		GiveBackPlan plan = start(GiveBackPlan.class, press(screen, 0, R.id.outsidelist_button1));
		waitUntil(() -> plan.hundsView.getVisibility() == View.VISIBLE);
		assertEquals(240, plan.adapter.getCount());
		BigDecimal corpus = BigDecimal.ZERO;
		for (int i = 0; i < plan.adapter.getCount(); i++) {
			JsonObject row = plan.adapter.getItem(i);
			// Each row's total must equal the sum of its four parts; BigDecimal equals also
			// compares scale, so 1701.59 would not match 1701.590.
			BigDecimal sum = new BigDecimal(plain(row, "returncorpus")).add(new BigDecimal(plain(row, "returnaccrual")))
					.add(new BigDecimal(plain(row, "punishaccrual"))).add(new BigDecimal(plain(row, "forwardmoney")));
			assertEquals(new BigDecimal(plain(row, "returnmoney")), sum);
			// Only the first 239 rows must carry the fixed amount; the last one is exempt.
			if (i < plan.adapter.getCount() - 1) {
				assertEquals("1701.59", plain(row, "returnmoney"));
			}
			corpus = corpus.add(new BigDecimal(plain(row, "returncorpus")));
		}
		// The principals of all 240 rows must add up to exactly the loan amount, at two decimal
		// places.
		assertEquals(new BigDecimal("300000.00"), corpus);
		assertEquals("2043-09-05", plain(plan.adapter.getItem(239), "returndate"));
	}

	@Test
	public void detailShowsTheRepaymentsWithBalanceAndTotals() throws Exception {
		OutSideLoan screen = loginAsZhang();
		GiveBackDetail detail = start(GiveBackDetail.class, press(screen, 0, R.id.outsidelist_button2));
		waitUntil(() -> detail.hundsView.getVisibility() == View.VISIBLE && detail.mListView.getChildCount() == 3);
		// The header reads the loan's address, its amount and two further totals.
		assertEquals("佛山市禅城区季华五路18号 120000.00 3000.00 922.25", texts(detail.hundsView, R.id.givebackdetail_text1,
				R.id.givebackdetail_text2, R.id.givebackdetail_text3, R.id.givebackdetail_text4));
		int[] columns = { R.id.givebackdetail_text1, R.id.givebackdetail_text2, R.id.givebackdetail_text3, R.id.givebackdetail_text4,
				R.id.givebackdetail_text5 };
		ListView rows = detail.mListView;
		// The balance falls by the 1000.00 principal each row, from 120000.00 to 119000.00,
		// 118000.00 and 117000.00, and the last column matches the plan's interest for the same
		// rows.
		assertEquals("2024-02-20 3.10 1000.00 119000.00 310.00", texts(rows.getChildAt(0), columns));
		assertEquals("2024-03-20 3.10 1000.00 118000.00 307.42", texts(rows.getChildAt(1), columns));
		assertEquals("2024-04-20 3.10 1000.00 117000.00 304.83", texts(rows.getChildAt(2), columns));
	}

	@Test
	public void detailStaysShownWhenAFailedVersionCheckIsRetried() throws Exception {
		OutSideLoan screen = loginAsZhang();
		GiveBackDetail detail = start(GiveBackDetail.class, press(screen, 0, R.id.outsidelist_button2));
		waitUntil(() -> detail.hundsView.getVisibility() == View.VISIBLE);
		// The shared base's helper is given the prompt this screen shows for a failed version
		// check.
		retryAFailedVersionCheck(detail, "服务器连接失败,需要重新提交吗?");
		assertEquals(View.VISIBLE, detail.hundsView.getVisibility());
		// Retrying must neither hide the shown detail nor leave the loading view up.
		assertEquals(View.GONE, detail.loading.getVisibility());
	}

	@Test
	public void laterCallsNeedTheTokenOfTheLogin() throws Exception {
		OutSideLoan screen = loginAsZhao();
		String token = CommonXML.getString(app(), "tokenOut", "");
		assertTrue(token.length() > 0);
		// Taken before the token is changed, this intent carries the id of the loan the login
		// found.
		Intent detailIntent = press(screen, 0, R.id.outsidelist_button2);

		// a loan the login did not find
		GiveBackDetail other = start(GiveBackDetail.class, new Intent(app(), GiveBackDetail.class).putExtra("id", "9001"));
		waitForToast("信息不存在");
		assertEquals(View.GONE, other.hundsView.getVisibility());

		// Appending a character turns the stored token into one the server never issued.
		CommonXML.setString(app(), "tokenOut", token + "x");
		GiveBackDetail detail = start(GiveBackDetail.class, detailIntent);
		waitForToast("登录已失效,请重新登录");
		assertEquals(BindPhone.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// A rejected token sends the user to BindPhone and closes the detail screen.
		assertTrue(detail.isFinishing());

		// the token belongs to the session it was given in
		CommonXML.setString(app(), "tokenOut", token);
		newSession();
		// The token is correct again but the session is new, so the plan screen also closes and
		// starts BindPhone.
		GiveBackPlan plan = start(GiveBackPlan.class, press(screen, 0, R.id.outsidelist_button1));
		waitUntil(plan::isFinishing);
		assertEquals(BindPhone.class.getName(), shadowOf(plan).getNextStartedActivity().getComponent().getClassName());
	}
}
