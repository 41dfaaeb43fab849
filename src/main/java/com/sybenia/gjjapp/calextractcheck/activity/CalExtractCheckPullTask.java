/*
 * Runs the extraction-check screen's network requests off the UI thread and applies the replies on
 * it. The caller passes one string array whose first element picks the request: 1 fetches the
 * record for an apply id, and 4 asks for the current version. doInBackground stores that choice in
 * wType, and onPostExecute later reads it to send the reply to postResult110 or postResult140.
 * Failures open the activity's shared unbindDialog, whose retry button starts a fresh task,
 * because an AsyncTask instance can execute only once.
 */
package com.sybenia.gjjapp.calextractcheck.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

public class CalExtractCheckPullTask extends AsyncTask<String[], Integer, String> {
  	//一进界面异步获取内容线程
	// 参数 第一个String数组 参数格式：第一个是传入的wType，第二个是服务接口名，第三个参数起是传入的值
	// 第二个Integer 进度类型，未使用
	// 第三个String 异步线程执行完毕后输出的结果，并传入onPostExecute()

	private CalExtractCheck activity = null;
	/**
	 * Set in doInBackground and read by onPostExecute and the retry listener; it stays 0 until the
	 * task runs, and 0 matches no case.
	 */
	private int wType = 0;
	/**
	 * Checked once before any request is made; when true, doInBackground returns "stop", and
	 * onPostExecute then shows neither a result nor an error.
	 */
	public boolean taskStop;
	
	/**
	 * Holds the retry task created in errorMessage; each retry needs a new instance because an
	 * AsyncTask runs only once.
	 */
	private CalExtractCheckPullTask pullTask;

	public CalExtractCheckPullTask(CalExtractCheck activity) {
		this.activity = activity;
		this.taskStop = false;
	}

	/**
	 * Builds the URL as SERVICE_TESTURL + service name + ".do;jsessionid=" + session id, so
	 * {"4","WebApplyClient/getVersion","android"} becomes SERVICE_TESTURL +
	 * "WebApplyClient/getVersion.do;jsessionid=" + session. Any exception is only printed, so
	 * returnInfos keeps whatever it held, which is null if the request itself failed.
	 */
	protected String doInBackground(String[]... param) {
		String returnInfos = null;
		try {
			if(!taskStop){
				wType = Integer.parseInt(param[0][0]);
				HttpUtil httpUtil = new HttpUtil();
				Map<String, String> objects = new LinkedHashMap<String, String>();// 容器,参数有多个情况
				String tempDESKey = activity.application.getDESKey();
				switch (wType) {
				case 1:
					// 请求进度
					objects.put("fetchId", DES.encryptDES(param[0][2], tempDESKey));
					// Case 1 sends the value under fetchId, encrypted with the key from getDESKey,
					// and returns the raw reply for postResult110 to parse.
					returnInfos = httpUtil.requestURI(FinalValues.SERVICE_TESTURL + param[0][1] + ".do;jsessionid=" + activity.application.getSessionId(), objects);
					break;
				case 4:
					// 版本更新
					objects.put("code", param[0][2]);
					returnInfos = httpUtil.requestURI(FinalValues.SERVICE_TESTURL + param[0][1] + ".do;jsessionid="+ activity.application.getSessionId(),objects);
					// Turns the version reply into a code for postResult140: no reply gives "1",
					// status "0" gives "2", and any other status goes to
					// checkUpdate.CheckUpdateDone, whose return value is used as it is.
					if (returnInfos != null) {
						Log.e("更新接口", returnInfos);
						JSONObject json = new JSONObject(returnInfos);
						if (json.getString("status").equals("0"))
							returnInfos = "2";
						else
							returnInfos = activity.checkUpdate.CheckUpdateDone(json);
					} else {
						returnInfos = "1";
					}
					break;
				default:
					break;
				}
			}
			else
				returnInfos = "stop";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnInfos;
	}

	/**
	 * Runs on the UI thread. A null result means there was no reply and opens the retry dialog,
	 * while "stop" is ignored. A parse failure inside either handler is caught here and reported
	 * through the same retry dialog.
	 */
	protected void onPostExecute(String result) {
		if (result != null && !result.equals("stop")) {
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
				errorMessage("数据转换出错");
			}
		} else {
			if (result == null)
				errorMessage("服务器连接失败");
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Replaces the shared dialog's listener on every call so that the retry matches this task's
	 * wType. button2 retries: type 4 asks for the version again, and any other type shows the
	 * loading view and fetches activity.applyId again. button1 only closes the dialog. The dialog
	 * is not shown once the activity is finishing.
	 */
	private void errorMessage(String message) {
		activity.unbindDialog.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				final int viewId = v.getId();
				if (R.id.button2 == viewId){
					activity.unbindDialog.dismissDialog();
					if (wType == 4) {
						pullTask = new CalExtractCheckPullTask(activity);
						pullTask.execute(new String[] { "4", "WebApplyClient/getVersion", "android" });
						return;
					}
					activity.loading.setVisibility(View.VISIBLE);
					final String[] strs = { "1", "WebApplyClient/fetchInterruptInfo", activity.applyId };
					pullTask = new CalExtractCheckPullTask(activity);
					pullTask.execute(strs);
				}else if (R.id.button1 == viewId)
					activity.unbindDialog.dismissDialog();
			}
		});
		activity.unbindDialog.initUI("提示", message + ",需要重新查询吗?", "确定", "取消", false);
		if (!activity.isFinishing())
			activity.unbindDialog.showDialog();
	}

	/**
	 * A reply that has a status field is an error or a binding problem; only a reply without one
	 * carries the record. Status -1 shows msg, opens BindPhone and finishes this screen. Status 0,
	 * or any other status that has a msg, offers a retry, and any remaining reply only toasts a
	 * connection failure.
	 */
	protected void postResult110(String result) throws Exception {
		JSONObject json = new JSONObject(result);
		if (json.has("status")) {
			if (json.getString("status").equals("-1")) {
				Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (json.getString("status").equals("0")) {
				errorMessage(json.getString("msg"));
			} else if (json.has("msg")) {
				errorMessage(json.getString("msg"));
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			// Each of the nine keys must be present, because getString throws otherwise and
			// onPostExecute then shows the data conversion error. A value that
			// CommonManage.notNull rejects leaves its field as "" and is not decrypted.
			String tempDESKey = activity.application.getDESKey();
			String houseAddr = "";
			String fetchType = "";
			String bank = "";
			String bankAccount = "";
			String submitDate = "";
			String firstFetchDate = "";
			String fetchTypeStr = "";
			String state = "";
			String signDate = "";
			if (CommonManage.notNull(json.getString("houseAddr")))
				houseAddr = DES.decryptDES(json.getString("houseAddr"), tempDESKey);
			if (CommonManage.notNull(json.getString("fetchType")))
				fetchType = DES.decryptDES(json.getString("fetchType"), tempDESKey);
			if (CommonManage.notNull(json.getString("bank")))
				bank = DES.decryptDES(json.getString("bank"), tempDESKey);
			if (CommonManage.notNull(json.getString("bankAccount")))
				bankAccount = DES.decryptDES(json.getString("bankAccount"), tempDESKey);
			if (CommonManage.notNull(json.getString("submitDate")))
				submitDate = DES.decryptDES(json.getString("submitDate"), tempDESKey);
			if (CommonManage.notNull(json.getString("firstFetchDate")))
				firstFetchDate = DES.decryptDES(json.getString("firstFetchDate"), tempDESKey);
			if (CommonManage.notNull(json.getString("fetchTypeStr")))
				fetchTypeStr = DES.decryptDES(json.getString("fetchTypeStr"), tempDESKey);
			if (CommonManage.notNull(json.getString("state")))
				state = DES.decryptDES(json.getString("state"), tempDESKey);
			if (CommonManage.notNull(json.getString("signDate")))
				signDate = DES.decryptDES(json.getString("signDate"), tempDESKey);
				
			activity.houseAddr.setText(houseAddr);
			activity.fetchType.setText(fetchType);
			activity.bank.setText(bank);
			activity.bankAccount.setText(bankAccount);
			activity.submitDate.setText(submitDate);
			activity.firstFetchDate.setText(firstFetchDate);
			activity.fetchTypeStr.setText(fetchTypeStr);
			activity.state.setText(state);
			activity.signDate.setText(signDate);
			// The loading view is swapped for the details only after all nine fields are set, so a
			// failure above leaves the loading view visible behind the error dialog.
			activity.loading.setVisibility(View.GONE);
			activity.calExtractCheckView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the code built in doInBackground: "0" to "3" only show a toast, "4" asks whether to
	 * download the new version, and any other value does nothing.
	 */
	private void postResult140(String result) {
		if ("0".equals(result)) {
			Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
		} else if ("1".equals(result)) {
			Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
		} else if ("2".equals(result)) {
			Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
		} else if ("3".equals(result)) {
			Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
		} else if ("4".equals(result)) {
			activity.unbindDialog
					.setOnClickListener(new UnbindDialogListener());
			activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定", "取消",
					false);
			if (!activity.isFinishing())
				activity.unbindDialog.showDialog();
		}
	}
	
	/**
	 * Handles the download prompt: button1 closes it, while button2 clears
	 * checkUpdate.cancelUpdate first so the flag is false when showDownloadDialog runs.
	 */
	class UnbindDialogListener implements OnClickListener {

		public void onClick(View v) {
			final int viewId = v.getId();
			if (R.id.button1 == viewId)
				activity.unbindDialog.dismissDialog();
			else if (R.id.button2 == viewId) {
				activity.checkUpdate.cancelUpdate = false;
				activity.unbindDialog.dismissDialog();
				activity.checkUpdate.showDownloadDialog();
			}
		}
	}
}
