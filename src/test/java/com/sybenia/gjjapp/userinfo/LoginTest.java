/*
 * Covers phone-and-code login on BindPhone, auto-login in WelcomeActivity from the phone saved in
 * CommonXML, UserCenter's display and logout, and account login on UserLog, all against the test
 * server's member data. Saved values are encrypted with DES.encryptDES under the app's DES key,
 * the same form savePhone writes and the asserts decrypt. To ask the server directly whether a
 * session id is still logged in, tests use call(); the asserts expect status "1" while it is and
 * "-1" after logout. An in-memory SmsProvider registered under the authority "sms" lets a test
 * insert messages and check whether BindPhone fills the code field.
 */
package com.sybenia.gjjapp.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sybenia.common.base.CommonXML;
import com.sybenia.common.encode.DES;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.AppTestBase;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.index.activity.MainTabActivity;
import com.sybenia.gjjapp.index.activity.WelcomeActivity;
import com.sybenia.gjjapp.userinfo.activity.UserCenter;
import com.sybenia.gjjapp.userinfo.activity.UserLog;

/** Phone and SMS-code login, auto-login at start, the user center and logout, account login. */
public class LoginTest extends AppTestBase {
	/**
	 * The registered member's phone; BindPhone shows it masked as 138****8000, keeping the first
	 * three and last four digits.
	 */
	private static final String PHONE = "13800138000";

	/** The phone's SMS store as the telephony provider keeps it (content://sms), notifying observers on insert. */
	public static class SmsProvider extends ContentProvider {
		/**
		 * In memory only, because SQLiteDatabase.create(null) opens no file; the rows go away with
		 * the provider.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Only the columns the test inserts, plus an _id that SQLite assigns on each insert.
			db.execSQL("create table sms (_id integer primary key, address text, date integer, body text)");
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			Uri row = Uri.withAppendedPath(uri, String.valueOf(db.insert("sms", null, values)));
			getContext().getContentResolver().notifyChange(row, null);
			return row;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query("sms", projection, selection, args, null, null, order);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates and deletes change nothing and report 0 rows.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private static void idle() {
		// Runs the work posted to the main thread, such as click handlers and answers delivered
		// from the network.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idles after the click so that what the click posted has run before the next assert.
		idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent waitForStart(Activity activity) {
		// peekNextStartedActivity leaves the recorded intent in place so the wait can poll;
		// getNextStartedActivity then consumes it.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void savePhone(String phone, boolean login) throws Exception {
		// Writes the phone and login flag in the same encrypted form that the asserts later
		// decrypt.
		CommonXML.setString(app(), "phone", DES.encryptDES(phone, app().getDESKey()));
		CommonXML.setBoolean(app(), "login", login);
	}

	private String call(String name, String sessionId) throws Exception {
		// Posts an empty form under the given session id and returns only the reply's status
		// field.
		String body = new HttpUtil().requestURI(server.url() + "WebApplyClient/" + name + ".do;jsessionid=" + sessionId,
				new LinkedHashMap<String, String>());
		return new JSONObject(body).getString("status");
	}

	/** Types the phone and taps 获取验证码; returns the code the SMS gateway stand-in sent. */
	private String requestCode(Activity bind, String phone) {
		type(bind, R.id.userphone, phone);
		click(bind, R.id.bindgetcode);
		// Right after the tap, the button shows a countdown ending in 秒 and ignores further taps.
		assertTrue(text(bind, R.id.bindgetcode).endsWith("秒"));
		assertFalse(bind.findViewById(R.id.bindgetcode).isClickable());
		waitForToast("验证码已发送");
		// The code the server recorded for this phone, or null if none was sent.
		return server.sms.get(phone);
	}

	@Test
	public void bindPhoneLogsInWithTheSmsCode() throws Exception {
		BindPhone bind = Robolectric.buildActivity(BindPhone.class).setup().get();
		type(bind, R.id.usercode, requestCode(bind, PHONE));
		click(bind, R.id.bindbutton);
		Intent next = waitForStart(bind);
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(app().getLogStatus());
		assertEquals("zhangsan", DES.decryptDES(app().getUserInfo().getUserName(), app().getDESKey()));
		assertTrue(CommonXML.getBoolean(app(), "login", false));
		assertEquals(PHONE, DES.decryptDES(CommonXML.getString(app(), "phone", ""), app().getDESKey()));
		assertEquals("1", call("getUserInfo", app().getSessionId()));
		// Advancing the main looper clock by 61 s runs the whole countdown, after which the label
		// is back to 获取验证码.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
		assertEquals("获取验证码", text(bind, R.id.bindgetcode));
	}

	@Test
	public void bindPhoneChecksPhoneAndCode() {
		BindPhone bind = Robolectric.buildActivity(BindPhone.class).setup().get();
		// The checks run in order: empty phone, bad format, then missing code.
		click(bind, R.id.bindbutton);
		assertEquals("请输入手机号码", latestToast());
		type(bind, R.id.userphone, "12345");
		click(bind, R.id.bindbutton);
		assertEquals("手机格式不正确", latestToast());
		type(bind, R.id.userphone, "13700000000");
		click(bind, R.id.bindbutton);
		assertEquals("请输入验证码", latestToast());
		// 13700000000 is still in the phone field, and the server refuses to send a code to it.
		click(bind, R.id.bindgetcode);
		waitForToast("该手机号码未在本中心登记");
		String code = requestCode(bind, PHONE);
		// Picks a code sure to differ from the one sent: "0000", or "1111" when the sent code is
		// "0000".
		type(bind, R.id.usercode, code.equals("0000") ? "1111" : "0000");
		click(bind, R.id.bindbutton);
		waitForDialog("验证码错误");
		assertFalse(app().getLogStatus());
		assertNull(shadowOf(bind).getNextStartedActivity());
	}

	@Test
	public void clearButtonEmptiesTheSavedPhone() throws Exception {
		// A saved phone with the login flag off, so BindPhone shows the phone but no auto-login
		// runs.
		savePhone(PHONE, false);
		BindPhone bind = Robolectric.buildActivity(BindPhone.class).setup().get();
		assertEquals("138****8000", text(bind, R.id.userphone));
		assertEquals(View.VISIBLE, bind.findViewById(R.id.userphone_clear).getVisibility());
		click(bind, R.id.userphone_clear);
		assertEquals("", text(bind, R.id.userphone));
		assertEquals(View.GONE, bind.findViewById(R.id.userphone_clear).getVisibility());
		// Even with a code typed, a cleared phone field is reported as empty, so the saved phone
		// is not used once the field is cleared.
		type(bind, R.id.usercode, "1234");
		click(bind, R.id.bindbutton);
		assertEquals("请输入手机号码", latestToast());
	}

	@Test
	public void smsFromTheFundFillsTheCode() {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		BindPhone bind = Robolectric.buildActivity(BindPhone.class).setup().get();
		String code = requestCode(bind, PHONE);
		ContentValues sms = new ContentValues();
		// A message from another sender with an unrelated body leaves the code field empty.
		sms.put("address", "10086");
		sms.put("date", System.currentTimeMillis());
		sms.put("body", "您本月话费余额为5678元");
		bind.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		idle();
		assertEquals("", text(bind, R.id.usercode));
		sms.put("address", "106905592012329");
		sms.put("body", "您的登录验证码为" + code + ",60秒内有效。");
		// The right sender and body, but dated 120 s back, is ignored too; the same message dated
		// now fills the code.
		sms.put("date", System.currentTimeMillis() - 120000);
		bind.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		idle();
		assertEquals("", text(bind, R.id.usercode));
		sms.put("date", System.currentTimeMillis());
		bind.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		idle();
		assertEquals(code, text(bind, R.id.usercode));
	}

	@Test
	public void autoLoginAtStartWithTheSavedPhone() throws Exception {
		savePhone(PHONE, true);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = waitForStart(welcome);
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		// The welcome label shows this text while the auto-login runs.
		assertEquals("正在获取登录信息...", text(welcome, R.id.welcome_tv_findnew));
		assertTrue(app().getLogStatus());
		assertEquals("张三", DES.decryptDES(app().getUserInfo().getTrueName(), app().getDESKey()));
		assertEquals("1", call("getUserInfo", app().getSessionId()));
	}

	@Test
	public void autoLoginWithAPhoneNoLongerRegisteredOpensTheMainScreenLoggedOut() throws Exception {
		// The saved phone is no longer registered: after the dialog the main screen still opens,
		// but logged out.
		savePhone("13700000000", true);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitForDialog("该手机号码未在本中心登记");
		pressDialog(R.id.button2);
		assertEquals(MainTabActivity.class.getName(), waitForStart(welcome).getComponent().getClassName());
		assertFalse(app().getLogStatus());
	}

	@Test
	public void userCenterShowsTheUserAndLogsOut() throws Exception {
		loginAs(PHONE);
		// Saving the login flag as well gives logout a saved flag to clear, which the asserts
		// check.
		savePhone(PHONE, true);
		// Kept so that, after logout, the server can be asked about the old session.
		String oldSession = app().getSessionId();
		UserCenter center = Robolectric.buildActivity(UserCenter.class).setup().get();
		assertEquals("zhangsan", text(center, R.id.userinfo_009));
		assertEquals("张三", text(center, R.id.userinfo_010));
		assertEquals("44060******4", text(center, R.id.userinfo_011));
		click(center, R.id.unbindbutton);
		waitForDialog("确定进行注销吗？");
		pressDialog(R.id.button2);
		Intent next = waitForStart(center);
		assertEquals(BindPhone.class.getName(), next.getComponent().getClassName());
		assertFalse(app().getLogStatus());
		assertFalse(CommonXML.getBoolean(app(), "login", true));
		// The old session is ended on the server, and the app now holds a different session id.
		assertEquals("-1", call("getUserInfo", oldSession));
		assertFalse(oldSession.equals(app().getSessionId()));
		// Opened with the intent logout started, BindPhone still shows the saved phone masked, so
		// logout clears the login flag but keeps the phone.
		BindPhone bind = Robolectric.buildActivity(BindPhone.class, next).setup().get();
		assertEquals("138****8000", text(bind, R.id.userphone));
	}

	@Test
	public void userCenterOpensForAMemberWithoutIdCard() throws Exception {
		// With an empty idCard the center still opens and shows the field empty.
		server.member("phone", PHONE).put("idCard", "");
		loginAs(PHONE);
		UserCenter center = Robolectric.buildActivity(UserCenter.class).setup().get();
		assertEquals("zhangsan", text(center, R.id.userinfo_009));
		assertEquals("", text(center, R.id.userinfo_011));
	}

	@Test
	public void userLogLogsInWithAccountAndPassword() throws Exception {
		UserLog log = Robolectric.buildActivity(UserLog.class).setup().get();
		// UserLog first gets a session from the server; logging in before it has arrived would go
		// out without one.
		waitUntil(() -> !app().getSessionId().isEmpty());
		click(log, R.id.logbutton);
		// An empty account is rejected without waiting for the server.
		assertEquals("登录账号不能为空", latestToast());
		type(log, R.id.username, "440602198501011234");
		type(log, R.id.userpassword, "654321");
		click(log, R.id.logbutton);
		waitForToast("账号或密码错误");
		type(log, R.id.userpassword, "123456");
		click(log, R.id.logbutton);
		Intent next = waitForStart(log);
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(app().getLogStatus());
		assertEquals("zhangsan", DES.decryptDES(app().getUserInfo().getUserName(), app().getDESKey()));
	}

	@Test
	public void userLogOffersBindingForAnAccountWithoutPhone() {
		UserLog log = Robolectric.buildActivity(UserLog.class).setup().get();
		waitUntil(() -> !app().getSessionId().isEmpty());
		// An account with no bound phone: the dialog offers binding and leads to UserCenter while
		// staying logged out.
		type(log, R.id.username, "440602197803035678");
		type(log, R.id.userpassword, "111111");
		click(log, R.id.logbutton);
		waitForDialog("该账号未绑定手机,需要立即绑定吗?");
		pressDialog(R.id.button2);
		assertEquals(UserCenter.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app().getLogStatus());
	}

	@Test
	public void expiredSessionShowsTheServersMessage() throws Exception {
		BindPhone bind = Robolectric.buildActivity(BindPhone.class).setup().get();
		type(bind, R.id.usercode, requestCode(bind, PHONE));
		// No idle follows the click, so the app's login runs while the loop below polls the
		// server.
		bind.findViewById(R.id.bindbutton).performClick();
		String sid = app().getSessionId();
		// the server ends the login (as a session timeout would) before the app asks for the user info
		long end = System.currentTimeMillis() + 15000;
		// Polls for up to 15 s until the server reports this session as logged in, then ends it
		// with appLogout.
		while (!"1".equals(call("getUserInfo", sid)) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals("1", call("appLogout", sid));
		waitForToast("登录已失效,请重新登录");
		assertFalse(app().getLogStatus());
		// BindPhone stays open and starts nothing; only the server's message is shown.
		assertFalse(bind.isFinishing());
		assertNull(shadowOf(bind).getNextStartedActivity());
	}
}
