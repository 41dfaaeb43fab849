/*
 * Splash screen that decides where the app starts. It runs a chain of background requests, one
 * after another: first fetch a session id, then check the app version, then optionally log in
 * again with the saved phone number and load that user's details, and finally open
 * MainTabActivity. Each step is a getVersion_Task whose first parameter is a type code. That code
 * is stored in wType and read back in onPostExecute to pick the handler, and each handler starts
 * the next task. Every request after the first appends the session id held by the shared
 * CommonData, so the session step must succeed before the others.
 */
package com.sybenia.gjjapp.index.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonManage;
import com.sybenia.common.base.CommonXML;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.tools.CheckUpdate;
import com.sybenia.common.tools.DialogMenu;
import com.sybenia.common.tools.ExitApplication;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.common.utils.Network;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.index.po.UserInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity  {
	private CheckUpdate checkUpdate; // 系统更新
	public DialogMenu unbindDialog; // 提示框
	private TextView findTV = null;
	/**
	 * Holds only the most recently started request; each chain step replaces it, so onDestroy can
	 * cancel just the one in flight.
	 */
	public getVersion_Task task;
	private CommonData application;// 全局对象
	/**
	 * Set by doInBackground from the type code and read by onPostExecute, so the result handler
	 * matches the request that produced it: 1 session id, 2 version check, 3 login, 4 user info.
	 */
	private int wType = 0; // 访问类型
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 设置全屏显示
		CommonManage.fullScreen(this);
		// 设置主要布局
		setContentView(R.layout.welcome_layout);
		// 获取Application对象
		application = (CommonData) getApplication();
		// ExitApplication  添加页面
		ExitApplication.getInstance().addActivity(this);
		findTV = (TextView) findViewById(R.id.welcome_tv_findnew);
		task = null;
		unbindDialog = new DialogMenu(this);// 提示框
		checkUpdate = new CheckUpdate(this); // 更新
		initView();
		super.onCreate(savedInstanceState);
	}
	private void initView() {
		// 检查网络
		if(!Network.checkNetWork(WelcomeActivity.this)){
			unbindDialog.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					int viewId = v.getId();
					if (R.id.button2 == viewId) {
						Intent intent; 
						// API level 11 and up uses the public wireless-settings action; older
						// releases target the settings component by class name instead.
						if(android.os.Build.VERSION.SDK_INT>10){
							intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						}else{
							intent = new Intent();
							ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
							intent.setComponent(comp);
							intent.setAction("android.intent.action.VIEW");
					    }
						// Request code 0 is the one onActivityResult handles; coming back from
						// settings reruns initView, so the network check is repeated.
						startActivityForResult(intent, 0);
						unbindDialog.dismissDialog();
					} else if (R.id.button1 == viewId) {
						unbindDialog.dismissDialog();
						finish();
					}
				}	
			});
			unbindDialog.initUI("提示","网络连接没有打开，请问需要打开网络连接吗?","确定","取消",false);
			// Shows the dialog only while the activity is not closing, so no dialog is attached to
			// a window that is going away.
			if(!WelcomeActivity.this.isFinishing()){
				unbindDialog.showDialog();
			}else{
				unbindDialog.dismissDialog();
			}
		}else{
			// 开始异步访问网络  取得sessionId 
			String[] uriRequestSessionId = {"1","WebApplyClient/getSessionId" }; //	1 请求sessionId接口
			task = new getVersion_Task();
			task.execute(uriRequestSessionId);
		}
	}
	
	/**
	 *	自动登录
	 */
	public void LoginUser(){
		// 自动登录账号
		String[] uriAutoLogin = { "3","WebApplyClient/appLogin",  CommonXML.getString(WelcomeActivity.this, "phone","")}; // 3.自动登录	
		task = new getVersion_Task();
		task.execute(uriAutoLogin);
	}
	
	// 跳转主页面
	public void IntentMain(){
		// Several result paths can reach here; the check stops the main screen from being started
		// again once this activity is finishing.
		if(!this.isFinishing()){
			Intent intent = new Intent(this, MainTabActivity.class); // 跳转主界面
			startActivity(intent);
			finish();
		}
	}
	/*_________________________________________________ 
	|  
	|	提示框点击
	|_________________________________________________  */
	public OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Listener for the new-version dialog only: button1 declines the update and continues
			// with auto-login or the main screen, and button2 starts the download through
			// CheckUpdate.
			int viewId = v.getId();
			if (R.id.button1 == viewId) {
				unbindDialog.dismissDialog(); // 取消
				// 判断当前用户是否自动登录
				if(CommonXML.getBoolean(WelcomeActivity.this, "login", false)&&CommonManage.notNull(CommonXML.getString(WelcomeActivity.this, "phone",""))){
					// Auto-login runs only when the saved "login" flag is true and a non-empty
					// phone number is stored; otherwise the main screen opens directly.
					findTV.setText("正在自动登录...");
					LoginUser();
				}else{
					IntentMain();
				}
			} else if (R.id.button2 == viewId) { 
				unbindDialog.dismissDialog(); // 确定
				checkUpdate.showDownloadDialog();
			}
		}
	};
	/* _________________________________________________ 
	|  
	|	网络跳转处理
	|_________________________________________________  */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Only request code 0, from the settings screen, is acted on.
		switch (requestCode) {
		case 0: 
			unbindDialog.dismissDialog();
			initView();
	        break;
        default:
        	break;
	    }
	}
	/*_________________________________________________ 
	|  onDestroy
	|_________________________________________________  */
	protected void onDestroy() {
		// cancel(true) stops the running task. taskStop makes a task that has not yet reached
		// doInBackground return "stop", and onPostExecute ignores that value.
		if(task != null){
			task.cancel(true);
			task.taskStop = true; // 停止
		}
		unbindDialog.dismissDialog();
		super.onDestroy();
	};
	
	/**
	 * 远程异步访问
	 */
	class getVersion_Task extends AsyncTask<String[], Integer, String> {
		/**
		 * Checked once, at the start of doInBackground.
		 */
		public boolean taskStop = false;

		/**
		 * 在doInBackground(Params...)之前被调用
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 该方法在主线程中执行
		}
		@Override  
		protected String doInBackground(String[]... params) {
			String returnInfos = null;
			try {
				if(!taskStop){
					// params[0] is the whole String[] passed to execute. A non-numeric code throws
					// here and ends up as a null result.
					wType = Integer.parseInt(params[0][0]);
					// 提交数据
					HttpUtil http=new HttpUtil();
					Map<String,String> map =new LinkedHashMap<String,String>();
					// A type code outside 1–4 leaves returnInfos null, which onPostExecute treats
					// as a connection failure.
					switch(wType){
					case 1:
						// The session request sends an empty form and no jsessionid, because no
						// session exists yet.
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+ params[0][1]+".do", map);
						break;
					case 2:
						map.put("code", params[0][2]);  // 用户code
						// Reads the session id saved by postResult110 and appends it as a
						// ";jsessionid=" path parameter.
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+ params[0][1]+".do;jsessionid="+application.getSessionId(), map);
						if(returnInfos!=null){
							Log.e("更新接口", returnInfos);
							JSONObject jsonData = new JSONObject(returnInfos);
							// Turns the JSON reply into the single-character codes that
							// postResult120 handles: status "0" becomes "2" (version fetch
							// failed), and anything else is decided by CheckUpdateDone.
							if(jsonData.getString("status").equals("0")){
								returnInfos = "2";
							}else{
								returnInfos = checkUpdate.CheckUpdateDone(jsonData);
							}
						}else{
							// No reply becomes code "1", the connection-failed case.
							returnInfos = "1";
						}
						break;
					case 3:
						map.put("cellPhoneNumber", params[0][2]);  // 手机号
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+ params[0][1]+".do;jsessionid="+application.getSessionId(), map);
						break;
					case 4:
						// 获取用户信息
						returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL+ params[0][1]+".do;jsessionid="+application.getSessionId(), map);
						break;
					}
				}else{
					returnInfos =  "stop";
				}
			} catch (Exception e) {
				// Any failure during the request or JSON parsing becomes null, which onPostExecute
				// shows as a server-failure dialog whose confirm button closes the activity.
				returnInfos = null;
			}
			return returnInfos;
		}
		/**
		 * 任务取消时被调用
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		/**
		 * 在doInBackground结束后被调用，运行在主线程中
		 */
		@Override
		protected void onPostExecute(String result) {
			// 获得参数
			if(result != null&&!result.equals("stop")){
				// wType selects the handler. Types 1 and 2 catch their own parse errors; for types
				// 3 and 4, a parse error shows a dialog whose confirm still opens the main screen,
				// so a failed login does not block entry.
				switch(wType){
				case 1:
					postResult110(result);
					break;
				case 2:
					postResult120(result);
					break;
				case 3:
					try {
						postResult130(result);
					} catch (JSONException e) {
						e.printStackTrace();
						// Only button2 is handled; the listener takes no action for button1.
						unbindDialog.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								int viewId = v.getId();
								if (R.id.button2 == viewId) {
									unbindDialog.dismissDialog();
									IntentMain();
								}
							}
						});
						unbindDialog.initUI("提示","服务器连接失败","确定","取消",true);
						unbindDialog.showDialog();
					}
					break;
				case 4:
					try {
						postResult140(result);
					} catch (JSONException e) {
						e.printStackTrace();
						unbindDialog.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								int viewId = v.getId();
								if (R.id.button2 == viewId) {
									unbindDialog.dismissDialog();
									IntentMain();
								}
							}
						});
						unbindDialog.initUI("提示","服务器连接失败","确定","取消",true);
						unbindDialog.showDialog();
					}
					break;
				}
			}else if(result == null){
				// Null means the request failed; confirming closes the activity. A "stop" result
				// matches neither branch and is ignored.
				unbindDialog.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						int viewId = v.getId();
						if (R.id.button2 == viewId) {
							unbindDialog.dismissDialog();
							WelcomeActivity.this.finish();
						}
					}
				});
				unbindDialog.initUI("提示","服务器连接失败","确定","取消",true);
				unbindDialog.showDialog();
			}
			super.onPostExecute(result);
		}
		/**
		 * 循环调用publishProgress()时在执行操作，运行在主线程中
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			// 该方法在主线程中执行
		}
		 /*_________________________________________________ 
		|  
		|		获取sessionId
		|	  1	获取sessionId成功  0 失败
		|_________________________________________________ */
		private void postResult110(String result) {
			try {
				JSONObject jsonData = new JSONObject(result);
				// Status "0" offers only closing the screen. Status "1" continues the chain. Any
				// other status value does nothing.
				if(jsonData.getString("status").equals("0")){ // 0 任务执行失败
					unbindDialog.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							int viewId = v.getId();
							if (R.id.button2 == viewId) {
								unbindDialog.dismissDialog();
								finish();
							}
						}
					});
					unbindDialog.initUI("提示","sessionId获取失败","确定","取消",true);
					if(!WelcomeActivity.this.isFinishing()){
						unbindDialog.showDialog();
					}else{
						unbindDialog.dismissDialog();
					}
				}else if(jsonData.getString("status").equals("1")){ // 1 任务执行成功
					// Must be stored before the version task starts, because that request reads it
					// to build its URL.
					application.setSessionId(jsonData.getString("sessionId")); // sessionId 
					// 判斷是否有新版本 
					String[] uriCheckUpdate = {"2","WebApplyClient/getVersion", "android"}; //	2 当前更新版本
					task = new getVersion_Task();
					task.execute(uriCheckUpdate);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				unbindDialog.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						int viewId = v.getId();
						if (R.id.button2 == viewId) {
							unbindDialog.dismissDialog();
							finish();
						}
					}
				});
				unbindDialog.initUI("提示","服务器连接失败","确定","取消",true);
				if(!WelcomeActivity.this.isFinishing()){
					unbindDialog.showDialog();
				}else{
					unbindDialog.dismissDialog();
				}
			}
		}
		/*_________________________________________________ 
		|  
		|		检查更新
		|	  0 已经是最新版本  1 服务器连接失败  2 版本获取失败  3 找不到SD卡  4 发现新版本
		|_________________________________________________ */
		private void postResult120(String result){
			// Codes as listed above: "0" continues to login or main, "1"–"3" show an error whose
			// confirm closes the activity, and "4" offers the download.
			if("0".equals(result)){ 
				Toast.makeText(WelcomeActivity.this, "已经是最新版本", Toast.LENGTH_SHORT).show();
				// 跳转页面
				if(CommonXML.getBoolean(WelcomeActivity.this, "login", false)&&CommonManage.notNull(CommonXML.getString(WelcomeActivity.this, "phone",""))){
					// Same auto-login rule as in clickListener, applied when the app is already up
					// to date.
					findTV.setText("正在自动登录...");
					LoginUser();
				}else{
					IntentMain();
				}
			}else if("1".equals(result)){ 
				unbindDialog.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						int viewId = v.getId();
						if (R.id.button2 == viewId) {
							unbindDialog.dismissDialog();
							finish();
						}
					}
				});
				unbindDialog.initUI("提示","服务器连接失败","确定","取消",true);
				if(!WelcomeActivity.this.isFinishing()){
					unbindDialog.showDialog();
				}else{
					unbindDialog.dismissDialog();
				}
			}else if("2".equals(result)){ 
				unbindDialog.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						int viewId = v.getId();
						if (R.id.button2 == viewId) {
							unbindDialog.dismissDialog();
							finish();
						}
					}
				});
				unbindDialog.initUI("提示","版本获取失败","确定","取消",true);
				if(!WelcomeActivity.this.isFinishing()){
					unbindDialog.showDialog();
				}else{
					unbindDialog.dismissDialog();
				}
			}else if("3".equals(result)){ 
				unbindDialog.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						int viewId = v.getId();
						if (R.id.button2 == viewId) {
							unbindDialog.dismissDialog();
							finish();
						}
					}
				});
				unbindDialog.initUI("提示","找不到SD卡","确定","取消",true);
				if(!WelcomeActivity.this.isFinishing()){
					unbindDialog.showDialog();
				}else{
					unbindDialog.dismissDialog();
				}
			}else if("4".equals(result)){ 
				findTV.setText("发现新版本");
				// Uses the shared clickListener, so declining the download still continues into
				// the app.
				unbindDialog.setOnClickListener(clickListener);
				// The final false is passed to initUI where the error dialogs pass true.
				unbindDialog.initUI("提示","发现新版本是否下载","确定","取消",false);
				if(!WelcomeActivity.this.isFinishing()){
					unbindDialog.showDialog();
				}else{
					unbindDialog.dismissDialog();
				}
			}
		}
		/*_________________________________________________ 
		|  
		|		登录  status 0.参数传递错误 1.参数传递成功
		|_________________________________________________ */
		protected void postResult130(String result) throws JSONException {
			JSONObject jsonData = new JSONObject(result);
			// Status "0" shows the server's msg in a dialog if one is given, or a short toast if
			// not; either way the user still reaches the main screen, just not logged in.
			if(jsonData.getString("status").equals("0")){ // 0 任务执行失败
				// 返回提示
				if(jsonData.has("msg")){
					unbindDialog.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							int viewId = v.getId();
							if (R.id.button2 == viewId) {
								unbindDialog.dismissDialog();
								IntentMain();
							}
						}
					});
					unbindDialog.initUI("提示",jsonData.getString("msg") ,"确定","取消",true);
					if(!WelcomeActivity.this.isFinishing()){
						unbindDialog.showDialog();
					}else{
						unbindDialog.dismissDialog();
					}
				}else{
					Toast.makeText(WelcomeActivity.this, "登录失败", Toast.LENGTH_SHORT).show();	
					IntentMain();
				}
			}else if(jsonData.getString("status").equals("1")){ // 1 任务执行成功 
				// Status "1" moves on to the type 4 request, which sends no form fields and relies
				// only on the session id.
				findTV.setText("正在获取登录信息...");
				String[] uriAutoCheck = {"4","WebApplyClient/getUserInfo" }; // 4 获取登录账号信息
				task = new getVersion_Task();
				task.execute(uriAutoCheck);
			}
		}
		
		/*_________________________________________________ 
		|  
		|	获取登录账号信息	status 0.参数传递错误 1.参数传递成功
		|_________________________________________________ */
		private void postResult140(String result) throws JSONException {
			JSONObject jsonData = new JSONObject(result);
			// Status "0" shows msg or a default toast and opens the main screen. Status "1" builds
			// a UserInfo from the reply, stores it and the logged-in flag in CommonData, then
			// opens the main screen. Other status values leave the splash screen showing.
			if(jsonData.getString("status").equals("0")){ // 0 任务执行失败
				// 返回提示
				if(jsonData.has("msg")){
					Toast.makeText(WelcomeActivity.this, jsonData.getString("msg"), Toast.LENGTH_SHORT).show();	
					IntentMain();
				}else{
					Toast.makeText(WelcomeActivity.this, "信息不存在", Toast.LENGTH_SHORT).show();	
					IntentMain();
				}
			}else if(jsonData.getString("status").equals("1")){ // 1 任务执行成功
				//提交 UserInfo信息转排
				UserInfo info = new UserInfo(jsonData);
				// 存储用户信息进全局对象   
				application.setUserInfo(info);
				// 存储用户标示
				application.setLogStatus(true);
				// 完成跳转
				IntentMain();
			}
		} 
	}

}
