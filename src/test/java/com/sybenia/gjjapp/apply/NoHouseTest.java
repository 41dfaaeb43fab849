/*
 * Drives the 无房提取 form NoHouse against the test server's JSON data. The form fills its fields and
 * five fixed document rows, plus optional 其它 rows, from the account, or from the record named by
 * an applyId extra. canFetchMoney arrives after the form shows. Uploading a row creates or extends
 * the draft record, and save validates the form and stores codes, not display names. Submit
 * succeeds only once the saved record is complete. Helpers open the screen, edit fields through
 * editDialog and answer dialogs with button2.
 */
package com.sybenia.gjjapp.apply;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.applylist.activity.ApplyList;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.news.activity.ShowPicActivity;
import com.sybenia.gjjapp.nohouse.activity.NoHouse;

/** 无房提取申请: the form, its documents, a draft from 申报记录 and the rules they rest on. */
public class NoHouseTest extends ApplyTestBase {
	/**
	 * Save's message when none of the five required documents is uploaded: their names joined by
	 * commas, then 必须上传影像. Each uploaded document drops out; after row 2 is uploaded, for example,
	 * 无房证明 is gone from the message.
	 */
	private static final String ALL_DOCUMENTS = "身份证（正面）,身份证（反面）,无房证明,单位盖章的申请表,银行账户必须上传影像";

	/**
	 * Waits for both the form and the fetched amount, since canFetchMoney is filled after the form
	 * appears and tests read it at once.
	 */
	private static NoHouse open(Intent intent) {
		NoHouse noHouse = Robolectric.buildActivity(NoHouse.class, intent).setup().get();
		waitUntil(() -> noHouse.nohouseView.getVisibility() == View.VISIBLE && noHouse.canFetchMoney.length() > 0);
		return noHouse;
	}

	private static NoHouse openNew() {
		return open(new Intent(app(), NoHouse.class));
	}

	private static void press(NoHouse noHouse, int position, int button) {
		row(noHouse.mListView, position).findViewById(button).performClick();
	}

	/** Picks a picture in this row and uploads it. */
	private static void upload(NoHouse noHouse, int position, File picture) {
		pick(noHouse, row(noHouse.mListView, position).findViewById(R.id.extract_sel_button), picture);
		press(noHouse, position, R.id.extract_up_button);
		waitUntil(() -> !noHouse.adapter.getItem(position)[3].isEmpty());
	}

	/** Types a value into the EditDialog that a row opens and confirms it. */
	private static EditText edit(NoHouse noHouse, int rowId, String value) {
		noHouse.findViewById(rowId).performClick();
		EditText field = (EditText) noHouse.editDialog.findViewById(R.id.edittext);
		field.setText(value);
		noHouse.editDialog.findViewById(R.id.negativeButton).performClick();
		return field;
	}

	private static void answer(String message) {
		waitForDialog(message);
		pressDialog(R.id.button2);
	}

	private static void save(NoHouse noHouse, String message) {
		noHouse.findViewById(R.id.nohouse_save_button).performClick();
		answer(message);
	}

	private static void submit(NoHouse noHouse, String message) {
		noHouse.findViewById(R.id.nohouse_send_button).performClick();
		answer("确定已经保存所有修改的信息，是否进行申报？");
		answer(message);
	}

	/**
	 * Logged out, accepting the login dialog starts BindPhone and finishes the screen; refusing it
	 * with button1 only finishes.
	 */
	@Test
	public void loggedOutAsksToLogInAndCancelGoesBack() throws Exception {
		NoHouse login = Robolectric.buildActivity(NoHouse.class).setup().get();
		answer("本功能需要先进行登录,请问需要立即登录吗?");
		assertEquals(BindPhone.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());

		NoHouse cancel = Robolectric.buildActivity(NoHouse.class).setup().get();
		waitForDialog("本功能需要先进行登录,请问需要立即登录吗?");
		pressDialog(R.id.button1);
		assertTrue(cancel.isFinishing());
		// Runs the main looper for half a second, so any delayed start would be recorded before
		// asserting that none was.
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNull(shadowOf(cancel).getNextStartedActivity());
	}

	/**
	 * The full path from the ApplyList menu. Defaults come from the account: 佛山市, 6686.40, 张三 and
	 * four banks. The amount refresh picks up a new deposit, and all five documents are uploaded.
	 * Save stores codes, and submit opens ApplyList with the new 已提交 record first of three rows.
	 */
	@Test
	public void fillUploadSaveAndSubmitFromTheMenu() throws Exception {
		loginAs("13800138000");
		ApplyList host = Robolectric.buildActivity(ApplyList.class).setup().get();
		NoHouse noHouse = open(menu(host, "无房提取申请"));
		assertEquals("佛山市", noHouse.idTypeChange.getSelectedItem());
		assertEquals("6686.40", noHouse.canFetchMoney.getText().toString());
		assertEquals("张三", noHouse.nameChange.getText().toString());
		assertEquals(4, noHouse.bankChange.getCount());
		assertEquals("中国建设银行", noHouse.bankChange.getItemAtPosition(2));

		// A 1920.00 deposit added to m1's records must raise the refreshed amount from 6686.40 to
		// 8606.40 (6686.40 + 1920.00).
		server.data.getJSONObject("accounts").getJSONObject("m1").getJSONArray("records")
				.put(new JSONObject().put("factDate", "2026-03-15").put("summary", "汇缴").put("money", "1920.00"));
		noHouse.getCanFetchMoney.performClick();
		waitUntil(() -> "8606.40".equals(noHouse.canFetchMoney.getText().toString()));

		noHouse.bankChange.setSelection(2);
		EditText account = edit(noHouse, R.id.nohouse_edit001, "6217000000005678");
		assertEquals("转入账户", text(noHouse.editDialog.getWindow().getDecorView(), R.id.editinfo));
		assertEquals(InputType.TYPE_CLASS_NUMBER, account.getInputType());
		// Typed after the dialog was confirmed and never confirmed again: the field keeps only 25
		// of the 30 digits, and accountChange still holds the confirmed 6217000000005678.
		account.setText("123456789012345678901234567890");
		assertEquals(25, account.length());
		assertEquals("6217000000005678", noHouse.accountChange.getText().toString());
		edit(noHouse, R.id.nohouse_edit003, "13800138000");
		assertEquals("13800138000", noHouse.phoneNum.getText().toString());

		noHouse.findViewById(R.id.nohouse_check).performClick();
		Intent sample = shadowOf(noHouse).getNextStartedActivity();
		assertEquals(ShowPicActivity.class.getName(), sample.getComponent().getClassName());
		assertEquals("1", sample.getStringExtra("type"));
		// Here picUrl names a drawable resource rather than a file, since getIdentifier finds it
		// in the app's package.
		assertNotEquals(0, noHouse.getResources().getIdentifier(sample.getStringExtra("picUrl"), "drawable", noHouse.getPackageName()));

		String[] labels = { "身份证（正面）：", "身份证（反面）：", "无房证明：", "单位盖章的申请表：", "银行账户：" };
		assertEquals(5, noHouse.adapter.getCount());
		for (int i = 0; i < 5; i++) {
			assertEquals(labels[i], text(row(noHouse.mListView, i), R.id.extractnum));
			upload(noHouse, i, picture("doc" + i + ".png"));
		}
		assertEquals("上传成功", latestToast());
		View uploaded = row(noHouse.mListView, 0);
		assertEquals("doc0.png", text(uploaded, R.id.extractinfo));
		assertEquals(noHouse.getResources().getColor(R.color.apply_green), ((TextView) uploaded.findViewById(R.id.extractinfo)).getCurrentTextColor());
		JSONObject draft = application(noHouse.applyId);
		assertEquals("无房提取", draft.getString("applyType"));
		// The fifth file, from the 银行账户 row, carries typeId "18"; a 其它 row gets "20".
		assertEquals("18", draft.getJSONArray("files").getJSONObject(4).getString("typeId"));

		noHouse.findViewById(R.id.nohouse_save_button).performClick();
		waitForToast("保存成功");
		// Save stores codes: the 佛山市 census as "3" and bank index 2 (中国建设银行) as "102"; bank index
		// 3 gives "103" elsewhere in these tests.
		assertEquals("3", draft.getString("censusCode"));
		assertEquals("102", draft.getString("bank"));
		assertEquals("6217000000005678", draft.getString("bankAccount"));
		assertEquals("13800138000", draft.getString("tel"));
		assertEquals("8606.40", draft.getString("canFetchMoney"));

		submit(noHouse, "申报成功，请到申报记录查看办理情况");
		assertEquals("已提交", draft.getString("state"));
		assertTrue(noHouse.isFinishing());
		Intent records = shadowOf(noHouse).getNextStartedActivity();
		assertEquals(ApplyList.class.getName(), records.getComponent().getClassName());
		ApplyList list = Robolectric.buildActivity(ApplyList.class, records).setup().get();
		waitUntil(() -> list.mListView.getCount() == 3);
		assertEquals("无房提取", text(row(list.mListView, 0), R.id.apply_text001));
		assertEquals("已提交", text(row(list.mListView, 0), R.id.apply_text007));
	}

	/**
	 * A 草稿 opened from 申报记录 loads every field and shows send. Its uploaded rows hide the pick
	 * button and open the server copy with type "" instead of a local path. The same intent,
	 * reopened after censusCode is set to "1", is refused as old data.
	 */
	@Test
	public void aDraftFromTheRecordsLoadsAndOldCensusDataIsRefused() throws Exception {
		loginAs("13900139000");
		ApplyList list = Robolectric.buildActivity(ApplyList.class).setup().get();
		waitUntil(() -> list.mListView.getCount() == 2);
		row(list.mListView, 0).findViewById(R.id.apply_show).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
		NoHouse noHouse = open(edit.intent);
		assertEquals("900082", noHouse.applyId);
		assertEquals("佛山市", noHouse.idTypeChange.getSelectedItem());
		assertEquals("中国建设银行", noHouse.bankChange.getSelectedItem());
		assertEquals("6217000000005678", noHouse.accountChange.getText().toString());
		assertEquals("13900139000", noHouse.phoneNum.getText().toString());
		assertEquals("李四", noHouse.nameChange.getText().toString());
		assertEquals("1800.00", noHouse.canFetchMoney.getText().toString());
		assertEquals(View.VISIBLE, noHouse.send.getVisibility());
		assertEquals(5, noHouse.adapter.getCount());
		View file = row(noHouse.mListView, 2);
		assertEquals("无房证明：", text(file, R.id.extractnum));
		assertEquals("无房证明.png", text(file, R.id.extractinfo));
		assertEquals(View.GONE, file.findViewById(R.id.extract_sel_button).getVisibility());
		file.findViewById(R.id.extractinfo).performClick();
		Intent show = shadowOf(noHouse).getNextStartedActivity();
		assertEquals("", show.getStringExtra("type"));
		assertArrayEquals(seedFile(application("900082")), fetch(show.getStringExtra("picUrl")));

		// Changes the server record in place and reuses the intent, so censusCode is the only
		// difference between the two opens.
		application("900082").put("censusCode", "1");
		NoHouse old = Robolectric.buildActivity(NoHouse.class, edit.intent).setup().get();
		answer("该申请为旧数据，请重新提交无房申请");
		assertTrue(old.isFinishing());
	}

	/**
	 * An application of this user already in progress blocks a new form, which finishes once the
	 * dialog is answered.
	 */
	@Test
	public void aPendingApplicationRefusesANewOne() throws Exception {
		loginAs("13900139000");
		NoHouse noHouse = Robolectric.buildActivity(NoHouse.class).setup().get();
		answer("您有一笔无房提取申请正在办理中,不能重复申请");
		assertTrue(noHouse.isFinishing());
	}

	/**
	 * Save reports only the first failing rule, so each step fixes exactly one. The order is
	 * census, bank, amount, empty account, empty phone, digits-only account, account of at least
	 * 12 digits, phone format, then documents. Eleven digits are refused and twelve pass. A row
	 * that is only picked, like row 0, still counts as missing. No save succeeds, so send stays
	 * hidden and the record the upload made has no tel.
	 */
	@Test
	public void saveChecksTheFormInOrderAndNeedsTheFiveDocumentsUploaded() throws Exception {
		loginAs("13800138000");
		NoHouse noHouse = openNew();
		// Removing m1 makes the amount refresh answer 无缴存信息 and leaves canFetchMoney empty; the
		// account is put back before the amount rule is passed.
		JSONObject account = (JSONObject) server.data.getJSONObject("accounts").remove("m1");
		noHouse.getCanFetchMoney.performClick();
		answer("无缴存信息");
		noHouse.idTypeChange.setSelection(0);
		save(noHouse, "户口不能为空");
		noHouse.idTypeChange.setSelection(3);
		save(noHouse, "新转入银行不能为空");
		noHouse.bankChange.setSelection(1);
		save(noHouse, "可提取额度不能为空");
		server.data.getJSONObject("accounts").put("m1", account);
		noHouse.getCanFetchMoney.performClick();
		waitUntil(() -> noHouse.canFetchMoney.length() > 0);
		save(noHouse, "新转入账户不能为空");
		edit(noHouse, R.id.nohouse_edit001, "62220200001x");
		save(noHouse, "手机号码不能为空");
		// The bad phone 12345 is in place while the account is still wrong, which shows the
		// account rules are checked before the phone format.
		edit(noHouse, R.id.nohouse_edit003, "12345");
		save(noHouse, "新转入账户只能全数字");
		edit(noHouse, R.id.nohouse_edit001, "62220200001");
		save(noHouse, "新转入账户最少为12位");
		edit(noHouse, R.id.nohouse_edit001, "622202000012");
		save(noHouse, "手机格式不正确");
		edit(noHouse, R.id.nohouse_edit003, "13800138000");
		save(noHouse, ALL_DOCUMENTS);
		pick(noHouse, row(noHouse.mListView, 0).findViewById(R.id.extract_sel_button), picture("a.png"));
		upload(noHouse, 2, picture("b.png"));
		save(noHouse, "身份证（正面）,身份证（反面）,单位盖章的申请表,银行账户必须上传影像");
		assertEquals(View.GONE, noHouse.send.getVisibility());
		assertFalse(application(noHouse.applyId).has("tel"));
	}

	/**
	 * Picking fills the name, hides the pick button and shows upload. Tapping the name opens the
	 * local file with type "2", and deleting an unuploaded pick clears the row at once. The add
	 * button appends a deletable 其它 row. Uploading it and row 1 puts two files on the draft, 其它
	 * first with typeId "20".
	 */
	@Test
	public void documentRowsUploadAndDeleteLocallyOrOnTheServer() throws Exception {
		loginAs("13800138000");
		NoHouse noHouse = openNew();
		File a = picture("a.png");
		pick(noHouse, row(noHouse.mListView, 0).findViewById(R.id.extract_sel_button), a);
		View picked = row(noHouse.mListView, 0);
		assertEquals("a.png", text(picked, R.id.extractinfo));
		assertEquals(View.GONE, picked.findViewById(R.id.extract_sel_button).getVisibility());
		assertEquals(View.VISIBLE, picked.findViewById(R.id.extract_up_button).getVisibility());
		picked.findViewById(R.id.extractinfo).performClick();
		Intent show = shadowOf(noHouse).getNextStartedActivity();
		assertEquals(a.getAbsolutePath(), show.getStringExtra("picUrl"));
		assertEquals("2", show.getStringExtra("type"));
		press(noHouse, 0, R.id.extract_del_button);
		answer("确定删除图像？");
		assertEquals("删除成功", latestToast());
		assertEquals("", text(row(noHouse.mListView, 0), R.id.extractinfo));
		assertEquals(View.VISIBLE, row(noHouse.mListView, 0).findViewById(R.id.extract_sel_button).getVisibility());

		noHouse.findViewById(R.id.nohouse_add_button).performClick();
		assertEquals(6, noHouse.adapter.getCount());
		View other = row(noHouse.mListView, 5);
		assertEquals("其它：", text(other, R.id.extractnum));
		assertEquals(View.VISIBLE, other.findViewById(R.id.extract_del_button).getVisibility());
		upload(noHouse, 5, picture("c.png"));
		upload(noHouse, 1, picture("d.png"));
		JSONObject draft = application(noHouse.applyId);
		assertEquals(2, draft.getJSONArray("files").length());
		assertEquals("20", draft.getJSONArray("files").getJSONObject(0).getString("typeId"));

		press(noHouse, 5, R.id.extract_del_button);
		answer("确定删除图像？");
		// Server deletions finish later, so the test waits on the adapter. A deleted 其它 row
		// disappears, while a fixed row stays with its label and only index 2 of its String[] is
		// cleared.
		waitUntil(() -> noHouse.adapter.getCount() == 5);
		press(noHouse, 1, R.id.extract_del_button);
		answer("确定删除图像？");
		waitUntil(() -> noHouse.adapter.getItem(1)[2].isEmpty());
		assertEquals("身份证（反面）：", text(row(noHouse.mListView, 1), R.id.extractnum));
		assertEquals(0, draft.getJSONArray("files").length());
	}

	/**
	 * Strips the saved fields from draft 900082, so submit says 申报信息不全,请先保存 while the new values
	 * exist only in the form. After save, submit succeeds with bank index 3 stored as "103".
	 * Opened with an applyId, this screen ends with RESULT_OK and ref set to true.
	 */
	@Test
	public void submitIsRefusedUntilTheFormIsSavedThenReturnsToTheRecords() throws Exception {
		loginAs("13900139000");
		JSONObject draft = application("900082");
		for (String field : new String[] { "censusCode", "bank", "bankAccount", "tel", "canFetchMoney" }) {
			draft.remove(field);
		}
		Intent intent = new Intent(app(), NoHouse.class).putExtra("applyId", "900082");
		NoHouse noHouse = open(intent);
		assertEquals("佛山市", noHouse.idTypeChange.getSelectedItem());
		noHouse.bankChange.setSelection(3);
		edit(noHouse, R.id.nohouse_edit001, "622848000000001234");
		edit(noHouse, R.id.nohouse_edit003, "13900139000");
		submit(noHouse, "申报信息不全,请先保存");
		assertEquals("草稿", draft.getString("state"));

		noHouse.findViewById(R.id.nohouse_save_button).performClick();
		waitForToast("保存成功");
		submit(noHouse, "申报成功，请到申报记录查看办理情况");
		assertEquals("已提交", draft.getString("state"));
		assertEquals("103", draft.getString("bank"));
		assertEquals(Activity.RESULT_OK, shadowOf(noHouse).getResultCode());
		assertTrue(shadowOf(noHouse).getResultIntent().getBooleanExtra("ref", false));
	}
}
