/*
 * Shows the signed-in user's account, name and masked ID card number, and offers logout through a
 * confirmation dialog, plus update checks, cache cleaning and exit through a custom options
 * dialog. Every network call runs in a UserCenterPullTask, and pullTask keeps the most recent one
 * so that the loading dialog's cancel and onDestroy can stop it. unbindDialog is shared with that
 * task, which replaces its click listener before reusing it for errors, update prompts and
 * password notices, so each caller sets its listener before initUI and showDialog. initPopupWindow
 * runs in onCreate, before onDestroy or onMenuOpened touch menuDialog.
 */
package com.sybenia.gjjapp.userinfo.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonManage;
import com.sybenia.common.encode.DES;
import com.sybenia.common.tools.CheckUpdate;
import com.sybenia.common.tools.DataCleanManager;
import com.sybenia.common.tools.DialogMenu;
import com.sybenia.common.tools.ExitApplication;
import com.sybenia.common.tools.LoadingDialog;
import com.sybenia.common.tools.OptionsMenuDialog;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.index.activity.MainTabActivity;
import com.sybenia.gjjapp.index.po.UserInfo;
import com.sybenia.gjjapp.menus.activity.CreateMenus;

public class UserCenter extends Activity {

	public  CommonData              application;
	/**
	 * Holds the latest task, whether started here or chained by a task itself; each new task
	 * overwrites it, so cancelling reaches only the most recent one.
	 */
	public  UserCenterPullTask      pullTask;
	public  LoadingDialog           loadDialog;
	
	public CreateMenus              check_Menus;
	public  TextView                bindAccount, bindName, bindIDCard ;
	
	private RelativeLayout          menuView1 = null, menuView2 = null, menuView3 = null,
			                        menuView4 = null, backButton    = null;
	/**
	 * Confirmation dialog shared with UserCenterPullTask; every user replaces its click listener
	 * before showing it.
	 */
	public  DialogMenu              unbindDialog;
	public  ScrollView              unbindView = null;
	private Button                  unbindButton     = null;
	public  CheckUpdate             checkUpdate;
	private OptionsMenuDialog       menuDialog;
	
	/**
	 * Session id copied once in onCreate; the logout request sends this copy, not a later value
	 * held by application.
	 */
	public  String                  sessionId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonManage.fullScreen(this);
		
		// The bottom menu layout is inflated on its own and appended as a child of the user-info
		// layout, so both share one content view.
		ViewGroup mViewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.userinfo_layout, null);
		View subscribelayout = getLayoutInflater().inflate(R.layout.main_menus, null);
		
		mViewGroup.addView(subscribelayout);
        
        setContentView(mViewGroup);
        
		pullTask      = null;
		application = (CommonData) getApplication();
		// Registers with ExitApplication so that its exit(), called by the close item of the
		// options dialog, can reach this activity.
		ExitApplication.getInstance().addActivity(this);
		
		sessionId   = application.getSessionId();
		initPopupWindow();
		checkUpdate = new CheckUpdate(this);
		check_Menus = new CreateMenus(this);
		menuView1   = (RelativeLayout)findViewById(R.id.menu_button1);
		menuView2   = (RelativeLayout)findViewById(R.id.menu_button2);
		menuView3   = (RelativeLayout)findViewById(R.id.menu_button3);
		menuView4   = (RelativeLayout)findViewById(R.id.menu_button4);
		
		menuView1.setOnClickListener(check_Menus.itemsOnClick);
		menuView2.setOnClickListener(check_Menus.itemsOnClick);
		menuView3.setOnClickListener(check_Menus.itemsOnClick);
		menuView4.setOnClickListener(check_Menus.itemsOnClick);
		
		backButton  = (RelativeLayout)findViewById(R.id.userinfo_back);
		backButton.setOnClickListener(clickListener);
		
		TextView title = (TextView)findViewById(R.id.titlename);
		title.setText("用户中心");
		
		unbindView    = (ScrollView)findViewById(R.id.unbindview);
		bindAccount   = (TextView)findViewById(R.id.userinfo_009);
		bindName      = (TextView)findViewById(R.id.userinfo_010);
		bindIDCard    = (TextView)findViewById(R.id.userinfo_011);
		
	    unbindButton     = (Button)findViewById(R.id.unbindbutton);
	    unbindButton.setOnClickListener(clickListener);
	    
	    unbindDialog  = new DialogMenu(this);
		loadDialog    = new LoadingDialog(UserCenter.this);
		
		if(application.getLogStatus()){
		
			UserInfo  userInfo  = application.getUserInfo();
			String      desKey = application.getDESKey();
			String    userName = "";
			String    trueName = "";
			String   strIDCard = "";
			
			// All three fields share one try block, so a failure on one field keeps the earlier
			// decrypted values and leaves the later fields as empty strings.
			try {
				userName   = DES.decryptDES(userInfo.getUserName(),desKey);
				trueName   = DES.decryptDES(userInfo.getTrueName(),desKey);
				strIDCard  = DES.decryptDES(userInfo.getUserIDCard(),desKey);
				
			} catch (Exception e) {
				e.printStackTrace();
			}	
			
			bindAccount.setText(userName);
			bindName.setText(trueName);

			// show only the first five and the last character of the ID card number
			if (strIDCard.length() >= 5) {
				String strTopIDCard    = strIDCard.substring(0, 5);
				String strBottomIDCard = strIDCard.substring(strIDCard.length()-1, strIDCard.length());
				// For example, an 18-character value ABCDEFGHIJKLMNOPQR shows as ABCDE******R; a
				// value shorter than five characters, including the empty string left by a
				// decryption failure, leaves the field as the layout set it.
				bindIDCard.setText(strTopIDCard + "******" + strBottomIDCard);
			}

			unbindView.setVisibility(View.VISIBLE);
		}else{
			unbindView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Accepts exactly eleven digits that begin with 1 followed by 3, 5 or 8, because matches tests
	 * the whole string: 13812345678 passes, while 14812345678 and 1381234567 fail; null or empty
	 * gives false.
	 */
	public static  boolean isMobileNO(String mobiles) { 

	       String telRegex = "[1][358]\\d{9}";
	       if (TextUtils.isEmpty(mobiles)) return false; 
	       else return mobiles.matches(telRegex);   
    } 
	
	/**
	 * Checks only the length, 15 or 18 characters, not the content; a null argument throws
	 * NullPointerException.
	 */
	public static boolean isIDCard(String iDCard){
		if(iDCard.length()==15 || iDCard.length() ==18){
			return true;
		}else{
			return false;
		}
	}
	
	public View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		
			switch (v.getId()) {
			
			case R.id.userinfo_back:
				Intent mainIntent = new Intent(UserCenter.this,MainTabActivity.class);
				startActivity(mainIntent);
				break;
			case R.id.unbindbutton:
				
				// The listener is set again on each press because the pull task may have replaced
				// it for an error or update prompt.
				unbindDialog.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
			            unbindDialog.dismissDialog();
						
						switch(v.getId()){
						
						// Only the confirm button starts logout; any other button just closes the
						// dialog. Logout is type code 5, and on success the task chains a session
						// refresh and then opens the phone binding screen.
						case R.id.button2:
							
				    		loadingDialog("注销中...");
				    		String[] resultParams = {"5","WebApplyClient/appLogout",sessionId};
				    		pullTask = new UserCenterPullTask(UserCenter.this);
				  			pullTask.execute(resultParams);
				  			
				  			break;
						}
					}
				});
				
				unbindDialog.initUI("提示", "确定进行注销吗？", "确定", "取消",false);
	            
	            unbindDialog.showDialog();
	            
				break;
			default:
				break;
			}
		}
	};  

	/**
	 * Shows a cancelable loading dialog; cancelling it stops whatever task pullTask holds at that
	 * moment, which after chaining may be a later task than the one that opened the dialog.
	 */
	private void loadingDialog(String text) {

		loadDialog.setTextView(text);
		loadDialog.setCancelable(true);
		loadDialog.show();
		loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@SuppressWarnings("static-access")
			@Override
			public void onCancel(DialogInterface dialog) {
				if (pullTask != null) {
					pullTask.cancel(true);
					// cancel(true) keeps onPostExecute from running, and taskStop makes
					// doInBackground return stop if its request has not yet begun.
					pullTask.taskStop = true;
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		Intent mainIntent = new Intent(UserCenter.this,MainTabActivity.class);
		startActivity(mainIntent);
		finish();
		super.onBackPressed();
	}

	/**
	 * Stops the pending task so it does not post results into this finished activity, then closes
	 * the dialogs that may still be attached to it.
	 */
	protected void onDestroy() {
		if (pullTask != null) {
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}
	
	private void initPopupWindow() {
		
		menuDialog      = new OptionsMenuDialog(UserCenter.this);
		menuDialog.setOptionsAnimations(menuDialog,R.style.popWindow_animation,0.8f);
        menuDialog.setCanceledOnTouchOutside(true);
        // The menu key closes the dialog while it is showing; returning false leaves the key event
        // unconsumed.
        menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				if(keyCode == KeyEvent.KEYCODE_MENU){
					
					dialog.dismiss();
				}
				return false;
			}
		});
        menuDialog.setOnClickListener(clickMenusListener);
	}
	
	public View.OnClickListener clickMenusListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){

			case R.id.cancelview:
                menuDialog.dismiss();
                break;
			case R.id.closeview:
                menuDialog.dismiss();
                ExitApplication.getInstance().exit();
                break;
			case R.id.cleancacheview:
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(UserCenter.this);
				Toast.makeText(UserCenter.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
                break;
			// The update check is type code 4 and shows no loading dialog; the task reduces its
			// answer to a status code through CheckUpdate.
			case R.id.checkupdateview:
                menuDialog.dismiss();
                String[] resultParams = {"4","WebApplyClient/getVersion","android"};
				pullTask = new UserCenterPullTask(UserCenter.this);
				pullTask.execute(resultParams);
                break;
			}
		}
	};
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		String cacheSize = "";
		try {
			cacheSize = DataCleanManager.getTotalCacheSize(UserCenter.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		if(menuDialog == null){
			initPopupWindow();
			menuDialog.setCacheText("清理缓存("+cacheSize+")");
			menuDialog.show();
		}else{
			menuDialog.setCacheText("清理缓存("+cacheSize+")");
			menuDialog.show();
		}
		return false;
	}

}
