/*
 * Fills the transaction list with rows built from JSON records. Each row shows four values,
 * factDate, summary, money and instantBalance, and each is DES-decrypted with the key kept by the
 * application object. Callers add records through addItem and must then call notifyDataSetChanged,
 * as HundsInfoPullTask does. getView reuses recycled rows and alternates their background by
 * position.
 */
package com.sybenia.gjjapp.hunds.activity;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//自定义适配器实现简单的视图逻辑   
public class HundsAdapter extends BaseAdapter {   
    //定义区域   
    private LayoutInflater inflater;   
	/**
	 * The app-wide CommonData object; getView reads the DES key from it on every call rather than
	 * caching it.
	 */
	private CommonData application;
    /**
     * Backing list in display order, so ListView position n shows items.get(n); it is never null.
     */
    private List<JSONObject> items = new ArrayList<JSONObject>();   
    private Context context;
    
    //构造方法，参数为调用的界面   
    public HundsAdapter(Context context) {   
        //以LayoutInflater的方式获取一个视图对象，当某一界面视图调用的时候，   
        //该界面就对应映射了一个LayoutInfalter视图对象   
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
        // The cast only works if the app's Application class is a CommonData; otherwise
        // construction throws ClassCastException.
        this.application = (CommonData) context.getApplicationContext();
        this.context = context;
    }   
       
       
    //添加方法
    public void addItem(JSONObject item){   
        // Only appends, with no duplicate check; the ListView redraws only after the caller
        // invokes notifyDataSetChanged.
        items.add(item);   
    }   
       
    //删除所有操作
    public void removeAllItem(){
    	items.clear();
    }
    
    @Override   
    //获取长度  
    public int getCount() {   
        return items.size();   
    }   
           
    @Override   
    //获取元素  
    public JSONObject getItem(int position) {   
        return items.get(position);   
    }   
           
    @Override   
    public long getItemId(int position) {   
        // Positions double as ids, so an id belongs to a slot rather than a record and changes
        // after removeAllItem.
        return position;   
    }
       
    @Override   
    //获取视图  
    public View getView(int position, View convertView, ViewGroup parent) { 
        // A null convertView means no recycled row is available, so a new one is inflated;
        // otherwise an old row is overwritten field by field below.
        if (convertView == null) {
        	//将R.layout.hunds_tablelistitem获取一个视图文件，赋值给convertView   
            convertView = inflater.inflate(R.layout.hunds_tablelistitem, null);
        }
        try
        {
	        //奇偶行使用不同的背景
	        if (position%2 == 0)
	        {
	        	// Even positions (0, 2, 4) get listview and odd ones get listview1, so
	        	// neighbouring rows differ.
	        	convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.listview));
	        }
	        else
	        {
	        	convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.listview1));
	        }
	            	
	    	TextView hundsdate_info = (TextView) convertView.findViewById(R.id.hundsdate);   
	    	TextView hundsinfo_info = (TextView) convertView.findViewById(R.id.hundsinfo);
	    	TextView hundsmoney_info = (TextView) convertView.findViewById(R.id.hundsmoney);
	    	TextView hundsmoneyblance_info = (TextView) convertView.findViewById(R.id.hundsmoneyblance);
	    	String tempHundsDate = "";
	    	String tempHundsInfo = "";
	    	String tempHundsMoney = "";
	    	String tempHundsMoneyBlance = "";
	    	
	    	String tempDESKey = application.getDESKey();
	    	// getString throws JSONException when a key is absent, and blank values skip
	    	// decryption and stay empty. All four setText calls run after all four decrypts, so a
	    	// failure in any field leaves every TextView with the recycled row's old text.
	    	if (CommonManage.notNull(items.get(position).getString("factDate")))
	    	{
	    		tempHundsDate = DES.decryptDES(items.get(position).getString("factDate"), tempDESKey);
	    	}
	    	if (CommonManage.notNull(items.get(position).getString("summary")))
	    	{
	    		tempHundsInfo = DES.decryptDES(items.get(position).getString("summary"), tempDESKey);
	    	}
	    	if (CommonManage.notNull(items.get(position).getString("money")))
	    	{
	    		tempHundsMoney = DES.decryptDES(items.get(position).getString("money"), tempDESKey);
	    	}
	    	if (CommonManage.notNull(items.get(position).getString("instantBalance")))
	    	{
	    		tempHundsMoneyBlance = DES.decryptDES(items.get(position).getString("instantBalance"), tempDESKey);
	    	}
	    	hundsdate_info.setText(tempHundsDate);
	    	hundsinfo_info.setText(tempHundsInfo);
	    	hundsmoney_info.setText(tempHundsMoney);
	    	hundsmoneyblance_info.setText(tempHundsMoneyBlance);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
    	catch (Exception e)
    	{
    		// Decryption errors also land here, and the row is still returned so the list keeps
    		// drawing.
    		e.printStackTrace();
    	}        
        
        //把这个修改过后的视图对象返回   
        return convertView;
    }   

}
