/*
 * Drives the out-of-city deposit declaration screens in Robolectric against the test server data
 * kept in server.data. Each test logs in, opens the loan list through OutSideLoanTest's helpers
 * and presses the first loan's records button. It then reads and taps the expandable list of
 * people and their declarations with row, tap, expand and record, which turn a group and child
 * position into the view laid out for it. Server-side effects are checked on the seed declarations
 * that render finds. The upload tests start OutsideUpDetail from the intent the records screen
 * launched, pick pictures through the real image picker, and hand every activity result back with
 * receiveResult.
 */
package com.sybenia.gjjapp.outside;

import static com.sybenia.gjjapp.outside.OutSideLoanTest.open;
import static com.sybenia.gjjapp.outside.OutSideLoanTest.press;
import static com.sybenia.gjjapp.outside.OutSideLoanTest.start;
import static com.sybenia.gjjapp.outside.OutSideLoanTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sybenia.gjjapp.AppTestBase;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.outsidedetail.activity.OutsideDetail;
import com.sybenia.gjjapp.outsideloan.activity.OutSideLoan;
import com.sybenia.gjjapp.news.activity.ShowPicActivity;
import com.sybenia.gjjapp.outsideupdetail.activity.OutsideUpDetail;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** 外市缴存申报记录 (OutsideDetail) and 外市缴存明细 (OutsideUpDetail): declarations of deposits paid in another city. */
@Config(qualifiers = "h1000dp")
public class OutsideRenderTest extends AppTestBase {

	/** m1's records of loan 9001 (people 张三 and 李娟), opened from OutSideLoan. */
	OutsideDetail openRecords() throws Exception {
		loginAs("13800138000");
		OutSideLoan loans = open();
		// Both loan rows must be laid out before row 0's records button is pressed; the intent
		// that press returns is what starts the records screen.
		waitUntil(() -> loans.mListView.getChildCount() == 2);
		OutsideDetail records = start(OutsideDetail.class, press(loans, 0, R.id.outsidelist_button3));
		// The list is visible before its data arrives, so the wait also needs the two group rows
		// for 张三 and 李娟.
		waitUntil(() -> records.mListView.getVisibility() == View.VISIBLE && records.mListView.getChildCount() == 2);
		return records;
	}

	/** The row of group g (child -1) or of child c, as the list lays it out. */
	static View row(OutsideDetail records, int g, int c) {
		ExpandableListView list = records.mListView;
		// The flat position counts every group and visible child above the row. For example, with
		// group 0 expanded to two children, group 1 is flat position 3.
		int flat = list.getFlatListPosition(c < 0 ? ExpandableListView.getPackedPositionForGroup(g)
				: ExpandableListView.getPackedPositionForChild(g, c));
		// getChildAt only indexes views on screen, so the first visible position is subtracted. A
		// row scrolled out of view gives null, which the waits below rely on.
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	/** Taps a row of the list. */
	static void tap(OutsideDetail records, int g, int c) {
		ExpandableListView list = records.mListView;
		int flat = list.getFlatListPosition(c < 0 ? ExpandableListView.getPackedPositionForGroup(g)
				: ExpandableListView.getPackedPositionForChild(g, c));
		// An item click with the row's view and flat position goes to the list's own handlers. On
		// a group it expands or collapses the group; on a child it selects it. The wait then
		// covers the relayout the click can cause.
		list.performItemClick(row(records, g, c), flat, 0);
		waitUntil(() -> row(records, g, c) != null);
	}

	/** Taps group g unless it is open, and waits for its rows. */
	static void expand(OutsideDetail records, int g) {
		// Tapping an open group would collapse it, so only a closed group is tapped.
		if (!records.mListView.isGroupExpanded(g)) {
			tap(records, g, -1);
		}
		// The wait uses the last child that the parents data holds for group g, so every child row
		// exists before the caller reads it.
		waitUntil(() -> row(records, g, records.parents.get(g).getChilds().size() - 1) != null);
	}

	/** What a declaration row shows, then its buttons shown (删 编 取). */
	static String record(OutsideDetail records, int g, int c) {
		View row = row(records, g, c);
		String buttons = "";
		// Buttons count only while their container is visible. A hidden container gives "[]"
		// whatever the inner buttons show, as for an untapped draft.
		if (row.findViewById(R.id.outsidedetail_button).getVisibility() == View.VISIBLE) {
			buttons += row.findViewById(R.id.outsidedetail_delbutton).getVisibility() == View.VISIBLE ? "删" : "";
			buttons += row.findViewById(R.id.outsidedetail_editbutton).getVisibility() == View.VISIBLE ? "编" : "";
			buttons += row.findViewById(R.id.outsidedetail_calbutton).getVisibility() == View.VISIBLE ? "取" : "";
		}
		// An empty field shows as an extra space in the expected strings; for example, an undated
		// draft starts with a space.
		return texts(row, R.id.outsidedetail_text1, R.id.outsidedetail_text2, R.id.outsidedetail_text3, R.id.outsidedetail_text4,
				R.id.outsidedetail_text5) + " [" + buttons + "]";
	}

	/** The seed declaration with this applyId. */
	JSONObject render(String applyId) throws Exception {
		// The lookup runs over the live server data, so a put on the returned object changes what
		// the server answers. An id that is no longer present gives null.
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
		// The arrow is checked by the resource it was created from. It shows arrowdown once group
		// 0 is expanded.
		assertEquals(R.drawable.arrowdown, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		// Only a group's first child shows the item header.
		assertEquals(View.VISIBLE, row(records, 0, 0).findViewById(R.id.outsidedetail_itemhead).getVisibility());
		assertEquals(View.GONE, row(records, 0, 1).findViewById(R.id.outsidedetail_itemhead).getVisibility());
		assertEquals("2024-06-12 网上申报 已上传 审核通过 审核通过 []", record(records, 0, 0));
		assertEquals(" 网上申报 未上传 未申报  []", record(records, 0, 1));
		tap(records, 0, 1);
		// A draft's delete and edit buttons appear only once its row is tapped.
		assertEquals(" 网上申报 未上传 未申报  [删编]", record(records, 0, 1));

		row(records, 0, 1).findViewById(R.id.outsidedetail_editbutton).performClick();
		Intent edit = shadowOf(records).getNextStartedActivityForResult().intent;
		assertEquals(OutsideUpDetail.class.getName(), edit.getComponent().getClassName());
		// The extras are joined with "|", and an absent extra would read "null". Editing sends
		// draft 802 with an empty loanCalId, while adding for 李娟 sends an empty applyId and
		// loanCalId 702.
		assertEquals("802|", edit.getStringExtra("applyId") + "|" + edit.getStringExtra("loanCalId"));
		row(records, 1, -1).findViewById(R.id.outsidedetail_addbutton).performClick();
		Intent add = shadowOf(records).getNextStartedActivityForResult().intent;
		assertEquals("|702", add.getStringExtra("applyId") + "|" + add.getStringExtra("loanCalId"));

		row(records, 0, 1).findViewById(R.id.outsidedetail_delbutton).performClick();
		waitForDialog("是否确认删除申报？");
		// button2 confirms in these dialogs, as in every confirmation below.
		pressDialog(R.id.button2);
		waitForToast("操作成功");
		waitUntil(() -> records.mListView.getVisibility() == View.VISIBLE);
		// After deleting, the reloaded list leaves 张三 one record, and render no longer finds 802
		// on the server.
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
		// The list is already visible before the reload, so the wait also needs the new state name
		// on the cancelled record.
		waitUntil(() -> records.mListView.getVisibility() == View.VISIBLE && "已取消".equals(records.parents.get(1).getChilds().get(0).getStateName()));
		// Expands group 1 again if the reload collapsed it; expand does nothing to a group that is
		// still open.
		expand(records, 1);
		tap(records, 1, 0);
		assertEquals("2025-02-03 补充申报 已上传 已取消  []", record(records, 1, 0));

		// a draft submitted meanwhile (the list is stale) is no longer deleted
		expand(records, 0);
		tap(records, 0, 1);
		// Only the server's copy gets an apply date. The screen still shows 802 as a draft, but
		// the server refuses the delete and the date stays.
		render("802").put("applyDate", "2026-01-05");
		row(records, 0, 1).findViewById(R.id.outsidedetail_delbutton).performClick();
		pressDialog(R.id.button2);
		waitForToast("已申报的记录不能删除");
		assertEquals("2026-01-05", render("802").getString("applyDate"));
	}

	@Test
	public void anotherRowTappedAfterScrollingMovesTheButtons() throws Exception {
		// 30 more drafts for 张三, so that his rows scroll and their views are recycled
		for (int i = 0; i < 30; i++) {
			// Each copy is rebuilt from 802's JSON text, so each is a separate object with its own
			// applyId, "90" to "929".
			server.data.getJSONArray("outsideRenders").put(new JSONObject(render("802").toString()).put("applyId", "9" + i));
		}
		OutsideDetail records = openRecords();
		tap(records, 0, -1);
		waitUntil(() -> row(records, 0, 1) != null);
		tap(records, 0, 1);
		// Scrolling far down and back makes the list recycle row views. A button state left on a
		// recycled view would show up on the wrong row.
		records.mListView.scrollListBy(3000);
		waitUntil(() -> records.mListView.getFirstVisiblePosition() > 10);
		records.mListView.scrollListBy(-3000);
		waitUntil(() -> row(records, 0, 2) != null);
		tap(records, 0, 2);
		// Row 1 was tapped before scrolling and must lose its buttons once row 2 is tapped.
		assertEquals(" 网上申报 未上传 未申报  []", record(records, 0, 1));
		assertEquals(" 网上申报 未上传 未申报  [删编]", record(records, 0, 2));
	}

	/** A picture file in the device's picture folder. */
	static File picture(String name) throws Exception {
		// Writes a small file under DCIM on the test device's external storage, where the picker
		// can list it. The content holds the name, so each picture differs. mkdirs creates the
		// folder on first use.
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("picture " + name).getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Presses a button that opens the image picker, picks the picture there as a user would and hands its result back. */
	static void pick(OutsideUpDetail screen, View button, File picture) {
		button.performClick();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The picker is built from the very intent the screen sent, so it sees that request's
		// extras.
		Activity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, request).setup().get();
		// The picker's content root's first child is taken as its list, whose items are file
		// paths.
		ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			if (picture.getAbsolutePath().equals(list.getItemAtPosition(i))) {
				// Clicks every item whose path equals the picture's, passing no view.
				list.performItemClick(null, i, i);
			}
		}
		// The picker's result code and intent are handed to the screen as if the picker had
		// returned.
		shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Document row i of OutsideUpDetail as its list makes it. */
	static View document(OutsideUpDetail screen, int i) {
		// No convertView is passed, so the row is built fresh from the adapter's current data,
		// even for rows off screen. A click on it runs the listeners the adapter attaches to that
		// new view.
		return screen.adapter.getView(i, null, screen.mListView);
	}

	/** What document row i shows, green when uploaded, then its buttons shown (选 上 删). */
	static String document(OutsideUpDetail screen, int i, boolean withButtons) {
		View row = document(screen, i);
		TextView info = (TextView) row.findViewById(R.id.outside_upinfo);
		String text = ((TextView) row.findViewById(R.id.outside_upnum)).getText() + " " + info.getText()
				+ (info.getCurrentTextColor() == screen.getResources().getColor(R.color.apply_green) ? " 绿" : "");
		if (withButtons) {
			text += " [" + (row.findViewById(R.id.outside_sel_button).getVisibility() == View.VISIBLE ? "选" : "")
					+ (row.findViewById(R.id.outside_upphoto_button).getVisibility() == View.VISIBLE ? "上" : "")
					+ (row.findViewById(R.id.outside_del_button).getVisibility() == View.VISIBLE ? "删" : "") + "]";
		}
		return text;
	}

	static OutsideUpDetail openDocuments(Intent intent) {
		OutsideUpDetail screen = start(OutsideUpDetail.class, intent);
		// The detail view turns visible only once the screen has finished loading.
		waitUntil(() -> screen.outsideUpDetailView.getVisibility() == View.VISIBLE);
		return screen;
	}

	/** Uploads document row i and waits until the server has it. */
	static void upload(OutsideUpDetail screen, int i) {
		document(screen, i).findViewById(R.id.outside_upphoto_button).performClick();
		// Each adapter item is a String array, and an upload counts as done once element 2 is
		// non-empty and the load dialog has closed.
		waitUntil(() -> !screen.loadDialog.isShowing() && !screen.adapter.getItem(i)[2].isEmpty());
		assertEquals("上传成功", latestToast());
	}

	@Test
	public void newDeclarationIsUploadedAndSubmitted() throws Exception {
		OutsideDetail records = openRecords();
		row(records, 1, -1).findViewById(R.id.outsidedetail_addbutton).performClick();
		// The request is kept, so the screen's result can be handed back to the records screen at
		// the end.
		ShadowActivity.IntentForResult add = shadowOf(records).getNextStartedActivityForResult();
		OutsideUpDetail screen = openDocuments(add.intent);
		assertEquals("外市缴存明细", ((TextView) screen.findViewById(R.id.titlename)).getText());
		assertEquals(View.VISIBLE, screen.sendButton.getVisibility());
		assertEquals(1, screen.adapter.getCount());
		assertEquals("1 外市公积金缴存证明 [选]", document(screen, 0, true));
		// Submitting before anything is uploaded first asks for confirmation, then refuses until
		// the first document has an image.
		screen.sendButton.performClick();
		waitForDialog("确定进行申报？");
		pressDialog(R.id.button2);
		waitForDialog("请先上传第一项的影像");
		pressDialog(R.id.button2);

		File proof = picture("proof.jpg");
		pick(screen, document(screen, 0).findViewById(R.id.outside_sel_button), proof);
		assertEquals("1 proof.jpg [选上]", document(screen, 0, true));
		document(screen, 0).findViewById(R.id.outside_upinfo).performClick();
		Intent local = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShowPicActivity.class.getName(), local.getComponent().getClassName());
		// A picked but not yet uploaded document opens its local file path in the viewer, with
		// type "2".
		assertEquals(proof.getAbsolutePath() + " 2", local.getStringExtra("picUrl") + " " + local.getStringExtra("type"));
		upload(screen, 0);
		assertEquals("1 proof.jpg 绿 [选]", document(screen, 0, true));
		JSONObject created = render(screen.applyId);
		// The first upload creates the declaration on the server: loanCalId 702, handleType 1,
		// state 0.
		assertEquals("702 1 0", created.getString("loanCalId") + " " + created.getString("handleType") + " " + created.getString("state"));

		// an added optional document is uploaded, then deleted again
		pick(screen, screen.outsideUpDetailAddButton, picture("slip.png"));
		assertEquals("2 slip.png [选上删]", document(screen, 1, true));
		upload(screen, 1);
		assertEquals("2 slip.png 绿 [选删]", document(screen, 1, true));
		assertEquals(2, created.getJSONArray("files").length());
		document(screen, 1).findViewById(R.id.outside_del_button).performClick();
		waitForDialog("确定删除图像？");
		pressDialog(R.id.button2);
		waitUntil(() -> screen.adapter.getCount() == 1 && !screen.loadDialog.isShowing());
		assertEquals("删除成功", latestToast());
		// Deleting the uploaded optional document also removes it from the declaration's files on
		// the server.
		assertEquals(1, created.getJSONArray("files").length());

		screen.sendButton.performClick();
		pressDialog(R.id.button2);
		waitForDialog("申报成功，请到外市缴存申报记录查看办理情况");
		pressDialog(R.id.button2);
		assertTrue(screen.isFinishing());
		// The screen has finished, and its result is handed to the records screen, which reloads
		// until 李娟 has three records.
		shadowOf(records).receiveResult(add.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		waitUntil(() -> records.mListView.getVisibility() == View.VISIBLE && records.parents.get(1).getChilds().size() == 3);
		expand(records, 1);
		tap(records, 1, 2);
		// The new declaration shows today's date and, still pending, can only be cancelled.
		assertEquals(LocalDate.now() + " 网上申报 已上传 待审核  [取]", record(records, 1, 2));
	}

	@Test
	public void draftShowsItsUploadedDocumentFromTheServer() throws Exception {
		OutsideDetail records = openRecords();
		expand(records, 0);
		tap(records, 0, 1);
		row(records, 0, 1).findViewById(R.id.outsidedetail_editbutton).performClick();
		Intent edit = shadowOf(records).getNextStartedActivityForResult().intent;
		OutsideUpDetail screen = openDocuments(edit);
		File proof = picture("proof.jpg");
		pick(screen, document(screen, 0).findViewById(R.id.outside_sel_button), proof);
		upload(screen, 0);
		screen.findViewById(R.id.userinfo_back).performClick();
		// Leaving with the back button after uploading gives RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		// Reopening with the same edit intent loads the uploaded document from the server rather
		// than from the local pick.
		OutsideUpDetail again = openDocuments(edit);
		assertEquals("1 proof.jpg 绿 [选]", document(again, 0, true));
		document(again, 0).findViewById(R.id.outside_upinfo).performClick();
		Intent show = shadowOf(again).getNextStartedActivity();
		// A server-held document opens with an empty type. Its picUrl is a URL whose bytes equal
		// the picture file written above.
		assertEquals("", show.getStringExtra("type"));
		InputStream in = new URL(show.getStringExtra("picUrl")).openStream();
		assertArrayEquals(Files.readAllBytes(proof.toPath()), in.readAllBytes());
		in.close();

		// a document picked again replaces the uploaded one
		pick(again, document(again, 0).findViewById(R.id.outside_sel_button), picture("proof2.jpg"));
		upload(again, 0);
		JSONArray files = render("802").getJSONArray("files");
		// The server keeps a single file for the first document, now proof2.jpg.
		assertEquals("1 proof2.jpg", files.length() + " " + files.getJSONObject(0).getString("name"));
	}
}
