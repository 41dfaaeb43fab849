/*
 * Runs one background HTTP request for the extraction screen and routes the reply to a UI handler
 * picked by a numeric request type. The caller passes a String array of the form {type, service
 * path, optional argument}, and type 1 to 4 selects both the request built in doInBackground and
 * the postResultNNN handler run in onPostExecute. Types 1 to 3 hand back the raw JSON text, while
 * type 4 reduces the version reply to a code string first. The task shares the activity's loading
 * view, dialogs, text fields and application session, and a type 1 reply can start a fresh type 2
 * task.
 */
package com.sybenia.gjjapp.calextract.activity;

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

public class CalExtractPullTask extends AsyncTask<String[], Integer, String> {

	/**
	 * The activity whose views, dialogs and application session each request and handler reads or
	 * updates.
	 */
	private CalExtract activity = null;
	/**
	 * Written in doInBackground and read in onPostExecute, so each task instance serves one
	 * request type only.
	 */
	private int wType = 0;
	/**
	 * When set to true before the background step starts, the request is skipped and "stop" is
	 * returned, which onPostExecute then ignores without showing anything.
	 */
	public boolean taskStop;
	/**
	 * Holds the follow-up type 2 task that postResult110 starts when checkTag is true.
	 */
	private CalExtractPullTask pullTask;

	public CalExtractPullTask(CalExtract activity) {
		super();
		this.activity = activity;
		taskStop = false;
	}

	@Override
	protected String doInBackground(String[]... params) {
		String returnInfos = null;
		try {
			if (taskStop != true) {

				// The first element of the array is the request type; a non-numeric value throws,
				// is caught below, and yields null, so the user sees the connection error dialog.
				wType = Integer.parseInt(params[0][0]);
				HttpUtil http = new HttpUtil();
				Map<String, String> map = new LinkedHashMap<String, String>();

				// Key for DES, used here to encode the fetchId argument for type 3.
				String tempDESKey = activity.application.getDESKey();

				switch (wType) {
				case 1:
				case 2:
					// Types 1 and 2 post an empty map to SERVICE_TESTURL + path +
					// ".do;jsessionid=" + session id, so the server session is carried in the URL
					// rather than in a cookie.
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL
							+ params[0][1] + ".do;jsessionid="
							+ activity.application.getSessionId(), map);
					break;
				case 3:
					// Type 3 sends the third array element passed through DES.encryptDES with the
					// application key as the "fetchId" field.
					map.put("fetchId",
							DES.encryptDES(params[0][2], tempDESKey));

					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL
							+ params[0][1] + ".do;jsessionid="
							+ activity.application.getSessionId(), map);
					break;
				case 4:
					map.put("code", params[0][2]);
					String upstr = http.requestURI(
							FinalValues.SERVICE_TESTURL + params[0][1]
									+ ".do;jsessionid="
									+ activity.application.getSessionId(), map);
					// For type 4 a null reply becomes "1" and status "0" becomes "2"; any other
					// reply is passed to CheckUpdateDone, whose result postResult140 maps to a
					// message or to the download prompt.
					if (upstr != null) {
						Log.e("更新接口", upstr);
						JSONObject o = new JSONObject(upstr);
						if (o.getString("status").equals("0")) {
							returnInfos = "2";
						} else {
							returnInfos = activity.checkUpdate
									.CheckUpdateDone(o);
						}
					} else {
						returnInfos = "1";
					}
					break;
				default:
					break;
				}

			} else {
				// A stopped task returns "stop" and never touches the network.
				returnInfos = "stop";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception above leaves returnInfos null, which onPostExecute reports as a connection
		// failure.
		return returnInfos;
	}

	@Override
	protected void onPostExecute(String result) {
		// A null result hides the loading view and shows the error dialog, "stop" does nothing,
		// and every other result goes to the handler for wType.
		if (result != null && result.equals("stop") == false) {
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
		} else if (result == null) {
			activity.loading.setVisibility(View.GONE);
			activity.loadDialog.dismiss();
			errorMessage("服务器连接失败", false);
		}
		super.onPostExecute(result);
	}

	/**
	 * Shows msg in the shared confirm dialog. When flag is true, pressing button2 also closes the
	 * activity, so the user cannot stay on a screen whose data failed to load.
	 */
	private void errorMessage(String msg, final boolean flag) {
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (R.id.button2 == id) {
					activity.unbindDialog.dismissDialog();
					if (flag) {
						activity.finish();
					}
				}
			}
		});
		activity.unbindDialog.initUI("提示", msg, "确定", "取消", true);
		// The dialog is only shown while the activity is still alive, because showing a window for
		// a finishing activity can fail.
		if (!activity.isFinishing()) {
			activity.unbindDialog.showDialog();
		}
	}

	/**
	 * Handles the type 1 check. A "status" key marks a server notice: "-1" sends the user to
	 * BindPhone, and other statuses show msg and close the screen on confirm. Without "status", a
	 * true checkTag chains a type 2 request to fetchInterruptInfo.
	 */
	protected void postResult110(String result) throws JSONException {
		JSONObject o = new JSONObject(result);
		if (o.has("status")) {
			activity.loading.setVisibility(View.GONE);
			if (o.getString("status").equals("-1")) {
				Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (o.getString("status").equals("0")) {
				errorMessage(o.getString("msg"), true);
			} else if (o.has("msg")) {
				errorMessage(o.getString("msg"), true);
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else {

			if (o.getBoolean("checkTag")) {
				String[] ws = { "2", "WebApplyClient/fetchInterruptInfo" };
				pullTask = new CalExtractPullTask(activity);
				pullTask.execute(ws);
			} else {
				errorMessage(o.getString("returnMsg"), true);
			}
		}
	}

	/**
	 * Handles the type 2 details reply. Each of the six fields is decrypted with the DES key only
	 * when CommonManage.notNull accepts it and stays "" otherwise. A missing key makes getString
	 * throw, and the caller then shows the error dialog.
	 */
	protected void postResult120(String result) throws Exception {
		JSONObject o = new JSONObject(result);
		activity.loading.setVisibility(View.GONE);
		if (o.has("status")) {
			if (o.getString("status").equals("-1")) {
				Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (o.getString("status").equals("0")) {
				errorMessage(o.getString("msg"), true);
			} else if (o.has("msg")) {
				errorMessage(o.getString("msg"), true);
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			String tempDESKey = activity.application.getDESKey();

			String fetchId = "";
			String fetchType = "";
			String signDate = "";
			String houseAddr = "";
			String bank = "";
			String bankAccount = "";

			if (CommonManage.notNull(o.getString("fetchId"))) {
				fetchId = DES.decryptDES(o.getString("fetchId"), tempDESKey);
			}
			if (CommonManage.notNull(o.getString("fetchType"))) {
				fetchType = DES.decryptDES(o.getString("fetchType"), tempDESKey);
			}
			if (CommonManage.notNull(o.getString("signDate"))) {
				signDate = DES.decryptDES(o.getString("signDate"), tempDESKey);
			}
			if (CommonManage.notNull(o.getString("houseAddr"))) {
				houseAddr = DES.decryptDES(o.getString("houseAddr"), tempDESKey);
			}
			if (CommonManage.notNull(o.getString("bank"))) {
				bank = DES.decryptDES(o.getString("bank"), tempDESKey);
			}
			if (CommonManage.notNull(o.getString("bankAccount"))) {
				bankAccount = DES.decryptDES(o.getString("bankAccount"),
						tempDESKey);
			}

			// Stores fetchId on the activity for the later type 3 submit, then fills the text
			// views and reveals the form.
			activity.fetchId = fetchId;
			activity.calType.setText(fetchType);
			activity.calTime.setText(signDate);
			activity.calHome.setText(houseAddr);
			activity.calBank.setText(bank);
			activity.calAccount.setText(bankAccount);

			activity.calExtractView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles the type 3 submit reply. Here a non-"0" status with msg keeps the screen open,
	 * unlike types 1 and 2, so the user can retry.
	 */
	protected void postResult130(String result) throws JSONException {
		JSONObject o = new JSONObject(result);
		if (activity.loadDialog.isShowing()) {
			activity.loadDialog.dismiss();
		}
		if (o.has("status")) {
			if (o.getString("status").equals("-1")) {
				Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (o.getString("status").equals("0")) {
				errorMessage(o.getString("msg"), true);
			} else if (o.has("msg")) {
				errorMessage(o.getString("msg"), false);
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			// On success the confirm button opens ApplyList and closes this screen. On failure
			// returnMsg is shown and the screen stays.
			if (o.getBoolean("isSucc")) {

				activity.unbindDialog
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								int id = v.getId();
								if (R.id.button2 == id) {
									activity.unbindDialog.dismissDialog();
									Intent intent = new Intent(activity,
											ApplyList.class);
									activity.startActivity(intent);
									activity.finish();
								}
							}
						});
				activity.unbindDialog.initUI("提示", "申报成功，请到申报记录查看办理情况", "确定",
						"取消", true);
				if (!activity.isFinishing()) {
					activity.unbindDialog.showDialog();
				}

			} else {
				errorMessage(o.getString("returnMsg"), false);
			}
		}
	}

	/**
	 * Maps type 4 codes to toasts: "0" is already up to date, "1" is the connection failed, "2" is
	 * the version fetch failed, and "3" is no SD card. Only "4" offers a download. Other values
	 * show nothing.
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

			activity.unbindDialog.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int id = v.getId();
					if (R.id.button1 == id) {
						activity.unbindDialog.dismissDialog();
					} else if (R.id.button2 == id) {
						// Resets cancelUpdate before opening the download dialog, so a download
						// that was cancelled earlier can run again.
						activity.checkUpdate.cancelUpdate = false;
						activity.unbindDialog.dismissDialog();
						activity.checkUpdate.showDownloadDialog();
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
