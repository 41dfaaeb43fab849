/*
 * Runs one server request for the Extract screen on a background thread, picked by the numeric
 * type in params[0][0], then applies the reply on the UI thread. doInBackground builds a form map,
 * mostly DES-encrypted with the application's key, and sends it to SERVICE_TESTURL plus the path
 * in params[0][1] plus ".do;jsessionid=" and the session id. onPostExecute sends the raw reply
 * text to the handler for the same type. wType and upNum are set during the background step and
 * read later by the handlers, so each instance serves one request. The handlers check replies the
 * same way: a "status" field carries a session or error message, and otherwise "isSucc" decides
 * success.
 */
package com.sybenia.gjjapp.extract.activity;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameter layout is params[0][0] for the type, params[0][1] for the service path, and
 * params[0][2] and params[0][3] for values that depend on the type.
 */
public class ExtractPullTask extends AsyncTask<String[], Integer, String> {
	
	private Extract activity = null;
	private ExtractAdapter baseAdapter;
	
	/**
	 * Read only once, at the start of doInBackground. When true, nothing is sent and "stop" is
	 * returned, which onPostExecute ignores without a message. Setting it after that check does
	 * not cancel a request already under way.
	 */
	public boolean taskStop;
	
	/**
	 * Holds the parsed request type. A type other than 1 to 6 matches no case, so the reply stays
	 * null and the user sees the connection-failure dialog.
	 */
	private int wType = 0;
	/**
	 * Adapter row index used by types 2 and 3. It stays -1 until one of them sets it.
	 */
	private int upNum = -1;
	

	public ExtractPullTask(Extract activity,  ExtractAdapter baseAdapter){
		this.activity = activity;
		this.baseAdapter = baseAdapter;
		this.taskStop = false;
	}
	
	@Override
	protected String doInBackground(String[]... params) {
		String returnInfos = null;
		
		try{
			
			if(taskStop!=true){
				// A non-numeric type throws here. The catch below turns that into a null result.
				wType = Integer.parseInt(params[0][0]);
				HttpUtil http = new HttpUtil();
				Map<String,String> map = new LinkedHashMap<String,String>();
				String tempDESKey = activity.application.getDESKey();
				
				// For example, params {"1", path, text} sends the encrypted applyId and the
				// encrypted text as "remark".
				switch(wType){
					case 1:
						map.put("applyId", DES.encryptDES(activity.applyId,tempDESKey));
						map.put("remark", DES.encryptDES(params[0][2],tempDESKey));
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL + params[0][1] + ".do;jsessionid=" + activity.application.getSessionId(), map);
						break;
					case 2:
						// Row index for an upload. The row's second element is sent both as the
						// "name" field and as uploadFile's first argument, and neither is
						// encrypted in this case.
						upNum = Integer.valueOf(params[0][2]);
						String fileKey = "uploadFile";
						UploadUtil uploadUtil = UploadUtil.getInstance();
						map.put("name", activity.adapter.getItem(upNum)[1]);
						// applyId is sent only once known. After the first upload, postResult120
						// takes it from the reply.
						if(CommonManage.notNull(activity.applyId)){
							map.put("applyId", activity.applyId);
						}
						returnInfos = uploadUtil.uploadFile(activity.adapter.getItem(upNum)[1], fileKey, FinalValues.SERVICE_TESTURL+params[0][1] + ".do;jsessionid=" + activity.application.getSessionId(), map, activity);
						break;
					case 3:
						// Delete uses params[0][3] for the row index and params[0][2] for the file
						// id.
						upNum = Integer.valueOf(params[0][3]);
						map.put("applyId", DES.encryptDES(activity.applyId,tempDESKey));
						map.put("id", DES.encryptDES(params[0][2],tempDESKey));
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL + params[0][1] + ".do;jsessionid=" + activity.application.getSessionId(), map);
						break;
					case 4://4.手机版本号检查更新修改
						map.put("code", params[0][2]);
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL + params[0][1] + ".do;jsessionid=" + activity.application.getSessionId(), map);
						// Turns the update check into a code for postResult140. A null reply gives
						// "1", status "0" gives "2", and otherwise the code comes from
						// checkUpdate.CheckUpdateDone.
						if(returnInfos != null){
							Log.e("更新接口", returnInfos);
							JSONObject o = new JSONObject(returnInfos);
							if(o.getString("status").equals("0")){
								returnInfos = "2";
							}else{
								returnInfos = activity.checkUpdate.CheckUpdateDone(o);
							}
						}else{
							returnInfos = "1";
						}
						break;
					// Types 5 and 6 send the same request and differ only in the path given and
					// the handler that runs.
					case 5:
					case 6:
						map.put("applyId", DES.encryptDES(activity.applyId,tempDESKey));
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL + params[0][1] + ".do;jsessionid=" + activity.application.getSessionId(), map);
						break;
				}
			}else{
				returnInfos = "stop";
			}
			
			
		}catch(Exception e){
			// Any failure, including JSON parsing in case 4, becomes null, which onPostExecute
			// reports as a connection failure.
			return null;
		}
		
		return returnInfos;
	}

	@Override
	protected void onPostExecute(String result) {
		// "stop" ends quietly, while null shows the error dialog.
		if(result==null || result.equals("stop")){
			if(result==null){
				errorMessage("服务器连接失败");
			}
		}else{
			try{
				switch(wType){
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
				}				
			}catch(Exception e){
				e.printStackTrace();
				errorMessage("数据转换出错");
			}
		}
		super.onPostExecute(result);
	}
	
	/** 错误信息处理 */
	private void errorMessage(String message){
		if(activity.loadDialog.isShowing()){
			activity.loadDialog.dismiss();
		}
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if(R.id.button2==id){
					activity.unbindDialog.dismissDialog();
				}
			}
		});
		activity.unbindDialog.initUI("提示", message, "确定", "取消", true);
		if(!activity.isFinishing()){
			activity.unbindDialog.showDialog();
		}
	}

	/**保存备注*/
	protected void postResult110(String result) throws JSONException {
		JSONObject o = new JSONObject(result);
		if(activity.loadDialog.isShowing()){
			activity.loadDialog.dismiss();
		}
		if(o.has("status")){
			if(o.getString("status").equals("-1")){
				Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(o.getString("status").equals("0")){	
				errorMessage(o.getString("msg"));
			}else if(o.has("msg")){
				errorMessage(o.getString("msg"));
			}else{
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}else if(o.getBoolean("isSucc")){
			Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT).show();
		}else{
			errorMessage(o.getString("returnMsg"));
		}
	}
	
	
	/**上传影像资料*/
	protected void postResult120(String result) throws Exception {
		JSONObject o = new JSONObject(result);
		if(activity.loadDialog.isShowing()){
			activity.loadDialog.dismiss();
		}
		if(o.has("status")){
			if(o.getString("status").equals("-1")){
				Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(o.getString("status").equals("0")){	
				errorMessage(o.getString("msg"));
			}else if(o.has("msg")){
				errorMessage(o.getString("msg"));
			}else{
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}else if(o.getBoolean("isSucc")){
			String tempDESKey = activity.application.getDESKey();
			// The first successful upload takes the server's applyId, once decrypted, so later
			// requests carry it.
			if(CommonManage.isNull(activity.applyId)){
				activity.applyId = DES.decryptDES(o.getString("applyId"),tempDESKey);
			}
			Toast.makeText(activity, "上传成功", Toast.LENGTH_SHORT).show();
			// Marks row upNum with the decrypted file id, then redraws the list.
			activity.adapter.updateItemStatus(upNum, DES.decryptDES(o.getString("fileId"),tempDESKey));
			activity.adapter.notifyDataSetChanged();	
			
		}else{
			errorMessage(o.getString("returnMsg"));
		}
	}

	/**删除影像资料*/
	protected void postResult130(String result) throws JSONException {
		JSONObject o = new JSONObject(result);
		if(activity.loadDialog.isShowing()){
			activity.loadDialog.dismiss();
		}
		Log.e("delPhoto", "result: " + result);
		if(o.has("status")){
			if(o.getString("status").equals("-1")){
				Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(o.getString("status").equals("0")){	
				errorMessage(o.getString("msg"));
			}else if(o.has("msg")){
				errorMessage(o.getString("msg"));
			}else{
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}else if(o.getBoolean("isSucc")){
			// Clears the row's status before the activity removes the photo at that index.
			activity.adapter.updateItemStatus(upNum, "");
			activity.delPhoto(upNum);
		}else{
			errorMessage(o.getString("returnMsg"));
		}
	}
	
	/**手机版本号检查更新修改*/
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
					int id = v.getId();
					if(R.id.button1==id){
						activity.unbindDialog.dismissDialog();
					}else if(R.id.button2==id){
						// cancelUpdate is reset before the download dialog opens, so a download
						// cancelled earlier does not block this one.
						activity.checkUpdate.cancelUpdate = false;
						activity.unbindDialog.dismissDialog();
						activity.checkUpdate.showDownloadDialog();
					}
				}
			});
			activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定", "取消", false);
			if(!activity.isFinishing()){
				activity.unbindDialog.showDialog();
			}
		}
	}
	
	/**提交申报*/
	protected void postResult150(String result) throws JSONException {
		JSONObject o = new JSONObject(result);
		if(activity.loadDialog.isShowing()){
			activity.loadDialog.dismiss();
		}
		if(o.has("status")){
			if(o.getString("status").equals("-1")){
				Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(o.getString("status").equals("0")){	
				errorMessage(o.getString("msg"));
			}else if(o.has("msg")){
				errorMessage(o.getString("msg"));
			}else{
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}else if(o.getBoolean("isSucc")){
			// On button2, a screen started with extras returns RESULT_OK with "ref" set to true. A
			// screen without extras opens ApplyList instead. Both paths finish this screen.
			activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if(R.id.button2==id){
						activity.unbindDialog.dismissDialog();
						Intent intent = activity.getIntent();
						Bundle bundle = intent.getExtras();
						if(bundle!=null){
							bundle.putBoolean("ref", true);
							intent.putExtras(bundle);
							activity.setResult(Activity.RESULT_OK, intent);
						}else{
							Intent applyListIntent = new Intent(activity,ApplyList.class);
							activity.startActivity(applyListIntent);
						}
						activity.finish();
					}
				}
			});
			activity.unbindDialog.initUI("提示", "申报成功，请到申报记录查看办理情况", "确定", "取消", true);
			if(!activity.isFinishing()){
				activity.unbindDialog.showDialog();
			}
		}else{
			errorMessage(o.getString("returnMsg"));
		}
	}
	
	/**获取提取申报数据*/
	protected void postResult160(String result) throws Exception {
		// Unlike the other handlers, this one does not dismiss loadDialog. On success it hides the
		// loading view and shows extractView.
		JSONObject o = new JSONObject(result);
		if(o.has("status")){
			if(o.getString("status").equals("-1")){
				Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			}else if(o.getString("status").equals("0")){	
				errorMessage(o.getString("msg"));
			}else if(o.has("msg")){
				errorMessage(o.getString("msg"));
			}else{
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		}else{
			if(o.getBoolean("isSucc")){
				String tempDESKey = activity.application.getDESKey();
				
				String remark = "";
				// With the debugger flag set, the remark is used as received. Otherwise it is
				// decrypted with the application key.
				if(FinalValues.debugger){
					if(CommonManage.notNull(o.getString("remark"))){
						remark = o.getString("remark");
					}
				}else{
					if(CommonManage.notNull(o.getString("remark"))){
						remark = DES.decryptDES(o.getString("remark"), tempDESKey);
					}
				}
				activity.remark.setText(remark);
				String fileList = o.getString("fileList");
				JsonParser gson = new JsonParser();
				// fileList holds a JSON array in string form. Each element needs fileName and
				// fileId, because a missing key makes get() return null and the next call throws.
				JsonArray arr = gson.parse(fileList).getAsJsonArray();
				for (int i = 0; i < arr.size(); i++) {
					JsonObject obj = arr.get(i).getAsJsonObject();
					String info = "",id = "";
					if(CommonManage.notNull(obj.get("fileName").getAsString())){
						info = obj.get("fileName").getAsString();
					}
					if(CommonManage.notNull(obj.get("fileId").getAsString())){
						id = obj.get("fileId").getAsString();
					}
					// The preview address carries the encrypted applyId and file id as query
					// parameters on the same session URL.
					String address = FinalValues.SERVICE_TESTURL+"WebApplyClient/viewUploadFile.do;jsessionid="+
							activity.application.getSessionId()+"?applyId="+DES.encryptDES(activity.applyId,tempDESKey)+"&id="+DES.encryptDES(id,tempDESKey);
					// Row layout is {name, preview address, file id}. This matches the element
					// read by getItem(...)[1] and the id that updateItemStatus sets.
					String itemData[] = new String[] { info, address, id };
					baseAdapter.addItem(itemData);
				}
				// The count is set once all rows are added, and the list height is recalculated
				// afterwards so it fits the new children.
				activity.allNum.setText(baseAdapter.getCount()+"");
				activity.setListViewHeightBasedOnChildren();
				activity.loading.setVisibility(View.GONE);
				activity.extractView.setVisibility(View.VISIBLE);
				
			}else{
				errorMessage(o.getString("returnMsg"));
			}
		}
	}

}
