/*
 * Runs one of three server requests off the UI thread for the apply-list screen, then applies the
 * reply to that screen's list, dialogs and loading views. The caller passes one String array.
 * Element 0 picks the request type: 1 loads the list, 2 checks the version, 3 deletes an entry.
 * Element 1 is the service path, which is joined to the base URL and the session id, and element 2
 * is an optional argument. doInBackground stores the type in wType so that onPostExecute can route
 * the result to the matching postResult method.
 */
package com.sybenia.gjjapp.applylist.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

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

public class ApplyListPullTask extends AsyncTask<String[], Integer, String> {

	private ApplyListAdapter baseAdapter = null;
	private ApplyList activity = null;
	/**
	 * Parsed in doInBackground and read later in onPostExecute. It stays 0 if parsing fails, and
	 * then no postResult branch runs.
	 */
	private int wType = 0;
	/**
	 * Set by the owning screen to cancel the task. It is checked only once, at the start of
	 * doInBackground, where it makes the task return "stop".
	 */
	public boolean taskStop;

	public ApplyListPullTask(ApplyListAdapter baseAdapter, ApplyList activity) {
		this.baseAdapter = baseAdapter;
		this.activity = activity;
		taskStop = false;
	}

	@Override
	protected String doInBackground(String[]... values) {
		
		String returnInfos = null;
		
		if(!taskStop){
			try {
				// A non-numeric type throws and is caught below. That leaves returnInfos null,
				// which onPostExecute reports as a failed connection.
				wType = Integer.parseInt(values[0][0]);
				HttpUtil http = new HttpUtil();
				Map<String, String> map = new LinkedHashMap<String, String>();
				
				switch (wType) {
				case 1:
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL + 
							values[0][1] + ".do;jsessionid=" + activity.application.getSessionId(), map);
					break;
				// Reduces the reply to a short code for postResult120: "1" when there is no
				// response, "2" when the server status is "0", and otherwise whatever
				// checkUpdate.CheckUpdateDone returns for the JSON.
				case 2:
					map.put("code", values[0][2]);
					String response = http.requestURI(FinalValues.SERVICE_TESTURL + 
							values[0][1] + ".do;jsessionid=" + activity.application.getSessionId(), map);
					if (response != null) {
						Log.e("更新接口", response);
						JSONObject json = new JSONObject(response);
						if (json.getString("status").equals("0")) {
							returnInfos = "2";
						} else {// 发现新版本
							returnInfos = activity.checkUpdate.CheckUpdateDone(json);
						}
					} else {
						returnInfos = "1";
					}
					break;
				case 3:
					// The application id is DES-encrypted with the session key and sent as the
					// applyId parameter.
					String tempDESKey = activity.application.getDESKey();
				    map.put("applyId", DES.encryptDES(values[0][2], tempDESKey));
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL + 
							values[0][1] + ".do;jsessionid=" + activity.application.getSessionId(), map);
					break;
				}
				
			} catch (Exception e) {
				// Any failure, including a missing "status" key in case 2, leaves returnInfos
				// null.
				e.printStackTrace();
			}
		}else{
			// 取消请求
			returnInfos = "stop";
		}
		
		return returnInfos;
	}

	@Override
	protected void onPostExecute(String result) {

		// A "stop" result is dropped silently, so a cancelled request changes no views.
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
				e.printStackTrace();
				activity.loadDialog.dismiss();
				activity.loading.setVisibility(View.INVISIBLE);
				errorMessage("服务器连接失败,需要重新查询吗?", false);
			}
		} else if(result == null){
			// 当请求无数据时
			activity.loadDialog.dismiss();
			activity.loading.setVisibility(View.INVISIBLE);
			errorMessage("服务器连接失败,需要重新查询吗?", false);
		}

		super.onPostExecute(result);
	}
	
	/**
	 * Shows the shared dialog with the given message. With singal true, any click just dismisses
	 * it. With false, button2 starts a fresh type-1 list request and button1 dismisses. Before
	 * showing the dialog, the method ends the pull-to-refresh and makes the list visible so the
	 * screen is not left loading. The dialog is skipped if the activity is finishing.
	 */
	private void errorMessage(String message, final boolean singal) {
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (singal) {
					activity.unbindDialog.dismissDialog();
				} else {
					int id = v.getId();
					if (R.id.button2 == id) {
						activity.unbindDialog.dismissDialog();
						// 控件处理
						activity.mListView.setVisibility(View.INVISIBLE);
						activity.loading.setVisibility(View.VISIBLE);
						activity.adapter.removeAllItem();
						String[] ws = {"1", "WebApplyClient/getRecordList"};
						// The retry task replaces activity.pullTask, so the activity's reference
						// always points at the newest request.
						activity.pullTask = new ApplyListPullTask(activity.adapter, activity);
						activity.pullTask.execute(ws);

					} else if (R.id.button1 == id) {
						activity.unbindDialog.dismissDialog();
					}
				}
			}

		});
		activity.loading.setVisibility(View.GONE);
		activity.mPullRefreshListView.onRefreshComplete();
		activity.mListView.setVisibility(View.VISIBLE);
		activity.unbindDialog.initUI("提示", message, "确定", "取消", singal);
		if (!activity.isFinishing()) {
			activity.unbindDialog.showDialog();
		}
	}

	/** 加载历史记录列表 */
	protected void postResult110(String result) throws JSONException {
		
		// A reply without "status" is a record list, and its "list" array replaces every adapter
		// item. Status "-1" shows the server message, opens BindPhone and finishes this screen.
		// Status "0", or any other status that carries "msg", offers a retry. Anything else ends
		// the refresh with a toast.
		JSONObject o = new JSONObject(result);
		
		if (!o.has("status")) {
			baseAdapter.removeAllItem();
			JSONArray arr = o.getJSONArray("list");
			for (int i = 0; i < arr.length(); i++)
				baseAdapter.addItem(arr.getJSONObject(i));

			baseAdapter.notifyDataSetChanged();
			
			// 控件处理
			activity.mPullRefreshListView.onRefreshComplete();
			activity.loading.setVisibility(View.GONE);
			activity.mListView.setVisibility(View.VISIBLE);
		} else {
			activity.loading.setVisibility(View.GONE);
			if (o.getString("status").equals("-1")) {
				Toast.makeText(activity,
						o.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (o.getString("status").equals("0")) {
				errorMessage(o.getString("msg") + ",需要重新查询吗?", false);
			} else {
				if (o.has("msg")) {
					errorMessage(o.getString("msg") + ",需要重新查询吗?", false);
				} else {
					activity.mPullRefreshListView.onRefreshComplete();
					Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT)
					.show();
				}
			}
		}
	}
	
	/**版本更新*/
	private void postResult120(String result) {
		
		// Maps codes "0" to "4" to messages, and any other value shows nothing. For "4",
		// confirming with button2 sets checkUpdate.cancelUpdate to false before the download
		// dialog opens.
		if ("0".equals(result)) {
			Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
		} else if ("1".equals(result)) {
			Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
		} else if ("2".equals(result)) {
			Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
		} else if ("3".equals(result)) {
			Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
		} else if ("4".equals(result)) {
			// 监听对话框
			activity.unbindDialog
					.setOnClickListener(new android.view.View.OnClickListener() {

						/**
						 * 监听点击事件
						 */
						@Override
						public void onClick(View v) {
							int id = v.getId();
							if (R.id.button1 == id) {
								activity.unbindDialog.dismissDialog();
							} else if (R.id.button2 == id) {
								activity.checkUpdate.cancelUpdate = false;
								activity.unbindDialog.dismissDialog();
								activity.checkUpdate.showDownloadDialog();
							}
						}

					});
			activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定",
					"取消", false);
			if (!activity.isFinishing()) {
				activity.unbindDialog.showDialog();
			}
		} 
		
	}

	/**删除意向申请*/
	protected void postResult130(String result) throws JSONException {
		
		// Runs after a delete. On isSucc the list is cleared and reloaded with a new type-1 task,
		// so the deleted entry disappears. Error paths pass singal true, so the dialog offers no
		// retry.
		JSONObject o = new JSONObject(result);
		
		if (activity.loadDialog.isShowing())
			activity.loadDialog.dismiss();
		
		Log.e("delSend", "result: " + result);
		
		if (!o.has("status")) {
			if (o.getBoolean("isSucc")) {
				// 控件处理
				activity.mListView.setVisibility(View.INVISIBLE);
				activity.loading.setVisibility(View.VISIBLE);
				activity.adapter.removeAllItem();
				String[] ws = {"1", "WebApplyClient/getRecordList"};
				activity.pullTask = new ApplyListPullTask(activity.adapter, activity);
				activity.pullTask.execute(ws);
				Toast.makeText(activity, "删除成功",
						Toast.LENGTH_SHORT).show();
				
			} else {
				errorMessage(o.getString("returnMsg"), true);
			}
		} else {
			if (o.getString("status").equals("-1")) {
				Toast.makeText(activity,
						o.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (o.getString("status").equals("0")) {
				errorMessage(o.getString("msg"), true);
			} else {
				if (o.has("msg")) {
					errorMessage(o.getString("msg"), true);
				} else {
					Toast.makeText(activity, "服务器连接失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
