/*
 * Runs one HTTP request for `RenewalCheck` off the UI thread and applies the reply on the UI
 * thread. Its input is one String array holding type, service path and parameter. Type 1 fetches
 * the record, sending the id DES-encrypted with the session key. Type 4 queries the version and
 * reduces the reply to a code through `CheckUpdate`. `onPostExecute` dispatches on the `wType`
 * stored during `doInBackground` to `postResult110` or `postResult140`. A null result or a
 * conversion error goes to `errorMessage`, whose retry button starts a fresh task of the same
 * type. The task writes directly into the activity's public views and its shared dialog.
 */
package com.sybenia.gjjapp.renewalcheck.activity;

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

import org.json.JSONObject;

/**
 * 提取划账续期查询及版本检查的后台请求任务
 */
public class RenewalCheckPullTask extends AsyncTask<String[], Integer, String> {
	private RenewalCheck activity = null;
	/**
	 * Holds the retry task started from the `errorMessage` dialog, because this instance cannot be
	 * executed again.
	 */
	private RenewalCheckPullTask pullTask;
	/**
	 * Set in `doInBackground`, then read in `onPostExecute` and the retry listener. It stays 0 if
	 * parsing fails.
	 */
	private int wType = 0;
	/**
	 * Set by `RenewalCheck.onDestroy` and checked only once, before any request is made.
	 */
	public boolean taskStop;
	
	public RenewalCheckPullTask(RenewalCheck activity) {
		this.activity = activity;
		taskStop = false;
	}
	
	@Override
	protected String doInBackground(String[]... params) {
		String returnInfos = null;
		try {
			if (!taskStop) {
				// A non-numeric type throws here and is caught below. `returnInfos` then stays
				// null, which is reported as a connection failure.
				wType = Integer.parseInt(params[0][0]);
				HttpUtil http = new HttpUtil();
				Map<String, String> map = new LinkedHashMap<String, String>();
				
				String tempDESKey=activity.application.getDESKey();
				switch (wType) {
				case 1:
					map.put("fetchId", DES.encryptDES(params[0][2], tempDESKey));
					// The URL is the base URL, then the path, then ".do;jsessionid=", then the
					// session id. For example, "WebApplyClient/getPeriodFetchInfo" is requested as
					// "WebApplyClient/getPeriodFetchInfo.do;jsessionid=" followed by the id.
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL
							+ params[0][1]+".do;jsessionid="+activity.application.getSessionId(), map);
					break;
				case 4:
					map.put("code", params[0][2]);
					String result = http.requestURI(FinalValues.SERVICE_TESTURL
							+ params[0][1]+".do;jsessionid="+activity.application.getSessionId(), map);
					// Type 4 reduces the reply to the codes read by `postResult140`: "1" for no
					// reply, "2" when status is "0", and otherwise whatever `CheckUpdateDone`
					// returns.
					if (result!=null) {
						Log.e("更新接口",result);
						JSONObject o_JsonObject=new JSONObject(result);
						if (o_JsonObject.getString("status").equals("0")) {
							returnInfos="2";
						}else{
							returnInfos = activity.checkUpdate
						    		.CheckUpdateDone(o_JsonObject);
						}
					}else{
					    returnInfos="1";	
					}
					break;
				default:
					break;
				}
			} else {
				returnInfos = "stop";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return returnInfos;
	}

	@Override
	protected void onPostExecute(String result) {
		// "stop" is dropped silently; null shows the retry dialog with a connection-failure
		// message.
		if (result == null || result.equals("stop")) {
			if (result == null) {
				errorMessage("服务器连接失败");
			}
		} else {
			try {
				switch (wType) {
				case 1:
					postResult110(result);
					break;
				case 4:
					postResult140(result);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// JSON errors from `postResult110`, such as a missing key, land here and show the
				// retry dialog.
				errorMessage("数据转换出错");
			}
		}
		super.onPostExecute(result);
	}
	
	private void errorMessage(String message){
		// The retry button starts a new task. For type 4 it repeats the version check. For any
		// other type it shows the loading layout and re-requests the record using
		// `activity.applyId`. `button1` only dismisses the dialog.
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();
				if (R.id.button2 == id) {
					activity.unbindDialog.dismissDialog();
					if (wType == 4) {
						pullTask=new RenewalCheckPullTask(activity);
						pullTask.execute(new String[] {"4","WebApplyClient/getVersion","android"});
						return;
					}
					activity.loading.setVisibility(View.VISIBLE);
					
					String[] tempString = {"1","WebApplyClient/getPeriodFetchInfo",activity.applyId};
					pullTask=new RenewalCheckPullTask(activity);
					pullTask.execute(tempString);
					
				}else if (R.id.button1 == id) {
					activity.unbindDialog.dismissDialog();
				}
			}
		});
		
		activity.unbindDialog.initUI("提示", message+",需要重新查询吗?",
				"确定", "取消", false);
		if (!activity.isFinishing())
			activity.unbindDialog.showDialog();
	}
	
	/**
	 * A reply containing "status" is treated as an error. "-1" toasts the message, opens
	 * `BindPhone` and finishes the activity. "0", or any other value that carries "msg", shows the
	 * retry dialog. Without "status", the "isSucc" flag decides the outcome.
	 */
	protected void postResult110(String result)throws Exception{
		JSONObject o = new JSONObject(result);
		if (o.has("status")) {
			if (o.getString("status").equals("-1")) {
				Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent=new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if (o.getString("status").equals("0")) {
				errorMessage(o.getString("msg"));
			}else{
				if (o.has("msg")) {
					errorMessage(o.getString("msg"));
				}else{
				    Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
				}
			}
		}else{
			if (o.getBoolean("isSucc")) {
				String tempDESKey=activity.application.getDESKey();
				String houseAddr="",houseTag="",loanTag="",bankName="",bankNumber="",
			               tel="",centerRemark="",firstFetchDate="",fetchTypeStr="",state="",submitDate="";
				// Each field is decrypted only when `notNull` passes; otherwise it shows "".
				// `getString` throws if a key is absent, which aborts the whole update.
				if (CommonManage.notNull(o.getString("houseAddr"))) {
					houseAddr = DES.decryptDES(o.getString("houseAddr"), tempDESKey);
				}
				if (CommonManage.notNull(o.getString("houseTag"))) {
					// The decrypted flag is parsed by `Boolean.valueOf`, so only "true" in any
					// letter case gives the yes text. Anything else, e.g. "1", gives the no text.
					if (Boolean.valueOf(DES.decryptDES(o.getString("houseTag"), tempDESKey))){
						houseTag="是";
					}else{
						houseTag="否";
					}
				}
				if (CommonManage.notNull(o.getString("loanTag"))) {
					if (Boolean.valueOf(DES.decryptDES(o.getString("loanTag"), tempDESKey))){
						loanTag="是";
					}else{
						loanTag="否";
					}
				}
				if (CommonManage.notNull(o.getString("bankName"))) {
					bankName = DES.decryptDES(o.getString("bankName"), tempDESKey);
				}
				if (CommonManage.notNull(o.getString("bankNumber"))) {
					bankNumber= DES.decryptDES(o.getString("bankNumber"), tempDESKey);
				}
				if (CommonManage.notNull(o.getString("tel"))) {
					tel = DES.decryptDES(o.getString("tel"), tempDESKey);
				}
				if (CommonManage.notNull(o.getString("centerRemark"))) {
					centerRemark = DES.decryptDES(o.getString("centerRemark"), tempDESKey);
				}
				if (CommonManage.notNull(o.getString("firstFetchDate"))) {
					firstFetchDate = DES.decryptDES(o.getString("firstFetchDate"), tempDESKey);
				}
				if (CommonManage.notNull(o.getString("fetchTypeStr"))) {
					fetchTypeStr= DES.decryptDES(o.getString("fetchTypeStr"), tempDESKey);
				}
				if (CommonManage.notNull(o.getString("state"))) {
					state = DES.decryptDES(o.getString("state"), tempDESKey);
				}
				if (CommonManage.notNull(o.getString("submitDate"))) {
					submitDate = DES.decryptDES(o.getString("submitDate"), tempDESKey);
				}
				
				activity.houseAddr.setText(houseAddr);
				activity.houseTag.setText(houseTag);
				activity.loanTag.setText(loanTag);
				activity.bankName.setText(bankName);
				activity.bankNumber.setText(bankNumber);
				activity.tel.setText(tel);
				activity.centerRemark.setText(centerRemark);
				activity.firstFetchDate.setText(firstFetchDate);
				activity.fetchTypeStr.setText(fetchTypeStr);
				activity.state.setText(state);
				activity.submitDate.setText(submitDate);
				
				// Only a successful reply reveals the content; every error path leaves the loading
				// layout showing.
				activity.loading.setVisibility(View.GONE);
				activity.extractCheckView.setVisibility(View.VISIBLE);
			}else{
				errorMessage(o.getString("returnMsg"));
			}
		}
	}


	/**
	 * Handles codes "0" to "4"; any other value produces no feedback at all.
	 */
	private void postResult140(String result){
		if ("0".equals(result)){//已经是最新版本
			Toast.makeText(activity, "已经是最新版本",
					Toast.LENGTH_SHORT).show();
		}else if ("1".equals(result)) {//连接服务器失败
			Toast.makeText(activity, "连接服务器失败",
					Toast.LENGTH_SHORT).show();
		}else if ("2".equals(result)) {//版本获取失败
			Toast.makeText(activity, "版本获取失败",
					Toast.LENGTH_SHORT).show();
		}else if ("3".equals(result)) {//找不到SD卡

			Toast.makeText(activity, "找不到SD卡",
					Toast.LENGTH_SHORT).show();
		}else if ("4".equals(result)) {//发现新版本	
			
			activity.unbindDialog
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int id = v.getId();
					if (R.id.button1 == id) {
						activity.unbindDialog.dismissDialog();
					}else if (R.id.button2 == id) {
						// `cancelUpdate` is reset to false before the download dialog opens.
						activity.checkUpdate.cancelUpdate = false;
						activity.unbindDialog.dismissDialog();
						activity.checkUpdate.showDownloadDialog();
					}
				}
			});
			activity.unbindDialog.initUI("提示",
					"发现新版本是否下载",
					"确定", "取消", false);
			if (!activity.isFinishing())
				activity.unbindDialog.showDialog();
		}
	}

}
