/*
 * Backs the list of document rows, each a String array with 11 slots as the pull task builds it,
 * and turns each row into a numbered line with select, upload and delete buttons. Which buttons
 * show depends on the activity's applyState together with slots 3 and 7 of the row. A row turns
 * green once slot 2 holds a server id and slot 7 is "0". Clicks are not handled here: each one
 * passes the row position back to the activity's showPhoto, getPhoto, upPhoto or delPhoto, and
 * delete asks for confirmation first.
 */
package com.sybenia.gjjapp.outsideupdetail.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sybenia.common.base.CommonManage;
import com.sybenia.gjjapp.R;

import java.util.ArrayList;
import java.util.List;

public class OutsideUpDetailAdapter extends BaseAdapter{
	
	private LayoutInflater inflater;
	
	private OutsideUpDetail activity;
	
	/**
	 * Rows in display order. Positions passed to the activity index into this list, so removing a
	 * row shifts every later position down by one.
	 */
	private List<String[]> items = new ArrayList<String[]>();
	
	public OutsideUpDetailAdapter(OutsideUpDetail activity){
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void addItem(String[] item) {  
        items.add(item);  
    }
	
	public void removeAllItem() {  
        items.clear();  
    }
	
	public void removeItem(int position){
		items.remove(position);
	}
	
	public void updateItem(int position, String[] item){
		items.set(position, item);
	}
	
	/**
	 * Returns the adapter's own list rather than a copy, so changes made through it change what
	 * the adapter shows.
	 */
	public List<String[]> getAllItem(){
		return this.items;
	}
	
	/**
	 * Marks a row as uploaded: slot 2 takes the server id, slot 6 the file id, and slot 7 is set
	 * to "0", which is the combination getView colours green. The pull task's delete handler calls
	 * this with empty strings. The array is changed in place.
	 */
	public void updateItemStatus(int position, String id, String fileId){
		String[] item = items.get(position);
		item[2] = id;
		item[6] = fileId;
		item[7] = "0";
		items.set(position, item);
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
		// The id is only the position, so it does not stay with a row when earlier rows are
		// removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled views are reused as they are, so each text, colour, visibility and listener
		// below is set again on every call; otherwise state from an earlier row would remain.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.outside_updetail_tablelistitem, null);
		}
		try{
			TextView upNum = (TextView) convertView.findViewById(R.id.outside_upnum);
			TextView upInfo = (TextView) convertView.findViewById(R.id.outside_upinfo);
			Button delButton = (Button) convertView.findViewById(R.id.outside_del_button);
			Button upPhotoButton = (Button) convertView.findViewById(R.id.outside_upphoto_button);
			Button selButton = (Button) convertView.findViewById(R.id.outside_sel_button);
			
			// Numbering starts at 1, so position 0 shows "1".
			upNum.setText(position + 1 + "");
			upInfo.setText(items.get(position)[0]);
			upInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.showPhoto(position);
				}
			});
			//上传完成状态
			if (CommonManage.notNull(items.get(position)[2]) && "0".equals(items.get(position)[7])) {
				int green = activity.getResources().getColor(R.color.apply_green);
				upNum.setTextColor(green);
				upInfo.setTextColor(green);
			} else {
				upNum.setTextColor(Color.BLACK);
				upInfo.setTextColor(Color.BLACK);
			}
			// Editing is allowed only while applyState is empty or "0"; any other state hides all
			// three buttons. Inside that branch, slot 7 "1" adds the upload button, slot 3 "0"
			// adds delete, and select shows for each of the four matched pairs. For example, slot
			// 3 "1" with slot 7 "1" shows upload and select but no delete.
			if(CommonManage.isNull(activity.applyState) || "0".equals(activity.applyState)){
				if("1".equals(items.get(position)[3]) && "1".equals(items.get(position)[7])) {
					upPhotoButton.setVisibility(View.VISIBLE);
					selButton.setVisibility(View.VISIBLE);
					delButton.setVisibility(View.GONE);
				} else if("1".equals(items.get(position)[3]) && "0".equals(items.get(position)[7])){
					upPhotoButton.setVisibility(View.GONE);
					selButton.setVisibility(View.VISIBLE);
					delButton.setVisibility(View.GONE);
				}else if("0".equals(items.get(position)[3]) && "0".equals(items.get(position)[7])){
					//只有选择和删除按钮
					upPhotoButton.setVisibility(View.GONE);
					selButton.setVisibility(View.VISIBLE);
					delButton.setVisibility(View.VISIBLE);
				}else if("0".equals(items.get(position)[3]) && "1".equals(items.get(position)[7])){
					//都存在
					upPhotoButton.setVisibility(View.VISIBLE);
					selButton.setVisibility(View.VISIBLE);
					delButton.setVisibility(View.VISIBLE);
				}else{
					// Any slot 3 or slot 7 value other than "0" or "1", null included, hides every
					// button.
					upPhotoButton.setVisibility(View.GONE);
					selButton.setVisibility(View.GONE);
					delButton.setVisibility(View.GONE);
				}
			} else {
				//申报不可编辑
				upPhotoButton.setVisibility(View.GONE);
				selButton.setVisibility(View.GONE);
				delButton.setVisibility(View.GONE);
			}
			
			delButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The shared dialog's listener is replaced on each click, so its confirm
					// button acts on this row's position. Button1 only dismisses the dialog;
					// button2 calls delPhoto and leaves the dialog to the activity.
					activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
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
					activity.unbindDialog.initUI("提示", "确定删除图像？", "确定", "取消",false);
					activity.unbindDialog.showDialog();
				}
			});
			
			upPhotoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.upPhoto(""+position);
				}
			});
			
			selButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.getPhoto(""+position);
				}
			});
		}catch (Exception e) {
			// A failure while binding is only logged, and the view is returned with whatever was
			// set before the failure.
			e.printStackTrace();
		}
		return convertView;
	}
	
}
