/*
 * Runs one background HTTP request for the no-house check screen and puts the reply on the screen
 * on the UI thread. The first element of the String[] argument picks the mode: 1 fetches an
 * application record, 2 fetches its archive file list, 4 checks for an app update. The second
 * element is the service path, and the rest are request values. doInBackground stores the mode in
 * wType, and onPostExecute reads it to pick a handler. A successful mode 1 reply starts a mode 2
 * task, and failures show a retry dialog that starts a new task, because an AsyncTask instance can
 * be executed only once.
 */
package com.sybenia.gjjapp.nohousecheck.activity;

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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 异步请求数据获取
 */
public class NoHouseCheckPullTask extends AsyncTask<String[], Integer, String> {

	/**
	 * Holds the follow-up task started by a handler or by the retry dialog; each restart replaces
	 * it with a new instance.
	 */
	private NoHouseCheckPullTask pullTask;
	/**
	 * Public flag; if it is true when doInBackground runs, no request is made and the result
	 * "stop" makes onPostExecute do nothing.
	 */
	public boolean taskStop;
	private NoHouseCheck activity = null;
	/**
	 * Set in doInBackground, then read in onPostExecute and in the retry click handler; it stays 0
	 * until then, which matches no case.
	 */
	private int wType = 0;
	/**
	 * Receives the rows built in postResult120; the mode 4 retry passes null because that mode
	 * never adds rows.
	 */
	private NoHouseCheckAdapter baseAdapter;
	public NoHouseCheckPullTask(NoHouseCheck activity, NoHouseCheckAdapter adapt) {
		baseAdapter = adapt;
		this.activity = activity;
		taskStop = false;
	}
	@Override
	protected String doInBackground(String[]... params) {
		// Stays null for a mode other than 1, 2 or 4, or if anything throws; onPostExecute treats
		// null as a server connection failure.
		String returnInfos = null;
		try {
			if (!taskStop) {
				// Layout of params[0] is {mode, path, values...}, e.g.
				// {"2","WebApplyClient/getApplyFileArchivesList",flag,applyId}.
				wType = Integer.parseInt(params[0][0]);
				HttpUtil http = new HttpUtil();
				// LinkedHashMap keeps the form fields in insertion order, e.g. censusCode before
				// applyId in mode 2.
				Map<String, String> map = new LinkedHashMap<String, String>();
				String tempDESKey = activity.application.getDESKey();
				switch (wType) {
				case 1:
					map.put("applyId", DES.encryptDES(params[0][2],tempDESKey));
					// The URL is the base plus path plus ".do;jsessionid=" plus the session id, so
					// the session travels in the path.
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL
							+ params[0][1]
							+ ".do;jsessionid="
							+ activity.application.getSessionId(), map);
					break;
				case 2:
					// In mode 2, params[0][2] (the flag built in postResult110) is sent encrypted
					// under the name censusCode, and params[0][3] as applyId.
					map.put("censusCode", DES.encryptDES(params[0][2],tempDESKey));
					map.put("applyId", DES.encryptDES(params[0][3],tempDESKey));
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL
							+ params[0][1]
							+ ".do;jsessionid="
							+ activity.application.getSessionId(), map);
					break;
				case 4:
					// Unlike the other modes, the version-check code is sent unencrypted.
					map.put("code", params[0][2]);
					String response = http.requestURI(FinalValues.SERVICE_TESTURL
							+ params[0][1]
							+ ".do;jsessionid="
							+ activity.application.getSessionId(), map);
					// Mode 4 turns the reply into a code for postResult140: "1" when there is no
					// response, "2" when status is "0", and otherwise whatever CheckUpdateDone
					// returns.
					if(response!=null){
						Log.e("更新接口", response);
						JSONObject result = new JSONObject(response);
						if(result.getString("status").equals("0")){
							returnInfos = "2";
						}else{
							returnInfos = activity.checkUpdate.CheckUpdateDone(result);
						}
					}else{
						returnInfos = "1";//服务器连接失败
					}
					break;
			}
			}else {
				returnInfos = "stop";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnInfos;
	}

	@Override
	protected void onPostExecute(String result) {
		// "stop" is dropped silently; only null leads to the connection-failure dialog.
		if(result!=null&&!result.equals("stop")){
			try {
				switch (wType) {
				case 1:
					postResult110(result);
					break;
				case 2:
					postResult120(result);
					break;
				case 4:
					postResult140(result);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any JSON or decryption error in a handler ends here and offers a retry through
				// the same dialog.
				errorMessage("数据转换出错");
			}
		}else if(result==null){
			errorMessage("服务器连接失败");
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Reuses the activity's shared dialog. The listener is replaced before initUI, so earlier
	 * listeners are lost, and the dialog is shown only while the activity is not finishing.
	 * button2 retries and button1 just closes the dialog.
	 */
	private void errorMessage(String errorMsg){
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.button2:
					activity.unbindDialog.dismissDialog();
					// A mode 4 retry reruns the version check and breaks out early, so the record
					// list is not reloaded.
					if (wType == 4) {
						pullTask = new NoHouseCheckPullTask(activity,null);
						pullTask.execute(new String[][] { {"4","WebApplyClient/getVersion","android"} });
						break;
					}
					// Any other mode retries from mode 1. It shows the loading view and clears the
					// rows first, so the chained mode 2 does not append to old rows.
					activity.loading.setVisibility(View.VISIBLE);
					activity.adapter.removeAllItem();
					String[] postInfo = {"1","WebApplyClient/getFetchNoRentInfo",activity.applyId};
					pullTask = new NoHouseCheckPullTask(activity,baseAdapter);
					pullTask.execute(new String[][] { postInfo });
					break;
				case R.id.button1:
					activity.unbindDialog.dismissDialog();
					break;
				}
			}
		});
		activity.unbindDialog.initUI("提示", errorMsg+",需要重新查询吗?", "确定", "取消", false);
		if (!activity.isFinishing()) {
			activity.unbindDialog.showDialog();
		}
	}
	
	/**
	 * A reply carrying "status" is an error envelope. "-1" shows the message, opens BindPhone and
	 * finishes this screen. "0", or any other status with a msg, offers a retry. Otherwise only a
	 * toast is shown.
	 */
	protected void postResult110(String result) throws Exception{
		JSONObject resultInfos = new JSONObject(result);
		if(resultInfos.has("status")){
			if(resultInfos.getString("status").equals("-1")){
				Toast.makeText(activity, resultInfos.getString("msg"),
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(resultInfos.getString("status").equals("0")){
				errorMessage(resultInfos.getString("msg"));
			}else if(resultInfos.has("msg")){
				errorMessage(resultInfos.getString("msg"));
			}else{
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}else{
			// getBoolean throws if isSucc is missing, and the catch in onPostExecute then shows
			// the conversion-error dialog.
			boolean isSucc = resultInfos.getBoolean("isSucc");
			if (isSucc) {
				String applyId="";
				String censusCode="";
				String area="";
				String bank="";
				String bankAccount="";
				String bankAccountName="";
				String tel="";
				String submitDate="";
				String centerRemark="";
				String state="";
				String tempDESKey = activity.application.getDESKey();
				// Debug builds use the fields as sent; otherwise each field is decrypted with the
				// session DES key. In both branches getString throws if any of the ten keys is
				// missing.
				if(FinalValues.debugger){
					if(CommonManage.notNull(resultInfos.getString("applyId"))){
						applyId = resultInfos.getString("applyId");
					}
					if(CommonManage.notNull(resultInfos.getString("censusCode"))){
						censusCode = resultInfos.getString("censusCode");
					}
					if(CommonManage.notNull(resultInfos.getString("area"))){
						area = resultInfos.getString("area");
					}
					if(CommonManage.notNull(resultInfos.getString("bank"))){
						bank = resultInfos.getString("bank");
					}
					if(CommonManage.notNull(resultInfos.getString("bankAccount"))){
						bankAccount = resultInfos.getString("bankAccount");
					}
					if(CommonManage.notNull(resultInfos.getString("bankAccountName"))){
						bankAccountName = resultInfos.getString("bankAccountName");
					}
					if(CommonManage.notNull(resultInfos.getString("tel"))){
						tel = resultInfos.getString("tel");
					}
					if(CommonManage.notNull(resultInfos.getString("submitDate"))){
						submitDate = resultInfos.getString("submitDate");
					}
					if(CommonManage.notNull(resultInfos.getString("centerRemark"))){
						centerRemark = resultInfos.getString("centerRemark");
					}
					if(CommonManage.notNull(resultInfos.getString("state"))){
						state = resultInfos.getString("state");
					}
				}else{
					if(CommonManage.notNull(resultInfos.getString("applyId"))){
						applyId = DES.decryptDES(resultInfos.getString("applyId"),tempDESKey);
					}
					if(CommonManage.notNull(resultInfos.getString("censusCode"))){
						censusCode = DES.decryptDES(resultInfos.getString("censusCode"),tempDESKey);
					}
					if(CommonManage.notNull(resultInfos.getString("area"))){
						area = DES.decryptDES(resultInfos.getString("area"),tempDESKey);
					}
					if(CommonManage.notNull(resultInfos.getString("bank"))){
						bank = DES.decryptDES(resultInfos.getString("bank"),tempDESKey);
					}
					if(CommonManage.notNull(resultInfos.getString("bankAccount"))){
						bankAccount = DES.decryptDES(resultInfos.getString("bankAccount"),tempDESKey);
					}
					if(CommonManage.notNull(resultInfos.getString("bankAccountName"))){
						bankAccountName = DES.decryptDES(resultInfos.getString("bankAccountName"),tempDESKey);
					}
					if(CommonManage.notNull(resultInfos.getString("tel"))){
						tel = DES.decryptDES(resultInfos.getString("tel"),tempDESKey);
					}
					if(CommonManage.notNull(resultInfos.getString("submitDate"))){
						submitDate = DES.decryptDES(resultInfos.getString("submitDate"),tempDESKey);
					}
					if(CommonManage.notNull(resultInfos.getString("centerRemark"))){
						centerRemark = DES.decryptDES(resultInfos.getString("centerRemark"),tempDESKey);
					}
					if(CommonManage.notNull(resultInfos.getString("state"))){
						state = DES.decryptDES(resultInfos.getString("state"),tempDESKey);
					}
				}
				activity.applyIdc.setText(applyId);
				activity.censusCode.setText(censusCode);
				activity.area.setText(area);
				activity.bank.setText(bank);
				activity.bankAccount.setText(bankAccount);
				activity.bankAccountName.setText(bankAccountName);
				activity.tel.setText(tel);
				activity.submitDate.setText(submitDate);
				activity.centerRemark.setText(centerRemark);
				activity.state.setText(state);
				String flag="";
				// The decrypted census text is mapped to a flag: the three literal values give
				// "1", "2" and "3", and any other value leaves the flag empty.
				if("佛山市户口".equals(censusCode)){
					flag = "1";
				}else if("非佛山市户口".equals(censusCode)){
					flag = "2";
				}else if("佛山市".equals(censusCode)){
					flag = "3";
				}
				// Chains the mode 2 request with the flag and the decrypted applyId, filling
				// activity.adapter.
				String[] postInfo = {"2","WebApplyClient/getApplyFileArchivesList",flag,applyId};
				pullTask = new NoHouseCheckPullTask(activity,activity.adapter);
				pullTask.execute(new String[][] { postInfo });
			}else{
				errorMessage(resultInfos.getString("returnMsg"));
			}
		}
	}
	
	/**
	 * The status envelope is handled exactly as in postResult110.
	 */
	protected void postResult120(String result) throws Exception{
		JSONObject resultInfos = new JSONObject(result);
		if(resultInfos.has("status")){
			if(resultInfos.getString("status").equals("-1")){
				Toast.makeText(activity, resultInfos.getString("msg"),
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(resultInfos.getString("status").equals("0")){
				errorMessage(resultInfos.getString("msg"));
			}else if(resultInfos.has("msg")){
				errorMessage(resultInfos.getString("msg"));
			}else{
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}else{
			// "list" holds a JSON array as text, so it is parsed a second time with Gson.
			String list = resultInfos.getString("list");
			JsonParser parser = new JsonParser();
			JsonArray Jarray = parser.parse(list).getAsJsonArray();
			String tempDESKey = activity.application.getDESKey();
			for (int i = 0; i < Jarray.size(); i++) {
				JsonObject obj = Jarray.get(i).getAsJsonObject();
				String type = "";
				// Integer.valueOf throws on a non-numeric decrypted id, which ends the whole
				// handler. Several ids share one label, e.g. 1, 7 and 15 all give the ID-front
				// label; an id that matches no case leaves the label empty.
				int typeIdc = Integer.valueOf(DES.decryptDES(obj.get("typeId").getAsString(),tempDESKey));
				switch (typeIdc) {
				case 1:
				case 7:
				case 15:
					type = "身份证（正面）：";
					break;
				case 2:
				case 8:
				case 16:
					type = "身份证（反面）：";
					break;
				case 3:
				case 9:
				case 17:
					type = "无房证明：";
					break;
				case 4:
					type = "户口薄：";
					break;
				case 5:
				case 11:
				case 19:
					type = "单位盖章的申请表：";
					break;
				case 6:
				case 12:
				case 20:
					type = "其它：";
					break;
				case 10:
					type = "居住证：";
					break;
				case 13:
				case 14:
				case 18:
					type = "银行账户：";
					break;
				}
				String name = "";
				String address = "";
				String id = "";
				// A slot is filled only when its id decrypts to something other than the text
				// "null". Empty slots still get a row, with blank name, URL and id. The view URL
				// uses the id as received, still encrypted, plus the applyId encrypted again.
				if(CommonManage.notNull(obj.get("id").getAsString())&&!"null".equals(DES.decryptDES(obj.get("id").getAsString(),tempDESKey))){
					name = DES.decryptDES(obj.get("name").getAsString(),tempDESKey);
					id = DES.decryptDES(obj.get("id").getAsString(),tempDESKey);
					address = FinalValues.SERVICE_TESTURL
							+ "WebApplyClient/viewUploadFile.do;jsessionid="
							+ activity.application.getSessionId()
							+ "?applyId=" +DES.encryptDES(activity.applyId,tempDESKey)+ "&id=" + obj.get("id").getAsString();
				}
				String typeId = DES.decryptDES(obj.get("typeId").getAsString(),tempDESKey);
				// Row layout read by the adapter: {label, name, url, decrypted id, decrypted
				// typeId}.
				String[] content = { type, name, address, id, typeId};
				baseAdapter.addItem(content);
			}
			// Runs after all rows are added, so the list height matches its final contents before
			// the loading view is hidden.
			activity.setListViewHeightBasedOnChildren();
			activity.loading.setVisibility(View.GONE);
			activity.noHouseCheckView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Maps the codes from doInBackground to messages; "4" offers the download, and any other
	 * string does nothing.
	 */
	private void postResult140(String result){
		if("0".equals(result)){
			Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
		}else if("1".equals(result)){
			Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
		}else if("2".equals(result)){
			Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
		}else if("3".equals(result)){
			Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
		}else if("4".equals(result)){
			activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.button1:
						activity.unbindDialog.dismissDialog();
						break;
					case R.id.button2:
						// cancelUpdate is reset to false before the download dialog opens.
						activity.checkUpdate.cancelUpdate = false;
						activity.unbindDialog.dismissDialog();
						activity.checkUpdate.showDownloadDialog();
						break;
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
