/*
 * Drives the Extract form against the test server's JSON data. A logged-in user picks pictures
 * into rows of mListView. Uploading a row creates a draft application whose id the activity keeps
 * in applyId, and save and submit then act on that record. Tests keep the JSONObject from
 * application() and read later saves and state changes through it. row() builds a new view on each
 * call, so a row is fetched again after anything that changes it.
 */
package com.sybenia.gjjapp.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.applylist.activity.ApplyList;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.extract.activity.Extract;
import com.sybenia.gjjapp.news.activity.ShowPicActivity;

/** 提取申报: the form, its pictures and the rules its requests rest on. */
public class ExtractTest extends ApplyTestBase {

	/**
	 * Opens a new Extract and checks that the form is shown; every caller logs in first, since a
	 * logged-out start shows the login dialog instead.
	 */
	private Extract open() {
		Extract extract = Robolectric.buildActivity(Extract.class).setup().get();
		assertEquals(View.VISIBLE, extract.findViewById(R.id.extractview).getVisibility());
		return extract;
	}

	/**
	 * Clicks a button on a freshly built view of the given row, so the click acts on the adapter's
	 * current data.
	 */
	private static void press(Extract extract, int row, int button) {
		row(extract.mListView, row).findViewById(button).performClick();
	}

	/**
	 * With nobody logged in, accepting the login dialog with button2 starts BindPhone and finishes
	 * Extract.
	 */
	@Test
	public void loggedOutAsksToLogIn() {
		Extract extract = Robolectric.buildActivity(Extract.class).setup().get();
		waitForDialog("本功能需要先进行登录,请问需要立即登录吗?");
		pressDialog(R.id.button2);
		assertEquals(BindPhone.class.getName(), shadowOf(extract).getNextStartedActivity().getComponent().getClassName());
		assertTrue(extract.isFinishing());
	}

	/**
	 * The path from the ApplyList menu. The count goes from "0" to "1" after a pick, and tapping
	 * the name shows the local file with type "2". An upload turns the name apply_green, hides the
	 * upload button and creates a 提取 草稿 record. Save stores the remark, and a confirmed submit
	 * makes the record 已提交 and returns to ApplyList.
	 */
	@Test
	public void addUploadSaveAndSubmitFromTheMenu() throws Exception {
		loginAs("13800138000");
		File card = picture("card.png");
		ApplyList host = Robolectric.buildActivity(ApplyList.class).setup().get();
		Intent intent = menu(host, "提取申报");
		Extract extract = Robolectric.buildActivity(Extract.class, intent).setup().get();
		assertEquals("0", text(extract.getWindow().getDecorView(), R.id.extract_num));

		pick(extract, R.id.extract_add_button, card);
		assertEquals("1", text(extract.getWindow().getDecorView(), R.id.extract_num));
		View row = row(extract.mListView, 0);
		assertEquals("card.png", text(row, R.id.extractinfo));
		row.findViewById(R.id.extractinfo).performClick();
		Intent show = shadowOf(extract).getNextStartedActivity();
		assertEquals(ShowPicActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(card.getAbsolutePath(), show.getStringExtra("picUrl"));
		assertEquals("2", show.getStringExtra("type"));

		press(extract, 0, R.id.extract_upphoto_button);
		waitForToast("上传成功");
		// The upload finishes asynchronously and the view taken before it still shows the old
		// state, so the row is rebuilt.
		row = row(extract.mListView, 0);
		assertEquals(extract.getResources().getColor(R.color.apply_green), ((TextView) row.findViewById(R.id.extractinfo)).getCurrentTextColor());
		assertEquals(View.GONE, row.findViewById(R.id.extract_upphoto_button).getVisibility());
		JSONObject draft = application(extract.applyId);
		assertEquals("提取", draft.getString("applyType"));
		assertEquals("草稿", draft.getString("state"));
		assertEquals("card.png", draft.getJSONArray("files").getJSONObject(0).getString("name"));

		((EditText) extract.findViewById(R.id.extract_edittext)).setText("购房提取");
		extract.findViewById(R.id.extract_save_button).performClick();
		waitForToast("保存成功");
		assertEquals("购房提取", draft.getString("remark"));

		// Submit asks for confirmation first and reports success in a second dialog; closing that
		// one finishes the screen.
		extract.findViewById(R.id.extract_send_button).performClick();
		waitForDialog("确定已经保存所有修改的信息，是否进行申报？");
		pressDialog(R.id.button2);
		waitForDialog("申报成功，请到申报记录查看办理情况");
		assertEquals("已提交", draft.getString("state"));
		pressDialog(R.id.button2);
		assertTrue(extract.isFinishing());
		assertEquals(ApplyList.class.getName(), shadowOf(extract).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * A row that is picked but not uploaded does not count: save and submit both stop at 请先上传影像资料,
	 * and the unchanged record count shows neither reached the server.
	 */
	@Test
	public void saveAndSubmitWaitForTheFirstUpload() throws Exception {
		loginAs("13800138000");
		Extract extract = open();
		int seeded = server.data.getJSONArray("applications").length();
		pick(extract, R.id.extract_add_button, picture("a.png"));
		extract.findViewById(R.id.extract_save_button).performClick();
		waitForDialog("请先上传影像资料");
		pressDialog(R.id.button2);
		extract.findViewById(R.id.extract_send_button).performClick();
		waitForDialog("请先上传影像资料");
		assertEquals(seeded, server.data.getJSONArray("applications").length());
	}

	/**
	 * Row 1 (b.png) is only picked, while row 0 (a.png) is uploaded. Deleting the local row toasts
	 * at once and leaves the draft's one file. Deleting the uploaded row also empties the draft's
	 * files, so the test waits on allNum. A draft with no files is refused on submit and stays 草稿.
	 */
	@Test
	public void deleteLocalAndUploadedRowsThenSubmitIsRefused() throws Exception {
		loginAs("13800138000");
		Extract extract = open();
		pick(extract, R.id.extract_add_button, picture("a.png"));
		pick(extract, R.id.extract_add_button, picture("b.png"));
		press(extract, 0, R.id.extract_upphoto_button);
		waitForToast("上传成功");
		JSONObject draft = application(extract.applyId);

		press(extract, 1, R.id.extract_del_button);
		waitForDialog("确定删除图像？");
		pressDialog(R.id.button2);
		assertEquals("删除成功", latestToast());
		assertEquals("1", extract.allNum.getText().toString());
		assertEquals("a.png", text(row(extract.mListView, 0), R.id.extractinfo));
		assertEquals(1, draft.getJSONArray("files").length());

		press(extract, 0, R.id.extract_del_button);
		waitForDialog("确定删除图像？");
		pressDialog(R.id.button2);
		waitUntil(() -> "0".equals(extract.allNum.getText().toString()));
		assertEquals(0, draft.getJSONArray("files").length());

		extract.findViewById(R.id.extract_send_button).performClick();
		pressDialog(R.id.button2);
		waitForDialog("未上传影像资料,不能提交");
		assertEquals("草稿", draft.getString("state"));
	}

	/**
	 * An upload sent with a session the server rejects toasts, starts BindPhone and finishes the
	 * screen, and no record exists for applyId.
	 */
	@Test
	public void expiredSessionSendsToLogin() throws Exception {
		loginAs("13800138000");
		Extract extract = open();
		pick(extract, R.id.extract_add_button, picture("a.png"));
		app().setSessionId("expired");
		press(extract, 0, R.id.extract_upphoto_button);
		waitForToast("登录已失效,请重新登录");
		assertEquals(BindPhone.class.getName(), shadowOf(extract).getNextStartedActivity().getComponent().getClassName());
		assertTrue(extract.isFinishing());
		assertNull(application(extract.applyId));
	}
}
