/*
 * Performs one HTTP request per instance on a background thread, chosen by the type code in
 * params[0][0]: 1 checks qualification, 2 fetches version info, 3 loads the renewal data, and 4
 * submits the renewal. Each request URL is SERVICE_TESTURL plus the path, ".do" and ";jsessionid="
 * with the session id. onPostExecute then routes the result on the UI thread to the postResult
 * method for that type, which updates the Renewal activity's public views and dialogs. A
 * successful type 1 result starts a new type 3 task, so loading the screen takes two chained
 * requests. A null result shows a connection-failure dialog, and "stop" is ignored.
 */
package com.sybenia.gjjapp.renewal.activity;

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
import com.sybenia.gjjapp.applylist.activity.ApplyList;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提取划账续期异步请求数据
 */
public class RenewalPullTask extends AsyncTask<String[], Integer, String>{
	/**
	 * Every UI update and every read of session id, DES key and checkUpdate goes through this
	 * reference.
	 */
	private Renewal activity = null;
	/**
	 * Checked only once, at the start of doInBackground; setting it later does not stop a request
	 * already in progress.
	 */
	public boolean taskStop;
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
	 * background work; it stays 0 when the task returns "stop".
	 */
	private int wType = 0;
	
	public RenewalPullTask(Renewal activity){
		this.activity = activity;
		taskStop = false;
	}

	@Override
	protected String doInBackground(String[]... params) {
		try {
			if(!taskStop){
				// A non-numeric code throws, is caught below and leads to a null result, which is
				// shown as a failure.
				wType = Integer.parseInt(params[0][0]);
				HttpUtil http = new HttpUtil();
				// LinkedHashMap keeps the parameters in insertion order; types 1 and 3 send it
				// empty.
				Map<String,String> map = new LinkedHashMap<String, String>();
				switch (wType) {
				case 1://提取划账申报资格检查
					// For path "WebApplyClient/checkPeriodFetchQualification" the URL is
					// SERVICE_TESTURL +
					// "WebApplyClient/checkPeriodFetchQualification.do;jsessionid=" + session id.
					return http.requestURI(FinalValues.SERVICE_TESTURL + params[0][1] + ".do"
							+";jsessionid="+activity.application.getSessionId(), map);
				case 2://版本信息接口
					map.put("code", params[0][2]);
					String response = http.requestURI(FinalValues.SERVICE_TESTURL + params[0][1] + ".do"
							+";jsessionid="+activity.application.getSessionId(), map);
					// The type 2 result is a status code, not JSON: "1" for no response, "2" when
					// the server status is "0", and otherwise the code returned by
					// CheckUpdateDone; postResult120 reads these codes.
					if (response != null) {
						Log.e("更新接口",response);
						JSONObject json = new JSONObject(response);
						if (json.getString("status").equals("0"))
							return "2";
						else
							return activity.checkUpdate.CheckUpdateDone(json);
					} else {
						return "1";
					}
				case 3://获取续期信息
					return http.requestURI(FinalValues.SERVICE_TESTURL + params[0][1] + ".do"
							+";jsessionid="+activity.application.getSessionId(), map);
				case 4://提交申请续期
					// Each submitted value is DES-encrypted with the session key, so the server
					// receives none of them in plain text.
					String tempDESKey = activity.application.getDESKey();
					map.put("fetchId", DES.encryptDES(params[0][2], tempDESKey));
					map.put("houseChangeTag", DES.encryptDES(params[0][3], tempDESKey));
					map.put("loanCleanTag", DES.encryptDES(params[0][4], tempDESKey));
					map.put("tel", DES.encryptDES(params[0][5], tempDESKey));
					return http.requestURI(FinalValues.SERVICE_TESTURL + params[0][1] + ".do"
							+";jsessionid="+activity.application.getSessionId(), map);
				// An unknown type code falls out of the switch and returns null, which is shown as
				// a connection failure.
				default:
					break;
				}
			}else{
				return "stop";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// "stop" shows nothing; null hides the loading view and dialog and shows a failure message
		// that keeps the page open.
		if(result==null||result.equals("stop")){
			if(result==null){
				activity.loading.setVisibility(View.GONE);
				activity.loadDialog.dismiss();
				errorMessage("服务器连接失败", false);
			}
		}else{
			try {
				switch (wType) {
				case 1:
					postResult110(result);
					break;
				case 2:
					postResult120(result);
					break;
				case 3:
					postResult130(result);
					break;
				case 4:
					postResult140(result);
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				activity.loading.setVisibility(View.GONE);
				activity.loadDialog.dismiss();
				errorMessage("服务器连接失败", false);
			} catch (Exception e) {
				e.printStackTrace();
				activity.loading.setVisibility(View.GONE);
				activity.loadDialog.dismiss();
				errorMessage("服务器连接失败", false);
			}
			
		}
		super.onPostExecute(result);
	}
	
	//显示提示框
	private void errorMessage(String message,final boolean isFormerPage){
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int ids = v.getId();
				if(R.id.button2 == ids){
					activity.unbindDialog.dismissDialog();
					if(isFormerPage){
						activity.finish();
					}
				}
			}
		});
		activity.unbindDialog.initUI("提示", message, 
				"确定", "取消", true);
		if(!activity.isFinishing()){
			activity.unbindDialog.showDialog();
		}
	}
	
	
	//返回结果 提取划账申报资格检查
	protected void postResult110(String result) throws JSONException {
		JSONObject o = new JSONObject(result);
		if(o.has("status")){
			activity.loading.setVisibility(View.GONE);
			if(o.getString("status").equals("-1")){
				Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(o.getString("status").equals("0")){
				errorMessage(o.getString("msg"), true);
			}else if(o.has("msg")){
				errorMessage(o.getString("msg"), true);
			}else{
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}else{
			// When checkTag is true, the type 3 request is started as a separate task; otherwise
			// returnMsg is shown and the page closes.
			if(o.getBoolean("checkTag")){
				String[] taskData = {"3","WebApplyClient/getPeriodFetchInfo"};
				RenewalPullTask pullTask = new RenewalPullTask(activity);
				pullTask.execute(new String[][]{taskData});
			}else{
				errorMessage(o.getString("returnMsg"), true);
			}
		}
	}
	
	//返回版本信息结果：0已是最新版本，1连接服务器失败，2版本获取失败，3找不到SD卡，4有新版本
	private void postResult120(String result){
		if("0".equals(result))
			Toast.makeText(activity,"已经是最新版本", Toast.LENGTH_SHORT).show();
		else if("1".equals(result))
			Toast.makeText(activity,"连接服务器失败", Toast.LENGTH_SHORT).show();
		else if("2".equals(result))
			Toast.makeText(activity,"版本获取失败", Toast.LENGTH_SHORT).show();
		else if("3".equals(result))
			Toast.makeText(activity,"找不到SD卡", Toast.LENGTH_SHORT).show();
		else if("4".equals(result)){
			activity.unbindDialog.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int ids = v.getId();
					if(R.id.button1 == ids){
						activity.unbindDialog.dismissDialog();
					}else if(R.id.button2 == ids){
						activity.checkUpdate.cancelUpdate = false;
						activity.unbindDialog.dismissDialog();
						activity.checkUpdate.showDownloadDialog();
					}
				}
				
			});
			activity.unbindDialog.initUI("提示", "发现新版本是否下载", 
					"确定", "取消", false);
			if(!activity.isFinishing()){
				activity.unbindDialog.showDialog();
			}
		}
	}
	
	//返回续期信息页面数据
	private void postResult130(String result) throws Exception {
		JSONObject o = new JSONObject(result);
		// The loading view is hidden before branching, so it disappears on both success and error.
		activity.loading.setVisibility(View.GONE);
		if(o.has("status")){
			if(o.getString("status").equals("-1")){
				Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(o.getString("status").equals("0")){
				errorMessage(o.getString("msg"), true);
			}else if(o.has("msg")){
				errorMessage(o.getString("msg"), true);
			}else{
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}else{
			if(o.getBoolean("isSucc")){
				String tempDESKey = activity.application.getDESKey();
				String houseAddr = "";
				String bankName = "";
				String bankNumber = "";
				String tel = "";
				String fetchId = "";
				boolean houseTag = false;
				boolean loanTag = false;
				// Each field is decrypted only when notNull accepts it; otherwise strings stay ""
				// and flags stay false. Boolean.valueOf gives true only for "true" in any letter
				// case.
				if(CommonManage.notNull(o.getString("houseAddr")))
					houseAddr = DES.decryptDES(o.getString("houseAddr"), tempDESKey);
				if(CommonManage.notNull(o.getString("houseTag")))
					houseTag = Boolean.valueOf(DES.decryptDES(o.getString("houseTag"), tempDESKey));
				if(CommonManage.notNull(o.getString("loanTag")))
					loanTag = Boolean.valueOf(DES.decryptDES(o.getString("loanTag"), tempDESKey));
				if(CommonManage.notNull(o.getString("bankName")))
					bankName = DES.decryptDES(o.getString("bankName"), tempDESKey);
				if(CommonManage.notNull(o.getString("bankNumber")))
					bankNumber = DES.decryptDES(o.getString("bankNumber"), tempDESKey);
				if(CommonManage.notNull(o.getString("tel")))
					tel = DES.decryptDES(o.getString("tel"), tempDESKey);
				if(CommonManage.notNull(o.getString("fetchId")))
					fetchId = DES.decryptDES(o.getString("fetchId"), tempDESKey);
				
				activity.houseText.setText(houseAddr);
				activity.houseChange.setChecked(houseTag);
				// An unchecked switch is made unclickable, so the user can only turn off a switch
				// that the server sent as on, never turn one on.
				if(!houseTag){
					activity.houseChange.setClickable(false);
				}
				activity.loanClean.setChecked(loanTag);
				if(!loanTag){
					activity.loanClean.setClickable(false);
				}
				activity.nowBank.setText(bankName);
				activity.nowAccount.setText(bankNumber);
				activity.phoneNum.setText(tel);
				activity.fetchId = fetchId;
				// The content becomes visible only after every field has been filled.
				activity.renewalView.setVisibility(View.VISIBLE);
			}else{
				errorMessage(o.getString("returnMsg"), true);
			}
		}
	}
	
	//返回提交申报结果
	protected void postResult140(String result) throws JSONException {
		JSONObject o = new JSONObject(result);
		// Dismisses the loading dialog shown by the save confirmation, before any branch runs.
		if(activity.loadDialog.isShowing()){
			activity.loadDialog.dismiss();
		}
		if(o.has("status")){
			if(o.getString("status").equals("-1")){
				Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(o.getString("status").equals("0")){
				errorMessage(o.getString("msg"), true);
			}else if(o.has("msg")){
				// Unlike status "0", a status with "msg" keeps the page open so the form can be
				// submitted again.
				errorMessage(o.getString("msg"), false);
			}else{
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}else{
			// On success, button2 of the prompt opens ApplyList and finishes this screen.
			if(o.getBoolean("isSucc")){
				activity.unbindDialog.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int ids = v.getId();
						if(R.id.button2 == ids){
							activity.unbindDialog.dismissDialog();
							Intent intent = new Intent(activity, ApplyList.class);
							activity.startActivity(intent);
							activity.finish();
						}
					}
					
				});
				activity.unbindDialog.initUI("提示", "申报成功，请到申报记录查看办理情况", 
						"确定", "取消", true);
				if(!activity.isFinishing()){
					activity.unbindDialog.showDialog();
				}
			}else{
				// A failed submission shows returnMsg and leaves the page open.
				errorMessage(o.getString("returnMsg"), false);
			}
		}
	}
	
}
