/*
 * Phone-number login screen. The user enters a number, requests an SMS code, types the code or has
 * it auto-filled from incoming SMS, and logs in; each request goes through a BindPhonePullTask.
 * onCreate wires the menus, dialogs, a 60-second resend countdown and an SMS content observer,
 * resets the login status, and restores a saved encrypted number, shown masked. logPhone holds the
 * real number while the field may show the masked copy, and the click handlers decide which one to
 * use. onDestroy cancels the current task and the timer and unregisters the observer.
 */
package com.sybenia.gjjapp.bindphone.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonManage;
import com.sybenia.common.base.CommonXML;
import com.sybenia.common.encode.DES;
import com.sybenia.common.tools.CheckUpdate;
import com.sybenia.common.tools.DataCleanManager;
import com.sybenia.common.tools.DialogMenu;
import com.sybenia.common.tools.ExitApplication;
import com.sybenia.common.tools.LoadingDialog;
import com.sybenia.common.tools.OptionsMenuDialog;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.index.activity.MainTabActivity;
import com.sybenia.gjjapp.menus.activity.CreateMenus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 功能：手机登录
 * 手机号存储加密处理
 */
public class BindPhone extends Activity {
	/**
	 * 全局属性
	 */
	public CommonData application;
	/**
	 * 异步处理
	 */
	private BindPhonePullTask pullTask;

	/** 底部菜单布局 */
	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;
	private RelativeLayout backButton = null;
	/**
	 * 底部菜单类
	 */
	public CreateMenus check_Menus;
	/** 设置菜单弹出框click */
	private OptionsMenuDialog menuDialog;
	/**
	 * 登录按钮
	 */
	private Button bindButton;
	/** 获取验证码 */
	private TextView bindGetCodeText;
	/**
	 * 手机号码
	 */
	private EditText bindPhone;
	/** 清空手机号 */
	private Button bindPhoneClear;
	/**
	 * 验证码输入
	 */
	private EditText bindCode;
	/**
	 * 验证码变量缓存
	 */
	private String tempCode;
	/**
	 * 对话框
	 */
	public DialogMenu unbindDialog;
	/**
	 * 进度条
	 */
	public LoadingDialog loadDialog;
	/**
	 * 更新类引用
	 */
	public CheckUpdate checkUpdate;
	/**
	 * 验证码倒计时
	 */
	private TimeCount time;
	
	/**
	 * 短信读取
	 */
	private SmsObserver smsObserver;
	/**
	 * Watched by smsObserver and queried by getSmsFromPhone.
	 */
	private Uri SMS_INBOX = Uri.parse("content://sms/");
	
	/**用户手机号存储缓存**/
	public String logPhone;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		/** 全屏模式 */
		CommonManage.fullScreen(this);
		setContentView(R.layout.bindphone_layout);

		/** 引用全局类 */
		application = (CommonData) getApplication();
		ExitApplication.getInstance().addActivity(this);

		/** 控件初始化 */
		initPopupWindow();
		// Starts empty, so the number counts as missing until a saved one is restored below or the
		// user types one.
		logPhone = "";
		
		/**短信监听*/
		smsObserver = new SmsObserver(this, smsHandler);
		getContentResolver().registerContentObserver(SMS_INBOX, true, smsObserver);
		
		/**底部菜单控件初始化*/
		check_Menus = new CreateMenus(this);
		menuView1 = (RelativeLayout) findViewById(R.id.menu_button1);
		menuView2 = (RelativeLayout) findViewById(R.id.menu_button2);
		menuView3 = (RelativeLayout) findViewById(R.id.menu_button3);
		menuView4 = (RelativeLayout) findViewById(R.id.menu_button4);
		
		menuView1.setOnClickListener(check_Menus.itemsOnClick);
		menuView2.setOnClickListener(check_Menus.itemsOnClick);
		menuView3.setOnClickListener(check_Menus.itemsOnClick);
		menuView4.setOnClickListener(check_Menus.itemsOnClick);

		/** 头部 */
		backButton = (RelativeLayout) findViewById(R.id.userinfo_back);
		backButton.setOnClickListener(clickListener);
		((TextView) findViewById(R.id.titlename)).setText("手机登录");
		
		/** 对话框初始化 */
		unbindDialog = new DialogMenu(this);
		loadDialog = new LoadingDialog(this);
		checkUpdate = new CheckUpdate(this);
		
		/** 验证码倒计时 */
		time = new TimeCount(60000, 1000);
		
		/** 异步处理任务初始化 */
		pullTask = null;
		/** 当页面初始化重置登入状态 */
		application.setLogStatus(false);

		/** 界面视图初始化 */
		/** 登录 */
		bindButton = (Button) findViewById(R.id.bindbutton);
		bindButton.setOnClickListener(clickListener);
		
		/**获取验证码*/
		bindGetCodeText = (TextView) findViewById(R.id.bindgetcode);
		bindGetCodeText.setOnClickListener(clickListener);
		
		/** 获取手机号码 */
		bindPhone = (EditText) findViewById(R.id.userphone);
		bindPhoneClear = (Button) findViewById(R.id.userphone_clear);
		bindPhoneClear.setOnClickListener(clickListener);
		bindPhone.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// toString never returns null, so only emptiness decides whether the clear button
				// shows.
				if(bindPhone.getText().toString() != null && 
						! bindPhone.getText().toString().equals("")){
					bindPhoneClear.setVisibility(View.VISIBLE);
				} else {
					bindPhoneClear.setVisibility(View.GONE);
				}
			}
			
		});
		
		/**获取验证码*/
		bindCode = (EditText)findViewById(R.id.usercode);
		
		// 当用户异常退出时,用户数据会自动填充
		if(!CommonXML.getBoolean(this, "login", false) 
				&& CommonManage.notNull(CommonXML.getString(this, "phone", ""))){
			// Runs only when the stored "login" flag is false and an encrypted "phone" value
			// exists. The value is decrypted with the application's DES key.
			try {
				logPhone = DES.decryptDES(CommonXML.getString(this, "phone", ""), application.getDESKey());
				if(CommonManage.notNull(logPhone)){
					// Keeps the first three and last four characters, so 12345678901 shows as
					// 123****8901. A value shorter than three characters throws and is caught
					// below, with logPhone already set but the field left blank.
					String tempTopNum = logPhone.substring(0, 3);
					String tempBottomNum = logPhone.substring(logPhone.length() - 4, logPhone.length());
					bindPhone.setText(tempTopNum + "****" + tempBottomNum);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 进度条初始化
	 */
	private void loadingDialog(String text) {

		// Cancelling this dialog cancels the current pullTask and sets its taskStop flag.
		loadDialog.setTextView(text);
		loadDialog.setCancelable(true);
		loadDialog.show();
		loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				if (pullTask != null) {
					pullTask.cancel(true);
					pullTask.taskStop = true;
				}
			}

		});
	}

	/**
	 * 注释：当该Activity销毁时将会触发该方法
	 */
	@Override
	protected void onDestroy() {
		if (pullTask != null) {
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		time.cancel();
		// 当页面销毁时，注销短信监听观察者
		if(smsObserver != null){
			getContentResolver().unregisterContentObserver(smsObserver);
		}
		// menuDialog is created in onCreate through initPopupWindow, so it exists here.
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}

	/**
	 * 初始化点击设置BUTTON所创建的POPWINDOW
	 */
	private void initPopupWindow() {

		menuDialog = new OptionsMenuDialog(this);
		menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation,
				(float) 0.8);
		menuDialog.setCanceledOnTouchOutside(true);
		// The menu key closes the dialog. Returning false leaves the key event unconsumed.
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					dialog.dismiss();
				}
				return false;
			}
		});
		menuDialog.setOnClickListener(clickMenusListener);
	}

	/** 菜单点击事件 */
	public View.OnClickListener clickMenusListener = new View.OnClickListener() {
		/**
		 * 监听点击事件
		 */
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.cancelview == id) {
				menuDialog.dismiss();
			} else if (R.id.closeview == id) {
				menuDialog.dismiss();
				ExitApplication.getInstance().exit();
			} else if (R.id.cleancacheview == id) {
				/**
				 * 清理缓存
				 */
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(BindPhone.this);
				Toast.makeText(BindPhone.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
			} else if (R.id.checkupdateview == id) {
				/**
				 * 检查更新
				 */
				menuDialog.dismiss();
				// Type "4" asks the task for the latest version on the "android" platform.
				String[] ws = { "4", "WebApplyClient/getVersion", "android"};
				pullTask = new BindPhonePullTask(BindPhone.this);
				pullTask.execute(ws);
			} 
		}
	};

	/**
	 * 监听点击事件
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		// Kept on the listener between clicks. It holds the number used for the last code request.
		String tempPhone;
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.userinfo_back == id) {
				onBackPressed();
			} else if (R.id.bindbutton == id) { // 登录
				// 获取验证码
				tempCode = bindCode.getText().toString().trim();
				// 获取手机号码
				if(bindPhone.getText().toString().trim().indexOf("*") == -1){
					logPhone = bindPhone.getText().toString().trim();
				}
				if(CommonManage.isNull(logPhone)){
					Toast.makeText(BindPhone.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				} else if(!CommonManage.isMobileNO(logPhone)){
					Toast.makeText(BindPhone.this, "手机格式不正确", Toast.LENGTH_SHORT).show();
				} else if(CommonManage.isNull(tempCode)){
					Toast.makeText(BindPhone.this, "请输入验证码", Toast.LENGTH_SHORT).show();
				} else {
					// 加入控制
					loadingDialog("登录中");
					String[] ws = { "3", "WebApplyClient/appLogin", logPhone, tempCode};
					pullTask = new BindPhonePullTask(BindPhone.this);
					pullTask.execute(ws);
				}
			} else if (R.id.bindgetcode == id) { // 获取验证码
				// 获取验证码
				if(bindPhone.getText().toString().trim().indexOf("*") == -1){
					tempPhone = bindPhone.getText().toString().trim();
				} else{
					tempPhone = logPhone;
				}
				if(CommonManage.notNull(tempPhone) && CommonManage.isMobileNO(tempPhone)){
					// The countdown starts before the request, so repeated taps are blocked for 60
					// s. Type "1" sends the phone number to the getSessionId path.
					time.start();
					bindGetCodeText.setTextColor(getResources().getColor(R.color.gray_white2));
					// 获取验证码操作
					String[] ws = { "1", "WebApplyClient/getSessionId", tempPhone };
					pullTask = new BindPhonePullTask(BindPhone.this);
					pullTask.execute(ws);

				} else if(CommonManage.isNull(tempPhone)){
					Toast.makeText(BindPhone.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				} else{
					Toast.makeText(BindPhone.this, "手机格式不正确", Toast.LENGTH_SHORT).show();
				}
			} else if(R.id.userphone_clear == id){ // 删除手机号码
				bindPhone.setText("");
				// Clearing the field also empties logPhone, so a masked restored number can no
				// longer be submitted.
				logPhone = "";
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back always opens MainTabActivity and finishes this screen.
		Intent intent = new Intent(BindPhone.this, MainTabActivity.class);
		startActivity(intent);
		this.finish();
		super.onBackPressed();
	}

	/**
	 * 处理手机默认菜单
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Stays "" if reading the cache size fails, so the label reads "清理缓存()". Returning false
		// suppresses the system menu in favour of menuDialog.
		String cacheSize = "";
		try {
			cacheSize = DataCleanManager
					.getTotalCacheSize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (menuDialog == null) {
			initPopupWindow();
			menuDialog.setCacheText("清理缓存(" + cacheSize + ")");
			menuDialog.show();
		} else {
			menuDialog.setCacheText("清理缓存(" + cacheSize + ")");
			menuDialog.show();
		}
		return false;
	}
	
	/**
	 * 验证码倒计时计数器
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the link's colour, text and clickability once the 60 s have run out.
			bindGetCodeText.setTextColor(Color.BLACK);
			bindGetCodeText.setText("获取验证码");
			bindGetCodeText.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			bindGetCodeText.setClickable(false);
			// Integer division: 59400 ms left shows "59秒".
			bindGetCodeText.setText(
					(millisUntilFinished / 1000) + "秒");
		}
	}
	
	/**
	 * 读取短信内容
	 */
	public void getSmsFromPhone() {  
	    // Reads message bodies from one fixed sender received within the last 60000 ms, newest
	    // first. Only the newest is used: the first run of four digits in it fills bindCode. For
	    // example, "code 4821, valid" gives 4821, and a six-digit run gives its first four digits.
	    ContentResolver cr = getContentResolver();
	    String[] projection = new String[] { "body" };
	    // 只读取最近一分钟内收到的短信
	    String where = " address = '106905592012329' AND date >  "
	            + (System.currentTimeMillis() - 60000 );
	    Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");  
	    if (null != cur) {  
	        if (cur.moveToNext()) {  
	            String body = cur.getString(cur.getColumnIndex("body"));  
	            // 从短信服务号码的短信中提取4位验证码
	            Pattern pattern = Pattern.compile("[0-9]{4}");
	            Matcher matcher = pattern.matcher(body);  
	            if (matcher.find()) {  
	                String res = matcher.group();  
	                bindCode.setText(res);  
	            }  
	        }
	        cur.close();
	    }  
	} 
	
	/**
	 * Created as a field on the UI thread, so observer callbacks arrive there and getSmsFromPhone
	 * can set bindCode directly.
	 */
	public Handler smsHandler = new Handler(){
	};
	 
	class SmsObserver extends ContentObserver {

		public SmsObserver(Context context, Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Every change under the SMS URI triggers a fresh query, so the newest matching
			// message wins.
			getSmsFromPhone();
		}
	}
}
