/*
 * Runs one of two POST requests in the background, chosen by the first element of the String array
 * passed to execute: type 1 fetches the repayment schedule and type 2 checks the app version. Each
 * request sends the stored token and posts to FinalValues.SERVICE_TESTURL plus the given path and
 * the application's session id. On the main thread, onPostExecute sends type 1 responses to
 * postResult110 and type 2 codes to postResult120. A null result opens a dialog that can resubmit
 * the same arguments in a new task. The task reaches the screen only through the activity's public
 * fields.
 */
package com.sybenia.gjjapp.givebackplan.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.CommonXML;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.encode.DES;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 还款计划
 * GiveBackPlanPullTask
 *
 */
public class GiveBackPlanPullTask extends  AsyncTask<String[], Integer, String>{

	private GiveBackPlan activity = null;
	/**
	 * Set by the activity's onDestroy; it is checked only once, at the start of doInBackground.
	 */
	public boolean taskStop;
	
	/**
	 * Kept so errorMessage can resubmit exactly the same request.
	 */
	private String[] ws;
	/**
	 * Stays 0 when the type cannot be parsed; then the result is null and onPostExecute's switch
	 * matches no case.
	 */
	private int wType = 0;

	
	public GiveBackPlanPullTask(GiveBackPlan activity) {
		super();
		this.activity = activity;
		taskStop = false;
	}

	@Override
	protected String doInBackground(final String[]... params) {
		String result =null;
		
		if(!taskStop){
			try {
				ws = params[0];
				// A non-numeric type throws NumberFormatException, which is caught and leaves
				// result null.
				wType = Integer.parseInt(params[0][0]);
				
				HttpUtil httpAccess=new HttpUtil(); 
				// LinkedHashMap keeps insertion order, so token is always the first parameter.
				Map<String,String> mapNameValuePair=new LinkedHashMap<String,String>();
	     	
				String token ="";
				//登陆用户信息
				token = CommonXML.getString(activity, "tokenOut", "");
		     	mapNameValuePair.put("token", token);
				String desKey = activity.application.getDESKey(); //  参数加密的key
		     	switch(wType){
					case 1://还款计划
						mapNameValuePair.put("loanId",DES.encryptDES(params[0][2], desKey)); //贷款ID
						mapNameValuePair.put("loanState",DES.encryptDES(params[0][3], desKey)); //贷款状态 
						// For example SERVICE_TESTURL +
						// "WebApplyClient/giveBackPlan.do;jsessionid=" + session; the raw response
						// text becomes the result and is parsed later in postResult110.
						result= httpAccess.requestURI(FinalValues.SERVICE_TESTURL  
					     	+params[0][1]+".do;jsessionid="+activity.application.getSessionId(),mapNameValuePair);
						break;
					case 2://版本检测
						mapNameValuePair.put("code",params[0][2]);
						String response= httpAccess.requestURI(FinalValues.SERVICE_TESTURL  
			     				+params[0][1]+".do;jsessionid="+activity.application.getSessionId(),mapNameValuePair);
						if(response !=null){
							JSONObject re = new JSONObject(response);
							// Server status "0" becomes "2"; otherwise the code comes from
							// CheckUpdateDone. postResult120 reads "0" as up to date, "1" as no
							// response, "2" as fetch failed, "3" as no SD card and "4" as a new
							// version.
							result = re.getString("status").equals("0")?"2":activity.checkUpdate.CheckUpdateDone(re);
						}else{
							result = "1";
						}
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			result = "stop";
		}
		return result;
	}
	
	
	@Override
	protected void onPostExecute(String result) {
		
		// "stop" is ignored silently; only null reports an error.
		if(result==null||result.equals("stop")){
			if(result == null) errorMessage("服务器连接失败");
		}else{
			try {
				switch(wType){
					case 1:
						postResult110(result);
						break;
					case 2:
						postResult120(result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				errorMessage("服务器连接失败");
			}
		}
		super.onPostExecute(result);
	}

	/**
	 * 错误提示信息	
	 * @param message  错误信息
	 */
	private void errorMessage(String message){
		// Hides the loading panel: INVISIBLE while the list is not showing, GONE once it is.
		if(activity.hundsView.getVisibility() != View.VISIBLE){
			activity.loading.setVisibility(View.INVISIBLE);
		}else{
			activity.loading.setVisibility(View.GONE);
		}
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				int id = v.getId();
				activity.unbindDialog.dismissDialog();
				// Every click closes the dialog, but only button2 resubmits; for type 1 the
				// loading state is restored first.
				if(R.id.button2 == id){
					if(wType == 1){
						activity.hundsView.setVisibility(View.GONE);
						activity.loading.setVisibility(View.VISIBLE);//正在加载
					}
					// An AsyncTask instance can execute only once, so a retry needs a new one;
					// storing it in pullTask lets onDestroy cancel it.
					activity.pullTask = new GiveBackPlanPullTask(activity);
					activity.pullTask.execute(ws);
				}
			}
        });
        activity.unbindDialog.initUI("提示", message+",需要重新提交吗?", "确定","取消", false);
        if(!activity.isFinishing()) activity.unbindDialog.showDialog();
	}
	
	
	/**
	 * 还款计划
	 * 
	 * @param result
	 * @throws JSONException
	 */
	protected void postResult110(String result) throws JSONException {
		JSONObject json=new JSONObject(result);
		// Status "0" shows the server's msg or a default text, "1" loads the list, and "-1" or
		// "-2" go to BindPhone; any other status changes nothing and leaves the loading panel
		// showing.
		if(json.getString("status").equals("0")){//加载失败
			activity.loading.setVisibility(View.INVISIBLE);
			if(json.has("msg")){
				Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
				
			}else {
				Toast.makeText(activity, "信息不存在", Toast.LENGTH_SHORT).show();;
			}
			
		}else if(json.getString("status").equals("1")){
			// Clearing first stops a retried request from appending a second copy of the schedule.
			activity.adapter.removeAllItem(); //切换的时候调用清空数据
			// getString gives the list's JSON text, which Gson parses into the JsonObjects the
			// adapter stores.
			String dataString = json.getString("list");
			JsonArray data = new JsonParser().parse(dataString).getAsJsonArray();
			for (int i = 0; i < data.size(); i++) {//追加新组件
				activity.adapter.addItem(data.get(i).getAsJsonObject());
			}
			activity.adapter.notifyDataSetChanged();
			//正在加载
    		activity.loading.setVisibility(View.GONE);
    		activity.hundsView.setVisibility(View.VISIBLE);
		}else if(json.getString("status").equals("-1") || json.getString("status").equals("-2")){//跳转绑定手机
			Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(activity,BindPhone.class);
			activity.startActivity(intent);
			// Finishing means Back from BindPhone does not return to this screen.
			activity.finish();
		}
	}	
	
	/**
	 * 
	 * 版本检测
	 * postResult120
	 * @param result
	 * void
	 *
	 */
	private void postResult120(String result){
		if("0".equals(result)){
			Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
		}else if("1".equals(result)){
			Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
		}else if("2".equals(result)){
			Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
		}else if("3".equals(result)){
			Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
		}else if("4".equals(result)){
			// The listener is replaced for each dialog shown; button2 clears cancelUpdate before
			// showing the download progress dialog.
			activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
					int id = v.getId();
					if(R.id.button1 == id){
						activity.unbindDialog.dismissDialog();
					}else if(R.id.button2 == id){// 立即更新
						activity.checkUpdate.cancelUpdate = false;
						activity.unbindDialog.dismissDialog();
						activity.checkUpdate.showDownloadDialog();//进度条
					}
				}
	        });
			activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定","取消", false);
	        if(!activity.isFinishing()) activity.unbindDialog.showDialog();
		}
	}
}
