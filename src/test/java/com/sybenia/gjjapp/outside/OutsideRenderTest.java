package com.sybenia.gjjapp.outside;

import static com.sybenia.gjjapp.outside.OutSideLoanTest.open;
import static com.sybenia.gjjapp.outside.OutSideLoanTest.press;
import static com.sybenia.gjjapp.outside.OutSideLoanTest.start;
import static com.sybenia.gjjapp.outside.OutSideLoanTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sybenia.gjjapp.AppTestBase;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.outsidedetail.activity.OutsideDetail;
import com.sybenia.gjjapp.outsideloan.activity.OutSideLoan;
import com.sybenia.gjjapp.outsideupdetail.activity.OutsideUpDetail;

/** 外市缴存申报记录 (OutsideDetail) and 外市缴存明细 (OutsideUpDetail): declarations of deposits paid in another city. */
@Config(qualifiers = "h1000dp")
public class OutsideRenderTest extends AppTestBase {

	/** m1's records of loan 9001 (people 张三 and 李娟), opened from OutSideLoan. */
	OutsideDetail openRecords() throws Exception {
		loginAs("13800138000");
		OutSideLoan loans = open();
		waitUntil(() -> loans.mListView.getChildCount() == 2);
		OutsideDetail records = start(OutsideDetail.class, press(loans, 0, R.id.outsidelist_button3));
		waitUntil(() -> records.mListView.getVisibility() == View.VISIBLE && records.mListView.getChildCount() == 2);
		return records;
	}

	/** The row of group g (child -1) or of child c, as the list lays it out. */
	static View row(OutsideDetail records, int g, int c) {
		ExpandableListView list = records.mListView;
		int flat = list.getFlatListPosition(c < 0 ? ExpandableListView.getPackedPositionForGroup(g)
				: ExpandableListView.getPackedPositionForChild(g, c));
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	/** Taps a row of the list. */
	static void tap(OutsideDetail records, int g, int c) {
		ExpandableListView list = records.mListView;
		int flat = list.getFlatListPosition(c < 0 ? ExpandableListView.getPackedPositionForGroup(g)
				: ExpandableListView.getPackedPositionForChild(g, c));
		list.performItemClick(row(records, g, c), flat, 0);
		waitUntil(() -> row(records, g, c) != null);
	}

	/** Taps group g unless it is open, and waits for its rows. */
	static void expand(OutsideDetail records, int g) {
		if (!records.mListView.isGroupExpanded(g)) {
			tap(records, g, -1);
		}
		waitUntil(() -> row(records, g, records.parents.get(g).getChilds().size() - 1) != null);
	}

	/** What a declaration row shows, then its buttons shown (删 编 取). */
	static String record(OutsideDetail records, int g, int c) {
		View row = row(records, g, c);
		String buttons = "";
		if (row.findViewById(R.id.outsidedetail_button).getVisibility() == View.VISIBLE) {
			buttons += row.findViewById(R.id.outsidedetail_delbutton).getVisibility() == View.VISIBLE ? "删" : "";
			buttons += row.findViewById(R.id.outsidedetail_editbutton).getVisibility() == View.VISIBLE ? "编" : "";
			buttons += row.findViewById(R.id.outsidedetail_calbutton).getVisibility() == View.VISIBLE ? "取" : "";
		}
		return texts(row, R.id.outsidedetail_text1, R.id.outsidedetail_text2, R.id.outsidedetail_text3, R.id.outsidedetail_text4,
				R.id.outsidedetail_text5) + " [" + buttons + "]";
	}

	/** The seed declaration with this applyId. */
	JSONObject render(String applyId) throws Exception {
		JSONArray renders = server.data.getJSONArray("outsideRenders");
		for (int i = 0; i < renders.length(); i++) {
			if (renders.getJSONObject(i).getString("applyId").equals(applyId)) {
				return renders.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void recordsListThePeopleAndTheirDeclarations() throws Exception {
		OutsideDetail records = openRecords();
		assertEquals("外市缴存申报记录", ((TextView) records.findViewById(R.id.titlename)).getText());
		assertEquals("张三", ((TextView) row(records, 0, -1).findViewById(R.id.outsidedetail_itemname)).getText());
		assertEquals("李娟", ((TextView) row(records, 1, -1).findViewById(R.id.outsidedetail_itemname)).getText());
		expand(records, 0);
		ImageView arrow = (ImageView) row(records, 0, -1).findViewById(R.id.arrow);
		assertEquals(R.drawable.arrowdown, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, row(records, 0, 0).findViewById(R.id.outsidedetail_itemhead).getVisibility());
		assertEquals(View.GONE, row(records, 0, 1).findViewById(R.id.outsidedetail_itemhead).getVisibility());
		assertEquals("2024-06-12 网上申报 已上传 审核通过 审核通过 []", record(records, 0, 0));
		assertEquals(" 网上申报 未上传 未申报  []", record(records, 0, 1));
		tap(records, 0, 1);
		assertEquals(" 网上申报 未上传 未申报  [删编]", record(records, 0, 1));

		row(records, 0, 1).findViewById(R.id.outsidedetail_editbutton).performClick();
		Intent edit = shadowOf(records).getNextStartedActivityForResult().intent;
		assertEquals(OutsideUpDetail.class.getName(), edit.getComponent().getClassName());
		assertEquals("802|", edit.getStringExtra("applyId") + "|" + edit.getStringExtra("loanCalId"));
		row(records, 1, -1).findViewById(R.id.outsidedetail_addbutton).performClick();
		Intent add = shadowOf(records).getNextStartedActivityForResult().intent;
		assertEquals("|702", add.getStringExtra("applyId") + "|" + add.getStringExtra("loanCalId"));

		row(records, 0, 1).findViewById(R.id.outsidedetail_delbutton).performClick();
		waitForDialog("是否确认删除申报？");
		pressDialog(R.id.button2);
		waitForToast("操作成功");
		waitUntil(() -> records.mListView.getVisibility() == View.VISIBLE);
		assertEquals(1, records.parents.get(0).getChilds().size());
		assertEquals(null, render("802"));
	}

	@Test
	public void actionsFollowTheDeclarationsState() throws Exception {
		OutsideDetail records = openRecords();
		expand(records, 1);
		// 补充申报 submitted and pending: only 取消; 柜台申报: nothing to do here
		tap(records, 1, 0);
		assertEquals("2025-02-03 补充申报 已上传 待审核  [取]", record(records, 1, 0));
		tap(records, 1, 1);
		assertEquals("2025-03-01 柜台申报 未上传 待审核  []", record(records, 1, 1));
		tap(records, 1, 0);
		row(records, 1, 0).findViewById(R.id.outsidedetail_calbutton).performClick();
		waitForDialog("是否确认取消申报？");
		pressDialog(R.id.button2);
		waitForToast("操作成功");
		waitUntil(() -> records.mListView.getVisibility() == View.VISIBLE && "已取消".equals(records.parents.get(1).getChilds().get(0).getStateName()));
		expand(records, 1);
		tap(records, 1, 0);
		assertEquals("2025-02-03 补充申报 已上传 已取消  []", record(records, 1, 0));

		// a draft submitted meanwhile (the list is stale) is no longer deleted
		expand(records, 0);
		tap(records, 0, 1);
		render("802").put("applyDate", "2026-01-05");
		row(records, 0, 1).findViewById(R.id.outsidedetail_delbutton).performClick();
		pressDialog(R.id.button2);
		waitForToast("已申报的记录不能删除");
		assertEquals("2026-01-05", render("802").getString("applyDate"));
	}
}
