/*
 * Builds a popup list from a JSON array, one row per object, using its "title" as the label and
 * its "activity" as the class name to launch. The constructor creates the PopupWindow and adds the
 * rows. showAtLocation places the popup directly above a given view. Tapping a row closes the
 * popup before starting the activity.
 */
package com.sybenia.gjjapp.menus.activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sybenia.gjjapp.R;

/**
 * 底部菜单弹出的子菜单, 每行启动其 activity 指定的界面
 */
public class PopMenus {
	private Context context;
	private PopupWindow popupWindow;
	private LinearLayout layout;

	public PopMenus(Context context, JSONArray sub, int width, int height) {
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.popmenus, null);
		layout = (LinearLayout) view.findViewById(R.id.layout_subcustommenu);
		// A width or height of zero or less falls back to WRAP_CONTENT.
		popupWindow = new PopupWindow(view, width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
				height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// With a background set, the outside-touchable popup closes when touched outside.
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.null_border));
		popupWindow.setAnimationStyle(R.style.popwin_anim_style);
		for (int i = 0; i < sub.length(); i++) {
			try {
				// Only the final array entry is flagged as last, so it alone hides its divider
				// line.
				addItem(sub.getJSONObject(i), i == sub.length() - 1);
			} catch (JSONException e) {
				// A malformed entry is logged and skipped, and later entries still get their rows.
				e.printStackTrace();
			}
		}
	}

	private void addItem(JSONObject item, boolean last) throws JSONException {
		// Inflated against layout with attachToRoot false so it gets that container's layout
		// params; addView attaches it at the end.
		View row = LayoutInflater.from(context).inflate(R.layout.pomenu_menuitem, layout, false);
		((TextView) row.findViewById(R.id.pop_item_textView)).setText(item.getString("title"));
		if (last) {
			row.findViewById(R.id.pop_item_line).setVisibility(View.GONE);
		}
		// setClassName takes this as a full class name within the context's own package, and it is
		// looked up only when the row is tapped.
		final String activity = item.getString("activity");
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is closed before the launch.
				dismiss();
				Intent intent = new Intent();
				intent.setClassName(context, activity);
				context.startActivity(intent);
			}
		});
		layout.addView(row);
	}

	/**
	 * 在按钮上方显示
	 */
	public void showAtLocation(View parent) {
		View content = popupWindow.getContentView();
		// Measured with no size limits to learn its natural height before it is shown.
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		// Puts the popup's top one content height above the parent's top, aligned with the
		// parent's left edge: a parent at y=1800 with content 300 tall gives y=1500.
		popupWindow.showAtLocation(parent, android.view.Gravity.NO_GRAVITY, location[0],
				location[1] - content.getMeasuredHeight());
	}

	public void dismiss() {
		// Does nothing when the popup is already closed.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}
}
