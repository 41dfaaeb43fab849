/*
 * Backs the repayment list with one Gson JsonObject per instalment, in the order the server sent
 * them. The pull task replaces the contents through removeAllItem and addItem and then calls
 * notifyDataSetChanged. getView reuses or inflates a row, stripes it by position, decrypts six
 * encrypted fields with the application's DES key and shows them. When any of those steps throws,
 * the error is printed and the row is returned with blank text.
 */
package com.sybenia.gjjapp.givebackplan.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonManage;
import com.sybenia.common.encode.DES;
import com.sybenia.gjjapp.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GiveBackPlanAdapter extends BaseAdapter {
    /**
     * Changed only from the task's onPostExecute, which runs on the main thread, like getView.
     */
    private List<JsonObject> items = new ArrayList<JsonObject>();
    private LayoutInflater inflater;
    private CommonData application;
    private Context context;

    public GiveBackPlanAdapter(Context context) {
        inflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        application = (CommonData) context.getApplicationContext();
        this.context = context;
    }

    public void addItem(JsonObject item) {
        items.add(item);
    }
    public void removeAllItem(){
        items.clear();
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
        // Positions serve as ids, so ids change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row keeps its old texts, which is why they are cleared below before new ones
        // are set.
        if (convertView == null) {
            view = inflater.inflate(R.layout.givebackplan_tablelistitem, null);
        }
        try {
            // Even positions (0, 2, 4…) get listview and odd ones listview1, giving alternating
            // stripes.
            if(position % 2 == 0){
                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.listview));//设置背景
            }else{
                view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.listview1));//设置背景
            }

            TextView text1 = (TextView) view.findViewById(R.id.giveback_text1);
            TextView text2 = (TextView) view.findViewById(R.id.giveback_text2);
            TextView text3 = (TextView) view.findViewById(R.id.giveback_text3);
            TextView text4 = (TextView) view.findViewById(R.id.giveback_text4);
            TextView text5 = (TextView) view.findViewById(R.id.giveback_text5);
            TextView text6 = (TextView) view.findViewById(R.id.giveback_text6);
            // 先清空复用行的旧值，字段缺失时不显示别的期数
            text1.setText("");
            text2.setText("");
            text3.setText("");
            text4.setText("");
            text5.setText("");
            text6.setText("");

            // 获取解密key
            String desKey = application.getDESKey();
            JsonObject data = items.get(position);
            // A missing field makes data.get return null and the chained getAsString throw; only
            // values accepted by CommonManage.notNull are decrypted, and the rest show as "".
            String returnDate = CommonManage.notNull(data.get("returndate").getAsString() ) ? DES.decryptDES(data.get("returndate").getAsString(), desKey) : "";//回款日
            String returnCorpus = CommonManage.notNull(data.get("returncorpus").getAsString() ) ? DES.decryptDES(data.get("returncorpus").getAsString(), desKey) : "";//应还本金
            String returnAccrual = CommonManage.notNull(data.get("returnaccrual").getAsString() ) ? DES.decryptDES(data.get("returnaccrual").getAsString(), desKey) : "";//应还利息
            String punishAccrual = CommonManage.notNull(data.get("punishaccrual").getAsString() ) ? DES.decryptDES(data.get("punishaccrual").getAsString(), desKey) : "";//应还逾期罚息
            String forwardMoney = CommonManage.notNull(data.get("forwardmoney").getAsString() ) ? DES.decryptDES(data.get("forwardmoney").getAsString(), desKey) : "";//应扣管理费
            String returnMoney = CommonManage.notNull(data.get("returnmoney").getAsString() ) ? DES.decryptDES(data.get("returnmoney").getAsString(), desKey) : "";//应回还款

            // The texts are set only after all six fields decrypt, so a failure on any one leaves
            // the whole row blank.
            text1.setText(returnDate);
            text2.setText(returnCorpus);
            text3.setText(returnAccrual);
            text4.setText(punishAccrual);
            text5.setText(forwardMoney);
            text6.setText(returnMoney);
        } catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return view;
    }
}
