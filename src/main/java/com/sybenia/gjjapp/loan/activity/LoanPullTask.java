/*
 * Runs the loan screen's network requests off the UI thread and applies the results to the Loan
 * activity and its adapter. Element 0 of the single String array is the work type as a number, and
 * element 1 is the service path. Type 1 returns the raw response, and type 2 returns a short
 * update code. onPostExecute uses the stored wType to choose postResult110 or postResult120. A
 * null result opens a retry dialog that starts a new task, since an AsyncTask instance runs only
 * once.
 */
package com.sybenia.gjjapp.loan.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.FinalValues;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoanPullTask extends AsyncTask<String[],Integer,String>{
	
	private Loan activity = null;
	private LoanAdapter baseAdapter ;
	/**
	 * Checked only when doInBackground starts; if it is set, the task returns "stop" and nothing
	 * is shown.
	 */
	public boolean taskStop;

	/**
	 * Set in doInBackground and read again in onPostExecute and the retry listener to pick the
	 * handler.
	 */
	private int wType ; //工作类型

	
	public LoanPullTask(LoanAdapter baseAdapter,Loan activity){
		this.wType = 0;
		this.baseAdapter = baseAdapter;
		this.activity = activity;
		this.taskStop = false;
	}
	
	@Override
	protected String doInBackground(String[]... params) {
		
		String url;
		String returnInfos = null;
		
		if(taskStop)
			return "stop";
		
		try {
				// A non-numeric type throws, and a type other than 1 or 2 matches no case; both
				// leave returnInfos null, which onPostExecute reports as a connection failure.
				wType = Integer.parseInt(params[0][0]);
				HttpUtil pushRequest = new HttpUtil();
				
				Map<String,String> parame = new LinkedHashMap<String, String>();
				
				switch(wType){
					
						case 1:
							// For example, params {"1", "WebApplyClient/getLoanList", "android"}
							// give SERVICE_TESTURL + "WebApplyClient/getLoanList.do;jsessionid=" +
							// the session id; the third element goes unused for type 1.
							url = FinalValues.SERVICE_TESTURL
											  	+ params[0][1]
											  	+ ".do;jsessionid="
											  	+ activity.application.getSessionId();
							
							returnInfos = pushRequest.requestURI(url, parame);
							break;
							
						case 2:
							
							parame.put("code", params[0][2]);
							
							url = FinalValues.SERVICE_TESTURL
												+ params[0][1]
												+ ".do;jsessionid="
												+ activity.application.getSessionId();
							
							String response = pushRequest.requestURI(url, parame);
							
							if(response != null){
								Log.e("更新接口",response);
								JSONObject json = new JSONObject(response);
								
								// Status "0" becomes code "2" and a null response becomes "1"; any
								// other status is turned into a code by
								// checkUpdate.CheckUpdateDone.
								if(json.getString("status").equals("0")){
									returnInfos = "2";
								}else{
									returnInfos = activity.checkUpdate.CheckUpdateDone(json);

								}								
							}else{
								returnInfos = "1";
							}

							break;
		
				}
		} catch (Exception e) {
			e.printStackTrace();
	    }
		
		return returnInfos;
	}

	/**取任務执行的结果*/
	protected void onPostExecute(String result) {
		try {
			// A "stop" result is dropped silently and the loading view is left as it is.
			if (result == null || result.equals("stop")) {//提示错误
				if (result == null) {
					activity.loading.setVisibility(View.INVISIBLE);
					errorMessage("服务器连接失败");
				}
			}else{
				switch(wType){
				case 1:
					postResult110(result);
					break;
				case 2:
					postResult120(result);
					break;
				}
			}
		} catch (JSONException e) {
			// Reached when the response is not JSON or has no status key, and handled like a
			// failed connection.
			e.printStackTrace();
			activity.loading.setVisibility(View.INVISIBLE);
			errorMessage("服务器连接失败");
		}
		
		super.onPostExecute(result);
	}
	
	/**显示错误提示框*/
	private void errorMessage(String message) {
    	activity.unbindDialog.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if(R.id.button2 == id){
					activity.unbindDialog.dismissDialog();
					if (wType == 1) {
						activity.loading.setVisibility(View.VISIBLE);
					}
					String[] wInfos = new String[3];
					wInfos[0] = "" + wType;
					// Rebuilds the request from wType alone: type 1 reloads the loan list, and any
					// other type asks for the version with code "android".
					wInfos[1] = wType == 1 ? "WebApplyClient/getLoanList" : "WebApplyClient/getVersion";
					wInfos[2] = "android";
					activity.pullTask = new LoanPullTask(activity.adapter,activity);
					activity.pullTask.execute(wInfos);
				}else if(R.id.button1 == id){
					activity.unbindDialog.dismissDialog();
				}
			}
		});
    	
    	activity.unbindDialog.initUI("提示", message + ",需要重新查询吗?",
				"确定", "取消", false);
    	
    	if (!activity.isFinishing())
    		activity.unbindDialog.showDialog();

	}
	
	/**解析成功的结果*/
	protected void postResult110(String result) throws JSONException {
		
		JSONObject json = new JSONObject(result);
		
		// Statuses other than 0, 1, -1 and -2 change nothing, so the loading view stays visible.
		if(json.getString("status").equals("0")){
			
			activity.loading.setVisibility(View.INVISIBLE);
			
			if (json.has("msg")) 
				Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
			else 
				Toast.makeText(activity, "信息不存在", Toast.LENGTH_SHORT).show();
			
		} else if (json.getString("status").equals("1")) {

			JSONArray arr = json.getJSONArray("list");
			
			// Each entry is added on its own, so a malformed element is skipped and the rest still
			// reach the adapter, which is notified once after the loop.
			for(int i=0;i<arr.length();i++){
				try {
					baseAdapter.addItem(arr.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			baseAdapter.notifyDataSetChanged();
			
			activity.loading.setVisibility(View.GONE);
			activity.mListView.setVisibility(View.VISIBLE);
			
		} else if (json.getString("status").equals("-1") || json.getString("status").equals("-2")) {

			Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
			
			// Statuses -1 and -2 open BindPhone and close this screen.
			Intent intent =new Intent(activity,BindPhone.class);
			activity.startActivity(intent);
			activity.finish();
			
		}
	};
	
	private void postResult120(String result) {
		
		if("0".equals(result)) {
			Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
		}else if("1".equals(result)){
		
			Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
		
		}else if("2".equals(result)){
		
			Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
		
		}else if("3".equals(result)){
		
			Toast.makeText( activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
		
		}else if("4".equals(result)){
			
			// button2 resets checkUpdate.cancelUpdate and opens the download dialog; button1 only
			// closes the prompt.
			activity.unbindDialog.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if(R.id.button1 == id){
						activity.unbindDialog.dismissDialog();
					}else if(R.id.button2 == id){
						activity.checkUpdate.cancelUpdate = false;
						activity.unbindDialog.dismissDialog();
						activity.checkUpdate.showDownloadDialog();
					}
				}
			});
			
	    	activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定", "取消", false);
	    	
	    	if (!activity.isFinishing())
	    		activity.unbindDialog.showDialog();
		}
	}
}
