/*
 * Runs one server request off the UI thread and applies its result to the OutsideDetail screen.
 * The first element of the single string array picks the request: 1 loads the application list, 2
 * checks for an app update, and 3 deletes or cancels an application. Every request posts a token
 * and goes to the service URL plus the given endpoint, ".do;jsessionid=" and the session id.
 * onPostExecute routes on the stored type to postResult110, 120 or 130, which share one status
 * convention: "1" means success, "0" shows the server message, and "-1" or "-2" sends the user to
 * BindPhone and closes the screen. A null result opens a dialog that can re-run the same request.
 */
package com.sybenia.gjjapp.outsidedetail.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonManage;
import com.sybenia.common.base.CommonXML;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.encode.DES;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.outsidedetail.entity.ChildEntity;
import com.sybenia.gjjapp.outsidedetail.entity.ParentEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OutsideDetailPullTask extends AsyncTask<String[], Integer, String> {

	private OutsideDetail activity = null;
	/**
	 * Set in doInBackground and read again in onPostExecute to choose the result handler.
	 */
	private int wType = 0;
	/**
	 * The original parameters, kept so the retry dialog can resend exactly the same request.
	 */
	private String[] ws;
	/**
	 * Checked only once, at the start of doInBackground; setting it later does not interrupt a
	 * request already running.
	 */
	public boolean taskStop;

	public OutsideDetailPullTask(OutsideDetail activity) {
		this.activity = activity;
		taskStop = false;
	}

	@Override
	protected String doInBackground(String[]... params) {
		if (!taskStop) {
			try {
				// Expected layout is {type, endpoint name, value}, e.g. {"3", name, applyId}.
				ws = params[0];
				wType = Integer.parseInt(params[0][0]);
				HttpUtil request = new HttpUtil();
				String result = null;
				Map<String, String> map = new LinkedHashMap<String, String>();
				// The token comes from stored preferences under "tokenOut", with an empty default.
				map.put("token", CommonXML.getString(activity, "tokenOut", ""));
				String deskey = activity.application.getDESKey();
				// An unknown type sends nothing and returns null, which shows the connection-error
				// dialog.
				switch (wType) {
				case 1:
					// The loan id is DES-encrypted with the application's key before it is sent.
					map.put("loanId", DES.encryptDES(params[0][2], deskey));
					result = request.requestURI(
							FinalValues.SERVICE_TESTURL + params[0][1]
									+ ".do;jsessionid="
									+ activity.application.getSessionId(),
							map);
					break;
				case 2:
					map.put("code", params[0][2]);
					result = request.requestURI(
							FinalValues.SERVICE_TESTURL + params[0][1]
									+ ".do;jsessionid="
									+ activity.application.getSessionId(),
							map);
					// Unlike the other types, type 2 is parsed here on the background thread. It
					// returns "1" when there is no response, "2" when the status is "0", and
					// otherwise the code from checkUpdate, which postResult120 maps to a message.
					if (result != null) {
						Log.e("更新接口", result);
						JSONObject json = new JSONObject(result);
						if (json.getString("status").equals("0")) { // 版本获取失败
							return "2";
						} else {
							return activity.checkUpdate.CheckUpdateDone(json);
						}
					} else { // 连接服务器失败
						return "1";
					}
				case 3:
					map.put("applyId", DES.encryptDES(params[0][2], deskey));
					result = request.requestURI(
							FinalValues.SERVICE_TESTURL + params[0][1]
									+ ".do;jsessionid="
									+ activity.application.getSessionId(),
							map);
					break;
				}
				return result;
			} catch (Exception e) {
				return null;
			}
		} else {
			return "stop";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// A "stop" result ends silently, while null is the only case that shows the error.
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
			} catch (Exception e) {
				errorMessage("服务器连接失败");
			}
		} else {
			if (result == null) {
				errorMessage("服务器连接失败");
			}
		}
		super.onPostExecute(result);
	}

	/**
	 * Hides the progress dialog and loading indicator, then offers to retry the stored request.
	 */
	private void errorMessage(String warn) {
		if (activity.loadDialog.isShowing()) {
			activity.loadDialog.dismiss();
		}
		
		// INVISIBLE keeps the indicator's space while the list is not shown yet, and GONE removes
		// it once the list is visible.
		if (activity.mListView.getVisibility() != View.VISIBLE) {
			activity.loading.setVisibility(View.INVISIBLE);
		} else {
			activity.loading.setVisibility(View.GONE);
		}
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				activity.unbindDialog.dismissDialog();
				if (R.id.button2 == id) {
					activity.loadingDialog("提交中");
					// A fresh task is built because an AsyncTask instance can be executed only
					// once.
					activity.pullTask = new OutsideDetailPullTask(activity);
					activity.pullTask.execute(new String[][] { ws });
				}
			}
		});
		activity.unbindDialog.initUI("提示", warn + ",需要重新查询吗?", "确定", "取消",
				false);
		// 页面已关闭时不弹框
		if (!activity.isFinishing()) {
			activity.unbindDialog.showDialog();
		}
	}

	/**
	 * 110-申请单列表查询结果处理
	 */
	protected void postResult110(String result) throws Exception {
		if (activity.loadDialog.isShowing()) {
			activity.loadDialog.dismiss();
		}
		JSONObject json = new JSONObject(result);
		// A missing "status" key throws and ends in the error dialog through onPostExecute.
		if (json.getString("status").equals("0")) {
			activity.loading.setVisibility(View.INVISIBLE);
			if (json.has("msg")) {
				String showText = json.getString("msg");
				Toast.makeText(activity, showText, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "信息不存在", Toast.LENGTH_SHORT).show();
			}
		} else if (json.getString("status").equals("1")) {
			// Clears before loading so a reload replaces the groups rather than adding to them,
			// and notifyDataSetChanged then redraws the list.
			activity.adapter.removeAllItem();
			JSONArray array = json.getJSONArray("list");
			this.loadData(array);
			activity.adapter.notifyDataSetChanged();
			activity.loading.setVisibility(View.GONE);
			activity.mListView.setVisibility(View.VISIBLE);
		} else if (json.getString("status").equals("-1")
				|| json.getString("status").equals("-2")) {
			Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT)
					.show();
			Intent intent = new Intent(activity, BindPhone.class);
			activity.startActivity(intent);
			activity.finish();
		}
	};

	/**
	 * 加载全部记录数据
	 */
	private void loadData(JSONArray array) throws Exception {
		// Each field stays "" unless its string passes notNull, and only then is it decrypted.
		// getString throws on a missing key, which aborts the whole load.
		for (int index = 0; index < array.length(); index++) {
			JSONObject json = array.getJSONObject(index);
			ParentEntity parent = new ParentEntity();
			String baseName = "";
			String baseIdCard = "";
			String loanCalId = "";
			// The same application DES key is fetched for every parent.
			String key = ((CommonData) activity.getApplicationContext()).getDESKey();
			if (CommonManage.notNull(json.getString("baseName"))) {
				baseName = DES.decryptDES(json.getString("baseName"), key);
			}
			if (CommonManage.notNull(json.getString("baseIdCard"))) {
				baseIdCard = DES.decryptDES(json.getString("baseIdCard"),key);
			}
			if (CommonManage.notNull(json.getString("loanCalId"))) {
				loanCalId = DES.decryptDES(json.getString("loanCalId"), key);
			}
			parent.setBaseName(baseName);
			parent.setBaseIdCard(baseIdCard);
			parent.setLoanCalId(loanCalId);
			List<ChildEntity> childs = new ArrayList<ChildEntity>();
			// Each parent must carry a "dataList" array; an empty array gives a group with no
			// children.
			JSONArray child = json.getJSONArray("dataList");
			for (int i = 0; i < child.length(); i++) {
				JSONObject childJson = child.getJSONObject(i);
				ChildEntity el = new ChildEntity();
				String applyDate = "";
				String handleTypeName = "";
				String stateName = "";
				String uploadTagName = "";
				String reviewResult = "";
				String applyId = "";
				String handleType = "";
				String state = "";
				if (CommonManage.notNull(childJson.getString("applyDate"))) {
					applyDate = DES.decryptDES(childJson.getString("applyDate"), key);
				}
				if (CommonManage.notNull(childJson.getString("handleTypeName"))) {
					handleTypeName = DES.decryptDES(childJson.getString("handleTypeName"), key);
				}
				if (CommonManage.notNull(childJson.getString("stateName"))) {
					stateName = DES.decryptDES(childJson.getString("stateName"), key);
				}
				if (CommonManage.notNull(childJson.getString("uploadTagName"))) {
					uploadTagName = DES.decryptDES(childJson.getString("uploadTagName"), key);
				}
				if (CommonManage.notNull(childJson.getString("reviewResult"))) {
					reviewResult = DES.decryptDES(childJson.getString("reviewResult"), key);
				}
				if (CommonManage.notNull(childJson.getString("applyId"))) {
					applyId = DES.decryptDES(childJson.getString("applyId"), key);
				}
				if (CommonManage.notNull(childJson.getString("handleType"))) {
					handleType = DES.decryptDES(childJson.getString("handleType"), key);
				}
				if (CommonManage.notNull(childJson.getString("state"))) {
					state = DES.decryptDES(childJson.getString("state"), key);
				}
				el.setApplyId(applyId);
				el.setApplyDate(applyDate);
				el.setHandleType(handleType);
				el.setHandleTypeName(handleTypeName);
				el.setReviewResult(reviewResult);
				el.setState(state);
				el.setStateName(stateName);
				el.setUploadTagName(uploadTagName);
				childs.add(el);
			}
			parent.setChilds(childs);
			// Appends to the activity's list; the earlier removeAllItem call is what keeps reloads
			// from adding duplicates.
			activity.parents.add(parent);
		}
	}

	/**
	 * 120-版本更新信息获取
	 */
	private void postResult120(String result) {
		if (activity.loadDialog.isShowing()) {
			activity.loadDialog.dismiss();
		}
		// The codes "1" and "2" come from doInBackground; the others are whatever checkUpdate
		// returned.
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
						// Cleared before showing the download dialog so a download cancelled
						// earlier does not block this one.
						activity.checkUpdate.cancelUpdate = false;
						activity.unbindDialog.dismissDialog();
						activity.checkUpdate.showDownloadDialog();
					}
				}
			});

			activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定", "取消", false);
			// 页面已关闭时不弹框
			if (!activity.isFinishing()) {
				activity.unbindDialog.showDialog();
			}
		}
	}

	/**
	 * 130-申请单删除或取消结果处理
	 */
	protected void postResult130(String result) throws Exception {
		if (activity.loadDialog.isShowing()) {
			activity.loadDialog.dismiss();
		}
		JSONObject json = new JSONObject(result);
		if (json.getString("status").equals("0")) {
			if (json.has("msg")) {
				String showText = json.getString("msg");
				Toast.makeText(activity, showText, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "信息不存在", Toast.LENGTH_SHORT).show();
			}
		} else if (json.getString("status").equals("1")) {
			// On success the list is fetched again so the deleted or cancelled application is
			// redrawn from server data.
			activity.reloadListData();
			Toast.makeText(activity, "操作成功", Toast.LENGTH_SHORT).show();
		} else if (json.getString("status").equals("-1")
				|| json.getString("status").equals("-2")) {
			Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT)
					.show();
			Intent intent = new Intent(activity, BindPhone.class);
			activity.startActivity(intent);
			activity.finish();
		}
	}
}
