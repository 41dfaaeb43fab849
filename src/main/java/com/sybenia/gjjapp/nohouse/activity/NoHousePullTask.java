/*
 * Runs one request to the application's web service on a background thread and applies the reply
 * to the NoHouse screen; the first element of the string array picks both the request and the
 * result handler. doInBackground builds a form map, DES-encrypting most values with the session
 * key, and posts it to a URL made from the service base, the path in the second element and the
 * session id. onPostExecute then dispatches on the stored type to one postResult method. Loading
 * the screen is a chain of tasks: type 1 on success starts type 10, whose handler stores the bank
 * list and starts type 3, which fills the form and, when an apply id exists, starts type 9 to fill
 * the file list. Replies carrying a status field are treated as errors, and status -1 sends the
 * user to BindPhone; replies without it are judged by their isSucc flag.
 */
package com.sybenia.gjjapp.nohouse.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.CommonManage;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.encode.DES;
import com.sybenia.common.tools.UploadUtil;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.applylist.activity.ApplyList;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The array passed to execute holds the type code as text at index 0, the service path at index 1
 * and type-specific values from index 2 on. For example, {"10","WebApplyClient/getBankList"} posts
 * an empty map to the base URL plus "WebApplyClient/getBankList.do;jsessionid=" and the session
 * id.
 */
public class NoHousePullTask extends AsyncTask<String[], Integer, String> {

	private NoHouse activity=null;
	
	private NoHouseAdapter baseAdapter;
	
	/**
	 * Request type parsed in doInBackground and read again in onPostExecute to pick the handler;
	 * it stays 0 when the task was stopped, so no handler case matches.
	 */
	private int wType=0;
	
	/**
	 * Adapter row being deleted (type 5) or uploaded (type 6), used by the matching handler to
	 * update that row; -1 means not set.
	 */
	private int upNum=-1;

	/**
	 * Set from the request for type 9; in postResult130 it is derived from the reply as 1, 2 or 3,
	 * then used as a spinner position and passed on to the type 9 task.
	 */
	private int censusCode=0;
	
	/**
	 * Read once at the start of doInBackground; when true no request is sent and the result is
	 * "stop", which onPostExecute drops without any dialog. Setting it after that check does not
	 * affect a request already under way.
	 */
	public boolean taskStop;
	
	/**
	 * Holds the next task of the load chain started from a handler; each step uses a new instance
	 * because an AsyncTask can be executed only once.
	 */
	private NoHousePullTask pullTask;
	
	/**
	 * baseAdapter is used only by postResult190; the other handlers reach the list through
	 * activity.adapter.
	 */
	public NoHousePullTask(NoHouse activity,NoHouseAdapter baseAdapter) {
		this.activity=activity;
		this.baseAdapter=baseAdapter;
		this.taskStop=false;
	}
	
	@Override
	protected String doInBackground(String[]... params) {
		// Stays null when any step throws, including a non-numeric type or index, so onPostExecute
		// shows the connection-failure dialog.
		String returnInfos = null;
		try {
			if(!taskStop){
				wType=Integer.parseInt(params[0][0]);
				HttpUtil http = new HttpUtil();
				Map<String,String> map = new LinkedHashMap<String,String>();
				// Session DES key used to encrypt request values here and to decrypt reply values
				// in the handlers.
				String tempDESKey=activity.application.getDESKey();
				switch (wType) {
					case 1:
					case 3:
						// applyId is sent only when the third element is non-empty; otherwise the
						// request carries an empty map.
						if(CommonManage.notNull(params[0][2])){
							map.put("applyId", DES.encryptDES(params[0][2], tempDESKey));
						}
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+activity.application.getSessionId(), map);
						break;
					// Turns the reply into a short code for postResult120: "1" when there is no
					// reply, "2" when the status is "0", otherwise whatever CheckUpdateDone
					// returns for the parsed reply.
					case 2://更新检查
						map.put("code", params[0][2]);
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+activity.application.getSessionId(), map);
						if(returnInfos!=null){
							Log.e("更新接口", returnInfos);
							JSONObject log=new JSONObject(returnInfos);
							if(log.getString("status").equals("0")){
								returnInfos="2";
							}else{
								returnInfos=activity.checkUpdate.CheckUpdateDone(log);
							}
						}else{
							returnInfos="1";
						}
						break;
					case 4:
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+activity.application.getSessionId(), map);
						break;
					case 5:
						// For deletion, index 2 holds the file id to encrypt and index 3 the
						// adapter row, while applyId comes from the activity.
						upNum=Integer.valueOf(params[0][3]);
						map.put("applyId", DES.encryptDES(activity.applyId, tempDESKey));
						map.put("id", DES.encryptDES(params[0][2], tempDESKey));
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+activity.application.getSessionId(), map);
						break;
					case 6:
						// For upload, index 2 is the adapter row. That row's element 2 is sent as
						// name and also handed to uploadFile as the file, element 4 goes as
						// typeId, and applyId is sent unencrypted and only when present.
						upNum=Integer.valueOf(params[0][2]);
						String fileKey = "uploadFile";
						UploadUtil uploadUtil = UploadUtil.getInstance();
						map.put("name", activity.adapter.getItem(upNum)[2]);
						map.put("typeId", activity.adapter.getItem(upNum)[4]);
						if(CommonManage.notNull(activity.applyId)){
							map.put("applyId", activity.applyId);
						}
						returnInfos = uploadUtil.uploadFile(activity.adapter.getItem(upNum)[2], fileKey, FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+activity.application.getSessionId(), map,activity);
						break;
					// Saves the form: indexes 2 to 7 hold census code, area, bank, account, phone
					// and fetchable amount, each encrypted under its own key.
					case 7:
						map.put("applyId", DES.encryptDES(activity.applyId, tempDESKey));
						map.put("censusCode", DES.encryptDES(params[0][2], tempDESKey));
						map.put("area", DES.encryptDES(params[0][3], tempDESKey));
						map.put("bank", DES.encryptDES(params[0][4], tempDESKey));
						map.put("bankAccount", DES.encryptDES(params[0][5], tempDESKey));
						map.put("tel", DES.encryptDES(params[0][6], tempDESKey));
						map.put("canFetchMoney", DES.encryptDES(params[0][7], tempDESKey));
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+activity.application.getSessionId(), map);
						break;
					case 8:
						map.put("applyId", DES.encryptDES(activity.applyId, tempDESKey));
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+activity.application.getSessionId(), map);
						break;
					case 9:
						// The census code must be numeric; Integer.valueOf throws otherwise, which
						// ends in the null result and the failure dialog.
						censusCode=Integer.valueOf(params[0][2]);
						map.put("censusCode",DES.encryptDES(params[0][2], tempDESKey));
						map.put("applyId",DES.encryptDES(params[0][3], tempDESKey));
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+activity.application.getSessionId(), map);
						break;
					case 10:
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+activity.application.getSessionId(), map);
						break;
				}
			}else{
				returnInfos="stop";
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnInfos = null;
		}
		return returnInfos;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// A null result means the request failed or threw; "stop" means the task was halted
		// through taskStop and is dropped silently.
		if(result == null || result.equals("stop")) {
			if (result == null) {
				// loadDialog is dismissed here and in the handlers for types 4 to 8; types 1, 3
				// and 10 hide the loading view instead.
				activity.loadDialog.dismiss();
				errorMessage("服务器连接失败",false);
			}
		}else{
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
				case 5:
					postResult150(result);
					break;
				case 6:
					postResult160(result);
					break;
				case 7:
					postResult170(result);
					break;
				case 8:
					postResult180(result);
					break;
				case 9:
					postResult190(result);
					break;
				case 10:
					postResult200(result);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				activity.loadDialog.dismiss();
				errorMessage("服务器连接失败",false);
			}catch (Exception e) {
				e.printStackTrace();
				activity.loadDialog.dismiss();
				errorMessage("服务器连接失败",false);
			}
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Shows the shared unbindDialog with the message; pressing button2 closes it and, when
	 * autoClose is true, also finishes the activity. The listener is replaced on each call, so the
	 * dialog set up last decides what the buttons do, and nothing is shown once the activity is
	 * finishing.
	 */
	private void errorMessage(String message, final boolean autoClose) {
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int viewId = v.getId();
				if(R.id.button2 == viewId)
				{
					activity.unbindDialog.dismissDialog();
					if(autoClose)
					{
						activity.finish();
					}
				}
			}
		});
		activity.unbindDialog.initUI("提示",
				message, "确定", "取消", true);
		if(!activity.isFinishing())
		{
			activity.unbindDialog.showDialog();
		}
	}
	
	
	/**
	 * Handles type 1: on success it only starts the type 10 bank list request, and any failure
	 * message uses autoClose so the screen closes when the dialog is dismissed.
	 */
	protected void postResult110(String result) throws JSONException {
		JSONObject log=new JSONObject(result);
		if(log.has("status")){
			activity.loading.setVisibility(View.GONE);
			// Error ladder shared by every handler: "-1" toasts msg, opens BindPhone and finishes;
			// "0", or any other status that has a msg, shows msg in the dialog; a status without
			// msg gets only a toast.
			if(log.getString("status").equals("-1")){
				Toast.makeText(activity, log.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent=new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(log.getString("status").equals("0")){
				errorMessage(log.getString("msg"), true);
			}else if(log.has("msg")){
				errorMessage(log.getString("msg"), true);
			}else{
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}else{
			if(log.getBoolean("isSucc")){
				String offlineValue[]={"10","WebApplyClient/getBankList"};
				pullTask=new NoHousePullTask(activity,activity.adapter);
				pullTask.execute(offlineValue);
			}else{
				errorMessage(log.getString("returnMsg"),true);
			}
		}
	}
	

	/**
	 * Maps the code from the type 2 branch to feedback: "0" to "3" each show a toast, "4" opens a
	 * download prompt, and any other value does nothing.
	 */
	private void postResult120(String result) {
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
					int viewId = v.getId();
					if (R.id.button1 == viewId) {
						activity.unbindDialog.dismissDialog();
					} else if (R.id.button2 == viewId) {
						// button2 resets cancelUpdate to false, then closes the prompt and opens
						// the download dialog; button1 only closes the prompt.
						activity.checkUpdate.cancelUpdate = false;
						activity.unbindDialog.dismissDialog();
						activity.checkUpdate.showDownloadDialog();
					}
				}
			});
			activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定", "取消", false);
			if(!activity.isFinishing()) {
				activity.unbindDialog.showDialog();
			}
		}
	}


	/**
	 * Handles type 3: it always sets the account name, and only when the activity has an apply id
	 * does it also fill census type, bank, account and phone, then chain type 9. With no apply id
	 * it selects spinner position 3 and reveals the form directly.
	 */
	private void postResult130(String result) throws Exception {
		JSONObject log=new JSONObject(result);
		if(log.has("status")){
			activity.loading.setVisibility(View.GONE);
			if(log.getString("status").equals("-1")){
				Toast.makeText(activity, log.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent=new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(log.getString("status").equals("0")){
				errorMessage(log.getString("msg"), true);
			}else if(log.has("msg")){
				errorMessage(log.getString("msg"), true);
			}else{
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}else{
			if(log.getBoolean("isSucc")){
				String tempDESKey=activity.application.getDESKey();
				String tempBankAccountName = "";
				if (CommonManage.notNull(log.getString("bankAccountName"))) {
					// With FinalValues.debugger set, every reply field is read as plain text;
					// otherwise each is DES-decrypted with the session key, and both branches
					// follow the same steps.
					if(FinalValues.debugger)
					{
						tempBankAccountName = log.getString("bankAccountName");
					}
					else
					{
						tempBankAccountName = DES.decryptDES(
								log.getString("bankAccountName"), tempDESKey);
					}
				}
				activity.nameChange.setText(tempBankAccountName);
				if(CommonManage.notNull(activity.applyId)){
					int type=0;
					String tempBankAccount="";
					String tempTel="";
					if(FinalValues.debugger)
					{
						//3 类型  1:市户口  2:非市户口
						if (CommonManage.notNull(log.getString("censusCode"))) {
							String  temp= log.getString("censusCode");
							// The first listed text gives 1, the second 2 and anything else 3.
							// Codes 1 and 2 are rejected with a dialog that closes the screen. If
							// the field is empty, censusCode keeps its current value, 0 for a
							// fresh task.
							if("佛山市户口".equals(temp)){
								censusCode = 1;
							}else if("非佛山市户口".equals(temp)){
								censusCode = 2;
							}else{
								censusCode = 3;
							}
						}
						if(censusCode==1||censusCode==2){
							errorMessage("该申请为旧数据，请重新提交无房申请", true);
							return;
						}
						if (CommonManage.notNull(log.getString("bank"))) {
							String  temp= log.getString("bank");
							// Bank position is the first index in activity.bankType equal to the
							// reply text; with no match or an empty field it stays 0.
							for(int i=0;i<activity.bankType.length;i++){
								if(activity.bankType[i].equals(temp)){
									type=i;
									break;
								}
							}
						}
						if (CommonManage.notNull(log.getString("bankAccount"))) {
							tempBankAccount = log.getString("bankAccount");
						}
						if (CommonManage.notNull(log.getString("tel"))) {
							tempTel = log.getString("tel");
						}
					}
					else
					{
					//3 类型  1:市户口  2:非市户口
						if (CommonManage.notNull(log.getString("censusCode"))) {
							String  temp= DES.decryptDES(log.getString("censusCode"), tempDESKey);
							if("佛山市户口".equals(temp)){
								censusCode = 1;
							}else if("非佛山市户口".equals(temp)){
								censusCode = 2;
							}else{
								censusCode = 3;
							}
						}
						if(censusCode==1||censusCode==2){
							errorMessage("该申请为旧数据，请重新提交无房申请", true);
							return;
						}
						if (CommonManage.notNull(log.getString("bank"))) {
							String  temp= DES.decryptDES(log.getString("bank"), tempDESKey);
							for(int i=0;i<activity.bankType.length;i++){
								if(activity.bankType[i].equals(temp)){
									type=i;
									break;
								}
							}
						}
						if (CommonManage.notNull(log.getString("bankAccount"))) {
							tempBankAccount = DES.decryptDES(
									log.getString("bankAccount"), tempDESKey);
						}
						if (CommonManage.notNull(log.getString("tel"))) {
							tempTel = DES.decryptDES(log.getString("tel"),
									tempDESKey);	
						}
					}
					// censusCode doubles as the spinner position: a reply matching neither listed
					// text gives 3 and selects position 3, the same default used when there is no
					// apply id.
					activity.idTypeChange.setSelection(censusCode);
					activity.bankChange.setSelection(type);
					activity.accountChange.setText(tempBankAccount);
					activity.phoneNum.setText(tempTel);
					// Chains type 9 with the census code as text, e.g. {"9", path, "3", applyId},
					// which that task parses back to an int.
					String temp[]={"9","WebApplyClient/getApplyFileArchivesList",String.valueOf(censusCode),activity.applyId};
					pullTask=new NoHousePullTask(activity,activity.adapter);
					pullTask.execute(temp);
				}else{
					activity.idTypeChange.setSelection(3);
					activity.loading.setVisibility(View.GONE);
					activity.nohouseView.setVisibility(View.VISIBLE);
				}
			}else{
				activity.loading.setVisibility(View.GONE);
				errorMessage(log.getString("returnMsg"),true);
			}
		}
	}
	
	/**
	 * Handles type 4 by showing the fetchable amount, decrypted unless in debugger mode; errors
	 * keep the screen open.
	 */
	protected void postResult140(String result) throws Exception {
		JSONObject log = new JSONObject(result);
		if(activity.loadDialog.isShowing())
		{
			activity.loadDialog.dismiss();
		}
		if (log.has("status")) {
			if (log.getString("status").equals("-1")) {
				Toast.makeText(activity, log.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (log.getString("status").equals("0")) {
				errorMessage(log.getString("msg"), false);
			}else if(log.has("msg")) {
				errorMessage(log.getString("msg"), false);
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			if (log.getBoolean("isSucc")) {
				String tempDESKey=activity.application.getDESKey();
				String tempCanFetchMoney=null;
				if(FinalValues.debugger)
				{
				 tempCanFetchMoney = log.getString("canFetchMoney");
				}
				else
				{
				 tempCanFetchMoney = DES.decryptDES(log.getString("canFetchMoney"), tempDESKey);
				}
				activity.canFetchMoney.setText(tempCanFetchMoney);
			}else{
				errorMessage(log.getString("returnMsg"), false);
			}
		}
	}
	
	/**
	 * Handles type 5: on success it clears the status of row upNum and asks the activity to remove
	 * that photo.
	 */
	protected void postResult150(String result) throws JSONException {
		JSONObject log=new JSONObject(result);
		if(activity.loadDialog.isShowing())
		{
			activity.loadDialog.dismiss();
		}
		Log.e("delPhoto", "result: "+result);
		if (log.has("status")) {
			if (log.getString("status").equals("-1")) {
				Toast.makeText(activity, log.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (log.getString("status").equals("0")) {
				errorMessage(log.getString("msg"), false);
			}else if(log.has("msg")) {
				errorMessage(log.getString("msg"), false);
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			if(log.getBoolean("isSucc")){
				activity.adapter.updateItemStatus(upNum,"");
				activity.delPhoto(upNum);
			}else{
				errorMessage(log.getString("returnMsg"),false);
			}
		}
	}
	
	/**
	 * Handles type 6: if the activity had no apply id yet, it adopts the decrypted id from the
	 * reply so later requests use it. Row upNum then gets the decrypted file id as its status, and
	 * the list is redrawn.
	 */
	protected void postResult160(String result) throws Exception {
		JSONObject log = new JSONObject(result);
		if(activity.loadDialog.isShowing())
		{
			activity.loadDialog.dismiss();
		}
		if (log.has("status")) {
			if (log.getString("status").equals("-1")) {
				Toast.makeText(activity, log.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (log.getString("status").equals("0")) {
				errorMessage(log.getString("msg"), false);
			}else if(log.has("msg")) {
				errorMessage(log.getString("msg"), false);
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			if(log.getBoolean("isSucc")){
				String tempDESKey=activity.application.getDESKey();
				if(CommonManage.isNull(activity.applyId)){
					activity.applyId=DES.decryptDES(log.getString("applyId"), tempDESKey);
				}
				Toast.makeText(activity, "上传成功", Toast.LENGTH_SHORT).show();
				activity.adapter.updateItemStatus(upNum, DES.decryptDES(log.getString("id"), tempDESKey));
				activity.adapter.notifyDataSetChanged();
			}else{
				errorMessage(log.getString("returnMsg"),false);
			}
		}
	}
	
	/**
	 * Handles type 7: a successful save reveals the send button.
	 */
	protected void postResult170(String result) throws Exception {
		JSONObject log = new JSONObject(result);
		if(activity.loadDialog.isShowing())
		{
			activity.loadDialog.dismiss();
		}
		if (log.has("status")) {
			if (log.getString("status").equals("-1")) {
				Toast.makeText(activity, log.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (log.getString("status").equals("0")) {
				errorMessage(log.getString("msg"), false);
			}else if(log.has("msg")) {
				errorMessage(log.getString("msg"), false);
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			if(log.getBoolean("isSucc")){
				activity.send.setVisibility(View.VISIBLE);
				Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT).show();
			}else{
				errorMessage(log.getString("returnMsg"),false);
			}
		}
	}
	
	/**
	 * Handles type 8: success shows a dialog whose button2 does one of two things, then finishes.
	 * If the launching intent had extras, it adds a "ref" flag and returns RESULT_OK; otherwise it
	 * starts ApplyList.
	 */
	protected void postResult180(String result) throws Exception {
		JSONObject log = new JSONObject(result);
		if(activity.loadDialog.isShowing())
		{
			activity.loadDialog.dismiss();
		}
		if (log.has("status")) {
			if (log.getString("status").equals("-1")) {
				Toast.makeText(activity, log.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (log.getString("status").equals("0")) {
				errorMessage(log.getString("msg"), false);
			}else if(log.has("msg")) {
				errorMessage(log.getString("msg"), false);
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			if(log.getBoolean("isSucc")){
				activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						int viewId = v.getId();
						if(R.id.button2 == viewId)
						{
							activity.unbindDialog.dismissDialog();
							final Intent intent = activity.getIntent();
							Bundle bundle = intent.getExtras();
							if(bundle != null) {
								bundle.putBoolean("ref", true);
								intent.putExtras(bundle);
								activity.setResult(Activity.RESULT_OK, intent);
							}else {
								Intent applyListIntent = new Intent(activity,ApplyList.class);
								activity.startActivity(applyListIntent);
							}
							activity.finish();
						}
					}
				});
				activity.unbindDialog.initUI("提示", "申报成功，请到申报记录查看办理情况", "确定", "取消", true);
				if(!activity.isFinishing())	{
					activity.unbindDialog.showDialog();
				}
			}else{
				errorMessage(log.getString("returnMsg"),false);
			}
		}
	}
		
	/**
	 * Handles type 9: replaces all adapter rows with one per entry in the reply's "list" text,
	 * parsed with Gson, then sizes the list view and shows the form. Unlike the other handlers it
	 * tests for the status field first and never touches loadDialog.
	 */
	protected void postResult190(String result) throws Exception {
		JSONObject log = new JSONObject(result);
		if (!log.has("status")) {
			baseAdapter.removeAllItem();
			String tempFile = log.getString("list");
			JsonParser parser = new JsonParser();
			JsonArray array = parser.parse(tempFile).getAsJsonArray(); 
			String tempDESKey = activity.application.getDESKey();
			for (int i=0;i<array.size();i++) {
				JsonObject obj = array.get(i).getAsJsonObject();
				String tempStatus = "";
				// The decrypted typeId picks the row label; several ids share a label (1, 7 and 15
				// give the same one), and any unlisted id leaves it empty.
				int tempDecode=Integer.valueOf(DES.decryptDES(obj.get("typeId").getAsString(), tempDESKey));
				switch (tempDecode) {
					case 1:
					case 7:
					case 15:	
					    tempStatus = "身份证（正面）：";	
						break;
					case 2:
					case 8:
					case 16:	
						tempStatus = "身份证（反面）：";
						break;
					case 3:
					case 9:
					case 17:
						tempStatus = "无房证明：";
						break;
					case 4:	
						tempStatus = "户口薄：";
						break;
					case 5:
					case 11:
					case 19:
						tempStatus = "单位盖章的申请表：";
						break;
					case 6:
					case 12:	
					case 20:
						tempStatus = "其它：";
						break;
					case 10:
						tempStatus = "居住证：";
						break;
					case 13:
					case 14:	
					case 18:
						tempStatus = "银行账户：";
						break;	
				}
				String tempPicName="";
				String tempPicLink="";
				String tempPicId="";
				// A file counts as uploaded only when its encrypted id is non-empty and does not
				// decrypt to the text "null"; otherwise name, link and id stay empty.
				if (CommonManage.notNull(obj.get("id").getAsString())&&!"null".equals(DES.decryptDES(obj.get("id").getAsString(), tempDESKey))) {
					tempPicName = DES.decryptDES(obj.get("name").getAsString(), tempDESKey);
					tempPicId=DES.decryptDES(obj.get("id").getAsString(), tempDESKey);
					// The view link carries the session id, the encrypted apply id and the file id
					// exactly as received, still encrypted.
					tempPicLink=FinalValues.SERVICE_TESTURL+
							"WebApplyClient/viewUploadFile.do;jsessionid="+
							activity.application.getSessionId()+"?applyId="+
							DES.encryptDES(activity.applyId,tempDESKey)+"&id="+
							obj.get("id").getAsString();
				}
				String tempPicTypeId=DES.decryptDES(obj.get("typeId").getAsString(), tempDESKey);
				// Row layout: 0 label, 1 file name, 2 view link, 3 file id, 4 type id; the type 6
				// upload reads elements 2 and 4 of a row.
				String temp[] =  {
						tempStatus,tempPicName, tempPicLink,
						tempPicId,tempPicTypeId};
				baseAdapter.addItems(temp);	
			}	
			activity.setListViewHeightBasedOnChildren();
			activity.send.setVisibility(View.VISIBLE);
			activity.loading.setVisibility(View.GONE);
			activity.nohouseView.setVisibility(View.VISIBLE);
		} else {
			if (log.getString("status").equals("-1")) {
				Toast.makeText(activity, log.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (log.getString("status").equals("0")) {
				errorMessage(log.getString("msg"), false);
			}else if(log.has("msg")) {
				errorMessage(log.getString("msg"), false);
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Handles type 10: on success it passes the bank list array to the activity and chains type 3
	 * with the current apply id, which may be empty. Errors close the screen when the dialog is
	 * dismissed.
	 */
	protected void postResult200(String result) throws Exception {
		JSONObject log=new JSONObject(result);
		if(log.has("status")){
			activity.loading.setVisibility(View.GONE);
			if(log.getString("status").equals("-1")){
				Toast.makeText(activity, log.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent=new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(log.getString("status").equals("0")){
				errorMessage(log.getString("msg"), true);	
			}else if(log.has("msg")){
				errorMessage(log.getString("msg"),true);
			}else{
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}else{
			if(log.getBoolean("isSucc")){
				JSONArray tempArray=log.getJSONArray("list");
				activity.setBank(tempArray);
				String temp[]={"3","WebApplyClient/getFetchNoRentInfo",activity.applyId};
				pullTask=new NoHousePullTask(activity,activity.adapter);
				pullTask.execute(temp);
			}else{
				errorMessage(log.getString("returnMsg"),true);
			}
		}
	}
	
}
