/*
 * Runs one of five numbered server requests for the phone-binding screen off the UI thread, then
 * hands the response to a handler on the UI thread chosen by the same number. doInBackground reads
 * the request type, endpoint path and arguments from the first String array. It builds the URL
 * from FinalValues.SERVICE_TESTURL, the path and ".do", and for types 2 to 5 it also appends the
 * session id held by the activity's application. onPostExecute switches on the wType value saved
 * during the background step, so each instance serves exactly one request. Some handlers chain
 * requests by starting a new task: a type 1 success starts type 2 with the saved phone number, and
 * a type 3 success starts type 5.
 */
package com.sybenia.gjjapp.bindphone.activity;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.CommonXML;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.encode.DES;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.index.po.UserInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取绑定手机号接口后台线程
 */
public class BindPhonePullTask extends AsyncTask<String[], Integer, String> {
	private BindPhone activity = null; // 登录页面
	/**
	 * Set in doInBackground and read again in onPostExecute; it stays 0 when taskStop was already
	 * set, and in that case the result is "stop".
	 */
	private int wType = 0;// 接口类别
	/**
	 * Saved only by type 1 so that postResult110 can pass it on to the type 2 request it chains.
	 */
	private String phoneNum = ""; // 手机号码
	/**
	 * Checked once, at the start of doInBackground; if it is set before then, the task returns
	 * "stop" and onPostExecute does nothing.
	 */
	public boolean taskStop;
	/**
	 * Holds the follow-up task started by postResult110 or postResult130.
	 */
	private BindPhonePullTask pullTask;

	/**
	 * 构造函数
	 * 
	 * @param activity
	 *            登录页面
	 */
	public BindPhonePullTask(BindPhone activity) {
		this.activity = activity;
		taskStop = false;
	}

	/**
	 * 后台线程开始
	 */
	@Override
	protected String doInBackground(String[]... params) {
		String returnInfos = null;
		try {
			// 没被取消的时候才进行运行
			if (!this.taskStop) {
				// Layout of params[0]: [0] is the type number, [1] the endpoint path, and [2] and
				// [3] are request-specific, e.g. {"2", "WebApplyClient/appVerifySms", phone}; a
				// non-numeric type throws and ends as a null result.
				wType = Integer.parseInt(params[0][0]);
				HttpUtil http = new HttpUtil();
				// 参数的集合
				Map<String, String> map = new LinkedHashMap<String, String>();
				String tempDESKey = activity.application.getDESKey();
				switch (wType) {
					// Type 1 sends no parameters and no session id; it only remembers the phone
					// number for the type 2 request chained after a successful response.
					case 1:
						// 参数名
						String url = FinalValues.SERVICE_TESTURL + params[0][1]
						+ ".do";
						phoneNum = params[0][2];
						returnInfos = http.requestURI(url, map);
						break;
					case 2:
						// Type 2 always sends the phone number DES-encrypted with the
						// application's key.
						map.put("cellPhoneNumber", DES.encryptDES(
								params[0][2], tempDESKey));
						String url2 = FinalValues.SERVICE_TESTURL
						+ params[0][1] + ".do;jsessionid="
						+ activity.application.getSessionId();
						returnInfos = http.requestURI(url2, map);
						break;
					case 3:
						// Type 3 sends the phone number as given when FinalValues.desPassword is
						// true and encrypted otherwise; params[0][3] goes unchanged as
						// userCertCode.
						if (FinalValues.desPassword) {
							map.put("cellPhoneNumber", params[0][2]);
						} else {
							map.put("cellPhoneNumber", DES.encryptDES(
									params[0][2], tempDESKey));
						}
						map.put("userCertCode", params[0][3]);
						String url3 = FinalValues.SERVICE_TESTURL
						+ params[0][1] + ".do;jsessionid="
						+ activity.application.getSessionId();
						returnInfos = http.requestURI(url3, map);
						break;
					case 4:
						map.put("code", params[0][2]);
						String url4 = FinalValues.SERVICE_TESTURL
						+ params[0][1] + ".do;jsessionid="
						+ activity.application.getSessionId();
						// Type 4 parses the reply here rather than in onPostExecute and returns a
						// short code for postResult140: "1" for no reply, "2" for status "0", and
						// otherwise whatever checkUpdate.CheckUpdateDone returns.
						String result = http.requestURI(url4, map);
						if (result != null) {
							Log.e("更新接口", result);
							JSONObject obj = new JSONObject(result);
							boolean falg = true;
							if (obj.getString("status").equals("0")) {
								falg = false;
								returnInfos = "2";
							}
							if (falg) {
								returnInfos = activity.checkUpdate
										.CheckUpdateDone(obj);
							}
						} else {
							returnInfos = "1";
						}
						break;
					case 5:
						String url5 = FinalValues.SERVICE_TESTURL
						+ params[0][1] + ".do;jsessionid="
						+ activity.application.getSessionId();
						returnInfos = http.requestURI(url5, map);
						break;
				}
			} else {
				returnInfos = "stop";
			}
		} catch (Exception e) {
			// Any exception, including a bad type number or JSON failure in type 4, yields null,
			// which onPostExecute reports as a connection failure.
			returnInfos = null;
		}
		return returnInfos;
	}

	/**
	 * 后台线程结束，返回结果 *
	 */
	@Override
	protected void onPostExecute(String result) {
		// "stop" is dropped silently, while null dismisses the loading dialog and shows an error;
		// a wType outside 1 to 5 matches no case and does nothing.
		if (result != null && !result.equals("stop")) {
			try {
				// 得到服务返回的字符串
				switch (wType) {
					case 1:
						// sessionId请求的返回
						postResult110(result);
						break;
					case 2:
						// 发送短信请求的返回
						postResult120(result);
						break;
					case 3:
						// 登陆请求的返回
						postResult130(result);
						break;
					case 4:
						// 检查更新请求的返回
						postResult140(result);
						break;
					case 5:
						// 获取用户信息请求的返回
						postResult150(result);
						break;
				}
			} catch (JSONException e) {
				// JSON errors from handlers close the loading dialog, but other exceptions, such
				// as one from storing the phone in postResult130, only show the save-failure
				// message.
				e.printStackTrace();
				activity.loadDialog.dismiss();
				errorMessage("服务器连接失败");
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage("数据保存失败");
			}
		} else {
			if (result == null) {
				activity.loadDialog.dismiss();
				errorMessage("服务器连接失败");
			}
		}
		super.onPostExecute(result);
	}

	/**
	 * Rebinds unbindDialog's listener so that only button2 closes it, then shows the text unless
	 * the activity is finishing.
	 */
	private void errorMessage(String text) {
		activity.unbindDialog
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int id = v.getId();
						if (R.id.button2 == id) {
							activity.unbindDialog.dismissDialog();
						}
					}
				});
		activity.unbindDialog.initUI("提示", text, "确定", "取消", true);
		if (!activity.isFinishing()) {
			activity.unbindDialog.showDialog();
		}
	}

	// sessionId请求的返回
	private void postResult110(String result) throws JSONException {
		JSONObject obj = new JSONObject(result);
		// Status "0" reports failure; "1" stores the session id and chains type 2 with phoneNum;
		// any other status does nothing and leaves the loading dialog open.
		if (obj.getString("status").equals("0")) {
			activity.loadDialog.dismiss();
			errorMessage("sessionId获取失败");
		} else if (obj.getString("status").equals("1")) {
			activity.application.setSessionId(obj.getString("sessionId"));
			String[] params = { "2", "WebApplyClient/appVerifySms", phoneNum };
			pullTask = new BindPhonePullTask(activity);
			pullTask.execute(params);
		}

	}

	// 发送短信请求的返回
	protected void postResult120(String result) throws JSONException {
		JSONObject obj = new JSONObject(result);
		// Only shows a toast for either status and does not touch the loading dialog.
		if (obj.getString("status").equals("0")) {
			if (obj.has("msg")) {
				Toast.makeText(activity, obj.getString("msg"),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "短信发送失败", Toast.LENGTH_SHORT).show();
			}
		} else if (obj.getString("status").equals("1")) {
			Toast.makeText(activity, obj.getString("msg"), Toast.LENGTH_SHORT)
					.show();
		}
	}

	// 登陆成功后的返回
	protected void postResult130(String result) throws Exception {
		JSONObject obj = new JSONObject(result);
		if (obj.getString("status").equals("0")) {
			activity.loadDialog.dismiss();
			if (obj.has("msg")) {
				errorMessage(obj.getString("msg"));
			} else {
				Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
			}
		} else if (obj.getString("status").equals("1")) {
			// 记录手机号码
			if (FinalValues.desPassword) {
				CommonXML.setString(activity, "phone", activity.logPhone);
			} else {
				String tempDESKey = activity.application.getDESKey();
				CommonXML.setString(activity, "phone",
						DES.encryptDES(activity.logPhone, tempDESKey));
			}
			CommonXML.setBoolean(activity, "login", true);
			// 请求用户信息
			String[] params = new String[2];
			activity.loadDialog.setTextView("获取信息");
			params[0] = "5";
			params[1] = "WebApplyClient/getUserInfo";
			pullTask = new BindPhonePullTask(activity);
			pullTask.execute(params);
		}
	}

	private void postResult140(String result) {
		// Receives the code string produced by type 4, not JSON; each code maps to one toast,
		// except "4", which offers the download.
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
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int id = v.getId();
							if (R.id.button1 == id) {
								activity.unbindDialog.dismissDialog();
							} else if (R.id.button2 == id) {
								// Confirming with button2 clears cancelUpdate before opening the
								// download dialog.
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

	// 获取用户信息接口请求的返回
	private void postResult150(String result) throws JSONException {
		JSONObject obj = new JSONObject(result);
		if (obj.getString("status").equals("0")) {
			activity.loadDialog.dismiss();
			if (obj.has("msg")) {
				Toast.makeText(activity, obj.getString("msg"),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "信息不存在", Toast.LENGTH_SHORT).show();
			}
		} else if (obj.getString("status").equals("1")) {
			// On status "1" the whole JSON object builds the UserInfo, the application is marked
			// logged in, and the screen leaves through onBackPressed.
			UserInfo user = new UserInfo(obj);
			activity.application.setUserInfo(user);
			activity.application.setLogStatus(true);
			activity.loadDialog.dismiss();
			activity.onBackPressed();
		} else if (obj.getString("status").equals("-1")
				|| obj.getString("status").equals("-2")) {
			activity.loadDialog.dismiss();
			Toast.makeText(activity, obj.getString("msg"), Toast.LENGTH_SHORT)
					.show();
		}
	}
}
