/*
 * Backs the passbook ListView with an in-memory list of JSON rows whose values are DES-encrypted
 * strings. Rows are appended with addItem and cleared with removeAllItem. getView decrypts each
 * shown field with the application key and fills a new or recycled row layout. Each row's button
 * is labelled by the decrypted state and calls MoneyPassBookList.checkInfo with its position, so
 * positions here must match what checkInfo reads from getItem.
 */
package com.sybenia.gjjapp.moneypassbook.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonManage;
import com.sybenia.common.encode.DES;
import com.sybenia.gjjapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MoneyPassBookListAdapter extends BaseAdapter {
	
	/**
	 * Typed as the activity rather than a plain Context so row buttons can call checkInfo.
	 */
	private MoneyPassBookList context;
	private LayoutInflater inflater;		
	/**
	 * Insertion order is display order; a position indexes this list directly.
	 */
	private List<JSONObject> items = new ArrayList<JSONObject>();
	private CommonData application;
	
	public MoneyPassBookListAdapter(MoneyPassBookList context) {
		this.context =  context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		application = (CommonData) context.getApplicationContext();
	}
	 
	public void addItem(JSONObject jsonObject) {
		items.add(jsonObject);
	}
	
	public void removeAllItem() {
		items.clear();
	}

	public int getCount() {
		return items.size();
	}

	public JSONObject getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Position doubles as the id, so ids change whenever the list is cleared and refilled.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		// Inflates a new row only when no recycled view is offered.
		if (convertView == null) {
			view = inflater.inflate(R.layout.moneybassbooklist_listitem, null);
		} else {
			view = convertView;
		}
		
		try {
			// Layout params are set in both branches because a recycled view keeps what its
			// previous position gave it. Rows after the first fill the parent with a 30-pixel top
			// margin, while the first row wraps its content with no margin.
			if (position != 0){
				TableLayout passbookView = (TableLayout) view.findViewById(R.id.moneypassbookview);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				layoutParams.setMargins(0, 30, 0, 0);
				passbookView.setLayoutParams(layoutParams);
			} else {
				view.findViewById(R.id.moneypassbookview).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			}

            TextView moneyPassbookId = (TextView) view.findViewById(R.id.moneypassbook_text001);
            TextView moneyPassbookState = (TextView) view.findViewById(R.id.moneypassbook_text002);
            TextView moneyPassbookOpenDate = (TextView) view.findViewById(R.id.moneypassbook_text003);
            TextView moneyPassbookLogoutDate = (TextView) view.findViewById(R.id.moneypassbook_text004);
            Button check = (Button) view.findViewById(R.id.moneypassbook_show);
            String passBookId = "";
            String stateId = "";
            String state = "";
            String openDate = "";
            String logoutDate = "";
            // Fields are decrypted only when present. A missing key makes getString throw, and the
            // outer catch returns the row partly filled.
            String desKey = application.getDESKey();
            if (CommonManage.notNull(items.get(position).getString("passbookId"))){
            	passBookId = DES.decryptDES(items.get(position).getString("passbookId"),desKey);
            }
            if (CommonManage.notNull(items.get(position).getString("state"))){
            	stateId = DES.decryptDES(items.get(position).getString("state"),desKey);
            }
            if (CommonManage.notNull(items.get(position).getString("stateName"))){
            	state = DES.decryptDES(items.get(position).getString("stateName"),desKey);
            }
            if (CommonManage.notNull(items.get(position).getString("openDate"))){
            	openDate = DES.decryptDES(items.get(position).getString("openDate"),desKey);
            }
            if (CommonManage.notNull(items.get(position).getString("logoutDate"))){
            	logoutDate = DES.decryptDES(items.get(position).getString("logoutDate"),desKey);
            }
        	
            moneyPassbookId.setText(passBookId);
            moneyPassbookState.setText(state);
            moneyPassbookOpenDate.setText(openDate);
            moneyPassbookLogoutDate.setText(logoutDate);
            
            // Same state test as checkInfo: "0" or "1" gets the report label, anything else gets
            // the browse label.
            if ("0".equals(stateId) || "1".equals(stateId)){
            	check.setText("挂失");
            } else{
            	check.setText("浏览");
            }
            
            // Set again on every bind so a recycled button calls checkInfo with its current
            // position. Exceptions from checkInfo, such as an unparsable open date, are printed
            // and the tap has no further effect.
            check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						context.checkInfo(position);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
	}

}
