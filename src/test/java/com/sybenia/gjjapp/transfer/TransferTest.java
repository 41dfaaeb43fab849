/*
 * Drives the Renewal and CalExtract screens under Robolectric against the test fund server. Each
 * flow opens the screen, either from the bottom menu of ApplyList or from a plain intent, and
 * waits for its form view to turn visible before reading fields. It then submits, confirms the
 * success dialog and follows the new record into its check screen. The text helpers join several
 * TextViews with '|' so that one assertEquals checks a whole form, and an empty field shows as an
 * empty slot between separators. The two retry tests rely on an order of steps: they set
 * FinalValues.SERVICE_TESTURL to deadUrl() before the check screen loads, and restore it to
 * server.url() only before pressing retry.
 */
package com.sybenia.gjjapp.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sybenia.common.base.FinalValues;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.AppTestBase;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.applylist.activity.ApplyList;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.calextract.activity.CalExtract;
import com.sybenia.gjjapp.calextractcheck.activity.CalExtractCheck;
import com.sybenia.gjjapp.renewal.activity.Renewal;
import com.sybenia.gjjapp.renewalcheck.activity.RenewalCheck;

import fundserver.FundServer;

/** 业务申报 提取划账续期 (Renewal, RenewalCheck) and 取消自动划账 (CalExtract, CalExtractCheck). A tall screen shows the whole form. */
@Config(qualifiers = "h800dp")
public class TransferTest extends AppTestBase {
	/**
	 * The member phone most tests log in with; the asserts expect the server to answer for it with
	 * the address, bank and card values below, and the phone field defaults to it.
	 */
	private static final String M1 = "13800138000";
	/**
	 * The dialog text both screens show after a successful submit; browseSubmitted waits for it
	 * before pressing its button.
	 */
	private static final String DONE = "申报成功，请到申报记录查看办理情况";

	/**
	 * Uses the default time zone and yyyy-MM-dd, e.g. 2024-03-15, to match the date column of a
	 * record submitted during the same run.
	 */
	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** A finger's tap (down and up), which a view that is not clickable ignores. */
	private static void tap(View view) {
		// Both events share down time t and the up event comes 20 ms later; the point (1, 1) lies
		// inside the view, so the view takes both as one tap.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1, 1, 0));
		// Idling the main looper runs the work a view posts on ACTION_UP, so a switch's state is
		// read only after the tap has been handled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searching from the decor view finds ids anywhere in the window, not only inside the content
	 * view.
	 */
	private static String text(Activity screen, int... ids) {
		return text(screen.getWindow().getDecorView(), ids);
	}

	/**
	 * For ids a and b with texts "x" and "", the result is "x||". An id that is missing gives a
	 * NullPointerException, and a view that is not a TextView gives a ClassCastException.
	 */
	private static String text(View view, int... ids) {
		StringBuilder text = new StringBuilder();
		for (int id : ids) {
			text.append(((TextView) view.findViewById(id)).getText()).append('|');
		}
		return text.toString();
	}

	/**
	 * getNextStartedActivity consumes the recorded intent, so a second call looks at the next
	 * start, not the same one.
	 */
	private static String started(Activity screen) {
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	/** Confirms the success dialog, opens the 申报记录 it leads to and presses 浏览 on the newest row, which shows this kind. */
	private static <T extends Activity> T browseSubmitted(Activity screen, String kind, Class<T> type) {
		waitForDialog(DONE);
		// button2 is the dialog button these tests use to confirm.
		pressDialog(R.id.button2);
		assertTrue(screen.isFinishing());
		Intent records = shadowOf(screen).getNextStartedActivity();
		assertEquals(ApplyList.class.getName(), records.getComponent().getClassName());
		// Building ApplyList from the intent the form screen started keeps whatever extras that
		// intent carried.
		ApplyList list = Robolectric.buildActivity(ApplyList.class, records).setup().get();
		// The list fills asynchronously; the loading view turns GONE once the server has answered.
		waitUntil(() -> list.loading.getVisibility() == View.GONE);
		// Row 0 is expected to be the newest record. A null convertView makes the adapter inflate
		// a fresh row.
		View row = list.mListView.getAdapter().getView(0, null, list.mListView);
		// For example "提取划账续期|||2024-03-15|已提交|浏览|": apply_text002 and apply_text003 are expected
		// to be empty.
		assertEquals(kind + "|||" + today() + "|已提交|浏览|", text(row, R.id.apply_text001, R.id.apply_text002, R.id.apply_text003,
				R.id.apply_text006, R.id.apply_text007, R.id.apply_show));
		row.findViewById(R.id.apply_show).performClick();
		// The 浏览 button starts the check screen for a result, so its intent is read with
		// getNextStartedActivityForResult rather than getNextStartedActivity.
		Intent check = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), check.getComponent().getClassName());
		return Robolectric.buildActivity(type, check).setup().get();
	}

	/** Opens a 业务申报 entry from the bottom menu of 申报记录, as a member would. */
	private static Intent menu(String title) {
		// A fresh ApplyList serves only as the host of the bottom menu; menu_button4 opens a popup
		// window with the 业务申报 entries.
		ApplyList host = Robolectric.buildActivity(ApplyList.class).setup().get();
		host.findViewById(R.id.menu_button4).performClick();
		ViewGroup items = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_subcustommenu);
		// Every item whose label equals title is clicked. If none matches, nothing is started and
		// the returned intent is null.
		for (int i = 0; i < items.getChildCount(); i++) {
			if (title.equals(((TextView) items.getChildAt(i).findViewById(R.id.pop_item_textView)).getText().toString())) {
				items.getChildAt(i).performClick();
			}
		}
		return shadowOf(host).getNextStartedActivity();
	}

	private static Renewal openRenewal() {
		// Opens the form directly, for tests that need the form itself but not the menu
		// navigation.
		return openRenewal(new Intent(app(), Renewal.class));
	}

	private static Renewal openRenewal(Intent intent) {
		Renewal screen = Robolectric.buildActivity(Renewal.class, intent).setup().get();
		// The form stays hidden until the server's data has arrived, so fields are read only after
		// this wait.
		waitUntil(() -> screen.renewalView.getVisibility() == View.VISIBLE);
		return screen;
	}

	private static CalExtract openCalExtract(Intent intent) {
		CalExtract screen = Robolectric.buildActivity(CalExtract.class, intent).setup().get();
		waitUntil(() -> screen.calExtractView.getVisibility() == View.VISIBLE);
		return screen;
	}

	/** Opens the check screen with the extra ApplyList gives it for a record with this id. */
	private static <T extends Activity> T openCheck(Class<T> type, String applyId) {
		return Robolectric.buildActivity(type, new Intent(app(), type).putExtra("applyId", applyId)).setup().get();
	}

	/** A precondition: m1's application of this kind, made through the server; its record id. */
	private String apply(String endpoint) throws Exception {
		// The field values match the form's defaults: houseChange on and loanClean off.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("fetchId", FundServer.des("2024030015"));
		map.put("houseChangeTag", FundServer.des("true"));
		map.put("loanCleanTag", FundServer.des("false"));
		map.put("tel", FundServer.des(M1));
		// The session id travels as a ;jsessionid= path parameter, so the server ties the request
		// to the member that loginAs logged in.
		String reply = new HttpUtil().requestURI(server.url() + "WebApplyClient/" + endpoint + ".do;jsessionid=" + app().getSessionId(), map);
		assertTrue(new JSONObject(reply).getBoolean("isSucc"));
		// Assumes the server appends each new application, so the last element of the array is the
		// one just made.
		JSONArray applications = server.data.getJSONArray("applications");
		return applications.getJSONObject(applications.length() - 1).getString("id");
	}

	/** The server cannot be reached at first: the screen offers to query again, which then shows the record. */
	private void failThenRetry(Activity screen, View view) {
		// The caller has already pointed SERVICE_TESTURL at a dead address, so the screen's first
		// query fails.
		waitForDialog("服务器连接失败,需要重新查询吗?");
		// The record view stays INVISIBLE while no data has loaded.
		assertEquals(View.INVISIBLE, view.getVisibility());
		// This must come before the button press; retrying while the address is still dead would
		// fail again.
		FinalValues.SERVICE_TESTURL = server.url();
		pressDialog(R.id.button2);
		waitUntil(() -> view.getVisibility() == View.VISIBLE);
	}

	@Test
	public void renewalSubmitsTheFormAndTheRecordShowsIt() throws Exception {
		loginAs(M1);
		Renewal screen = openRenewal(menu("提取划账续期"));
		assertEquals("禅城区季华五路18号3座1201|中国工商银行佛山分行|6222020000001234|13800138000|",
				text(screen, R.id.renewal_text001, R.id.renewal_text002, R.id.renewal_text003, R.id.renewal_text004));
		assertTrue(screen.houseChange.isChecked());
		assertFalse(screen.loanClean.isChecked());
		// A real tap exercises the switch's clickable setting. loanClean starts off and must stay
		// off, while houseChange starts on and turns off.
		tap(screen.loanClean);
		assertFalse("a switch that starts off stays off", screen.loanClean.isChecked());
		tap(screen.houseChange);
		assertFalse(screen.houseChange.isChecked());

		// renewal_edit001 opens the phone edit dialog. Its negativeButton is the one that writes
		// the typed text into phoneNum, as the asserts show.
		screen.findViewById(R.id.renewal_edit001).performClick();
		assertTrue(screen.editDialog.isShowing());
		((EditText) screen.editDialog.findViewById(R.id.edittext)).setText("13700137000");
		screen.editDialog.findViewById(R.id.negativeButton).performClick();
		assertFalse(screen.editDialog.isShowing());
		assertEquals("13700137000", screen.phoneNum.getText().toString());

		// Saving first asks for confirmation, and button2 confirms it.
		screen.findViewById(R.id.renewal_save).performClick();
		waitForDialog("确定提交申报？");
		pressDialog(R.id.button2);
		RenewalCheck check = browseSubmitted(screen, "提取划账续期", RenewalCheck.class);
		waitUntil(() -> check.extractCheckView.getVisibility() == View.VISIBLE);
		// Fields 002 and 003 both read 否 because houseChange was turned off and loanClean stayed
		// off, and the phone is the edited one. renewal_check011 sits between 006 and 007 and is
		// expected to be empty.
		assertEquals("禅城区季华五路18号3座1201|否|否|中国工商银行佛山分行|6222020000001234|13700137000|" + today()
				+ "||2024-04|偿还商业银行住房贷款|已提交|", text(check, R.id.renewal_check001, R.id.renewal_check002, R.id.renewal_check003,
				R.id.renewal_check004, R.id.renewal_check005, R.id.renewal_check006, R.id.renewal_check011, R.id.renewal_check007,
				R.id.renewal_check008, R.id.renewal_check009, R.id.renewal_check010));
		assertEquals(View.GONE, check.loading.getVisibility());

		// Built after the submit, a second Renewal is refused because an application is still in
		// progress; pressing the dialog button finishes it.
		Renewal again = Robolectric.buildActivity(Renewal.class).setup().get();
		waitForDialog("您已有提取划账续期申请正在办理");
		pressDialog(R.id.button2);
		assertTrue(again.isFinishing());
	}

	@Test
	public void phoneEditDialogClearsAndTakesElevenDigits() throws Exception {
		loginAs(M1);
		Renewal screen = openRenewal();
		screen.findViewById(R.id.renewal_edit001).performClick();
		EditText edit = (EditText) screen.editDialog.findViewById(R.id.edittext);
		assertEquals("手机号码", ((TextView) screen.editDialog.findViewById(R.id.editinfo)).getText().toString());
		assertEquals("13800138000", edit.getText().toString());
		// The field uses the phone input type.
		assertEquals(InputType.TYPE_CLASS_PHONE, edit.getInputType());
		screen.editDialog.findViewById(R.id.edittext_clear).performClick();
		assertEquals("", edit.getText().toString());
		// Thirteen digits are typed but only the first eleven, 13600136000, are kept, so the field
		// is capped at 11 characters.
		edit.setText("1360013600099");
		assertEquals("13600136000", edit.getText().toString());
		screen.editDialog.findViewById(R.id.negativeButton).performClick();
		assertEquals("13600136000", screen.phoneNum.getText().toString());
	}

	@Test
	public void cancellationSubmitsAndTheRecordShowsIt() throws Exception {
		loginAs(M1);
		CalExtract screen = openCalExtract(menu("取消自动划账"));
		assertEquals("按月划账|2024-03-15|禅城区季华五路18号3座1201|中国工商银行佛山分行|6222020000001234|", text(screen, R.id.calextract_001,
				R.id.calextract_002, R.id.calextract_003, R.id.calextract_004, R.id.calextract_005));
		// No confirmation dialog comes before the success dialog here; the button submits the
		// cancellation at once.
		screen.findViewById(R.id.calextract_button).performClick();
		CalExtractCheck check = browseSubmitted(screen, "取消自动划账", CalExtractCheck.class);
		waitUntil(() -> check.calExtractCheckView.getVisibility() == View.VISIBLE);
		// The date of the submit comes fifth and the form's date 2024-03-15 comes last.
		assertEquals("禅城区季华五路18号3座1201|按月划账|中国工商银行佛山分行|6222020000001234|" + today() + "|2024-04|偿还商业银行住房贷款|已提交|2024-03-15|",
				text(check, R.id.calextract_check001, R.id.calextract_check002, R.id.calextract_check003, R.id.calextract_check004,
						R.id.calextract_check005, R.id.calextract_check006, R.id.calextract_check007, R.id.calextract_check008,
						R.id.calextract_check009));

		CalExtract again = Robolectric.buildActivity(CalExtract.class).setup().get();
		waitForDialog("您已有取消自动划账申请正在办理");
		pressDialog(R.id.button2);
		assertTrue(again.isFinishing());
	}

	@Test
	public void memberWithoutActiveTransferIsRefusedBoth() throws Exception {
		// A member the server knows but who has no active transfer; both screens refuse, finish
		// and never reveal their form.
		loginAs("13900139000");
		Renewal renewal = Robolectric.buildActivity(Renewal.class).setup().get();
		waitForDialog("您没有可续期的提取划账");
		pressDialog(R.id.button2);
		assertTrue(renewal.isFinishing());
		assertEquals(View.INVISIBLE, renewal.renewalView.getVisibility());

		CalExtract cancel = Robolectric.buildActivity(CalExtract.class).setup().get();
		waitForDialog("您没有可取消的自动划账");
		pressDialog(R.id.button2);
		assertTrue(cancel.isFinishing());
		assertEquals(View.INVISIBLE, cancel.calExtractView.getVisibility());
	}

	@Test
	public void loggedOutAsksToLogin() throws Exception {
		// No loginAs runs first, so the app is logged out.
		Renewal screen = Robolectric.buildActivity(Renewal.class).setup().get();
		waitForDialog("本功能需要先进行登录,请问需要立即登录吗?");
		pressDialog(R.id.button2);
		assertEquals(BindPhone.class.getName(), started(screen));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void expiredSessionGoesToLogin() throws Exception {
		// The app believes it is logged in, but the server does not know this session id, so the
		// screen's first request is rejected and leads to BindPhone.
		app().setSessionId("expired");
		app().setLogStatus(true);
		Renewal renewal = Robolectric.buildActivity(Renewal.class).setup().get();
		waitForToast("登录已失效,请重新登录");
		assertEquals(BindPhone.class.getName(), started(renewal));
		assertTrue(renewal.isFinishing());

		loginAs(M1);
		CalExtract cancel = openCalExtract(new Intent(app(), CalExtract.class));
		// The session expires only after the form has loaded, so it is the submit that gets
		// rejected.
		app().setSessionId("expired");
		cancel.findViewById(R.id.calextract_button).performClick();
		waitUntil(() -> cancel.isFinishing());
		assertEquals("登录已失效,请重新登录", latestToast());
		assertEquals(BindPhone.class.getName(), started(cancel));
		// The loading dialog must be dismissed even though the screen finishes on this failure.
		assertFalse(cancel.loadDialog.isShowing());
	}

	@Test
	public void renewalCheckOffersToQueryAgain() throws Exception {
		loginAs(M1);
		// Creates the record through the server directly, so the check screen is tested without
		// going through the form.
		String id = apply("periodFetchSubmit");
		// apply called server.url() itself; the check screen reads SERVICE_TESTURL, which is why
		// that setting only takes effect from here.
		FinalValues.SERVICE_TESTURL = deadUrl();
		RenewalCheck check = openCheck(RenewalCheck.class, id);
		failThenRetry(check, check.extractCheckView);
		// "是|否" reflects the houseChangeTag true and loanCleanTag false that apply sent.
		assertEquals("是|否|已提交|", text(check, R.id.renewal_check002, R.id.renewal_check003, R.id.renewal_check010));
	}

	@Test
	public void calExtractCheckOffersToQueryAgain() throws Exception {
		loginAs(M1);
		// The same fields are sent to the cancellation endpoint.
		String id = apply("fetchInterrupt");
		FinalValues.SERVICE_TESTURL = deadUrl();
		CalExtractCheck check = openCheck(CalExtractCheck.class, id);
		failThenRetry(check, check.calExtractCheckView);
		assertEquals("按月划账|已提交|", text(check, R.id.calextract_check002, R.id.calextract_check008));
	}
}
