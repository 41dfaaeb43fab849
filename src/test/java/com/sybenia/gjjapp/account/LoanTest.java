/*
 * Checks 贷款查询 for two members: one with two loans, shown as two rows, and one with none, whose
 * server message is toasted while the list stays INVISIBLE. The failure test blocks the first
 * query with a dead address and restores the server's address before retrying.
 */
package com.sybenia.gjjapp.account;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.robolectric.Robolectric;

import android.view.View;
import android.widget.TextView;

import com.sybenia.common.base.FinalValues;
import com.sybenia.gjjapp.AppTestBase;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.loan.activity.Loan;

/** 贷款查询: one card per loan, or the server's message when the member has none. */
public class LoanTest extends AppTestBase {

	/**
	 * Joins the row's five texts with single spaces; the first field holds the property address.
	 */
	private static String card(View row) {
		return ((TextView) row.findViewById(R.id.loannumberId)).getText() + " " + ((TextView) row.findViewById(R.id.loanMoney)).getText()
				+ " " + ((TextView) row.findViewById(R.id.loanBalance)).getText() + " " + ((TextView) row.findViewById(R.id.loanTerm)).getText()
				+ " " + ((TextView) row.findViewById(R.id.loanState)).getText();
	}

	@Test
	public void listsTheMembersLoans() throws Exception {
		loginAs("13800138000");
		Loan screen = Robolectric.buildActivity(Loan.class).setup().get();
		// Waits for two laid-out children, since the rows are read from the ListView's children,
		// not its adapter.
		waitUntil(() -> screen.mListView.getVisibility() == View.VISIBLE && screen.mListView.getChildCount() == 2);
		assertEquals(View.GONE, screen.loading.getVisibility());
		assertEquals("禅城区季华五路18号3座1201 300000.00 296250.00 240 正常还款", card(screen.mListView.getChildAt(0)));
		assertEquals("南海区桂城南海大道北66号 150000.00 0.00 120 已结清", card(screen.mListView.getChildAt(1)));
	}

	@Test
	public void noLoansShowsTheServersMessage() throws Exception {
		loginAs("13900139000");
		Loan screen = Robolectric.buildActivity(Loan.class).setup().get();
		waitForToast("暂无贷款记录");
		assertEquals(View.INVISIBLE, screen.loading.getVisibility());
		assertEquals(View.INVISIBLE, screen.mListView.getVisibility());
	}

	@Test
	public void failedRequestOffersToQueryAgain() throws Exception {
		loginAs("13800138000");
		FinalValues.SERVICE_TESTURL = deadUrl();
		Loan screen = Robolectric.buildActivity(Loan.class).setup().get();
		waitForDialog("服务器连接失败,需要重新查询吗?");
		assertEquals(View.INVISIBLE, screen.loading.getVisibility());
		FinalValues.SERVICE_TESTURL = server.url();
		pressDialog(R.id.button2);
		waitUntil(() -> screen.mListView.getVisibility() == View.VISIBLE);
		assertEquals(2, screen.adapter.getCount());
	}
}
