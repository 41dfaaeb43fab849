/*
 * Holds application records as JSONObjects and renders each one as a card. ApplyList appends rows
 * with addItem and clears them with removeAllItem before a reload. getView decodes fields the same
 * way ApplyList.checkInfo does (as stored in debugger mode, DES-decrypted otherwise), colours the
 * header by type, and gives draft records an edit button plus a delete button. Those buttons call
 * back into the owning ApplyList: checkInfo to open a record, and delSend after confirmation in
 * the activity's shared unbindDialog.
 */
package com.sybenia.gjjapp.applylist.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonManage;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.encode.DES;
import com.sybenia.gjjapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApplyListAdapter extends BaseAdapter {
	/**
	 * List order is display order; position indexes this list directly in every method.
	 */
	private List<JSONObject> items = new ArrayList<JSONObject>();
	private ApplyList context;
	private LayoutInflater inflater;
	private CommonData application;

	public ApplyListAdapter(ApplyList context) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Used only for the DES key when decoding fields.
		this.application = (CommonData) context.getApplicationContext();
	}

	public void addItem(final JSONObject item) {
		items.add(item);
	}

	public void removeAllItem() {
		items.clear();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just its position; nothing stable from the record is used.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled views are reused, so the text, button label and delete visibility are all set
		// again below for every row.
		View view = convertView;	
			if (null == view) {
				view = inflater.inflate(R.layout.applylist_listitem, null);
			}
		try {
			// 设置边距
			if (position != 0) {
				TableLayout tempBig = (TableLayout) view.findViewById(R.id.applyview);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.setMargins(0, 30, 0, 0);
				tempBig.setLayoutParams(params);
			} else {
				view.findViewById(R.id.applyview).setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			// 定义控件
			TableRow typeBg = (TableRow) view.findViewById(R.id.apply_typebg);
			TextView text = (TextView) view.findViewById(R.id.apply_text001);
			TextView text1 = (TextView) view.findViewById(R.id.apply_text002);
			TextView text2 = (TextView) view.findViewById(R.id.apply_text003);
			TextView text5 = (TextView) view.findViewById(R.id.apply_text006);
			TextView text6 = (TextView) view.findViewById(R.id.apply_text007);

			Button infoCheck = (Button) view.findViewById(R.id.apply_show);
			Button infoDel = (Button) view.findViewById(R.id.apply_del);

			// 初始化控件
			String tempType = "";
			String tempCode = "";
			String tempInfo = "";
			String tempdate = "";
			String tempStatus = "";
			// The key is fetched even in debugger mode, where it goes unused.
			String tempDESKey = application.getDESKey();
			if (FinalValues.debugger) {
				// The id shown as the record number is blanked for the "提取划账续期" and "取消自动划账"
				// types, so those cards show an empty number.
				if (CommonManage.notNull(items.get(position).getString("id")))
					tempCode = items.get(position).getString("id");
				if (CommonManage.notNull(items.get(position).getString("applyType"))) {
					if ("提取划账续期".equals(items.get(position).getString("applyType"))) {
						tempCode = "";
						typeBg.setBackgroundColor(context.getResources().getColor(R.color.apply_blue));
					} else if ("取消自动划账".equals(items.get(position).getString("applyType"))) {
						tempCode = "";
						typeBg.setBackgroundColor(context.getResources().getColor(R.color.apply_green));
					} else if ("无房提取".equals(items.get(position).getString("applyType"))) {
						typeBg.setBackgroundColor(context.getResources().getColor(R.color.apply_yellow));
					} else {
						typeBg.setBackgroundColor(context.getResources().getColor(R.color.apply_red));
					}
				}
				if (CommonManage.notNull(items.get(position).getString("applyType")))
					tempType = items.get(position).getString("applyType");
				if (CommonManage.notNull(items.get(position).getString("centerRemark")))
					tempInfo = items.get(position).getString("centerRemark");
				if (CommonManage.notNull(items.get(position).getString("applyDate")))
					tempdate = items.get(position).getString("applyDate");
				if (CommonManage.notNull(items.get(position).getString("applyState")))
					tempStatus = items.get(position).getString("applyState");
			} else {
				if (CommonManage.notNull(items.get(position).getString("id")))
					tempCode = DES.decryptDES(items.get(position).getString("id"), tempDESKey);
				if (CommonManage.notNull(items.get(position).getString("applyType"))) {
					// applyType is decrypted again for each comparison, and once more below for
					// the displayed type.
					if ("提取划账续期".equals(DES.decryptDES(items.get(position).getString("applyType"), tempDESKey))) {
						tempCode = "";
						typeBg.setBackgroundColor(context.getResources().getColor(R.color.apply_blue));
					} else if ("取消自动划账".equals(DES.decryptDES(items.get(position).getString("applyType"), tempDESKey))) {
						tempCode = "";
						typeBg.setBackgroundColor(context.getResources().getColor(R.color.apply_green));
					} else if ("无房提取".equals(DES.decryptDES(items.get(position).getString("applyType"), tempDESKey))) {
						typeBg.setBackgroundColor(context.getResources().getColor(R.color.apply_yellow));
					} else {
						typeBg.setBackgroundColor(context.getResources().getColor(R.color.apply_red));
					}
				}
				if (CommonManage.notNull(items.get(position).getString("applyType")))
					tempType = DES.decryptDES(items.get(position).getString("applyType"), tempDESKey);
				if (CommonManage.notNull(items.get(position).getString("centerRemark")))
					tempInfo = DES.decryptDES(items.get(position).getString("centerRemark"), tempDESKey);
				if (CommonManage.notNull(items.get(position).getString("applyDate")))
					tempdate = DES.decryptDES(items.get(position).getString("applyDate"), tempDESKey);
				if (CommonManage.notNull(items.get(position).getString("applyState")))
					tempStatus = DES.decryptDES(items.get(position).getString("applyState"), tempDESKey);
			}

			// Drafts ("草稿") get an "编辑" button and a visible delete button. All other states get
			// "浏览" and hide delete with GONE, so it takes no space.
			if ("草稿".equals(tempStatus)) {
				infoCheck.setText("编辑");
				infoDel.setVisibility(View.VISIBLE);
			} else {
				infoCheck.setText("浏览");
				infoDel.setVisibility(View.GONE);
			}
			text.setText(tempType);
			text1.setText(tempCode);
			text2.setText(tempInfo);
			text5.setText(tempdate);
			text6.setText(tempStatus);

			// 监听按钮事件
			infoCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// position is captured final per bound view, so the click opens the row
						// this view was last bound to. Exceptions are only printed.
						context.checkInfo(position);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			infoDel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is replaced on every delete click, because unbindDialog is
					// shared with ApplyList's login prompt. Either button closes the dialog, and
					// only button2 sends the delete.
					context.unbindDialog.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int id = v.getId();
							context.unbindDialog.dismissDialog();
							if (R.id.button2 == id) {
								try {
									context.delSend(position);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
					context.unbindDialog.initUI("提示", "确定删除申报？", "确定", "取消", false);
					context.unbindDialog.showDialog();
				}
			});
		} catch (Exception e) {
			// A failure while binding leaves the view partly filled, but it is still returned to
			// the list.
			e.printStackTrace();
		}
		return view;
	}
}
