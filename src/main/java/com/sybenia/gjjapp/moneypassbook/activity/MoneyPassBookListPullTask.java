/*
 * Loads, refreshes and updates the money passbook list by posting a form to a server path taken
 * from the call's parameters, then handling the reply on the UI thread according to a mode. The
 * form always carries the stored token, and some modes add extra fields. doInBackground stores the
 * mode in wType, and onPostExecute reads it to pick postResult110, 120 or 130. The task works
 * through the activity's public fields (dialogs, list views, adapter, pullTask) and leaves no
 * state of its own after it finishes. Failures end in errorMessage, whose retry button starts a
 * fresh mode-1 task.
 */
package com.sybenia.gjjapp.moneypassbook.activity;

import android.annotation.SuppressLint;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉取最新数据
 * @param wType 1查询全部,2版本更新,3更新银行账号
 * */
public class MoneyPassBookListPullTask extends AsyncTask<String[], Integer, String>{
	
	private MoneyPassBookListAdapter baseAdapter;
	private MoneyPassBookList activity = null;
	/**
	 * Stays 0 until doInBackground parses it, and 0 matches no case in onPostExecute.
	 */
	private int wType = 0 ;
	/**
	 * Read once at the start of doInBackground, so setting it after the request has begun does not
	 * stop that request.
	 */
	public boolean taskStop;

	public MoneyPassBookListPullTask(MoneyPassBookListAdapter baseAdapter,MoneyPassBookList activity) {
		this.baseAdapter = baseAdapter;
		this.activity = activity;
		this.taskStop = false;
	}

	@SuppressWarnings({ "deprecation"})
	@Override
	protected String doInBackground(String[]... params) {
		if(!taskStop){		
			try {
				// The params layout is: [0] the mode, [1] the service path, and [2..4]
				// mode-specific values. For example, {"1","WebApplyClient/getMoneyPassbookList"}
				// posts only the token to base URL + path + ".do;jsessionid=" + session id.
				wType = Integer.parseInt(params[0][0]);
				String result = null;
				HttpUtil util = new HttpUtil();
				// LinkedHashMap keeps the token as the first posted field, ahead of any mode
				// fields.
				Map<String, Object> namevalue = new LinkedHashMap<String, Object>();
				namevalue.put("token", CommonXML.getString(activity, "token", ""));
				switch (wType) {
				case 1://查询全部
					result = util.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid=" + activity.application.getSessionId(), namevalue);
					break;
				case 2://版本更新
					namevalue.put("code", params[0][2]);
					result = util.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid=" + activity.application.getSessionId(), namevalue);
					// In mode 2 the raw reply is turned into a short code for postResult120: "1"
					// when there is no reply, "2" when the status is "0", and otherwise whatever
					// CheckUpdateDone returns.
					if (result != null) {
						Log.e("更新接口", result);
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getString("status").equals("0")) {
							return "2";
						}else {
							result = activity.checkUpdate.CheckUpdateDone(jsonObject);
						}
					}else{
						return "1";
					}
					break;
				case 3://修改银行账号
					String des_key = activity.application.getDESKey();
					// The three values are DES-encrypted with the application's key before they
					// are posted.
					namevalue.put("moneyPassbookId", DES.encryptDES(params[0][2],des_key));
					namevalue.put("personAccount", DES.encryptDES(params[0][3],des_key));
					namevalue.put("oldBankAccount", DES.encryptDES(params[0][4],des_key));
					result = util.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid=" + activity.application.getSessionId(), namevalue);
					break;
				}
				return result;
			} catch (Exception e) {
			}
		}else{
			return "stop";
		}
		// Reached only when an exception was swallowed above (network, JSON or a params index),
		// and onPostExecute then shows the connection-failure dialog.
		return null;
	}
	
	@SuppressLint("ShowToast")
	@Override
	protected void onPostExecute(String result) {
		// "stop" means the request was skipped, so it shows no UI at all.
		if (result != null && !result.equals("stop")) {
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
				}
			} catch (JSONException e) {
				//资金服务器异常
				e.printStackTrace();
				errorMessage("服务器连接失败,需要重新查询吗?",false);
			}
		}else if (result == null) {
			//资金服务器异常
			errorMessage("服务器连接失败,需要重新查询吗?",false);
		}
		super.onPostExecute(result);
	}
	
	
	/**
	 * When singal is true, either button only dismisses the dialog (used for submit errors). When
	 * it is false, button2 re-queries the whole list and button1 dismisses.
	 */
	private void errorMessage(String message, final boolean singal){
		if (activity.loadDialog.isShowing()) {
			activity.loadDialog.dismiss();
		}
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (singal) {
					//提交异常,不需要重新查询
					activity.unbindDialog.dismissDialog();
				}else{
					int id = v.getId();
					if (R.id.button2 == id) {
						activity.unbindDialog.dismissDialog();
						activity.mListView.setVisibility(View.INVISIBLE);
						activity.loading.setVisibility(View.VISIBLE);
						activity.adapter.removeAllItem();
						// A new task instance is needed because an AsyncTask can be executed only
						// once.
						String[] params = {"1", "WebApplyClient/getMoneyPassbookList"};
						activity.pullTask = new MoneyPassBookListPullTask(activity.adapter, activity);
						activity.pullTask.execute(params);
					} else
						if (R.id.button1 == id) {
							activity.unbindDialog.dismissDialog();
						}
				}
			}
		});
		activity.loading.setVisibility(View.GONE);
		// Ends the pull-to-refresh state so the list behind the dialog is usable again.
		activity.mPullRefreshListView.onRefreshComplete();
		activity.mListView.setVisibility(View.VISIBLE);
		activity.unbindDialog.initUI("提示", message, "确定", "取消",singal);
		if (!activity.isFinishing()) {
			activity.unbindDialog.showDialog();
		}
	}
	
	//查询全部
	@SuppressLint("ShowToast")
	@SuppressWarnings("deprecation")
	protected void postResult110(String result) throws JSONException{
		// A "status" key marks an error reply: -1 sends the user to BindPhone and finishes the
		// activity, and other values offer a retry. Without "status" a "list" array is required,
		// and if it is missing the JSONException becomes a connection-failure dialog.
		JSONObject jsonObject = new JSONObject(result);
		if (jsonObject.has("status")) {
			activity.loading.setVisibility(View.GONE);
			if (jsonObject.getString("status").equals("-1")) {
				Toast.makeText(activity, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if (jsonObject.getString("status").equals("0")) {
				errorMessage(jsonObject.getString("msg")+",需要重新查询吗?",false);
			}else{
				if (jsonObject.has("msg")) {
					errorMessage(jsonObject.getString("msg")+",需要重新查询吗?",false);
				}else{
					activity.mPullRefreshListView.onRefreshComplete();
					Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
				}
			}
		}else{
			// The adapter is cleared first, so a refresh replaces the rows instead of appending to
			// them.
			baseAdapter.removeAllItem();
			JSONArray array = jsonObject.getJSONArray("list");
			for (int index = 0; index < array.length(); index++) {
				JSONObject json = array.getJSONObject(index);
				baseAdapter.addItem(json);
			}
			baseAdapter.notifyDataSetChanged();
			activity.mPullRefreshListView.onRefreshComplete();
			activity.loading.setVisibility(View.GONE);
			activity.mListView.setVisibility(View.VISIBLE);
		}
	}
	
	//版本更新
	private void postResult120(String result) {
		// Codes "0" to "4" map to fixed messages, and "4" offers the download. Any other string
		// shows nothing.
		if ("0".equals(result)) {
			Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
		}else if ("1".equals(result)) {
			Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
		}else if ("2".equals(result)) {
			Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
		}else if ("3".equals(result)) {
			Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
		}else if ("4".equals(result)) {
			activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if (R.id.button1 == id) {
						activity.unbindDialog.dismissDialog();
					}else
						if (R.id.button2 == id) {
							// The cancel flag is reset before the download dialog opens, so an
							// earlier cancellation does not carry over.
							activity.checkUpdate.cancelUpdate = false;
							activity.unbindDialog.dismissDialog();
							activity.checkUpdate.showDownloadDialog();
						}
				}
			});
			activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定", "取消",false);
			if (!activity.isFinishing()) {
				activity.unbindDialog.showDialog();
			}
		}}
	
	//修改银行帐号
	protected void postResult130(String result) throws JSONException{
		// The loading dialog opens before the submit, so it is closed first whatever the reply.
		// Errors pass singal=true, so no re-query is offered.
		JSONObject jsonObject = new JSONObject(result);
		if (activity.loadDialog.isShowing()) {
			activity.loadDialog.dismiss();
		}
		if (jsonObject.has("status")) {
			if (jsonObject.getString("status").equals("-1")) {
				Toast.makeText(activity, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if (jsonObject.getString("status").equals("0")) {
				errorMessage(jsonObject.getString("msg"),true);
			}else{
				if (jsonObject.has("msg")) {
					errorMessage(jsonObject.getString("msg"),true);
				}else{
					Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
				}
			}
		}else{
			// On success the list is reloaded with a new mode-1 task. On failure the server's
			// returnMsg is shown.
			if (jsonObject.getBoolean("isSucc")) {
				//重载列表数据
				activity.mListView.setVisibility(View.INVISIBLE);
				activity.loading.setVisibility(View.VISIBLE);
				activity.adapter.removeAllItem();
				String[] params = {"1", "WebApplyClient/getMoneyPassbookList"};
				activity.pullTask = new MoneyPassBookListPullTask(activity.adapter, activity);
				activity.pullTask.execute(params);
				Toast.makeText(activity, "提交成功", Toast.LENGTH_SHORT).show();
			}else{
				errorMessage(jsonObject.getString("returnMsg"),true);
			}
		}
	}
	

}
