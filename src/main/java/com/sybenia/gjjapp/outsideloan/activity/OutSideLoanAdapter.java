/*
 * Supplies the loan list rows from JSONObjects whose fields arrive DES-encrypted. Rows are added
 * with addItem and cleared with removeAllItem. getView decrypts each field with the application's
 * key, fills seven text views and wires three buttons that call OutSideLoan's load methods with
 * the row position. The first button is shown only for certain state and modetag values.
 */
package com.sybenia.gjjapp.outsideloan.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonManage;
import com.sybenia.common.encode.DES;
import com.sybenia.gjjapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OutSideLoanAdapter extends BaseAdapter {

	/**
	 * Rows in arrival order; getItem and getView index it directly, so a position past its size
	 * throws IndexOutOfBoundsException.
	 */
	private List<JSONObject> items = new ArrayList<JSONObject>();
	private LayoutInflater inflater;
	/**
	 * Typed as OutSideLoan rather than Context, because the row buttons call its load methods.
	 */
	private OutSideLoan context;
	private CommonData application;

	public OutSideLoanAdapter(OutSideLoan context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		application = (CommonData) context.getApplicationContext();
	}

	/**
	 * None of the mutators call notifyDataSetChanged, so a caller that changes rows must call it
	 * for the ListView to redraw.
	 */
	public void addItem(JSONObject item) {
		this.items.add(item);
	}

	public void removeAllItem() {
		this.items.clear();
	}

	/**
	 * Removes by position and shifts later rows down by one.
	 */
	public void removeItem(int index) {
		this.items.remove(index);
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
		// The position doubles as the id, so ids shift when rows are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = null;
		// Reuses a recycled row when one is given, which is why every text and button below is set
		// again on each call.
		if (convertView == null) {
			v = inflater.inflate(R.layout.outside_tablelistitem, null);
		} else {
			v = convertView;
		}

		try {
			TextView text1 = (TextView) v.findViewById(R.id.outsidelist_text1);
			TextView text2 = (TextView) v.findViewById(R.id.outsidelist_text2);
			TextView text3 = (TextView) v.findViewById(R.id.outsidelist_text3);
			TextView text4 = (TextView) v.findViewById(R.id.outsidelist_text4);
			TextView text5 = (TextView) v.findViewById(R.id.outsidelist_text5);
			TextView text6 = (TextView) v.findViewById(R.id.outsidelist_text6);
			TextView text7 = (TextView) v.findViewById(R.id.outsidelist_text7);
			
			Button bt1 = (Button) v.findViewById(R.id.outsidelist_button1);
			Button bt2 = (Button) v.findViewById(R.id.outsidelist_button2);
			Button bt3 = (Button) v.findViewById(R.id.outsidelist_button3);

			String key = application.getDESKey();
			
			String name = "";
			String idcard = "";
			String pledgeaddr = "";
			String loanmoney = "";
			String loanterm = "";
			String idtypename = "";
			String statename = "";
			String state = "";
			String modetag = "";			

			// Empty values stay "" without decrypting; a missing key makes getString throw, and
			// the catch returns the row with its texts untouched, because the texts are set only
			// after all nine fields are read.
			if (CommonManage.notNull(items.get(position).getString("name"))) {
				name = DES.decryptDES(items.get(position).getString("name"), key);
			}
			if (CommonManage.notNull(items.get(position).getString("idcard"))) {
				idcard = DES.decryptDES(items.get(position).getString("idcard"), key);
			}
			if (CommonManage.notNull(items.get(position).getString("pledgeaddr"))) {
				pledgeaddr = DES.decryptDES(items.get(position).getString("pledgeaddr"), key);
			}
			if (CommonManage.notNull(items.get(position).getString("loanmoney"))) {
				loanmoney = DES.decryptDES(items.get(position).getString("loanmoney"), key);
			}
			if (CommonManage.notNull(items.get(position).getString("loanterm"))) {
				loanterm = DES.decryptDES(items.get(position).getString("loanterm"), key);
			}
			if (CommonManage.notNull(items.get(position).getString("idtypename"))) {
				idtypename = DES.decryptDES(items.get(position).getString("idtypename"), key);
			}
			if (CommonManage.notNull(items.get(position).getString("statename"))) {
				statename = DES.decryptDES(items.get(position).getString("statename"), key);
			}
			if (CommonManage.notNull(items.get(position).getString("state"))) {
				state = DES.decryptDES(items.get(position).getString("state"), key);
			}
			if (CommonManage.notNull(items.get(position).getString("modetag"))) {
				modetag = DES.decryptDES(items.get(position).getString("modetag"), key);
			}
			
			text1.setText(name);
			text2.setText(idtypename);
			text3.setText(idcard);
			text4.setText(pledgeaddr);
			text5.setText(loanmoney);
			text6.setText(loanterm);
			text7.setText(statename);
			
			// The plan button appears only when state is "2" or "3" and modetag is "1"; state "3"
			// with modetag "0" hides it with GONE, which also frees its space.
			if (("2".equals(state) || "3".equals(state))
					&& "1".equals(modetag)) {
				bt1.setVisibility(View.VISIBLE);
				// position is final and captured here, so a click opens the row that this view was
				// last bound to.
				bt1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							context.loadLoanGivebackPlan(position);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else
				bt1.setVisibility(View.GONE);
			
			// The detail buttons get new listeners on every bind, replacing those left from the
			// row the view showed before.
			bt2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						context.loadLoanGivebackDetail(position);	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			bt3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						context.loadOutsideDetail(position);	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}
}
