/*
 * Adapts a list of JSON loan records to rows of the loan_listitem layout. Records are appended
 * with addItem and cleared with removeAllItem, and callers must call notifyDataSetChanged
 * themselves. getView reads five string fields from each record, decrypts each one that passes
 * CommonManage.notNull with the application's DES key, and shows the results as text. Every row
 * except the first gets a top margin of 30 pixels.
 */
package com.sybenia.gjjapp.loan.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonManage;
import com.sybenia.common.encode.DES;
import com.sybenia.gjjapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoanAdapter extends BaseAdapter {
	/**
	 * A record's position in this list is also the id returned by getItemId.
	 */
	private List<JSONObject> items = new ArrayList<JSONObject>();
	private LayoutInflater inflater;
	private CommonData application;
	public LoanAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		application = (CommonData) context.getApplicationContext();
	}
	public void addItem(JSONObject item) {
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
	public JSONObject getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		// Recycled rows are reused as they are; the layout params and all five texts are set again
		// below for each position.
		if (view == null) {
			view = inflater.inflate(R.layout.loan_listitem, null);
		}
		try {
			if(position!=0){
				TableLayout loanView = (TableLayout) view.findViewById(R.id.loanview);
				LayoutParams param = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
				// setMargins takes pixels, so the gap between rows varies with screen density.
				param.setMargins(0, 30, 0, 0);
				loanView.setLayoutParams(param);
			} else {
				view.findViewById(R.id.loanview).setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			TextView numberIdText = (TextView) view.findViewById(R.id.loannumberId);
			TextView balanceText = (TextView) view.findViewById(R.id.loanBalance);
			TextView moneyText = (TextView) view.findViewById(R.id.loanMoney);
			TextView termText = (TextView) view.findViewById(R.id.loanTerm);
			TextView stateText = (TextView) view.findViewById(R.id.loanState);
			// Each value starts as an empty string, so a field that fails notNull clears any text
			// left from a recycled row.
			String tempNumberId = "";
			String tempLoanMoney = "";
			String tempLoanBalance= "";
			String tempLoanTerm = "";
			String tempLoanState = "";
			// The key comes from the application each time a row is drawn, not once per adapter.
			String tempDESKey = application.getDESKey();
			// getString throws when a key is missing; the catch below then skips every setText, so
			// a recycled row keeps showing the previous record's values.
			if (CommonManage.notNull(items.get(position).getString("addr"))) {
				tempNumberId = DES.decryptDES(items.get(position).getString("addr"), tempDESKey);
			}
			if (CommonManage.notNull(items.get(position).getString("loanMoney"))) {
				tempLoanMoney = DES.decryptDES(items.get(position).getString("loanMoney"), tempDESKey);
			}
			if (CommonManage.notNull(items.get(position).getString("loanBalance"))) {
				tempLoanBalance = DES.decryptDES(items.get(position).getString("loanBalance"), tempDESKey);
			}
			if (CommonManage.notNull(items.get(position).getString("loanTerm"))) {
				tempLoanTerm = DES.decryptDES(items.get(position).getString("loanTerm"), tempDESKey);
			}
			if (CommonManage.notNull(items.get(position).getString("loanState"))) {
				tempLoanState = DES.decryptDES(items.get(position).getString("loanState"), tempDESKey);
			}
			numberIdText.setText(tempNumberId);
			balanceText.setText(tempLoanBalance);
			moneyText.setText(tempLoanMoney);
			termText.setText(tempLoanTerm);
			stateText.setText(tempLoanState);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
}
