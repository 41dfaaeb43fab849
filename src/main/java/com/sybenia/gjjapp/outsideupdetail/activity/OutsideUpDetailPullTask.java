/*
 * Sends one request for the document screen on a background thread and applies the reply on the UI
 * thread. Slot 0 of the parameter array picks the kind of call (1 save, 2 file upload, 3 delete, 4
 * update check, 5 and 6 list load, 7 submit). Slot 1 is the server method name, and later slots
 * carry ids or a row position. doInBackground stores the type, row position and parameters in
 * fields that onPostExecute and errorMessage read later, so each instance serves a single run.
 * Failures open a retry dialog that starts a new task with the same parameters, and status -1
 * sends the user to BindPhone.
 */
package com.sybenia.gjjapp.outsideupdetail.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.CommonManage;
import com.sybenia.common.base.CommonXML;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.encode.DES;
import com.sybenia.common.tools.UploadUtil;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OutsideUpDetailPullTask extends AsyncTask<String[], Integer, String>{

	/**
	 * Kept so that errorMessage can repeat exactly the same request.
	 */
	private String[] taskParams;
	
	private OutsideUpDetail activity = null;
	
	private OutsideUpDetailAdapter baseAdapter = null;
	
    /**
     * Set in doInBackground and read again in onPostExecute to choose the handler. If slot 0 does
     * not parse, it stays 0, the result is null and the retry dialog appears.
     */
    private int w_type = 0;
    /**
     * Row index used by upload (type 2) and delete (type 3); it stays -1 for every other type.
     */
    private int upPosition = -1;
    
    /**
     * Checked only when doInBackground starts, so setting it later does not cancel a request that
     * is already running.
     */
    public boolean taskStop;

	public OutsideUpDetailPullTask(OutsideUpDetail activity, OutsideUpDetailAdapter baseAdapter) {
        this.activity = activity;
        this.baseAdapter = baseAdapter;
        this.taskStop = false;
    }
	
	/**
	 * Returns the raw server text, a state code for type 4, "stop" when taskStop was set, or null
	 * after any exception or an unknown type. Every URL is the service base, then the method name
	 * from slot 1, then ".do;jsessionid=" and the session id.
	 */
	@Override
	protected String doInBackground(String[]... params) {
		String result = null;
		if(!taskStop){
			try {
				this.taskParams = params[0];
				this.w_type = Integer.parseInt(params[0][0]);	
				Map<String, String> param;			
				HttpUtil httpUtil = new HttpUtil();
				param = new LinkedHashMap<String, String>();
				// Every request carries the stored token. The map keeps insertion order, so
				// parameters are sent in the order they are put.
				param.put("token", CommonXML.getString(activity, "tokenOut", ""));
				String desKey = activity.application.getDESKey();
				switch (w_type) {
					case 1:
						//1方法名 2申报编号 3测算编号
						param.put("applyId", DES.encryptDES(params[0][2], desKey));
						param.put("loanCalId", DES.encryptDES(params[0][3], desKey));
						result = httpUtil.requestURI(FinalValues.SERVICE_TESTURL + params[0][1] +  
								".do;jsessionid=" + activity.application.getSessionId(), param);
						break;
					case 2:
						//上传
						upPosition = Integer.valueOf(params[0][2]);
						// The row at the position given in slot 2 is read from the activity's
						// adapter. item[1] is both the file sent and its encrypted name, and
						// item[2] is a server id when one exists. typeId and id go unencrypted,
						// while the name, alias and type name are encrypted.
						String[] item = activity.adapter.getItem(upPosition);
						UploadUtil uploadUtil = UploadUtil.getInstance();  
						//1方法名 2资料类型position
						param.put("name", DES.encryptDES(item[1], desKey));
						String succName = item[2];//id
						param.put("uploadType", "1");
						param.put("typeId", item[8]);
						param.put("typeAlias", DES.encryptDES(item[9], desKey));
						param.put("typeName", DES.encryptDES(item[10], desKey));
						if (CommonManage.notNull(succName)) {
							param.put("id", succName);
						}
						// Once an applyId exists it is sent as stored. Before the first upload
						// reply provides one, the loan calculation id is sent instead, encrypted.
						if(CommonManage.notNull(activity.applyId)){
							param.put("applyId", activity.applyId);
						} else {
							param.put("loanCalId", DES.encryptDES(activity.loanCalId, desKey));
						}
						result = uploadUtil.uploadFile(
								item[1], 
								"uploadFile", 
								FinalValues.SERVICE_TESTURL + params[0][1] + ".do;jsessionid=" + activity.application.getSessionId(), 
								param, 
								activity);
						break;
					case 3:
						//1方法名 2资料id 3待操作position
						upPosition = Integer.valueOf(params[0][3]);
						// Slot 2 is the archive id, sent unencrypted, and slot 3 is the row to
						// update afterwards.
						param.put("applyFileArchiveId", params[0][2]);
						result = httpUtil.requestURI(FinalValues.SERVICE_TESTURL + params[0][1] + 
								".do;jsessionid=" + activity.application.getSessionId(), param);
						break;
					case 4:
						//检查更新
						param.put("code", params[0][2]);
						result = httpUtil
								.requestURI(FinalValues.SERVICE_TESTURL
										+ params[0][1] + ".do;jsessionid="
										+ activity.application.getSessionId(),
										param);
						// The reply is turned into the state code that postResult140 expects.
						// Status "0" becomes "2", no reply becomes "1", and any other status goes
						// to checkUpdate.CheckUpdateDone. A reply without a status field throws,
						// which gives null and the retry dialog.
						if (result != null) {
							Log.e("更新接口", result);
							JSONObject jo = new JSONObject(result);
							if(jo.getString("status").equals("0")){
								result = "2";
							}else{
								result = activity.checkUpdate.CheckUpdateDone(jo);
							}
						}else if(result == null){
							result = "1";
						}
						break;
					case 5:
						param.put("loanCalId", DES.encryptDES(params[0][2], desKey));
						result = httpUtil.requestURI(FinalValues.SERVICE_TESTURL + params[0][1] + 
								".do;jsessionid=" + activity.application.getSessionId(), param);						
						break;
					// Types 6 and 7 send the same encrypted applyId; only onPostExecute tells them
					// apart, sending 6 to the list loader and 7 to the submit handler.
					case 6:
					case 7:
						//方法名 申报编号
						param.put("applyId", DES.encryptDES(params[0][2], desKey));
						result = httpUtil.requestURI(FinalValues.SERVICE_TESTURL + params[0][1] + 
								".do;jsessionid=" + activity.application.getSessionId(), param);						
						break;
					default:
						break;
				}
			} catch (Exception e) {
				// Any failure ends as null, including a non-numeric row index or an encryption
				// error, and leads to the connection-failed retry dialog.
				e.printStackTrace();
				result = null;
			}
		}else{
			result = "stop";
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// A "stop" result does nothing, null shows the connection-failed retry dialog, and any
		// other result goes to the handler for w_type. A handler that throws, for example because
		// org.json getString finds no such key, shows the data-conversion retry dialog instead.
		if (result != null && !result.equals("stop")) {
			try {
				switch (w_type) {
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
					// Types 5 and 6 share the list loader; they differ only in which id the
					// request sent.
					case 5:
						postResult160(result);
						break;
					case 6:
						postResult160(result);
						break;
					case 7:
						postResult150(result);
						break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage("数据转换出错");
			}
		} else if (result == null) {
			errorMessage("服务器连接失败");
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Closes progress, then offers a retry. The loading view becomes INVISIBLE while the detail
	 * view is still hidden and GONE once the detail view is visible. Any button closes the dialog.
	 * Button2 starts a new task instance with the saved parameters, because an AsyncTask can run
	 * only once, and skips the loading dialog for update checks.
	 */
	private void errorMessage(String msg) {
		if(activity.loadDialog.isShowing()){
			activity.loadDialog.dismiss();
		}
		//加载中禁用 加载成功为8
		if(activity.outsideUpDetailView.getVisibility() != View.VISIBLE){
			activity.loading.setVisibility(View.INVISIBLE);
		}else{
			activity.loading.setVisibility(View.GONE);
		}
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				int id = arg0.getId();
				activity.unbindDialog.dismissDialog();
				if (R.id.button2 == id) {
					if (w_type != 4) {
						activity.loadingDialog("提交中");
					}
					activity.pullTask = new OutsideUpDetailPullTask(activity, activity.adapter);
					activity.pullTask.execute(taskParams);
				}
			}
		});
		activity.unbindDialog.initUI("提示", msg + "，需要重新提交吗？", "确定", "取消",false);
		if(!activity.isFinishing()){
			activity.unbindDialog.showDialog();
		}
	}
	
	//发送
	protected void postResult110(String result) throws JSONException {
		// Save reply. -1 opens BindPhone and closes this screen, 0 or an unknown status with a msg
		// offers a retry, and 1 shows the send button. A reply with no status field uses
		// returnMsg, and if that key is also missing the data-conversion dialog appears.
		JSONObject jo = new JSONObject(result);
		if(activity.loadDialog.isShowing()){
			activity.loadDialog.dismiss();
		}
		if(jo.has("status")){
			if (jo.getString("status").equals("-1")) {
				Toast.makeText(activity, jo.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if(jo.getString("status").equals("0")){
				errorMessage(jo.getString("msg"));
			} else if(jo.getString("status").equals("1")){
				activity.sendButton.setVisibility(View.VISIBLE);
				Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT).show();
			} else if(jo.has("msg")){
				errorMessage(jo.getString("msg"));
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else{
			errorMessage(jo.getString("returnMsg"));
		}
	}
	
	//上传
	protected void postResult120(String result) throws Exception {
		// Upload reply. Any status field counts as failure, since no status value is treated as
		// success here. Success comes only from isSucc being true when there is no status field.
		JSONObject jo = new JSONObject(result);
		if(activity.loadDialog.isShowing()){
			activity.loadDialog.dismiss();
		}
		if(jo.has("status")){
			if (jo.getString("status").equals("-1")) {
				Toast.makeText(activity, jo.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if(jo.getString("status").equals("0")){
				errorMessage(jo.getString("msg"));
			} else if(jo.has("msg")){
				errorMessage(jo.getString("msg"));
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else{
			// The first successful upload can create the application: its applyId is decrypted and
			// kept, so later uploads send applyId instead of loanCalId. The row then receives the
			// decrypted id and file id and is redrawn green.
			if (jo.getBoolean("isSucc")) {
				String desKey = activity.application.getDESKey();
				if(CommonManage.isNull(activity.applyId)){
					activity.applyId =  DES.decryptDES(jo.getString("applyId"),desKey);
				}
				Toast.makeText(activity, "上传成功", Toast.LENGTH_SHORT).show();
				activity.adapter.updateItemStatus(
						upPosition, 
						DES.decryptDES(jo.getString("id"),desKey), 
						DES.decryptDES(jo.getString("fileId"),desKey));
				activity.adapter.notifyDataSetChanged();
			} else {
				errorMessage(jo.getString("returnMsg"));
			}
		}
	}
	
	//删除图像
	protected void postResult130(String result) throws JSONException {
		// Delete reply. On status 1 the row's id and file id are cleared and slot 7 is reset
		// before the row position is handed to activity.delPhoto.
		JSONObject jo = new JSONObject(result);
		if(activity.loadDialog.isShowing()){
			activity.loadDialog.dismiss();
		}
		Log.e("delPhoto", "result: " + result);
		if(jo.has("status")){
			if (jo.getString("status").equals("-1")) {
				Toast.makeText(activity, jo.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if(jo.getString("status").equals("0")){
				errorMessage(jo.getString("msg"));
			} else if(jo.getString("status").equals("1")){
				activity.adapter.updateItemStatus(
						upPosition, 
						"", 
						"");
				activity.delPhoto(upPosition);
			} else if(jo.has("msg")){
				errorMessage(jo.getString("msg"));
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else{
			errorMessage(jo.getString("returnMsg"));
		}
	}
	
	/**
	 * Turns the state code from doInBackground into a message; any code outside "0" to "4" is
	 * ignored. For "4", confirming clears cancelUpdate before opening the download dialog.
	 */
	private void postResult140(String state) {
		// 0:当前软件为最新版本 1：连接服务器失败 2：版本获取失败 3：外部存储不可用 4：发现新版本
		if ("0".equals(state)) {
			Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
		} else if ("1".equals(state)) {
			Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
		} else if ("2".equals(state)) {
			Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
		} else if ("3".equals(state)) {
			Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
		} else if ("4".equals(state)) {
			activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					int id = arg0.getId();
					if (R.id.button1 == id) {
						activity.unbindDialog.dismissDialog();
					} else if (R.id.button2 == id) {
						activity.checkUpdate.cancelUpdate = false;
						activity.unbindDialog.dismissDialog();
						activity.checkUpdate.showDownloadDialog();
					}
				}
			});
			activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定", "取消",false);
			if(!activity.isFinishing()){
				activity.unbindDialog.showDialog();
			}
		}
	}
	
	//发送申报
	protected void postResult150(String result) throws JSONException {
		// Submit reply. On status 1 a dialog reports success; only button2 is handled there,
		// setting isChange and leaving through onBackPressed.
		JSONObject jo = new JSONObject(result);
		if(activity.loadDialog.isShowing()){
			activity.loadDialog.dismiss();
		}
		if(jo.has("status")) {
			if (jo.getString("status").equals("-1")) {
				Toast.makeText(activity, jo.getString("msg"),Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity, BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if(jo.getString("status").equals("0")){
				errorMessage(jo.getString("msg"));
			} else if(jo.getString("status").equals("1")){
				activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						int id = arg0.getId();
						if (R.id.button2 == id) {
							activity.isChange = true;
							activity.onBackPressed();
						}
					}
				});
				activity.unbindDialog.initUI("提示", "申报成功，请到外市缴存申报记录查看办理情况", "确定", "取消", true);
				if(!activity.isFinishing()){
					activity.unbindDialog.showDialog();
				}
			} else if(jo.has("msg")){
				errorMessage(jo.getString("msg"));
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else{
			errorMessage(jo.getString("returnMsg"));
		}
	}
	
	protected void postResult160(String result) throws Exception {
		// List loader for types 5 and 6. applyState is decrypted and stored on the activity, where
		// the adapter reads it to choose row buttons; an empty value or "0" keeps the screen
		// editable. Any status other than 0, 1, -1 or -2 only closes progress.
		JSONObject jo = new JSONObject(result);
		if(activity.loadDialog.isShowing()) {
			activity.loadDialog.dismiss();
		}
		// 加载中禁用 加载成功为8
		if(activity.outsideUpDetailView.getVisibility() != View.VISIBLE) {
			activity.loading.setVisibility(View.INVISIBLE);			
		} else{
			activity.loading.setVisibility(View.GONE);
		}
		if (jo.getString("status").equals("0")) {
			if(jo.has("msg")) {
				Toast.makeText(activity, jo.getString("msg"), Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(activity, "信息不存在", Toast.LENGTH_SHORT).show();
			}
		} else if (jo.getString("status").equals("1")) {
			String desKey = activity.application.getDESKey();
			String str = jo.getString("list");
			JsonParser parser = new JsonParser();
			String state = "";
			String empRenderId = "";
			String empRenderSaveTag = "";
			if(CommonManage.notNull(jo.getString("applyState"))){
				state = DES.decryptDES(jo.getString("applyState"), desKey);
			}
			activity.applyState = state;
			if(CommonManage.notNull(jo.getString("applyOutsideRenderId"))){
				empRenderId = DES.decryptDES(jo.getString("applyOutsideRenderId"), desKey);
			}
			if(CommonManage.notNull(jo.getString("applyOutsideRenderSaveTag"))){
				empRenderSaveTag = DES.decryptDES(jo.getString("applyOutsideRenderSaveTag"), desKey);
			}
			
			if(CommonManage.isNull(state) || "0".equals(state)){
				activity.sendButton.setVisibility(View.VISIBLE);
				activity.outsideUpDetailAddButton.setVisibility(View.VISIBLE);
				if (!CommonManage.isNull(empRenderId)
						&& !CommonManage.isNull(empRenderSaveTag)
						&& "1".equals(empRenderSaveTag)) {
					activity.sendButton.setVisibility(View.VISIBLE);
				}
			} else{
				//申报不可编辑
				activity.sendButton.setVisibility(View.GONE);
				activity.outsideUpDetailAddButton.setVisibility(View.GONE);
			}
			// Each list entry becomes an 11-slot row appended to the adapter, and rows already
			// there are kept. A missing field makes Gson's get return null and getAsString throw,
			// so the whole load falls to the data-conversion dialog.
			JsonArray array = parser.parse(str).getAsJsonArray();

			for (int i = 0; i < array.size(); i++) {
				JsonObject fileJson = array.get(i).getAsJsonObject();
				String name = "";
				String succName = "";
				String applyFileArchiveId = "";
				String isForce = "";
				String eixstsFileTag = "";
				String uploadTag = "";
				String typeId = "";
				String typeAlias = "";
				String typeName = "";
				if(CommonManage.notNull(fileJson.get("fileName").getAsString())){
					name = DES.decryptDES(fileJson.get("fileName").getAsString(), desKey);
				}
				if(CommonManage.notNull(fileJson.get("isNecessary").getAsString())){
					isForce = DES.decryptDES(fileJson.get("isNecessary").getAsString(), desKey);
				}
				if(CommonManage.notNull(fileJson.get("eixstsFileTag").getAsString())){
					eixstsFileTag = DES.decryptDES(fileJson.get("eixstsFileTag").getAsString(), desKey);
				}
				if(CommonManage.notNull(fileJson.get("uploadTag").getAsString())){
					uploadTag = DES.decryptDES(fileJson.get("uploadTag").getAsString(), desKey);
				}
				if(CommonManage.notNull(fileJson.get("typeId").getAsString())){
					typeId = DES.decryptDES(fileJson.get("typeId").getAsString(), desKey);
				}
				if(CommonManage.notNull(fileJson.get("typeAlias").getAsString())){
					typeAlias = DES.decryptDES(fileJson.get("typeAlias").getAsString(), desKey);
				}
				if(CommonManage.notNull(fileJson.get("typeName").getAsString())){
					typeName = DES.decryptDES(fileJson.get("typeName").getAsString(), desKey);
				}
				if(CommonManage.notNull(fileJson.get("applyFileId").getAsString())){
					applyFileArchiveId = DES.decryptDES(fileJson.get("applyFileId").getAsString(), desKey);
				}
				if(CommonManage.notNull(fileJson.get("id").getAsString())){
					succName = DES.decryptDES(fileJson.get("id").getAsString(), desKey);
				}
				String[] itemData = new String[11];
				// Entries with a server id get a view URL in slot 1 built from the encrypted
				// applyId and archive id. Entries without one get an empty slot 1. Slot 1 is also
				// the value type 2 sends as the file.
				if(CommonManage.isNull(succName)){
					itemData[1] = "";
				}else{
					itemData[1] = FinalValues.SERVICE_TESTURL
							+ "WebApplyClient/viewUploadFile.do;jsessionid="
							+ activity.application.getSessionId()
							+ "?uploadType=1&applyId="
							+ DES.encryptDES(activity.applyId, desKey)
							+ "&id=" + DES.encryptDES(applyFileArchiveId, desKey);
				}
				itemData[0] = name;
				itemData[2] = succName;
				itemData[3] = isForce;
				itemData[4] = eixstsFileTag;
				itemData[5] = uploadTag;
				itemData[6] = applyFileArchiveId;
				// Slot 7 starts at "0", so a loaded row that already has an id shows green and
				// offers no upload button.
				itemData[7] = "0";
				itemData[8] = typeId;
				itemData[9] = typeAlias;
				itemData[10] = typeName;
				baseAdapter.addItem(itemData);
			}

			// The list height is recomputed only after all rows are added; then the content
			// replaces the loading view.
			activity.setListViewHeightBasedOnChildren();
			activity.loading.setVisibility(View.GONE);
			activity.outsideUpDetailView.setVisibility(View.VISIBLE);
		} else if (jo.getString("status").equals("-1")
				|| jo.getString("status").equals("-2")) {
			// Both -1 and -2 show the server message and send the user to BindPhone.
			Toast.makeText(activity, jo.getString("msg"), Toast.LENGTH_SHORT)
					.show();
			Intent intent = new Intent(activity, BindPhone.class);
			activity.startActivity(intent);
			activity.finish();
		}
	}
}
