/*
 * Runs the renewal screen: it shows a loading view, and if the user is logged in it starts a
 * background task of type 1 whose success chains a type 3 task that fills the public views and
 * fetchId. If the user is not logged in, it offers to leave or open BindPhone. The save button
 * asks for confirmation and then starts a type 4 task carrying fetchId, both switch states and the
 * phone text. The public fields and dialogs are shared with RenewalPullTask, which writes to them
 * from its result handlers. unbindDialog is reused for every prompt, so each caller sets its
 * listener and calls initUI before showing it.
 */
package com.sybenia.gjjapp.renewal.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonManage;
import com.sybenia.common.tools.CheckUpdate;
import com.sybenia.common.tools.DataCleanManager;
import com.sybenia.common.tools.DialogMenu;
import com.sybenia.common.tools.EditDialog;
import com.sybenia.common.tools.ExitApplication;
import com.sybenia.common.tools.LoadingDialog;
import com.sybenia.common.tools.OptionsMenuDialog;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.compoundbutton.checkbox.CheckSwitchButton;
import com.sybenia.gjjapp.index.activity.MainTabActivity;
import com.sybenia.gjjapp.menus.activity.CreateMenus;

/**
 * 提取划账续期
 */
public class Renewal extends Activity {
	/**
	 * The four menu buttons all share check_Menus.itemsOnClick, so the handler tells them apart by
	 * view id.
	 */
	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;
	private RelativeLayout backButton = null;
	
	private OptionsMenuDialog menuDialog;
	
	/**
	 * The views below are public because RenewalPullTask sets their text, checked state and
	 * visibility directly.
	 */
	public ScrollView renewalView;
	public TextView houseText;
	public CheckSwitchButton houseChange;
	public CheckSwitchButton loanClean;
	public TextView nowBank;
	public TextView nowAccount;
	public TextView phoneNum;
	
	private RelativeLayout editPhone;
	private Button save;
	public EditDialog editDialog;
	/**
	 * A single prompt dialog shared with RenewalPullTask; its click listener is replaced each time
	 * before initUI and showDialog, so only the latest listener is active.
	 */
	public DialogMenu unbindDialog;
	public LoadingDialog loadDialog;
	public RelativeLayout loading;
	
	/**
	 * Holds the task most recently started from this class; the type 3 task chained inside
	 * RenewalPullTask is not stored here.
	 */
	private RenewalPullTask pullTask = null;
	public CreateMenus check_Menus;
	public CheckUpdate checkUpdate;
	public CommonData application;
	
	/**
	 * Null until a type 3 result arrives, then the decrypted value, or "" if the server field was
	 * empty; it is sent as params[0][2] of the type 4 submission.
	 */
	public String fetchId;//提取划账编码
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);
		setContentView(R.layout.renewal_layout);
		
		// The cast succeeds only because the app's Application object is a CommonData; session id
		// and DES key are read from it later.
		application = ((CommonData)getApplication());
		ExitApplication.getInstance().addActivity(this);
		
		// initViews and initPopupWindow must run before the login check, because unbindDialog and
		// check_Menus used below are created there.
		initViews();//初始化
		initPopupWindow();
		
		if(!application.getLogStatus()){
			unbindDialog.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int ids = v.getId();
					if(R.id.button1 == ids){
						unbindDialog.dismissDialog();
						Renewal.this.onBackPressed();
					} else if(R.id.button2 == ids){
						Intent intent = new Intent(Renewal.this, BindPhone.class);
						startActivity(intent);
						finish();
					}
				}
				
			});
			unbindDialog.initUI("提示", "本功能需要先进行登录,请问需要立即登录吗?", 
					"确定", "取消", false);
			
			// The dialog is shown only while the activity is not finishing; otherwise the menus
			// and dialog are dismissed.
			if(!isFinishing()){
				unbindDialog.showDialog();
			}else{
				check_Menus.dismissMenus();
				unbindDialog.dismissDialog();
			}
		} else {
			//提取划账申报资格检查
			String[] taskData = {"1","WebApplyClient/checkPeriodFetchQualification"};
			pullTask = new RenewalPullTask(this);
			pullTask.execute(new String[][]{taskData});
		}
		
	}

	
	/**
	 * Creates menus, dialogs and the update checker, binds views and listeners, and starts with
	 * the loading view visible and the content hidden until data arrives.
	 */
	private void initViews(){
		check_Menus = new CreateMenus(Renewal.this);
		
		menuView1 = (RelativeLayout) findViewById(R.id.menu_button1);
		menuView2 = (RelativeLayout) findViewById(R.id.menu_button2);
		menuView3 = (RelativeLayout) findViewById(R.id.menu_button3);
		menuView4 = (RelativeLayout) findViewById(R.id.menu_button4);
		menuView1.setOnClickListener(check_Menus.itemsOnClick);
		menuView2.setOnClickListener(check_Menus.itemsOnClick);
		menuView3.setOnClickListener(check_Menus.itemsOnClick);
		menuView4.setOnClickListener(check_Menus.itemsOnClick);
		
		backButton = (RelativeLayout) findViewById(R.id.userinfo_back);
		backButton.setOnClickListener(clickListener);
		((TextView) findViewById(R.id.titlename)).setText("提取划账续期");
		unbindDialog = new DialogMenu(this);
		checkUpdate = new CheckUpdate(this);
		loadDialog = new LoadingDialog(this);
		editDialog = new EditDialog(this);
		
		houseText = (TextView) findViewById(R.id.renewal_text001);
		houseChange = (CheckSwitchButton) findViewById(R.id.renewal_check001);
		loanClean = (CheckSwitchButton) findViewById(R.id.renewal_check002);
		nowBank = (TextView) findViewById(R.id.renewal_text002);
		nowAccount = (TextView) findViewById(R.id.renewal_text003);
		phoneNum = (TextView) findViewById(R.id.renewal_text004);
		editPhone = (RelativeLayout) findViewById(R.id.renewal_edit001);
		editPhone.setOnClickListener(clickListener);
		save = (Button) findViewById(R.id.renewal_save);
		save.setOnClickListener(clickListener);
		
		loading = (RelativeLayout) findViewById(R.id.loading);
		renewalView = (ScrollView) findViewById(R.id.renewal_view);
		
		loading.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the layout space; only postResult130 makes the content visible, on a
		// successful load.
		renewalView.setVisibility(View.INVISIBLE);
	}
	
	//Activity的点击事件
	public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int ids = v.getId();
			if(R.id.userinfo_back == ids){
				Intent intent = new Intent(Renewal.this, MainTabActivity.class);
				startActivity(intent);
				finish();
			} else if(R.id.renewal_edit001 == ids){
				// Opens the edit dialog on the current phone text, with phone input type and at
				// most 11 characters; the edited text is written back into phoneNum.
				editDialog("手机号码",phoneNum.getText().toString(),phoneNum,InputType.TYPE_CLASS_PHONE,11);
			} else if(R.id.renewal_save == ids){
				unbindDialog.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int ids = v.getId();
						if(R.id.button1 == ids){
							unbindDialog.dismissDialog();
							
						} else if(R.id.button2 == ids){
							// The switch states become the strings "true" or "false", and the +""
							// turns the CharSequence phone text into a String.
							String[] taskData = {"4","WebApplyClient/periodFetchSubmit",
									fetchId,
									houseChange.isChecked()+"",
									loanClean.isChecked()+"",
									phoneNum.getText()+""};
							pullTask = new RenewalPullTask(Renewal.this);
							pullTask.execute(new String[][]{taskData});
							unbindDialog.dismissDialog();
							// The loading dialog stays up until postResult140 or the failure path
							// in onPostExecute dismisses it.
							loadingDialog("提交中");
						}
					}
					
				});
				unbindDialog.initUI("提示", "确定提交申报？", 
						"确定", "取消", false);
				unbindDialog.showDialog();
			}
		}
	};
	
	//显示加载进度条
	public void loadingDialog(String text){
		loadDialog.setTextView(text);
		loadDialog.setCancelable(false);
		loadDialog.show();
	}
	
	//显示修改编辑框
	public void editDialog(String title, String text, final TextView tempView, int inputType, int length){
		editDialog.setTitle(title);
		editDialog.setEditText(text);
		editDialog.setInputType(inputType);
		if(length != -1){
			editDialog.setMaxLength(length);
		}else{
			editDialog.cleanLength();
		}
		editDialog.setOnNegativeListener(new View.OnClickListener() {
			public void onClick(View v) {
				String tempData = editDialog.getEditText();
				tempView.setText(tempData);
				editDialog.dismiss();
			}
		});
		editDialog.show();
	}
	
	//返回
	@Override
	public void onBackPressed() {
		// MainTabActivity is started before super.onBackPressed finishes this activity.
		Intent intent = new Intent(this, MainTabActivity.class);
		startActivity(intent);
		super.onBackPressed();
	}
	
	
	//点击返回后recycle一些资源
	@Override
	protected void onDestroy() {
		// cancel(true) interrupts a running task, and taskStop makes doInBackground return "stop"
		// if it has not yet started its work.
		if(pullTask != null){
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		// menuDialog is non-null here because onCreate always calls initPopupWindow.
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		loadDialog.dismiss();
		editDialog.dismiss();
		super.onDestroy();
	}
	

	//设置手机顶部的菜单按键
	public View.OnClickListener clickMenusListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			// Handles the options dialog: cancel closes it, close exits via ExitApplication,
			// clear-cache empties the cache and shows a toast, and check-update starts a type 2
			// task.
			if (R.id.cancelview == id){
				menuDialog.dismiss();
			} else if (R.id.closeview == id) {
				menuDialog.dismiss();
				ExitApplication.getInstance().exit();
			} else if (R.id.cleancacheview == id){
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(Renewal.this);
				Toast.makeText(Renewal.this,"缓存清理完成", Toast.LENGTH_SHORT).show();
			} else if (R.id.checkupdateview == id){
				menuDialog.dismiss();
				// Type 2 sends "android" as the code parameter to the version service.
				String[] taskData = {"2","WebApplyClient/getVersion","android"};
				pullTask = new RenewalPullTask(Renewal.this);
				pullTask.execute(new String[][]{taskData});
			}
		}
	};
	
	/**
	 * Builds the dialog that replaces the system menu, with animation, outside-touch cancel and
	 * this activity's click listener.
	 */
	private void initPopupWindow(){
		menuDialog = new OptionsMenuDialog(Renewal.this);
		menuDialog.setOptionsAnimations(menuDialog,R.style.popWindow_animation,0.8f);
		menuDialog.setCanceledOnTouchOutside(true);
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode,
	                KeyEvent event) {
	            // 再次按菜单键时关闭菜单
	            if (keyCode == KeyEvent.KEYCODE_MENU) {
	                dialog.dismiss();
	            }
	            // Returning false leaves the key event unconsumed, so other dialog key handling
	            // still runs.
	            return false;
	        }
	    });
		menuDialog.setOnClickListener(clickMenusListener);
	}
	
	//用OptionsMenuDialog代替系统菜单
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// If reading the size throws, cacheSize stays "" and the label reads "清理缓存()".
		String cacheSize = "";
		try {
			cacheSize = DataCleanManager.getTotalCacheSize(this);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		if(menuDialog == null){
			initPopupWindow();
			menuDialog.setCacheText("清理缓存("+cacheSize+")");
			menuDialog.show();
		} else {
			menuDialog.setCacheText("清理缓存("+cacheSize+")");
			menuDialog.show();
		}
		// Returning false stops the system menu from opening, so only the custom dialog appears.
		return false;
	}
	
}
