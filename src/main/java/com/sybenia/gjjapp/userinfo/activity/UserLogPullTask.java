/*
 * Runs one network request per instance, chosen by the first element of its parameter array, and
 * posts the outcome back to the UserLog that created it. Types 1, 2 and 4 append the application's
 * session id as a jsessionid URL suffix, while type 3 fetches that id without one. A successful
 * login (type 1, status "1") starts a second task for user info (type 2). When that succeeds, it
 * stores the user, sets the login flag and leaves the screen. doInBackground returns null on
 * failure or exception, and "stop" when taskStop was already set. Otherwise it returns the raw
 * server JSON, except type 4, which returns a short code.
 */
package com.sybenia.gjjapp.userinfo.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.FinalValues;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.index.po.UserInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 公积金系统用户登录请求处理服务器反馈的信息
 */

public class UserLogPullTask extends AsyncTask<String[], Integer, String> {
	
	/**
	 * Holds the follow-up user-info task started in postResult110; it is not stored in the
	 * activity's pullTask field.
	 */
	private UserLogPullTask pullTask;

	private UserLog activity = null;

	/**
	 * UserLog sets this together with cancel(true); doInBackground checks it once, before any
	 * request.
	 */
	public boolean taskStop;

	/**
	 * Parsed in doInBackground and read again in onPostExecute to pick the matching handler.
	 * AsyncTask makes the background write visible on the main thread.
	 */
	private int wType = 0;

	public UserLogPullTask(UserLog activitys) {
		this.activity = activitys;
		this.taskStop = false;
	}

	/*
	 * 实现 doInBackground 方法，处理客户端发送并接收的用各类请求
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(String[]... params) {
		String returnInfos = null;
		try {
			if (!this.taskStop) {
				// A non-numeric type throws here. The catch leaves the result null, which
				// onPostExecute reports as a connection failure.
				this.wType = Integer.parseInt(params[0][0]);
				HttpUtil http = new HttpUtil();
				// LinkedHashMap keeps the form fields in insertion order.
				Map<String, String> map = new LinkedHashMap<String, String>();
				switch (wType) {
				case 1:
					map.put("cellPhoneNumber", params[0][2]);
					map.put("passWord", params[0][3]);
					// Sends the encrypted phone number and password that UserLog placed in slots 2
					// and 3, with the session id from the earlier type 3 request.
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL
							+ params[0][1] + ".do" + ";"
							+ "jsessionid="
							+ activity.application.getSessionId(), map);
					break;
				case 2:
					// Sends an empty field map and relies only on the session id suffix.
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL
							+ params[0][1] + ".do" + ";"
							+ "jsessionid="
							+ activity.application.getSessionId(), map);
					break;
				case 3:
					// No jsessionid suffix, because this is the call that obtains the session id.
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL
							+ params[0][1] + ".do", map);
					break;
				case 4:
					map.put("code", params[0][2]);
					String infos = http.requestURI(FinalValues.SERVICE_TESTURL
							+ params[0][1] + ".do" + ";"
							+ "jsessionid="
							+ activity.application.getSessionId(), map);
					// The type 4 result becomes a code. A null reply gives "1" and a reply with
					// status "0" gives "2"; otherwise the code is whatever CheckUpdateDone
					// returns, which runs on this background thread.
					if (infos == null) {
						returnInfos = "1";
						break;
					}
					Log.e("更新接口", infos);
					JSONObject json = new JSONObject(infos);
					if (json.getString("status").equals("0")) {
						returnInfos = "2";
						break;
					}
					returnInfos = activity.checkUpdate.CheckUpdateDone(json);
					break;
				default:
					break;
				}
			} else {
				// The "stop" marker makes onPostExecute do nothing.
				returnInfos = "stop";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return returnInfos;
	}

	/*
	 * 实现 onPostExecute 方法，处理服务器发送反馈回来的信息
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(Result)
	 */
	@Override
	protected void onPostExecute(String result) {
		// Null covers both a failed request and any exception caught in doInBackground; a "stop"
		// result shows nothing.
		if (result == null || result.equals("stop")) {
			if (result == null) {
				activity.loadDialog.dismiss();
				errorMessage("服务器连接失败");
			}
		} else {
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
				activity.loadDialog.dismiss();
				errorMessage("服务器连接失败");
			}
		}
		super.onPostExecute(result);
	}

	/**
	 * @Description 通信异常时显示的提示框及其响应事件
	 * @param message
	 */
	private void errorMessage(String message) {
		// Reuses the activity's single dialog, and only button2 is given an action here:
		// dismissing it.
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (R.id.button2 == id) {
					activity.unbindDialog.dismissDialog();
				}
			}
		});
		activity.unbindDialog.initUI("提示", message, "确定", "取消", true);
		// Skips showing when the activity is finishing, so no dialog window is attached to a
		// closing activity.
		if (!activity.isFinishing()) {
			activity.unbindDialog.showDialog();
		}
	}

	/**
	 * @Description 客户端权限验证提交数据给服务器并得到反馈信息的处理事件
	 * @param result
	 * @throws JSONException
	 */
	protected void postResult110(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		// Status "0" and statuses "3" and "4" are failures that toast a message; "0" falls back to
		// a default text when msg is absent. Status "1" is success, and status "2" offers binding.
		// On "1" the loading dialog stays up until the user-info task finishes.
		if (json.getString("status").equals("0")) {
			activity.loadDialog.dismiss();
			if (json.has("msg")) {
				Toast.makeText(activity, json.getString("msg"),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
			}
		} else if (json.getString("status").equals("3")
				|| json.getString("status").equals("4")) {
			activity.loadDialog.dismiss();
			Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT)
					.show();
		} else if (json.getString("status").equals("1")) {
			// Chains a type 2 user-info request, reusing the session id already stored in the
			// application.
			String[] ws = new String[] { "2",
					"WebApplyClient/getUserInfo" };
			pullTask = new UserLogPullTask(activity);
			pullTask.execute(new String[][] { ws });
		} else{
			if (json.getString("status").equals("2")) {
				activity.loadDialog.dismiss();
				activity.unbindDialog
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int id = v.getId();
								// Here button2 opens UserCenter and finishes the login screen,
								// while button1 only dismisses the prompt.
								if (R.id.button2 == id) {
									Intent intent = new Intent(
											activity,
											UserCenter.class);
									activity.startActivity(intent);
									activity.finish();
								} else if (R.id.button1 == id) {
									activity.unbindDialog.dismissDialog();
								}
							}
						});
				activity.unbindDialog.initUI("提示",
						json.getString("msg")
								+ ",需要立即绑定吗?", "确定", "取消",
						false);
				if (!activity.isFinishing()) {
					activity.unbindDialog.showDialog();
				}
			} 
		}
	}

	/**
	 * @Description 用户信息请求并处理服务器反馈信息的处理事件
	 * @param result
	 * @throws JSONException
	 */
	private void postResult120(String result) throws JSONException {
		JSONObject json = new JSONObject(result);
		if (json.getString("status").equals("0")) {
			activity.loadDialog.dismiss();
			if (json.has("msg")) {
				Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(activity, "信息不存在", Toast.LENGTH_SHORT).show();
			}
		} else if (json.getString("status").equals("1")) {
			// Builds UserInfo from the whole reply, stores it and sets the login flag before
			// onBackPressed moves to the main tab screen.
			UserInfo user = new UserInfo(json);
			activity.application.setUserInfo(user);
			activity.application.setLogStatus(true);
			activity.loadDialog.dismiss();
			activity.onBackPressed();
		} else {
			// Statuses "-1" and "-2" dismiss the loading dialog and toast the server's msg.
			if (json.getString("status").equals("-1")
					|| json.getString("status").equals("-2")) {
				activity.loadDialog.dismiss();
				Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * @Description 客户端申请sessionId请求服务器并处理反馈信息的处理事件
	 * @param result
	 */
	private void postResult130(String result) {
		// A parse failure shows the error dialog instead of throwing. On status "1" the sessionId
		// is stored for every later request URL.
		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("status").equals("0")) {
				if (json.has("msg")) {
					Toast.makeText(activity, json.getString("msg"),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, "sessionId获取失败",
							Toast.LENGTH_SHORT).show();
				}
			} else if (json.getString("status").equals("1")) {
				activity.application
						.setSessionId(json.getString("sessionId"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorMessage("服务器连接失败");
		}
	}

	/**
	 * @Description 客户端版本更新请求服务器并处理反馈信息的事件
	 * @param result
	 */
	private void postResult140(String result) {
		// The codes are "0" already current, "1" connection failed, "2" version lookup failed, "3"
		// no SD card and "4" new version found. For example, a null reply from the server arrives
		// here as "1" and shows the connection-failed toast.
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
					// button1 only closes the prompt; button2 resets cancelUpdate and opens the
					// download dialog.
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
			if (!activity.isFinishing()) {
				activity.unbindDialog.showDialog();
			}
		}
	}
}
