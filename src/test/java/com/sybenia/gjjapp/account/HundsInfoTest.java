package com.sybenia.gjjapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sybenia.common.base.FinalValues;
import com.sybenia.gjjapp.AppTestBase;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.hunds.activity.HundsInfo;

/** 公积金查询: the account fields, the deposit records, the summary row and the retry after a failure. */
public class HundsInfoTest extends AppTestBase {

	private HundsInfo openLoaded() throws Exception {
		loginAs("13800138000");
		HundsInfo screen = Robolectric.buildActivity(HundsInfo.class).setup().get();
		waitUntil(() -> screen.hundsView.getVisibility() == View.VISIBLE);
		return screen;
	}

	/** The texts of deposit record row i: date, summary, money, running balance. */
	private static String row(HundsInfo screen, int i) {
		// The row is built afresh from the adapter with no recycled view, so rows off screen can
		// be read too.
		View row = screen.adapter.getView(i, null, screen.mListView);
		return ((TextView) row.findViewById(R.id.hundsdate)).getText() + " " + ((TextView) row.findViewById(R.id.hundsinfo)).getText()
				+ " " + ((TextView) row.findViewById(R.id.hundsmoney)).getText() + " " + ((TextView) row.findViewById(R.id.hundsmoneyblance)).getText();
	}

	@Test
	public void showsAccountFieldsAndDepositRecords() throws Exception {
		HundsInfo screen = openLoaded();
		assertEquals(View.GONE, screen.loading.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.hundsbottomview).getVisibility());
		assertEquals("张三 6686.40 440100012345 8000.00 1920.00 12% 12%", screen.hundsName.getText() + " " + screen.hundsBalance.getText()
				+ " " + screen.hundsCode.getText() + " " + screen.hundsPay.getText() + " " + screen.hundsMoney.getText()
				+ " " + screen.hundsCompay.getText() + " " + screen.hundsPerson.getText());
		// The last record's running balance equals the balance field above: 4766.40 + 1920.00 =
		// 6686.40.
		assertEquals(7, screen.adapter.getCount());
		assertEquals("2025-10-15 汇缴 1920.00 1920.00", row(screen, 0));
		assertEquals("2025-12-31 结息 86.40 5846.40", row(screen, 3));
		// A withdrawal shows a negative amount and lowers the running balance by 3000.00.
		assertEquals("2026-02-10 提取 -3000.00 4766.40", row(screen, 5));
		assertEquals("2026-02-15 汇缴 1920.00 6686.40", row(screen, 6));
	}

	@Test
	public void summaryRowHidesAndShowsTheAccountTable() throws Exception {
		HundsInfo screen = openLoaded();
		View table = screen.findViewById(R.id.hundsbottomview);
		// The click starts animations on the table and the arrow; the table only becomes GONE
		// after 300 ms of looper time.
		screen.findViewById(R.id.hundstopview).performClick();
		assertNotNull(table.getAnimation());
		assertNotNull(screen.findViewById(R.id.hundsarrow).getAnimation());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.GONE, table.getVisibility());
		// A second click shows the table at once, before its animation runs, and it stays visible
		// afterwards.
		screen.findViewById(R.id.hundstopview).performClick();
		assertEquals(View.VISIBLE, table.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.VISIBLE, table.getVisibility());
	}

	@Test
	public void failedRequestOffersToQueryAgain() throws Exception {
		loginAs("13800138000");
		// Set after loginAs, so the login still reaches the live server and only the screen's
		// query fails.
		FinalValues.SERVICE_TESTURL = deadUrl();
		HundsInfo screen = Robolectric.buildActivity(HundsInfo.class).setup().get();
		waitForDialog("服务器连接失败,需要重新查询吗?");
		// After a failure the loading view is INVISIBLE, not GONE as after a successful load.
		assertEquals(View.INVISIBLE, screen.loading.getVisibility());
		FinalValues.SERVICE_TESTURL = server.url();
		pressDialog(R.id.button2);
		waitUntil(() -> screen.hundsView.getVisibility() == View.VISIBLE);
		assertEquals("6686.40", screen.hundsBalance.getText().toString());
		assertEquals(7, screen.adapter.getCount());
	}
}
