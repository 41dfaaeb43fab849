/*
 * Adapter that turns a list of string-array rows into item views, each with a select, upload and
 * delete button. Which buttons show and the text colour depend on whether slots 2 and 3 of the row
 * are empty. Clicks hand the row position back to the owning NoHouse activity through showPhoto,
 * getImg, upPhoto or delPhoto. Deletes go through the activity's shared unbindDialog, so
 * confirmation always happens there. The list is changed through the mutators and
 * updateItemStatus.
 */
package com.sybenia.gjjapp.nohouse.activity;

import android.app.Activity;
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

public class NoHouseAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private NoHouse activity;
	/**
	 * Each row is read by slot: 0 is the label, 1 the info text, and 2 and 3 choose the button
	 * state. getView and updateItemStatus index up to slot 3, so a row needs at least four
	 * entries.
	 */
	private List<String[]> items = new ArrayList<String[]>();
	public NoHouseAdapter(NoHouse applyExtract) {
		activity = applyExtract;
		inflater = (LayoutInflater) applyExtract.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * None of the mutators calls notifyDataSetChanged, so the caller must do so before the list
	 * shows the change.
	 */
	public void addItems(String[] item) {
			items.add(item);
	}
	
	public void updateItem(int num, String[] data) {
		items.set(num, data);
	}
	
	public void removeItem(int location) {
		items.remove(location);
	}
	
	public void removeAllItem() {
		items.clear();
	}
	
	public List<String[]> getAllItem() {
		return items;
	}
	
	/**
	 * The array already held in the list is changed in place, so anything else holding that array
	 * sees the new slot 3. A location outside the list throws IndexOutOfBoundsException.
	 */
	public void updateItemStatus(int location, String id) {
		String[] tempData = items.get(location);
		tempData[3] = id;
		items.set(location, tempData);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public String[] getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift once removeItem deletes an earlier row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The view is inflated only when no recycled one is offered; a recycled view keeps the
			// previous row's visibility and colours.
			convertView = this.inflater.inflate(R.layout.nohouse_tablelistitem, null);
		}
		try {
			TextView extractnum = (TextView) convertView.findViewById(R.id.extractnum);
			TextView extractinfo = (TextView) convertView.findViewById(R.id.extractinfo);
			Button selButton = (Button) convertView.findViewById(R.id.extract_sel_button);
			Button upButton = (Button) convertView.findViewById(R.id.extract_up_button);
			Button delButton = (Button) convertView.findViewById(R.id.extract_del_button);

			// Every branch sets all three buttons and both colours so nothing carries over from a
			// recycled view. With slot 2 empty only select shows. With slot 2 set and slot 3
			// empty, upload and delete show. With both set only delete shows, and the text turns
			// green.
			if (CommonManage.isNull(items.get(position)[2])) {
				selButton.setVisibility(View.VISIBLE);
				upButton.setVisibility(View.GONE);
				delButton.setVisibility(View.GONE);
				extractnum.setTextColor(Color.BLACK);
				extractinfo.setTextColor(Color.BLACK);
			} else {
				if (CommonManage.isNull(items.get(position)[3])) {
					selButton.setVisibility(View.GONE);
					upButton.setVisibility(View.VISIBLE);
					delButton.setVisibility(View.VISIBLE);
					extractnum.setTextColor(Color.BLACK);
					extractinfo.setTextColor(Color.BLACK);
				} else {
					selButton.setVisibility(View.GONE);
					upButton.setVisibility(View.GONE);
					delButton.setVisibility(View.VISIBLE);
					extractnum.setTextColor(activity.getResources().getColor(R.color.apply_green));
					extractinfo.setTextColor(activity.getResources().getColor(R.color.apply_green));
				}
			}
			
			// This runs after the branches, so a row labelled 其它： always gets a delete button,
			// even beside select when slot 2 is empty.
			if ("其它：".equals(items.get(position)[0])) {
				delButton.setVisibility(View.VISIBLE);
			}
			
			extractnum.setText(items.get(position)[0]);
			extractinfo.setText(items.get(position)[1]);
			
			// Listeners are set again on each bind because they capture position; a reused view
			// would otherwise act on the row it showed before.
			extractinfo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showPhoto(position);
				}
			});
			
			selButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.getImg(position);
				}
			});
			
			
			upButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.upPhoto(position+"");
				}
			});
			
			delButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// unbindDialog belongs to the activity and is shared by all rows, so its
					// listener is replaced on each delete click to carry this row's position.
					// button2 calls delPhoto without dismissing the dialog here.
					activity.unbindDialog.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int id = v.getId();
							 if (R.id.button1 == id) {
								activity.unbindDialog.dismissDialog();
							} else if (R.id.button2 == id) {
								activity.delPhoto(position);
							}
							 
						}
					});
					
					activity.unbindDialog.initUI("提示", "确定删除图像？", "确定", "取消", false);
					activity.unbindDialog.showDialog();
				}
			});

		} catch (Exception e) {
			// A row with too few slots fails here, and the view is returned only partly bound.
			e.printStackTrace();
		}
		return convertView;
	}

}
