/*
 * Holds notice items as JSON objects and binds each one to a list row showing its num, title and
 * id, with row backgrounds alternating by position. Items are appended with addItem and cleared
 * with removeAllItem; neither method notifies the list of the change.
 */
package com.sybenia.gjjapp.news.activity;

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

/**
 * 通知通告列表适配器
 *
 */
public class NewsAdapter extends BaseAdapter{
	private List<JSONObject> items = new ArrayList<JSONObject>();
	private LayoutInflater inflater;
    private Context context;
    
    
    public NewsAdapter(Context c){
    	inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	context = c;
    }
    
    public void addItem(final JSONObject item){
    	items.add(item);
    }
    
    public void removeAllItem(){
    	items.clear();
    }

	public int getCount() {
		return items.size();
	}

	public JSONObject getItem(int position) {
		return items.get(position);
	}

	/**
	 * Positions double as item ids.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Recycled rows are reused; a row is inflated only when convertView is null.
		if(view == null){
			view = inflater.inflate(R.layout.news_listitem, null);
		}
		// Even positions get listview and odd ones get listview1, so rows 0 and 2 share one
		// background and row 1 has the other.
		if(position % 2 == 0){
			view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.listview));
		}else{
			view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.listview1));
		}
		try{
			TextView text = (TextView)view.findViewById(R.id.news_tv_num);
			text.setText(items.get(position).getString("num"));
			text = (TextView)view.findViewById(R.id.news_tv_mingcheng);
			text.setText(items.get(position).getString("title"));
			text = (TextView)view.findViewById(R.id.news_tv_id);
			text.setText(items.get(position).getString("id"));
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return view;
	}

}
