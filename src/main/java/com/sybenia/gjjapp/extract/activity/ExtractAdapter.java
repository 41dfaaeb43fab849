/*
 * Backs a list of extraction photos, each held as a string array whose element 0 is the label and
 * whose element 2 marks the photo as uploaded when it is not empty. The owning Extract activity
 * adds and updates rows, and each row's buttons call back into it. Tapping the label shows the
 * photo, the delete button asks for confirmation first, and the upload button sends the row
 * position as a string. Rows keep list order and are numbered from 1.
 */
package com.sybenia.gjjapp.extract.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sybenia.common.base.CommonManage;
import com.sybenia.gjjapp.R;

import java.util.ArrayList;
import java.util.List;

public class ExtractAdapter extends BaseAdapter {
	
	/**
	 * Every array needs at least three elements, since getView and updateItemStatus read and write
	 * index 2.
	 */
	private List<String[]> items = new ArrayList<String[]>();
	private LayoutInflater inflater;
	private Extract activity;
	
	public ExtractAdapter(Extract context) {
		activity = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void addItem(String[] item) {
		items.add(item);
	}
	
	public void removeAllItem() {
		items.clear();
	}
	
	public void removeItem(int location) {
		items.remove(location);
	}
	
	/**
	 * Returns the live list, so changes the caller makes alter what the adapter shows.
	 */
	public List<String[]> getAllItem() {
		return items;
	}

	/**
	 * Writes id into element 2 of the stored array in place; a non-empty id makes getView draw the
	 * row green and hide its upload button the next time the row is bound.
	 */
	public void updateItemStatus(int location,String id) {
		String tempData[] = items.get(location);
		tempData[2] = id;
		items.set(location, tempData);
	}
	
	public int getCount() {
		return items.size();
	}

	public String[] getItem(int position) {
		return items.get(position);
	}

	/**
	 * Uses the position as the id, so the ids of later rows shift down when a row is removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView when one is given, so the colours, the upload button's visibility and all
	 * three listeners are set again on every call; otherwise a recycled row would keep the state
	 * of its previous position. Errors while binding are only printed, and the row is returned as
	 * it stands.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)  
			convertView = inflater.inflate(R.layout.extract_tablelistitem, null);  
		try{
			TextView extractnum = (TextView) convertView.findViewById(R.id.extractnum);
			TextView extractinfo = (TextView) convertView.findViewById(R.id.extractinfo);
			Button delButton = (Button) convertView.findViewById(R.id.extract_del_button);
			Button upButton = (Button) convertView.findViewById(R.id.extract_upphoto_button);
			// Shows a 1-based row number, so position 0 shows "1".
			extractnum.setText(position + 1 + "");
			extractinfo.setText(items.get(position)[0]);
			if (CommonManage.notNull(items.get(position)[2])) {
				extractnum.setTextColor(activity.getResources().getColor(R.color.apply_green));
				extractinfo.setTextColor(activity.getResources().getColor(R.color.apply_green));
				upButton.setVisibility(View.GONE);
			} else {
				extractnum.setTextColor(Color.BLACK);
				extractinfo.setTextColor(Color.BLACK);
				upButton.setVisibility(View.VISIBLE);
			}
			extractinfo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					activity.showPhoto(position);
				}
			});
			delButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Installs a listener on the shared dialog that is bound to this row's
					// position: button2 calls delPhoto for that position, and button1 closes the
					// dialog.
					activity.unbindDialog.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							final int viewId = v.getId();
							if (R.id.button1 == viewId)
								activity.unbindDialog.dismissDialog();
							else if (R.id.button2 == viewId)
								activity.delPhoto(position);
						}
					});
					activity.unbindDialog.initUI("提示", "确定删除图像？", "确定", "取消", false);
					activity.unbindDialog.showDialog();
				}
			});
			upButton.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					activity.upPhoto(position + "");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
