package com.sybenia.gjjapp.apply;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sybenia.gjjapp.AppTestBase;
import com.sybenia.gjjapp.R;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** Helpers of the application tests: pictures on the device, the image picker, rows, the menu, server records. */
abstract class ApplyTestBase extends AppTestBase {

	/** A small PNG (the seed's) in the device's picture folder. */
	File picture(String name) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(seedFile(application("900001")));
		out.close();
		return file;
	}

	/** Presses the add button, picks the picture in the image picker as a user would and hands its result back. */
	static void pick(Activity screen, int addButton, File picture) {
		pick(screen, screen.findViewById(addButton), picture);
	}

	/** Presses a button that opens the image picker (e.g. a row's 选择), then picks as above. */
	static void pick(Activity screen, View button, File picture) {
		button.performClick();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).clearNextStartedActivities();
		Activity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, request).setup().get();
		ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			if (picture.getAbsolutePath().equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
			}
		}
		ShadowActivity answer = shadowOf(picker);
		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(request, answer.getResultCode(), answer.getResultIntent());
	}

	/** The view a list shows for this row. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Opens a 业务申报 entry from the host's bottom menu; returns the intent it starts. */
	static Intent menu(Activity host, String title) {
		host.findViewById(R.id.menu_button4).performClick();
		ViewGroup items = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.layout_subcustommenu);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (title.equals(text(items.getChildAt(i), R.id.pop_item_textView))) {
				items.getChildAt(i).performClick();
			}
		}
		return shadowOf(host).getNextStartedActivity();
	}

	/** The server's application record with this id, or null. */
	JSONObject application(String id) throws Exception {
		JSONArray applications = server.data.getJSONArray("applications");
		for (int i = 0; i < applications.length(); i++) {
			if (applications.getJSONObject(i).getString("id").equals(id)) {
				return applications.getJSONObject(i);
			}
		}
		return null;
	}

	/** The bytes a picture address serves, as ShowPicActivity fetches them. */
	static byte[] fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}

	/** The seed's bytes of a stored file. */
	static byte[] seedFile(JSONObject application) throws Exception {
		return Base64.getDecoder().decode(application.getJSONArray("files").getJSONObject(0).getString("data"));
	}
}
