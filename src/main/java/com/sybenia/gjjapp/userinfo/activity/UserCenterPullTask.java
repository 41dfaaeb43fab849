/*
 * Runs the user centre's network requests off the main thread and applies their JSON answers back
 * on it. The caller passes one String array whose first element is a type code from 1 to 6 and
 * whose second is a service path; doInBackground stores the code in wType, and onPostExecute uses
 * it to pick the matching postResult handler. Several handlers start a follow-up task themselves,
 * so unbinding (3) leads to logout (5), which leads to a new session id (6) and then to the phone
 * binding screen. All UI work goes through the owning UserCenter's shared dialogs, toasts and
 * activity starts.
 */
package com.sybenia.gjjapp.userinfo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.CommonXML;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterPullTask extends AsyncTask<String[], Integer, String> {

	/**
	 * What value the image download thread sends to the handler when the bitmap fetch ends.
	 */
	private static final int DOWNFINISH = 1;
	
	private UserCenter            activity = null;
	private Thread                WebServiceHandler;
	/**
	 * Set by UserCenter when the loading dialog is cancelled or the activity is destroyed; it is
	 * checked only before a request starts.
	 */
	public  boolean taskStop;
	
	private String                webImgUrl;
	private Bitmap                webBitmap;
	/**
	 * Type code of the request, written in doInBackground and read in onPostExecute; it stays 0
	 * when the task was stopped.
	 */
	private int                   wType = 0;
	
	public UserCenterPullTask(UserCenter activity) {
		this.activity = activity;
		this.taskStop = false;
	}
	
	@Override
	protected String doInBackground(String[]... params) {

		String returnInfos = null;
		
		try {
			if (!taskStop)
			{
				// Each request URL is SERVICE_TESTURL + path + .do;jsessionid= + session id, so
				// {"5","WebApplyClient/appLogout",sid} goes to the appLogout.do path with sid in
				// the URL; type 2 puts six form fields in elements 2 to 7 and its session id in
				// element 8.
				wType = Integer.parseInt(params[0][0]);
				HttpUtil      http       = new HttpUtil();
				Map<String,String> map   = new LinkedHashMap<String,String>();
				switch (wType) {
				case 1:
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+params[0][2], map);
					break;
				case 2:
					map.put("userCertCode", params[0][2]);
					map.put("account", params[0][3]);
					map.put("passWord", params[0][4]);
					map.put("name", params[0][5]);
					map.put("idCard", params[0][6]);
					map.put("cellPhoneNumber", params[0][7]);
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+params[0][8], map);
					break;
				case 3:
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+params[0][2], map);
					break;
				// The update check reduces its answer here: a null response becomes 1, status 0
				// becomes 2, and anything else is what CheckUpdateDone returns; postResult140
				// reacts only to the codes 0 to 4.
				case 4:
					map.put("code", params[0][2]);
					String result = http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+activity.application.getSessionId(), map);
					if(result!=null){

						Log.e("更新接口",result);

						JSONObject data = new JSONObject(result);
						if (data.getString("status").equals("0")) {
							returnInfos = "2";
						}else {
							returnInfos = activity.checkUpdate.CheckUpdateDone(data);
						}
					}else{
						returnInfos = "1";
					}
					break;
				case 5:
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+params[0][2], map);
					break;
				// Fetches a fresh session, so it sends no jsessionid and needs only the path
				// element.
				case 6:
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do", map);
					break;
				}
				
			}else returnInfos="stop"; 
		}catch (Exception e) {
			returnInfos = null;
		}
		return returnInfos;
	}
	
	
	@Override
	protected void onPostExecute(String result) {

		// stop means the task was halted before its request, so nothing is shown; null and JSON
		// errors both close the loading dialog and show the connection failure prompt.
		if (result != null && !result.equals("stop"))
		{
				try {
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
				} catch (JSONException e) {
					e.printStackTrace();
					activity.loadDialog.dismiss();
					errorMessage("服务器连接失败");
				}
		}else if(result == null){
			activity.loadDialog.dismiss();
			errorMessage("服务器连接失败");
		}
		
		super.onPostExecute(result);
	}
	
	/**
	 * Reuses the activity's shared dialog as a plain notice: its listener is replaced so the
	 * confirm button only closes it, and it is not shown while the activity is finishing.
	 */
	private void errorMessage(String message){
		
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				switch(v.getId()){
				
				case R.id.button2:
					
					activity.unbindDialog.dismissDialog();
					
					break;
				}
			}
		});
		
		activity.unbindDialog.initUI("提示", message, "确定", "取消",true);
		if(!activity.isFinishing()){
			activity.unbindDialog.showDialog();
		}
	}
	
	/**
	 * Captcha reply: status 0 toasts the server message or a default, and status 1 downloads the
	 * image at path on a separate thread. getString throws JSONException when a key is missing,
	 * which onPostExecute turns into the failure prompt.
	 */
	protected void postResult110(String result) throws JSONException {
		JSONObject data = new JSONObject(result);
		if (data.getString("status").equals("0")) {
			if(data.has("msg")){
				Toast.makeText(activity, data.getString("msg"), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(activity, "验证码获取失败", Toast.LENGTH_SHORT).show();
			}
		}else if(data.getString("status").equals("1")){
			webImgUrl = data.getString("path");
			WebServiceHandler = new Thread(new WebServiceHandler());
			WebServiceHandler.start();
		}
	}
	
	/**
	 * Binding reply: status 0 with isDefaultPassword 0 is ignored, and other status 0 replies
	 * toast; 5 to 9 show msg in a dialog; 1 opens the login screen, first warning when the
	 * password is still the default; 2 toasts and opens login; 3 only toasts.
	 */
	protected void postResult120(String result) throws JSONException {
		JSONObject data = new JSONObject(result);
		activity.loadDialog.dismiss();
		if (data.getString("status").equals("0")) {
			
			if(data.has("isDefaultPassword") && data.getString("isDefaultPassword").equals("0"))
			{
				return;
			}else{
				
				if(data.has("msg")){
					Toast.makeText(activity, data.getString("msg"), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(activity, "用户绑定失败", Toast.LENGTH_SHORT).show();
				}
			}
			
		}else if(data.getString("status").equals("5") || data.getString("status").equals("6") || data.getString("status").equals("7") 
				|| data.getString("status").equals("8") || data.getString("status").equals("9")){
			
			errorMessage(data.getString("msg"));
			
		}else if(data.getString("status").equals("1")){
			
			Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
			
			// isDefaultPassword must be present here; otherwise getString throws, and the failure
			// prompt appears after the success toast.
			if(data.getString("isDefaultPassword").equals("1")){

				activity.unbindDialog.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						switch(v.getId()){

						case R.id.button2:
							Intent intent = new Intent(activity, UserLog.class);
							activity.startActivity(intent);
							activity.finish();
							break;
						}
					}
				});

				activity.unbindDialog.initUI("提示", "您的密码为初始密码，为了您的信息安全,请到佛山住房公积金网进行密码修改，谢谢！", "确定", "取消",true);
				if(!activity.isFinishing()){
					activity.unbindDialog.showDialog();
				}
			}else{
				
				Intent intent = new Intent(activity, UserLog.class);
				activity.startActivity(intent);
				activity.finish();
			}
		}else if(data.getString("status").equals("3")){
			Toast.makeText(activity, data.getString("msg"), Toast.LENGTH_SHORT).show();
		}else if(data.getString("status").equals("2")){
			
			Toast.makeText(activity, data.getString("msg"), Toast.LENGTH_SHORT).show();
			
			Intent intent = new Intent(activity, UserLog.class);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * Unbind reply: on status 1 the loading dialog stays up with a new label while a chained
	 * logout task (type 5) replaces activity.pullTask, so cancelling the dialog stops the logout;
	 * -1 and -2 send the user to login.
	 */
	protected void postResult130(String result) throws JSONException {
		JSONObject data = new JSONObject(result);
		if (data.getString("status").equals("0")) {
			activity.loadDialog.dismiss();
			if(data.has("msg")){
				Toast.makeText(activity, data.getString("msg"), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(activity, "账号解绑失败", Toast.LENGTH_SHORT).show();
			}
		}else if(data.getString("status").equals("1")){
			Toast.makeText(activity, "解绑成功", Toast.LENGTH_SHORT).show();
			activity.loadDialog.setTextView("注销中...");
			activity.application.setLogStatus(false);
			String[] resultParams = {"5","WebApplyClient/appLogout",activity.application.getSessionId()};
			activity.pullTask = new UserCenterPullTask(activity);
  			activity.pullTask.execute(resultParams);
  			activity.unbindView.setVisibility(View.GONE);
		}else if(data.getString("status").equals("-1") || data.getString("status").equals("-2")){
			activity.loadDialog.dismiss();
			Toast.makeText(activity, data.getString("msg"), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(activity, UserLog.class);
			activity.startActivity(intent);
			activity.finish();
		}
	}
	
	/**
	 * Takes the code already produced in doInBackground rather than JSON, so it throws nothing;
	 * code 4 asks whether to download, and the confirm button clears cancelUpdate before opening
	 * the download dialog.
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

		  			switch(v.getId()){
					case R.id.button1:
						activity.unbindDialog.dismissDialog();
						break;
					case R.id.button2:
						activity.checkUpdate.cancelUpdate = false;
						activity.unbindDialog.dismissDialog();
						activity.checkUpdate.showDownloadDialog();
			  			break;
		  			
				   }
				}
			});
			
			activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定", "取消",false);
            
            if(!activity.isFinishing()){
            	activity.unbindDialog.showDialog();
            }
		}
	}
	
	/**
	 * Logout reply: status 1 clears the in-memory and stored login flags and chains a type 6 task
	 * for a new session id, keeping the loading dialog open with a new label until postResult160
	 * closes it.
	 */
	protected void postResult150(String result) throws JSONException {
		JSONObject data = new JSONObject(result);
		if (data.getString("status").equals("0")) {
			activity.loadDialog.dismiss();
			if(data.has("msg")){
				Toast.makeText(activity, data.getString("msg"), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(activity, "注销失败", Toast.LENGTH_SHORT).show();
			}
			
		}else if(data.getString("status").equals("1")){
			
			activity.application.setLogStatus(false);
			CommonXML.setBoolean(activity, "login", false);
			 activity.loadDialog.setTextView("获取中");
	         String[] resultParams = {"6","WebApplyClient/getSessionId"};
	         activity.pullTask = new UserCenterPullTask(activity);
	         activity.pullTask.execute(resultParams);
		}
	}
	
	/**
	 * Stores the new session id in the application and moves to the phone binding screen; status 0
	 * shows a notice instead.
	 */
	private void postResult160(String result) throws JSONException {

		JSONObject data = new JSONObject(result);
		activity.loadDialog.dismiss();
		if (data.getString("status").equals("0")) {
			errorMessage("sessionId获取失败");
		}else if(data.getString("status").equals("1")){
			activity.application.setSessionId(data.getString("sessionId"));
			Intent intent = new Intent(activity, BindPhone.class);
 			activity.startActivity(intent);
 			activity.finish();
	    }
	}
	
	/**
	 * Downloads the captcha bitmap into webBitmap on its own thread, which prepares a Looper
	 * before the fetch and enters Looper.loop after posting DOWNFINISH.
	 */
	class WebServiceHandler implements Runnable {
		public void run() {
			Looper.prepare();
		    webBitmap = HttpUtil.getHttpBitmap(webImgUrl);
		    
		    Message message = new Message();
	 		message.what = DOWNFINISH;
	 		handler.sendMessage(message);
	        Looper.loop();
		}
	}

	
	/**
	 * Created without a Looper argument, so it delivers on the thread that constructs the task,
	 * and every construction shown happens on the main thread. On DOWNFINISH it interrupts the
	 * download thread and drops the reference.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNFINISH:
				WebServiceHandler.interrupt();
				WebServiceHandler = null;
				break;
			}
		}
	};
}
