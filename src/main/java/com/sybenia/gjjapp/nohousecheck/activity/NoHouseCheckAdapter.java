/*
 * Read-only adapter showing string-array rows in a three-field item layout. Slot 0 becomes the
 * number text, slot 1 the info text and slot 2 the id text; NoHouseCheck reads that id back as a
 * picture address on item click.
 */
package com.sybenia.gjjapp.nohousecheck.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybenia.common.base.CommonManage;
import com.sybenia.gjjapp.R;

import java.util.ArrayList;
import java.util.List;

public class NoHouseCheckAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Rows must hold at least three slots, because getView reads slot 2.
	 */
	private List<String[]> items = new ArrayList<String[]>();
	public NoHouseCheckAdapter(NoHouseCheck applyExtract) {
		this.inflater = (LayoutInflater) applyExtract.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Adding does not call notifyDataSetChanged; the caller must refresh the list.
	 */
	public void addItem(String[] item) {
		this.items.add(item);
	}
	
	public void removeAllItem() {
		this.items.clear();
	}

	public void removeItem(int location) {
		items.remove(location);
	}
	
	public List<String[]> getAllItem() {
		return items;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public String[] getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.extractcheck_tablelistitem, null);
		}
		try {
			TextView extractchecknum = (TextView) convertView.findViewById(R.id.extractchecknum);
			TextView extractcheckinfo = (TextView) convertView.findViewById(R.id.extractcheckinfo);
			TextView extractcheckid = (TextView) convertView.findViewById(R.id.extractcheckid);
			// Each field defaults to "" when CommonManage.notNull rejects the slot. All three
			// fields are then set, so a recycled view never keeps the previous row's text.
			String num = "";
			String id = "";
			String info = "";
			
			if (CommonManage.notNull(this.items.get(position)[0])) {
				num = this.items.get(position)[0];
			}
			
			if (CommonManage.notNull(this.items.get(position)[2])) {
				id = this.items.get(position)[2];
			}
			
			if (CommonManage.notNull(this.items.get(position)[1])) {
				info = this.items.get(position)[1];
			}
			
			extractchecknum.setText(num);
			extractcheckinfo.setText(info);
			extractcheckid.setText(id);
		} catch (Exception e) {
			// A row with fewer than three slots is caught here, and the view keeps whatever text
			// it last held.
			e.printStackTrace();
		}
		return convertView;
	}

}
