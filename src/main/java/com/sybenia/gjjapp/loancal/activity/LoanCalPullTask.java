/*
 * Runs the loan calculator's three requests in the background and writes the results into the
 * LoanCal activity. Element 0 of the single String array picks the work type, and element 1 is the
 * service path. Type 1 sends eight form fields, type 2 sends a code and gets back an update code,
 * and type 3 sends no parameters. onPostExecute uses the stored wType to choose postResult110, 120
 * or 130. Failures end in an error dialog that offers no retry.
 */
package com.sybenia.gjjapp.loancal.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.CommonManage;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.encode.DES;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoanCalPullTask extends AsyncTask<String[],Integer,String>{
	
	private LoanCal activity = null;
	public boolean taskStop;

	private int wType ; //工作类型

	
	public LoanCalPullTask(LoanCal activity){
		this.wType = 0;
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
				// Any exception here, including a bad type number, is swallowed without logging
				// and leaves returnInfos null, which onPostExecute reports as a connection
				// failure.
				wType = Integer.parseInt(params[0][0]);
				HttpUtil pushRequest = new HttpUtil();
				
				Map<String,String> parame = new LinkedHashMap<String, String>();
				
				switch(wType){
					
					case 1:	

						// The array needs at least ten elements, with indexes 2 to 9 holding the
						// form fields. renderMoney comes from index 9 but is inserted first, and
						// the LinkedHashMap keeps this insertion order.
						parame.put("age", params[0][2]);
						parame.put("renderMoney", params[0][9]);
						parame.put("debt", params[0][3]);
						parame.put("firstPay", params[0][4]);
						parame.put("housePrice", params[0][5]);
						parame.put("loanTerm", params[0][6]);
						parame.put("hasHouse", params[0][7]);
						parame.put("renderMonthType", params[0][8]);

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
							// other status goes through CheckUpdateDone, and postResult120 maps
							// each code to a message.
							if(json.getString("status").equals("0")){
								returnInfos = "2";
							}else{
								returnInfos = activity.checkUpdate.CheckUpdateDone(json);

							}								
						}else{
							returnInfos = "1";
						}

						break;
				
				case 3:
					
					url = FinalValues.SERVICE_TESTURL
										+ params[0][1]
										+ ".do;jsessionid="
										+ activity.application.getSessionId();
					
					// Only the path and session id identify this request; the parameter map is
					// empty.
					returnInfos = pushRequest.requestURI(url, parame);
					break;
		
				}
		} catch (Exception e) {
	    }
		
		return returnInfos;
	}

	/**取任務执行的结果*/
	protected void onPostExecute(String result) {
		try {
			// On "stop" the load dialog is left open and no message appears.
			if (result == null || result.equals("stop")) {//提示错误
				if (result == null) {
					activity.loadDialog.dismiss();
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
				case 3:
					postResult130(result);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			activity.loadDialog.dismiss();
			errorMessage("服务器连接失败");
		}catch(Exception e){
			e.printStackTrace();
			activity.loadDialog.dismiss();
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
				// Only button2 has an action, and it just closes the dialog.
				if(R.id.button2 == id){
					activity.unbindDialog.dismissDialog();
				}
			}
		});
    	
    	activity.unbindDialog.initUI("提示", message,"确定", "取消", true);
    	
    	if (!activity.isFinishing())
    		activity.unbindDialog.showDialog();

	}
	
	/**解析成功的结果*/
	protected void postResult110(String result) throws JSONException {
		
		JSONObject json = new JSONObject(result);
		
		// Dismissed before the status is read, so every parsed response closes it, even one with
		// an unhandled status.
		activity.loadDialog.dismiss();
		if(json.getString("status").equals("0")){
			if (json.has("msg")) 
				Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
			else 
				Toast.makeText(activity, "信息不存在", Toast.LENGTH_SHORT).show();
		} else if(json.getString("status").equals("5") || json.getString("status").equals("6")
				   || json.getString("status").equals("2") || json.getString("status").equals("3")
				   || json.getString("status").equals("4")) {

			errorMessage(json.getString("msg"));
			
		} else if (json.getString("status").equals("1")) {

			activity.loanCalResLoanMoney.setText(json.getString("loanMoney"));
			activity.loanCalResMsg.setText(json.getString("msg"));
			activity.loanCalResView.setVisibility(View.VISIBLE);
			
			// The earlier timer and task are cancelled first so that repeated results leave only
			// one pending. A cancelled Timer can't be rescheduled, which is why a new one is
			// created.
			if(activity.mTimerTask != null)
				activity.mTimerTask.cancel();
			
			if(activity.mTimer != null)
				activity.mTimer.cancel();
			
			activity.mTimer = new Timer();
			

			activity.mTimerTask = new TimerTask(){
				@Override
				public void run() {
					activity.mHandler.sendEmptyMessage(LoanCal.UPDATE_TEXT);
				}
			};
			
			// With zero delay the task runs at once on the Timer's thread and only posts
			// LoanCal.UPDATE_TEXT to mHandler.
			activity.mTimer.schedule(activity.mTimerTask, 0);
			
		} else if (json.getString("status").equals("-1") || json.getString("status").equals("-2")) {

			Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
			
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
			
			activity.unbindDialog.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if(R.id.button1 == id){
						activity.unbindDialog.dismissDialog();
					}else if(R.id.button2 == id){
						// button2 resets cancelUpdate and opens the download dialog; button1 only
						// closes the prompt.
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
	
	/**解析成功的结果*/
	private void postResult130(String result) throws Exception {
		
		JSONObject json = new JSONObject(result);
		
		activity.loadDialog.dismiss();
		if(json.getString("status").equals("0")){
			if (json.has("msg")) 
				Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
			else 
				Toast.makeText(activity, "信息不存在", Toast.LENGTH_SHORT).show();
			
			// Status 0 also resets the monthly amount field to "0".
			activity.loanCalMonthMoney.setText("0");
			
		} else if (json.getString("status").equals("1")) {

			String tempDESKey = activity.application.getDESKey();
			
			// renderMoney is decrypted with the application's DES key, and a value rejected by
			// CommonManage.notNull shows "0". A missing renderMoney key throws JSONException
			// instead.
			if(CommonManage.notNull(json.getString("renderMoney")))
				activity.loanCalMonthMoney.setText(DES.decryptDES(json.getString("renderMoney"),tempDESKey));
			else 
				activity.loanCalMonthMoney.setText("0");
			

		} else if (json.getString("status").equals("-1") || json.getString("status").equals("-2")) {

			// Statuses -1 and -2 open BindPhone and close this screen.
			Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
			
			Intent intent =new Intent(activity,BindPhone.class);
			activity.startActivity(intent);
			activity.finish();
			
		}
		
	};
}
