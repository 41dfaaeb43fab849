/*
 * Runs one network request off the UI thread for the OutSideLoan screen, then updates that screen
 * with the outcome. The caller passes a string array: the first element picks the request kind (1,
 * 2 or 4) and the second is the service path. doInBackground builds the token parameters,
 * encrypting some of them with the application's DES key, and posts them with the session id
 * appended. onPostExecute dispatches on the same stored kind: kind 1 fills the adapter from the
 * JSON list, kind 4 reports update-check result codes, and kind 2 changes nothing. A null result
 * opens a dialog that can rerun the same arguments in a fresh task.
 */
package com.sybenia.gjjapp.outsideloan.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.CommonXML;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.encode.DES;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutSideLoanPullTask extends AsyncTask<String[], Integer, String>{
	private OutSideLoan activity = null;
	private OutSideLoanAdapter baseAdapter = null;
	private String[] taskArgs;
    private int wType = 0;
    /**
     * When this is set before doInBackground runs, the task returns "stop" without sending a
     * request, and onPostExecute then shows nothing.
     */
    public boolean taskStop;
	 
	public OutSideLoanPullTask(OutSideLoan activity, OutSideLoanAdapter baseAdapter){
		this.baseAdapter = baseAdapter;
		this.activity = activity;
		taskStop = false;
	}
	
	@Override
	protected String doInBackground(String[]... arg0) {
		String strResult = null;
		if(!taskStop){
			try {
				// These arguments are kept so the retry listener can resubmit exactly them. Index
				// 0 is the kind and index 1 is the path placed before ".do".
				taskArgs = arg0[0];
				wType = Integer.parseInt(arg0[0][0]);
				HttpUtil httpUtil = new HttpUtil();
				Map<String, String> para = new LinkedHashMap<String, String>();
				para.put("token", CommonXML.getString(activity, "token", ""));
				String desKey = activity.application.getDESKey();
				switch (wType) {
				case 1:
					// The three encrypted fields are sent only when exactly five arguments are
					// given; otherwise the request carries the token alone.
					if (arg0[0].length == 5) {
						para.put("idCard",
								DES.encryptDES(arg0[0][2], desKey));
						para.put("returnAccount",
								DES.encryptDES(arg0[0][3], desKey));
						para.put("loanMoney",
								DES.encryptDES(arg0[0][4], desKey));
					}
					strResult = httpUtil
							.requestURI(FinalValues.SERVICE_TESTURL
									+ arg0[0][1] + ".do;jsessionid="
									+ activity.application.getSessionId(), para);
					break;
				case 2:
					para.put("censusCode", DES.encryptDES(arg0[0][2], desKey));
					para.put("applyId", DES.encryptDES(arg0[0][3], desKey));
					strResult = httpUtil
							.requestURI(FinalValues.SERVICE_TESTURL
									+ arg0[0][1] + ".do;jsessionid="
									+ activity.application.getSessionId(), para);
					break;
				case 4:
					para.put("code", arg0[0][2]);
					strResult = httpUtil
							.requestURI(FinalValues.SERVICE_TESTURL
									+ arg0[0][1] + ".do;jsessionid="
									+ activity.application.getSessionId(), para);
					// Kind 4 turns the reply into a short code: "1" when there is no reply, "2"
					// when status is "0", and otherwise whatever CheckUpdateDone returns.
					// postResult140 maps these codes to messages.
					if (strResult != null) {
						Log.e("更新接口", strResult);
						JSONObject jsonObj = new JSONObject(strResult);
						if(jsonObj.getString("status").equals("0")){
							strResult = "2";// 版本获取失败
						} else {
							strResult = activity.checkUpdate.CheckUpdateDone(jsonObj);
						}
					} else {
						strResult = "1"; // 服务器连接失败
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			strResult = "stop";
		}
		return strResult;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// "stop" is silent and null opens the error dialog; results for kind 2 fall through the
		// switch with no UI change.
		if(result!=null && !result.equals("stop")){
			try {
				switch (wType) {
				case 1:
					postResult110(result);
					break;
				case 4:
					postResult140(result);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage("数据转换出错");
			}
		} else if(result==null){
			errorMessage("服务器连接失败");
		}
		
		super.onPostExecute(result);
	}
	
	private void errorMessage(String msg){
		// If the list is not shown, the spinner becomes INVISIBLE and keeps its space; otherwise
		// it becomes GONE.
		if (activity.mListView.getVisibility() != View.VISIBLE) {
			activity.loading.setVisibility(View.INVISIBLE);
		} else {
			activity.loading.setVisibility(View.GONE);
		}
		activity.unbindDialog.setOnClickListener(new onClickListener());
		activity.unbindDialog.initUI("提示", msg+"，需要重新提交吗？", "确定", "取消", false);
		if (!activity.isFinishing()) {
			activity.unbindDialog.showDialog();
		}
	}
	
	class onClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			activity.unbindDialog.dismissDialog();
			// 重新提交上一次的请求
			if (R.id.button2 == id) {
				// Only kind 1 requests bring back the spinner and hide the list while the retry
				// runs.
				if (wType == 1) {
					activity.loading.setVisibility(View.VISIBLE);
					activity.mListView.setVisibility(View.GONE);
				}
				// A new task is required because an AsyncTask instance can execute only once. It
				// is stored in activity.pullTask so the activity can stop it later.
				activity.pullTask = new OutSideLoanPullTask(activity, activity.adapter);
				activity.pullTask.execute(new String[][]{taskArgs});
			}
		}
	}
	
	protected void postResult110(String strResult) throws Exception {
		JSONObject jsonObj = new JSONObject(strResult);
		activity.loading.setVisibility(View.GONE);
		// Status "-1" sends the user to BindPhone, and "0" shows the message and the outside
		// dialog. Any other status that carries "msg" goes to the error dialog, so the list loads
		// only for status "1" without a msg. For example, {"status":"1","msg":"ok"} opens the
		// error dialog.
		if (jsonObj.has("status")) {
			if (jsonObj.getString("status").equals("-1")) {
				Toast.makeText(activity, jsonObj.getString("msg"),
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (jsonObj.getString("status").equals("0")) {
				Toast.makeText(activity, jsonObj.getString("msg"),
						Toast.LENGTH_SHORT).show();
				activity.showOutSideDialog();
			} else if (jsonObj.has("msg")) {
				errorMessage(jsonObj.getString("msg"));
			} else if (jsonObj.getString("status").equals("1")) {
				baseAdapter.removeAllItem();
				JSONArray listArray = jsonObj.getJSONArray("list");
				for(int i=0; i<listArray.length(); i++){
					JSONObject itemObj = listArray.getJSONObject(i);
					baseAdapter.addItem(itemObj);
				}
				baseAdapter.notifyDataSetChanged();
				// getString throws if "token" is absent, and onPostExecute then reports a data
				// conversion error after the list has already been filled.
				CommonXML.setString(activity, "tokenOut", jsonObj.getString("token"));
				activity.mListView.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			errorMessage("服务器连接失败");
		}
	}
	
	private void postResult140(String strResult) {
		if("0".equals(strResult)){
			Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
		} else if("1".equals(strResult)){
			Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
		} else if("2".equals(strResult)){
			Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
		} else if("3".equals(strResult)){
			Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
		} else if("4".equals(strResult)){
			 // Code "4" asks whether to download. button2 clears cancelUpdate before opening the
			 // download dialog, and button1 only closes the prompt. Codes outside "0" to "4" show
			 // nothing.
			 activity.unbindDialog.setOnClickListener(new View.OnClickListener() {  
			  
	            @Override  
	            public void onClick(View view) {  
	                int id = view.getId();  
	                if (R.id.button1 == id) {  
	                	activity.unbindDialog.dismissDialog();
	                } else if (R.id.button2 == id) {  
	                	activity.checkUpdate.cancelUpdate = false;
	                	activity.unbindDialog.dismissDialog();
	                	activity.checkUpdate.showDownloadDialog();
	                }  
	            }  
	              
	        });  
	        
	        activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定", "取消", false);
	        if(!activity.isFinishing()){
	        	activity.unbindDialog.showDialog();
	        }
		}
	}
	
}
