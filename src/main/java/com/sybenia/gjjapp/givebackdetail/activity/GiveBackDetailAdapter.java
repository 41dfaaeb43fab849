/*
 * Backs the repayment list with Gson JsonObjects, one per repayment row, each holding
 * DES-encrypted fields. The pull task clears the list, adds each row and then calls
 * notifyDataSetChanged. getView decrypts the five fields with the application's DES key each time
 * a row is bound.
 */
package com.sybenia.gjjapp.givebackdetail.activity;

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

/** 
 * @说明: 贷款归还明细 列表Adapter
 */
public class GiveBackDetailAdapter extends BaseAdapter {
    /**
     * Row order here is display order; only addItem and removeAllItem change the list.
     */
    private List<JsonObject> items = new ArrayList<JsonObject>();
    private LayoutInflater inflater;
    private Context context;
    private CommonData application;
    public GiveBackDetailAdapter(Context context) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The application object must be a CommonData, because it supplies the DES key.
        this.application = (CommonData)context.getApplicationContext();
        this.context = context;
    }
    
    /**
     * Does not notify the list; callers must call notifyDataSetChanged after their last add.
     */
    public void addItem(final JsonObject item){
        items.add(item);
    }
    
    /**
     * @作用：清空所有项
     */
    public void removeAllItem() {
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
        // The id is just the position, so it does not follow a row when the list is refilled.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
          if (convertView == null){
              convertView = inflater.inflate(R.layout.givebackdetail_tablelistitem, null);
          }
          try {
              /** 判断背景 **/
              if (position % 2 == 0){
                  convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.listview));
              }
              else{
                  convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.listview1));
              }
              TextView cdateview = (TextView) convertView.findViewById(R.id.givebackdetail_text1);
              TextView loanrateview = (TextView) convertView.findViewById(R.id.givebackdetail_text2);
              TextView rcorpusview = (TextView) convertView.findViewById(R.id.givebackdetail_text3);
              TextView loanbalanceview = (TextView) convertView.findViewById(R.id.givebackdetail_text4);
              TextView raccrualview = (TextView) convertView.findViewById(R.id.givebackdetail_text5);
              /** 先清空复用行的旧值 **/
              cdateview.setText("");
              loanrateview.setText("");
              rcorpusview.setText("");
              loanbalanceview.setText("");
              raccrualview.setText("");
            
              //贷款归还明细数据
              String keyString = application.getDESKey();
              String cdate = "";
              String loanrate = "";
              String rcorpus = "";
              String loanbalance = "";
              String raccrual = "";
              
              JsonObject loansData = items.get(position);
              
              // A field is decrypted only when CommonManage.notNull accepts its raw string,
              // otherwise it shows as empty; a key missing from the object makes get return null,
              // and the resulting exception is caught below.
              cdate = CommonManage.notNull(loansData.get("cdate").getAsString()) ? DES.decryptDES(loansData.get("cdate").getAsString(), keyString):"";
              loanrate = CommonManage.notNull(loansData.get("loanrate").getAsString()) ? DES.decryptDES(loansData.get("loanrate").getAsString(), keyString):"";
              rcorpus = CommonManage.notNull(loansData.get("rcorpus").getAsString()) ? DES.decryptDES(loansData.get("rcorpus").getAsString(), keyString):"";
              loanbalance = CommonManage.notNull(loansData.get("loanbalance").getAsString()) ? DES.decryptDES(loansData.get("loanbalance").getAsString(), keyString):"";
              raccrual = CommonManage.notNull(loansData.get("raccrual").getAsString()) ? DES.decryptDES(loansData.get("raccrual").getAsString(), keyString):"";
              
              cdateview.setText(cdate);
              loanrateview.setText(loanrate);
              rcorpusview.setText(rcorpus);
              loanbalanceview.setText(loanbalance);
              raccrualview.setText(raccrual);
              
          } catch (JSONException e) {
              e.printStackTrace();
          } catch (Exception e){
              e.printStackTrace();
          }
          return convertView;
      }
}
