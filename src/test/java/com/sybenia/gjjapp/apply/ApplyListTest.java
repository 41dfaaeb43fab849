package com.sybenia.gjjapp.apply;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.sybenia.common.base.FinalValues;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.applylist.activity.ApplyList;
import com.sybenia.gjjapp.calextract.activity.CalExtract;
import com.sybenia.gjjapp.extract.activity.Extract;
import com.sybenia.gjjapp.extractcheck.activity.ExtractCheck;
import com.sybenia.gjjapp.news.activity.ShowPicActivity;
import com.sybenia.gjjapp.renewal.activity.Renewal;

/** 申报记录 and what it opens: the draft form and the 提取 check screen. */
public class ApplyListTest extends ApplyTestBase {

	private ApplyList openList() throws Exception {
		loginAs("13800138000");
		ApplyList list = Robolectric.buildActivity(ApplyList.class).setup().get();
		waitUntil(() -> list.loading.getVisibility() == View.GONE);
		return list;
	}

	private static void waitLoaded(Activity screen) {
		waitUntil(() -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);
	}

	/** Presses a row's button; returns the screen it starts for a result. */
	private static ShadowActivity.IntentForResult open(ApplyList list, int position) {
		row(list.mListView, position).findViewById(R.id.apply_show).performClick();
		return shadowOf(list).getNextStartedActivityForResult();
	}

	private static int colour(View row) {
		// The cast expects the badge background to be a plain ColorDrawable.
		return ((ColorDrawable) row.findViewById(R.id.apply_typebg).getBackground()).getColor();
	}

	@Test
	public void listShowsTheMembersApplicationsAndPullDownReloads() throws Exception {
		JSONArray applications = server.data.getJSONArray("applications");
		// m1's renewal shows and m2's draft does not, so three rows: the new renewal, draft 900002
		// and submitted 900001.
		applications.put(new JSONObject("{id:'900003',memberId:'m1',applyType:'提取划账续期',state:'已办结',applyDate:'2026-12-12',"
				+ "submitDate:'2026-12-12',centerRemark:'同意续期',remark:'',files:[]}"));
		applications.put(new JSONObject("{id:'900004',memberId:'m2',applyType:'提取',state:'草稿',applyDate:'2026-12-13',"
				+ "submitDate:'',centerRemark:'',remark:'',files:[]}"));
		ApplyList list = openList();
		ListView rows = list.mListView;
		assertEquals(3, rows.getCount());
		View renewal = row(rows, 0);
		assertEquals("提取划账续期", text(renewal, R.id.apply_text001));
		assertEquals("", text(renewal, R.id.apply_text002));
		assertEquals("同意续期", text(renewal, R.id.apply_text003));
		assertEquals(list.getResources().getColor(R.color.apply_blue), colour(renewal));
		View draft = row(rows, 1);
		assertEquals("900002", text(draft, R.id.apply_text002));
		assertEquals("草稿", text(draft, R.id.apply_text007));
		assertEquals("编辑", text(draft, R.id.apply_show));
		assertEquals(View.VISIBLE, draft.findViewById(R.id.apply_del).getVisibility());
		// Drafts are red with 编辑 and a delete button; submitted rows show 浏览 with delete GONE; the
		// renewal is blue.
		assertEquals(list.getResources().getColor(R.color.apply_red), colour(draft));
		View submitted = row(rows, 2);
		assertEquals("2026-12-02", text(submitted, R.id.apply_text006));
		assertEquals("审核中", text(submitted, R.id.apply_text007));
		assertEquals("浏览", text(submitted, R.id.apply_show));
		assertEquals(View.GONE, submitted.findViewById(R.id.apply_del).getVisibility());

		// Removes the second-to-last entry, 900003, before pulling down, so the reload shows two
		// rows with 900002 first.
		applications.remove(applications.length() - 2);
		// The reload goes through touch events from the top of the list.
		pull(list.mPullRefreshListView, true);
		waitUntil(() -> rows.getCount() == 2);
		assertEquals("900002", text(row(rows, 0), R.id.apply_text002));
	}

	@Test
	public void editADraftAndTheListReloadsAfterItsSubmit() throws Exception {
		ApplyList list = openList();
		ShadowActivity.IntentForResult edit = open(list, 0);
		assertEquals(Extract.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(1, edit.requestCode);
		Extract extract = Robolectric.buildActivity(Extract.class, edit.intent).setup().get();
		waitLoaded(extract);
		assertEquals("900002", extract.applyId);
		assertEquals("租房提取", extract.remark.getText().toString());
		assertEquals("1", extract.allNum.getText().toString());
		View file = row(extract.mListView, 0);
		assertEquals("租赁合同.png", text(file, R.id.extractinfo));
		// An attached file has its upload button GONE; clicking its name starts a viewer whose
		// picUrl serves the seeded file's bytes.
		assertEquals(View.GONE, file.findViewById(R.id.extract_upphoto_button).getVisibility());
		file.findViewById(R.id.extractinfo).performClick();
		Intent show = shadowOf(extract).getNextStartedActivity();
		assertEquals("", show.getStringExtra("type"));
		assertArrayEquals(seedFile(application("900002")), fetch(show.getStringExtra("picUrl")));

		// button2 confirms the send, then button2 of the success dialog finishes the form with
		// RESULT_OK.
		extract.findViewById(R.id.extract_send_button).performClick();
		pressDialog(R.id.button2);
		waitForDialog("申报成功，请到申报记录查看办理情况");
		pressDialog(R.id.button2);
		assertTrue(extract.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(extract).getResultCode());
		// The two activities are built separately, so the form's result is passed to the list with
		// receiveResult; the list then reloads and shows 900002 as 已提交.
		shadowOf(list).receiveResult(edit.intent, shadowOf(extract).getResultCode(), shadowOf(extract).getResultIntent());
		waitUntil(() -> list.mListView.getCount() == 2 && "已提交".equals(text(row(list.mListView, 0), R.id.apply_text007)));
	}

	@Test
	public void renewalAndCancelDraftsOpenTheirForms() throws Exception {
		JSONArray applications = server.data.getJSONArray("applications");
		applications.put(new JSONObject("{id:'900005',memberId:'m1',applyType:'提取划账续期',state:'草稿',applyDate:'2026-12-12',"
				+ "submitDate:'',centerRemark:'',remark:'',files:[]}"));
		applications.put(new JSONObject("{id:'900006',memberId:'m1',applyType:'取消自动划账',state:'草稿',applyDate:'2026-12-13',"
				+ "submitDate:'',centerRemark:'',remark:'',files:[]}"));
		ApplyList list = openList();
		assertEquals(CalExtract.class.getName(), open(list, 0).intent.getComponent().getClassName());
		assertEquals(Renewal.class.getName(), open(list, 1).intent.getComponent().getClassName());
	}

	@Test
	public void browseASubmittedWithdrawalShowsItsCheckAndFiles() throws Exception {
		ApplyList list = openList();
		// Row 1 is submitted 900001, whose button opens the check screen.
		ShadowActivity.IntentForResult browse = open(list, 1);
		assertEquals(ExtractCheck.class.getName(), browse.intent.getComponent().getClassName());
		ExtractCheck check = Robolectric.buildActivity(ExtractCheck.class, browse.intent).setup().get();
		waitLoaded(check);
		View screen = check.getWindow().getDecorView();
		assertEquals("900001", text(screen, R.id.extract_check001));
		assertEquals("材料已收到，正在审核", text(screen, R.id.extract_check002));
		assertEquals("审核中", text(screen, R.id.extract_check003));
		assertEquals("2026-12-02", text(screen, R.id.extract_check004));
		assertEquals("购房提取", text(screen, R.id.extract_check005));
		assertEquals(1, check.mListView.getCount());
		View file = row(check.mListView, 0);
		assertEquals("1", text(file, R.id.extractchecknum));
		assertEquals("购房合同.png", text(file, R.id.extractcheckinfo));
		// The file row's click starts ShowPicActivity with a picUrl serving the seeded file's
		// bytes.
		check.mListView.performItemClick(file, 0, 0);
		Intent show = shadowOf(check).getNextStartedActivity();
		assertEquals(ShowPicActivity.class.getName(), show.getComponent().getClassName());
		assertArrayEquals(seedFile(application("900001")), fetch(show.getStringExtra("picUrl")));
	}

	@Test
	public void checkScreenRetryAfterAFailedVersionCheckChecksAgain() throws Exception {
		loginAs("13800138000");
		Intent intent = new Intent(app(), ExtractCheck.class).putExtra("applyId", "900001");
		ExtractCheck check = Robolectric.buildActivity(ExtractCheck.class, intent).setup().get();
		waitLoaded(check);
		// The menu's version check fails first and its retry reports no version; afterwards no
		// dialog remains and the loaded file list is unchanged.
		retryAFailedVersionCheck(check, "服务器连接失败,需要重新查询吗?");
		assertEquals(View.GONE, check.findViewById(R.id.loading).getVisibility());
		assertNull(dialogText());
		assertEquals(1, check.mListView.getCount());
	}

	@Test
	public void deleteADraft() throws Exception {
		ApplyList list = openList();
		// Row 0 is draft 900002, the row with a visible delete button.
		row(list.mListView, 0).findViewById(R.id.apply_del).performClick();
		waitForDialog("确定删除申报？");
		pressDialog(R.id.button2);
		waitForToast("删除成功");
		// The list reloads after the toast; it is done once loading is GONE and only 900001
		// remains.
		waitUntil(() -> list.loading.getVisibility() == View.GONE && list.mListView.getCount() == 1);
		assertNull(application("900002"));
		assertEquals("900001", text(row(list.mListView, 0), R.id.apply_text002));
	}

	@Test
	public void aFailedDeleteClosesItsProgressDialog() throws Exception {
		ApplyList list = openList();
		// Set after the list has loaded, so only the delete request fails.
		FinalValues.SERVICE_TESTURL = deadUrl();
		row(list.mListView, 0).findViewById(R.id.apply_del).performClick();
		// button2 confirms the delete prompt; the failure dialog must come with the progress
		// dialog already closed.
		pressDialog(R.id.button2);
		waitForDialog("服务器连接失败,需要重新查询吗?");
		assertFalse(list.loadDialog.isShowing());
	}
}
