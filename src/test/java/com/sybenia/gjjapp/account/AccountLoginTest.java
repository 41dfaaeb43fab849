package com.sybenia.gjjapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;

import com.sybenia.gjjapp.AppTestBase;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.hunds.activity.HundsInfo;
import com.sybenia.gjjapp.index.activity.MainTabActivity;
import com.sybenia.gjjapp.loan.activity.Loan;
import com.sybenia.gjjapp.loancal.activity.LoanCal;

/** 公积金查询, 贷款查询 and 贷款试算 need a logged-in member. */
public class AccountLoginTest extends AppTestBase {
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(HundsInfo.class, Loan.class, LoanCal.class);

	/**
	 * getNextStartedActivity takes the started intent off the queue, so each call sees the next
	 * screen started.
	 */
	private static String next(Activity screen) {
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void loggedOutScreensAskToLogInFirst() {
		for (Class<? extends Activity> type : SCREENS) {
			app().setLogStatus(false);
			Activity screen = Robolectric.buildActivity(type).setup().get();
			waitForDialog("本功能需要先进行登录,请问需要立即登录吗?");
			pressDialog(R.id.button2);
			assertEquals(type.getSimpleName(), BindPhone.class.getName(), next(screen));
			assertTrue(screen.isFinishing());

			screen = Robolectric.buildActivity(type).setup().get();
			waitForDialog("本功能需要先进行登录,请问需要立即登录吗?");
			pressDialog(R.id.button1);
			assertEquals(type.getSimpleName(), MainTabActivity.class.getName(), next(screen));
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void sessionTheServerDoesNotKnowGoesToBindPhone() throws Exception {
		loginAs("13800138000");
		// loginAs leaves a real member and a true log status, so only the server's answer to the
		// bad session id can send the screen away.
		app().setSessionId("expired");
		for (Class<? extends Activity> type : SCREENS) {
			// Cleared so waitForToast cannot match the toast of the previous screen.
			ShadowToast.reset();
			Activity screen = Robolectric.buildActivity(type).setup().get();
			waitForToast("登录已失效,请重新登录");
			assertEquals(type.getSimpleName(), BindPhone.class.getName(), next(screen));
			assertTrue(screen.isFinishing());
		}
	}
}
