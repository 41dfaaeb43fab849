/*
 * List adapter that shows one row for each server-supplied JSON object describing a file attached
 * to the application. ExtractCheckPullTask appends objects with addItem after a successful query,
 * and the error-retry path empties the list with removeAllItem before querying again. getView
 * copies each object's fileNo, fileName and fileId into the row's three TextViews, and
 * ExtractCheck's item-click handler later reads the fileId back from the row.
 */
package com.sybenia.gjjapp.extractcheck.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybenia.common.base.CommonManage;
import com.sybenia.gjjapp.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加列表
 */
public class ExtractCheckAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	/**
	 * getAllItem returns this same list, so changes made through it change what the adapter shows.
	 */
	private List<JsonObject> items = new ArrayList<JsonObject>();
	
	public ExtractCheckAdapter(ExtractCheck context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	//添加请上载的项目
	public void addItem(JsonObject jsonObject) {
		items.add(jsonObject);
	}

	//删除所有
	public void removeAllItem(){
		items.clear();
	}
	
	//删除请上载某一项目
	public void removeItem(int location){
		items.remove(location);
	}
	
	//获取所有
	public List<JsonObject> getAllItem(){
		return items;
	}


	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public JsonObject getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position; no id from the JSON is used.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row view when one is given, and inflates a new one only otherwise.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.extractcheck_tablelistitem, null);
		}
		try {
			TextView extractchecknum=(TextView)convertView.findViewById(R.id.extractchecknum);
			TextView extractcheckinfo =(TextView)convertView.findViewById(R.id.extractcheckinfo);
			TextView extractcheckid =(TextView)convertView.findViewById(R.id.extractcheckid);
			String num="",info="",id="";
			// Clears the recycled row first. If a lookup below throws, the row then shows empty
			// text rather than the previous row's values.
			extractchecknum.setText(num);
			extractcheckinfo.setText(info);
			extractcheckid.setText(id);
			// get("fileNo") returns null when the key is missing, so getAsString throws. The catch
			// block then leaves all three fields empty for this row.
			if(CommonManage.notNull(items.get(position).get("fileNo").getAsString())){
				num = items.get(position).get("fileNo").getAsString();
			}
			if(CommonManage.notNull(items.get(position).get("fileName").getAsString())){
				info = items.get(position).get("fileName").getAsString();
			}
			if(CommonManage.notNull(items.get(position).get("fileId").getAsString())){
				id = items.get(position).get("fileId").getAsString();
			}
			extractchecknum.setText(num);
			extractcheckinfo.setText(info);
			extractcheckid.setText(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
