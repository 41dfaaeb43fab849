/*
 * Holds article rows as JSONObjects and draws each into a laws_listitem view, writing its "num",
 * "title" and "id" strings into three TextViews. addItem and removeAllItem change the list without
 * notifying the list view, so callers must call notifyDataSetChanged afterwards.
 */
package com.sybenia.gjjapp.laws.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybenia.gjjapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LawsAdapter extends BaseAdapter {
	/**
	 * Rows stay in insertion order, and getItemId returns the row position.
	 */
	private List<JSONObject> items = new ArrayList<JSONObject>();
	private LayoutInflater inflater;
	private Context context;
	public LawsAdapter(Context context) {
		//xml 填充器
		//基于 xml 文件创建页面元素
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}
	//添加条目
	public void addItem(JSONObject item) {
		this.items.add(item);
	}
	//移除所有条目
	public void removeAllItem() {
		this.items.clear();
	}
		//返回条目个数
		public int getCount() {
		return items.size();
		}
		//返回 items 中某个指定位置的 item
		public JSONObject getItem(int position) {
		return items.get(position);
		}
		//返回在当前 items 中某个指定位置的 ID
		public long getItemId(int position) {
		return position;
		}
		//返回指定位置条目的视图
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused as is, so every field below must be overwritten.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.laws_listitem, null);
			}
			
			// Rows alternate backgrounds: rows 0 and 2 use listview, rows 1 and 3 use listview1.
			if(position%2==0){
				convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.listview));
			}else{
				convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.listview1));
			}
			
			// A missing key throws at that field and skips the rest; for example, without "title"
			// the row's number is set, but the title and id keep the recycled view's old text.
			try {
				TextView text = (TextView) convertView.findViewById(R.id.laws_tv_num);
				text.setText(items.get(position).getString("num"));
				
				TextView text1 = (TextView) convertView.findViewById(R.id.laws_tv_mingcheng);
				text1.setText(items.get(position).getString("title"));
				
				TextView text2 = (TextView) convertView.findViewById(R.id.laws_tv_id);
				text2.setText(items.get(position).getString("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
}
