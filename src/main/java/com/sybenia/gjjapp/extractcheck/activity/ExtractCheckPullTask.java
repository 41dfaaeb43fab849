/*
 * Runs one server request off the UI thread for ExtractCheck, chosen by the first entry of the
 * String[] parameter: "1" fetches an application's details and files, and "4" checks for a newer
 * app version. doInBackground posts to base URL + path + ".do;jsessionid=<session>" and returns
 * either the raw response or a short code string. onPostExecute then routes the result by the
 * stored wType to postResult110 or postResult140. Failures go through errorMessage, which reuses
 * the activity's unbindDialog and offers to start a fresh task of the same type. The task reads
 * and writes the activity's public fields directly.
 */
package com.sybenia.gjjapp.extractcheck.activity;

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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 数据交互类，主要是用于提取审批查询
 */

public class ExtractCheckPullTask extends AsyncTask<String[], Integer, String> {
	private ExtractCheck activity = null;
	private ExtractCheckAdapter  baseAdapter;
	/**
	 * Set by ExtractCheck.onDestroy and checked once, at the start of doInBackground.
	 */
	public boolean taskStop;
	/**
	 * Holds the retry task that errorMessage starts.
	 */
	private ExtractCheckPullTask pullTask;
	/**
	 * 传入activity,便于调用控件
	 **/
	public ExtractCheckPullTask(ExtractCheck activity, ExtractCheckAdapter  baseAdapter) {
		this.baseAdapter=baseAdapter;
		this.activity = activity;
		taskStop = false;
	}

	/**
	 * Written in doInBackground and read in onPostExecute and in the retry listener. If parseInt
	 * throws, it stays 0, the result is null, and the retry runs the type "1" query because wType
	 * is not 4.
	 */
	private int wType = 0;
	@Override
	protected String doInBackground(String[]... Params) {
		String returnInfos = null;
		if (!taskStop) {
			try {
				wType = Integer.parseInt(Params[0][0]);
				HttpUtil http = new HttpUtil();
				Map<String, String> params = new LinkedHashMap<String, String>();
				String tempDESKey = activity.application.getDESKey();
				switch (wType) {
				case 1:   //根据申请id获取信息
					// Only the type "1" argument is DES-encrypted with the session key; the type
					// "4" code is sent as plain text.
					params.put("applyId",DES.encryptDES(Params[0][2], tempDESKey));
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL + Params[0][1] + ".do;" + "jsessionid="
							+ activity.application.getSessionId(), params);
					break;
				case 4:   //检测更新
					params.put("code", Params[0][2]);
					String str = http.requestURI(FinalValues.SERVICE_TESTURL + Params[0][1] + ".do;" + "jsessionid="
							+ activity.application.getSessionId(), params);
					// Type "4" answers with its own codes: "1" for no response, "2" when the
					// status is "0", and otherwise whatever CheckUpdateDone returns. postResult140
					// maps these codes to messages.
					if (str != null) {
						Log.e("更新接口",str);
						JSONObject o = new JSONObject(str);
						if (o.getString("status").equals("0")) {
							return "2";// 版本获取失败
						} else {
							return activity.checkUpdate.CheckUpdateDone(o);
						}
					} else {
						return "1";// 服务器连接失败
					}
				default:
					break;
				}
			} catch (Exception e) {
				// Any exception leaves the result null, which onPostExecute reports as a server
				// connection failure.
				e.printStackTrace();
			}
		} else {
			// onPostExecute ignores "stop" without showing anything.
			returnInfos = "stop";
		}
		return returnInfos;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null || result.equals("stop")) {
			if (result == null) {
				errorMessage("服务器连接失败");
			}
		} else {
			try {
				switch (wType) {
				case 1://根据申请id获取信息
					postResult110(result);
					break;
				case 4:  //检测更新
					postResult140(result);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Errors thrown while handling a response, such as missing JSON fields, are
				// reported as a data conversion error.
				errorMessage("数据转换出错");
			}
		}
		super.onPostExecute(result);
	}
	/**
	 * 错误信息提示框
	 * @param message:提示
	 */
	private void errorMessage(String message) {
		// The retry listener handles button2 by starting a new task of the same type; button1 only
		// dismisses the dialog.
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();
				if (R.id.button2 == id) {
					activity.unbindDialog.dismissDialog();
					// A type "4" retry asks for the version again and returns early, so the list
					// is left untouched.
					if (wType == 4) {
						pullTask = new ExtractCheckPullTask(activity, null);
						pullTask.execute(new String[][] { {"4","WebApplyClient/getVersion","android"} });
						return;
					}
					// Shows the spinner and removes the old rows before querying again, so the
					// files are not listed twice.
					activity.loading.setVisibility(View.VISIBLE);
					activity.adapter.removeAllItem();
					String[] Params = {"1","WebApplyClient/getFetchInfo",activity.applyId};
					pullTask = new ExtractCheckPullTask(activity, activity.adapter);
					pullTask.execute(new String[][] { Params }); // 调用查询接口
				} else if (R.id.button1 == id) {
					activity.unbindDialog.dismissDialog();
				}
			}
		});
		activity.unbindDialog.initUI("提示",message + ",需要重新查询吗?", "确定","取消", false);
		if (!activity.isFinishing()) {
			activity.unbindDialog.showDialog();
		}
	}
	/**
	 * 根据申请id获取信息        wType==1
	 * @param result
	 * @throws Exception 
	 */
	protected void postResult110(String result) throws Exception {
		// A response with a "status" field is an error. "-1" shows msg, opens BindPhone and
		// finishes the screen. "0", or any other status that has a msg, offers a retry. Anything
		// else only shows a toast.
		JSONObject o = new JSONObject (result);
		if (o.has("status")) {
			if (o.getString("status").equals("-1")) {
				Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (o.getString("status").equals("0")) {
				errorMessage(o.getString("msg"));
			}else if (o.has("msg")) {
				errorMessage(o.getString("msg"));
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}else{
			// Without "status", isSucc must be present. getBoolean throws if it is missing, which
			// leads to the conversion-error dialog.
			boolean isSucc = o.getBoolean("isSucc");
			if(isSucc){
				String applyId="",centerRemark="",state="",SubmitDate ="",remark="";
				String tempDESKey = activity.application.getDESKey();
				// When FinalValues.debugger is set, the fields are used as plain text; otherwise
				// each one is decrypted with the session DES key. getString throws if any field is
				// missing.
				if(FinalValues.debugger){
					if(CommonManage.notNull(o.getString("applyId"))){
						applyId = o.getString("applyId");
					}
					if(CommonManage.notNull(o.getString("centerRemark"))){
						centerRemark = o.getString("centerRemark");
					}
					if(CommonManage.notNull(o.getString("state"))){
						state = o.getString("state");
					}
					if(CommonManage.notNull(o.getString("SubmitDate"))){
						SubmitDate = o.getString("SubmitDate");
					}
					if(CommonManage.notNull(o.getString("remark"))){
						remark = o.getString("remark");
					}
				}else{	
					if(CommonManage.notNull(o.getString("applyId"))){
						applyId = DES.decryptDES(o.getString("applyId"), tempDESKey);
					}
					if(CommonManage.notNull(o.getString("centerRemark"))){
						centerRemark = DES.decryptDES(o.getString("centerRemark"), tempDESKey);
					}
					if(CommonManage.notNull(o.getString("state"))){
						state = DES.decryptDES(o.getString("state"), tempDESKey);
					}
					if(CommonManage.notNull(o.getString("SubmitDate"))){
						SubmitDate = DES.decryptDES(o.getString("SubmitDate"), tempDESKey);
					}
					if(CommonManage.notNull(o.getString("remark"))){
						remark = DES.decryptDES(o.getString("remark"), tempDESKey);
					}
				}
				activity.applyIdc.setText(applyId);
				activity.centerRemark.setText(centerRemark);
				activity.state.setText(state);
				activity.SubmitDate.setText(SubmitDate);
				activity.remark.setText(remark);
				
				// fileList holds a JSON array encoded as a string, so Gson parses it again into
				// objects for the adapter.
				String fileList = o.getString("fileList");
				//根据JSON字符串解析ITEM
				JsonParser gson = new JsonParser();
				JsonElement root = gson.parse(fileList);
				JsonArray arr = root.getAsJsonArray();
				//添加列表
				for(int i=0 ;i<arr.size();i++){
					baseAdapter.addItem(arr.get(i).getAsJsonObject());
				}
				// The list height is recalculated only after every row has been added, and only
				// then is the content revealed.
				activity.setListViewHeightBasedOnChildren();
				activity.loading.setVisibility(View.GONE);
				activity.extractCheckView.setVisibility(View.VISIBLE);
			}else{
				errorMessage(o.getString("returnMsg"));
			}
		}
	}
	/**
	 * 检测版本      4
	 * @param result
	 */
	private void postResult140(String result) {
		// Maps update codes to feedback: "0" means already up to date, "1" connection failure, "2"
		// version lookup failure, "3" no SD card, and "4" asks whether to download. Any other
		// value shows nothing.
		if ("0".equals(result)) {
			Toast.makeText(activity, "已经是最新版本",
					Toast.LENGTH_SHORT).show();
		} else if ("1".equals(result)) {
			Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT)
					.show();
		} else if ("2".equals(result)) {
			Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT)
					.show();
		} else if ("3".equals(result)) {
			Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT)
					.show();
		} else if ("4".equals(result)) {
			activity.unbindDialog.setOnClickListener(new View.OnClickListener() {//新版本提示
				public void onClick(View v) {
					int id = v.getId();
					if (R.id.button1 == id) {
						activity.unbindDialog.dismissDialog();
					} else if (R.id.button2 == id) {
						// Clears the cancel flag before showDownloadDialog starts the download.
						activity.checkUpdate.cancelUpdate = false;
						activity.unbindDialog.dismissDialog();
						activity.checkUpdate.showDownloadDialog();// 下载更新
					}
				}
			});
			activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定", "取消", false);
			if (!activity.isFinishing()) {
				activity.unbindDialog.showDialog();
			}
		}
	}
}
