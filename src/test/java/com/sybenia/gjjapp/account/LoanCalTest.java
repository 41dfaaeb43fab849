/*
 * Drives 贷款试算 for a logged-in member whose age and monthly deposit the screen fills in on opening.
 * The helpers type into fields by id and press 计算, telling a local refusal (a toast, no load
 * dialog) from a sent request (load dialog showing). A sent request ends either in an amount and
 * rule message in the result view or in a refusal dialog. The tests cover the local input rules
 * and their limits, the server's rules, typing from a decimal point, and the clear buttons.
 */
package com.sybenia.gjjapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.sybenia.gjjapp.AppTestBase;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.loancal.activity.LoanCal;

/** 贷款试算: age and deposit filled in, the inputs checked, the amount computed by the server. */
public class LoanCalTest extends AppTestBase {
	/** m1's ID card 440602198501011234: born in January 1985. */
	private static final int AGE = Calendar.getInstance().get(Calendar.YEAR) - 1985;

	/**
	 * Waits for the start-up request to end (deposit filled, load dialog closed) so no test types
	 * while it is running.
	 */
	private LoanCal open() throws Exception {
		loginAs("13800138000");
		LoanCal screen = Robolectric.buildActivity(LoanCal.class).setup().get();
		waitUntil(() -> screen.loanCalMonthMoney.getText().length() > 0 && !screen.loadDialog.isShowing());
		return screen;
	}

	private static void type(LoanCal screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(LoanCal screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	/** Fills first payment, house price, term and debt (in that order, as the field checks need). */
	private static void fill(LoanCal screen, String firstPay, String housePrice, String loanTerm, String debt) {
		type(screen, R.id.loancal_valFirstPay, firstPay);
		type(screen, R.id.loancal_housePrice, housePrice);
		type(screen, R.id.loancal_loanTerm, loanTerm);
		type(screen, R.id.loancal_debt, debt);
	}

	/** Presses 计算 and returns the toast it shows, or null when it sends the request. */
	private static String press(LoanCal screen) {
		// Reset so a press that shows no toast yields null rather than an earlier toast.
		ShadowToast.reset();
		screen.findViewById(R.id.loancalbutton).performClick();
		// Checked right after the click without idling, so it relies on a sent request showing the
		// load dialog within the click itself.
		return screen.loadDialog.isShowing() ? null : latestToast();
	}

	private static void expectAmount(LoanCal screen, String loanMoney, String msg) {
		assertEquals(null, press(screen));
		waitUntil(() -> !screen.loadDialog.isShowing());
		assertEquals(loanMoney + " " + msg, screen.loanCalResLoanMoney.getText() + " " + screen.loanCalResMsg.getText());
	}

	private static void expectRefusal(LoanCal screen, String msg) {
		assertEquals(null, press(screen));
		// The server's refusal comes as a dialog, answered with button2 before the next press.
		waitForDialog(msg);
		pressDialog(R.id.button2);
	}

	@Test
	public void calculatesTheLoanFromAgeDepositAndInputs() throws Exception {
		LoanCal screen = open();
		assertEquals(String.valueOf(AGE), text(screen, R.id.loancal_age));
		assertEquals("1920.00", screen.loanCalMonthMoney.getText().toString());
		assertEquals(View.GONE, screen.loanCalResView.getVisibility());
		fill(screen, "200000", "500000", "120", "200");
		screen.findViewById(R.id.loancal_hasHouse).performClick();
		((Spinner) screen.findViewById(R.id.loancal_renderMonthType)).setSelection(2);
		// Deposit 1920.00 less debt 200 over 120 months: (1920 − 200) × 120 = 206400.00.
		expectAmount(screen, "206400.00", "按(月缴存额-月支出其它债务)×贷款期数计算");
		assertEquals(View.VISIBLE, screen.loanCalResView.getVisibility());
	}

	@Test
	public void inputRulesStopTheRequestWithTheirToast() throws Exception {
		LoanCal screen = open();
		// Starts from valid inputs; each case below breaks one field and restores it, so each
		// toast stands for one rule.
		fill(screen, "300000", "1000000", "240", "0");
		type(screen, R.id.loancal_age, "18");
		assertEquals("年龄或首期款不正确", press(screen));
		type(screen, R.id.loancal_age, "65");
		assertEquals("年龄或首期款不正确", press(screen));
		type(screen, R.id.loancal_age, String.valueOf(AGE));
		type(screen, R.id.loancal_valFirstPay, "0");
		assertEquals("年龄或首期款不正确", press(screen));
		type(screen, R.id.loancal_valFirstPay, "300000");
		screen.loanCalMonthMoney.setText("");
		assertEquals("月缴款额不能为空", press(screen));
		screen.loanCalMonthMoney.setText("1920.00");
		// 299999 is one below the first payment of 300000 and is refused; an equal price passes at
		// the end.
		type(screen, R.id.loancal_housePrice, "299999");
		assertEquals("购房总价不正确", press(screen));
		type(screen, R.id.loancal_housePrice, "1000000");
		type(screen, R.id.loancal_loanTerm, "0");
		assertEquals("申请贷款期数不正确", press(screen));
		// One month more than the longest term (65 − age) × 12; at age 40 that is 301, and at age
		// 64 the longest is 12, used below.
		type(screen, R.id.loancal_loanTerm, String.valueOf((65 - AGE) * 12 + 1));
		assertEquals("申请贷款期数不正确", press(screen));
		type(screen, R.id.loancal_loanTerm, "240");
		// An empty debt is refused, while 0 passes.
		type(screen, R.id.loancal_debt, "");
		assertEquals("月支出其它债务不正确", press(screen));
		assertEquals(View.GONE, screen.loanCalResView.getVisibility());
		// the limits themselves pass: age 64 with its longest term, a house price equal to the first payment
		type(screen, R.id.loancal_age, "64");
		type(screen, R.id.loancal_housePrice, "300000");
		type(screen, R.id.loancal_loanTerm, "12");
		type(screen, R.id.loancal_debt, "0");
		// The house price equals the first payment, so 300000 − 300000 leaves a 0.00 loan.
		expectAmount(screen, "0.00", "按购房总价减首期款计算");
	}

	@Test
	public void serverRulesRefuseOrLimitTheAmount() throws Exception {
		LoanCal screen = open();
		Spinner months = (Spinner) screen.findViewById(R.id.loancal_renderMonthType);
		// A first payment of 250000 is 25% of the 1000000 price, under both the 30% and the 40%
		// floors.
		fill(screen, "250000", "1000000", "240", "0");
		// Position 0 draws the under-12-months refusal; positions 1 and 2 get past it.
		months.setSelection(0);
		expectRefusal(screen, "缴存未满12个月,不能申请公积金贷款");
		months.setSelection(1);
		expectRefusal(screen, "首期款不能低于购房总价的30%");
		type(screen, R.id.loancal_valFirstPay, "300000");
		// The first click on hasHouse raises the floor to 40%, so 300000 of 1000000 is refused;
		// the second click undoes it.
		screen.findViewById(R.id.loancal_hasHouse).performClick();
		expectRefusal(screen, "首期款不能低于购房总价的40%");
		screen.findViewById(R.id.loancal_hasHouse).performClick();
		// A debt of 1920 uses the whole monthly deposit of 1920.00.
		type(screen, R.id.loancal_debt, "1920");
		expectRefusal(screen, "月缴存额不足以偿还其它债务");
		type(screen, R.id.loancal_debt, "0");
		expectAmount(screen, "400000.00", "按最高贷款额度400000元计算");
		months.setSelection(2);
		// 1920 × 240 = 460800.00; the 400000 ceiling applied under position 1 does not limit this
		// amount.
		expectAmount(screen, "460800.00", "按(月缴存额-月支出其它债务)×贷款期数计算");
		type(screen, R.id.loancal_housePrice, "400000");
		// The price now limits it: 400000 − 300000 = 100000.00.
		expectAmount(screen, "100000.00", "按购房总价减首期款计算");

		// An unknown session id leads to the same expiry toast and BindPhone as on the other
		// member screens.
		app().setSessionId("expired");
		assertEquals(null, press(screen));
		waitForToast("登录已失效,请重新登录");
		assertEquals(BindPhone.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void amountsMayBeTypedFromTheDecimalPoint() throws Exception {
		LoanCal screen = open();
		type(screen, R.id.loancal_debt, ".");
		type(screen, R.id.loancal_debt, ".5");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.loancal_debtclear).getVisibility());
		type(screen, R.id.loancal_valFirstPay, ".");
		// The first payment's frame gets a background for "." and loses it for ".5"; meanwhile
		// typing a house price toasts that a valid first payment is needed.
		assertNotNull(screen.findViewById(R.id.loancal_valFirstPayview).getBackground());
		type(screen, R.id.loancal_housePrice, "1");
		assertEquals("请先输入正确首期款", latestToast());
		type(screen, R.id.loancal_valFirstPay, ".5");
		assertNull(screen.findViewById(R.id.loancal_valFirstPayview).getBackground());
		type(screen, R.id.loancal_housePrice, ".");
		assertNotNull(screen.findViewById(R.id.loancal_housePriceview).getBackground());
		type(screen, R.id.loancal_housePrice, ".5");
		assertNull(screen.findViewById(R.id.loancal_housePriceview).getBackground());
	}

	@Test
	public void clearButtonsEmptyTheirFields() throws Exception {
		LoanCal screen = open();
		fill(screen, "300000", "1000000", "240", "0");
		// With debt 0 its clear button is INVISIBLE; typing 100 shows it.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.loancal_debtclear).getVisibility());
		type(screen, R.id.loancal_debt, "100");
		int[][] fields = { { R.id.loancal_loanTerm, R.id.loancal_loanTermclear }, { R.id.loancal_housePrice, R.id.loancal_housePriceclear },
				{ R.id.loancal_valFirstPay, R.id.loancal_valFirstPayclear }, { R.id.loancal_debt, R.id.loancal_debtclear },
				{ R.id.loancal_age, R.id.loancal_ageclear } };
		// Each clear empties its field and hides itself, and the closed load dialog after the loop
		// shows no request was sent.
		for (int[] field : fields) {
			View clear = screen.findViewById(field[1]);
			assertEquals(View.VISIBLE, clear.getVisibility());
			clear.performClick();
			assertEquals("", text(screen, field[0]));
			assertEquals(View.INVISIBLE, clear.getVisibility());
		}
		assertFalse(screen.loadDialog.isShowing());
	}
}
