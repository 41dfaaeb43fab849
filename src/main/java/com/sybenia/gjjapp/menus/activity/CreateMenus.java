/*
 * Builds the bottom-bar menus from a built-in JSON description. The constructor parses four menu
 * groups and wraps the sub-item arrays of groups 0, 1 and 3 in PopMenus popups; the third group
 * has an empty sub list and gets no popup. An activity attaches the shared itemsOnClick listener
 * to its four menu buttons. Buttons 1, 2 and 4 open their popup at the clicked view, and button 3
 * starts a user-centre or phone-binding screen depending on login status.
 */
package com.sybenia.gjjapp.menus.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sybenia.common.base.CommonData;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.userinfo.activity.UserCenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateMenus {
	
	/**
	 * Parsed customemenu array; stays null if jsonStr fails to parse.
	 */
	JSONArray jsonCustomMenu = null;
	JSONObject ob = null;
	
	/**
	 * Each group holds a title and a sub array whose entries pair a display title with a fully
	 * qualified activity class name. The activity keys are unquoted, which the lenient org.json
	 * parser accepts. Group order matters because the constructor fetches groups by index 0, 1 and
	 * 3.
	 */
	String jsonStr = 
	"{"+
			"\"customemenu\": ["+
		        		"{"+
		        			"\"title\":\"特色服务\","+
		        			"\"sub\":["+
		        			           "{\"title\":\"贷款试算\",activity:\"com.sybenia.gjjapp.loancal.activity.LoanCal\"},"+
			                           "{\"title\":\"政策法规\",activity:\"com.sybenia.gjjapp.laws.activity.Laws\"},"+
			                           "{\"title\":\"通知通告\",activity:\"com.sybenia.gjjapp.news.activity.News\"}"+
					               "]"+
		        		"},"+
		        		"{"+
	        				"\"title\":\"在线查询\","+
	        				"\"sub\":["+
	        	                        "{\"title\":\"贷款查询\",activity:\"com.sybenia.gjjapp.loan.activity.Loan\"},"+
	        	                        "{\"title\":\"公积金查询\",activity:\"com.sybenia.gjjapp.hunds.activity.HundsInfo\"}"+
	        				          "]"+
	        			"},"+
			        	"{"+
	        				"\"title\":\"用户中心\","+
	        				"\"sub\":["+
	        				          "]"+
	        			"},"+
			        	"{"+
	        				"\"title\":\"业务申报\","+
	        				"\"sub\":["+
	        	                        "{\"title\":\"提取申报\",activity:\"com.sybenia.gjjapp.extract.activity.Extract\"},"+
	        	                        
			                            "{\"title\":\"提取划账续期\",activity:\"com.sybenia.gjjapp.renewal.activity.Renewal\"},"+
			                            
			                            "{\"title\":\"取消自动划账\",activity:\"com.sybenia.gjjapp.calextract.activity.CalExtract\"},"+
			                            
			                            "{\"title\":\"无房提取申请\",activity:\"com.sybenia.gjjapp.nohouse.activity.NoHouse\"},"+

			                            "{\"title\":\"申报记录\",activity:\"com.sybenia.gjjapp.applylist.activity.ApplyList\"}"+
	        				          "]"+
	        			"}"+
		            "]"+ 
	 "}";
	
	/**
	 * One popup per group that has sub-items; the numbers follow the menu buttons, so there is no
	 * custommenu3.
	 */
	PopMenus popupWindow_custommenu1;
	PopMenus popupWindow_custommenu2;
	PopMenus popupWindow_custommenu4;
	
	private CommonData application;
	private Context context;
	
	JSONArray btnJson;
	
	public CreateMenus(Context con) {
		context = con;
		// The cast requires the application object to be CommonData, whose login status the
		// button-3 branch reads.
		application = (CommonData)con.getApplicationContext();
		try {
			jsonCustomMenu = new JSONObject(jsonStr).getJSONArray("customemenu");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		btnJson = jsonCustomMenu;
		try {
			
			ob = btnJson.getJSONObject(0);
			popupWindow_custommenu1 = new PopMenus(con, ob.getJSONArray("sub") , 0, 0);
			
			ob = btnJson.getJSONObject(1);
			popupWindow_custommenu2 = new PopMenus(con, ob.getJSONArray("sub") , 0, 0);
			
			// Index 2 is skipped because its sub array is empty and button 3 opens a screen
			// instead of a popup.
			ob = btnJson.getJSONObject(3);
			popupWindow_custommenu4 = new PopMenus(con, ob.getJSONArray("sub") , 0, 0);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public View.OnClickListener itemsOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.menu_button1:
					popupWindow_custommenu1.showAtLocation(v);
					break;
				case R.id.menu_button2:
					popupWindow_custommenu2.showAtLocation(v);
					break;
				case R.id.menu_button3:
					
					// Logged-in users go to UserCenter, others to BindPhone.
					Intent intent;
					if(application.getLogStatus()){
						intent = new Intent(context,UserCenter.class);
					}else{
						intent = new Intent(context,BindPhone.class);
					}
					
					// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target activity
					// in the task and closes the activities above it rather than stacking another
					// copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
					break;
				case R.id.menu_button4:
					popupWindow_custommenu4.showAtLocation(v);
					break;
				default:
					break;
			}
			
			
		}
	};
	
	/**
	 * 释放PopupWindow
	 */
	public void dismissMenus(){
		popupWindow_custommenu1.dismiss();
		popupWindow_custommenu2.dismiss();
		popupWindow_custommenu4.dismiss();
	}
	
	/**
	 * 判断PopupWindow是否显示
	 */
	public boolean isShowingMenus(){
		// True when any one of the three popups is visible.
		if(popupWindow_custommenu1.isShowing() || 
		   popupWindow_custommenu2.isShowing() || 
		   popupWindow_custommenu4.isShowing() ){
           return true;
		}else{
		   return false;
		}
	}
	
}
