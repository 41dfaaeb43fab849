/*
 * Supplies rows to a ListView from a list of ListItem objects, each carrying a view type and a map
 * from integer keys to values. Layout ids registered through AddType are indexed by view type, so
 * every item's mType must be a valid index into that list, and layouts must be registered before
 * the adapter is attached. getView inflates a layout only when no recycled row is offered and
 * caches the views whose ids match the item's map keys in a ViewHolder tag. It then fills the row
 * by type: type 0 reads keys 0 (id), 1 (title) and 2 (drawable id as text), and type 1 also reads
 * key 3 (summary).
 */
package com.sybenia.gjjapp.index.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybenia.common.base.CommonManage;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.menus.activity.ListItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ListItem> mData = new ArrayList<ListItem>();
	/**
	 * Layout ids in registration order; the list index is the view type, so the first AddType call
	 * defines type 0.
	 */
	private ArrayList<Integer> TypeList = new ArrayList<Integer>();
	final Context mContext;

	public MainAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	public void AddType(int mResource) {
		TypeList.add(mResource);
	}

	public void addItem(final ListItem item) {
		mData.add(item);
	}

	public void removeAllItem() {
		mData.clear();
	}

	// ListView Item<0,1>
	@Override
	public int getItemViewType(int position) {
		// The type comes straight from the item, and ListView requires it to lie between 0 and
		// getViewTypeCount() - 1.
		return mData.get(position).mType;
	}

	@Override
	public int getViewTypeCount() {
		// Reports at least one type, because ListView requires a count of one or more even when no
		// layouts are registered.
		return TypeList.size() == 0 ? 1 : TypeList.size();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ListItem getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever items are removed or reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final int type = getItemViewType(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			ListItem item = getItem(position);
			// Inflated without a parent, so the layout params declared on the XML root are not
			// applied to the row.
			convertView = mInflater.inflate(TypeList.get(type), null);
			// Records only map keys that match a view id in the inflated layout; keys with no
			// matching view are skipped.
			Iterator<Integer> it = item.mMap.keySet().iterator();
			while (it.hasNext()) {
				int id = it.next();
				View obj = convertView.findViewById(id);
				if (obj != null) {
					holder.List_Object.add(obj);
					holder.List_id.add(id);
				}
			}
			// The tag lets a recycled row reuse its holder; ListView hands back only rows of the
			// same view type.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (mData.get(position).mType == 0) {

			if (getCount()==0) {
				//偏移
				RelativeLayout	tempBig = (RelativeLayout) convertView.findViewById(R.id.firstbig_imgV_rel);
				RelativeLayout.LayoutParams	params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(0, 30, 0, 0);
				tempBig.setLayoutParams(params);
			}

			//背景图片
			TextView	textView = (TextView) convertView.findViewById(R.id.beijing);
			//标题
			TextView text = (TextView) convertView.findViewById(R.id.firstbig_tv_mingcheng);
			// Key 1 holds the title; a missing key makes get return null and toString throw.
			text.setText(mData.get(position).mMap.get(1).toString());
			//隐藏Id
			TextView	text3 = (TextView) convertView.findViewById(R.id.firstbig_tv_id);
			text3.setText(mData.get(position).mMap.get(0).toString());
			//显示图片
			ImageView imageview = (ImageView) convertView
					.findViewById(R.id.firstbig_imgV_right);
			// Key 2 holds a drawable id stored as a decimal string, for example
			// String.valueOf(R.drawable.main_top), so it is parsed back to an int.
			imageview.setBackgroundResource(Integer.parseInt(mData.get(position).mMap.get(2).toString()));
			// An alpha of 120 out of 255 makes the background roughly half transparent.
			textView.getBackground().setAlpha(120);
		}else if(mData.get(position).mType == 1){
			//标题
			TextView text = (TextView) convertView.findViewById(R.id.distorder_tv_mingcheng);
			text.setText(mData.get(position).mMap.get(1).toString());

			String tempResume = mData.get(position).mMap.get(3).toString();
			TextView	text2 = (TextView) convertView.findViewById(R.id.distorder_tv_yonghu);

			// A null or empty summary hides the line; VISIBLE is set again because a recycled row
			// may have been hidden earlier.
			if(CommonManage.isNull(tempResume)){
				text2.setVisibility(View.GONE);
			}else{
				text2.setVisibility(View.VISIBLE);
				text2.setText(tempResume);
			}

			//隐藏Id
			TextView text3 = (TextView) convertView.findViewById(R.id.firstbig_tv_id);
			// Type 1 rows use the same firstbig_tv_id as type 0, so a row click can read the
			// article id from either row type.
			text3.setText(mData.get(position).mMap.get(0).toString());

			//显示图片
			ImageView imageview = (ImageView) convertView
					.findViewById(R.id.distorder_imgV_right);
			imageview.setBackgroundResource(Integer.parseInt(mData.get(position).mMap.get(2).toString()));
		}
		return convertView;
	}

	public static class ViewHolder {
		ArrayList<Object> List_Object = new ArrayList<Object>();
		ArrayList<Integer> List_id = new ArrayList<Integer>();

		public boolean SetValue(ListItem item) {
			if (item.mType == 1) {
				System.out.println("1");
			} else {
				System.out.println("" + item.mType);
			}
			return false;
		}
	}
}
