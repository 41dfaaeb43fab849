/*
 * Checks the read-only view of submitted 无房提取 application 900081 for user 13900139000. The screen
 * is opened from the 浏览 button of ApplyList's second row, or by an intent carrying applyId. Each
 * test waits for loading to hide before reading, then compares fields and document rows with the
 * server's record.
 */
package com.sybenia.gjjapp.apply;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.view.View;

import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.applylist.activity.ApplyList;
import com.sybenia.gjjapp.news.activity.ShowPicActivity;
import com.sybenia.gjjapp.nohousecheck.activity.NoHouseCheck;

/** 浏览 of a submitted 无房提取: its fields and documents. */
public class NoHouseCheckTest extends ApplyTestBase {

	/**
	 * loading turning GONE marks the record as fetched; fields read before that would still be
	 * empty.
	 */
	private static NoHouseCheck open(Intent intent) {
		NoHouseCheck check = Robolectric.buildActivity(NoHouseCheck.class, intent).setup().get();
		waitUntil(() -> check.loading.getVisibility() == View.GONE);
		return check;
	}

	@Test
	public void browseShowsTheFieldsAndOpensADocument() throws Exception {
		loginAs("13900139000");
		ApplyList list = Robolectric.buildActivity(ApplyList.class).setup().get();
		waitUntil(() -> list.mListView.getCount() == 2);
		assertEquals("浏览", text(row(list.mListView, 1), R.id.apply_show));
		row(list.mListView, 1).findViewById(R.id.apply_show).performClick();
		NoHouseCheck check = open(shadowOf(list).getNextStartedActivityForResult().intent);
		View screen = check.getWindow().getDecorView();
		// shown and ids pair by index, ten entries each, so a field added to one array needs its
		// partner at the same place in the other.
		String[] shown = { "900081", "佛山市", "", "中国工商银行", "6222020000001234", "李四", "13900139000", "2026-12-05",
				"材料齐全，待审批", "审核中" };
		int[] ids = { R.id.nohouse_check001, R.id.nohouse_check002, R.id.nohouse_check003, R.id.nohouse_check004,
				R.id.nohouse_check005, R.id.nohouse_check006, R.id.nohouse_check007, R.id.nohouse_check008,
				R.id.nohouse_check009, R.id.nohouse_check010 };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], text(screen, ids[i]));
		}
		assertEquals(6, check.mListView.getCount());
		assertEquals("身份证（正面）：", text(row(check.mListView, 0), R.id.extractchecknum));
		assertEquals("银行账户：", text(row(check.mListView, 4), R.id.extractchecknum));
		View other = row(check.mListView, 5);
		assertEquals("其它：", text(other, R.id.extractchecknum));
		assertEquals("租赁合同.png", text(other, R.id.extractcheckinfo));
		// Clicking the 其它 row opens ShowPicActivity at an address whose served bytes equal the
		// decoded data of the record's sixth file, so row 5 matches file 5.
		check.mListView.performItemClick(other, 5, 5);
		Intent show = shadowOf(check).getNextStartedActivity();
		assertEquals(ShowPicActivity.class.getName(), show.getComponent().getClassName());
		JSONObject file = application("900081").getJSONArray("files").getJSONObject(5);
		assertArrayEquals(Base64.getDecoder().decode(file.getString("data")), fetch(show.getStringExtra("picUrl")));
	}

	/**
	 * After a failed version check is retried, loading is hidden, no dialog remains, and the six
	 * rows are neither dropped nor doubled.
	 */
	@Test
	public void retryAfterAFailedVersionCheckChecksAgainAndKeepsTheRows() throws Exception {
		loginAs("13900139000");
		NoHouseCheck check = open(new Intent(app(), NoHouseCheck.class).putExtra("applyId", "900081"));
		assertEquals(6, check.mListView.getCount());
		retryAFailedVersionCheck(check, "服务器连接失败,需要重新查询吗?");
		assertEquals(View.GONE, check.loading.getVisibility());
		assertNull(dialogText());
		assertEquals(6, check.mListView.getCount());
	}
}
