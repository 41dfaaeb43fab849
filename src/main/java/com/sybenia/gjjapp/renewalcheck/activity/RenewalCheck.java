/*
 * Loads and shows one withdrawal application's details for the current user. `onCreate` first
 * checks the login flag on `CommonData`. If the user is not logged in, it only shows a login
 * prompt. Otherwise it reads `applyId` from the launching Intent and starts a
 * `RenewalCheckPullTask` of type "1". That task writes straight into the public `TextView` fields
 * and then swaps the loading layout for the scroll view. A custom options dialog replaces the
 * system menu: it can clear the cache, exit the app, or run a version check as a second task of
 * type "4". `onDestroy` cancels both tasks and dismisses every dialog.
 */
package com.sybenia.gjjapp.renewalcheck.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonManage;
import com.sybenia.common.tools.CheckUpdate;
import com.sybenia.common.tools.DataCleanManager;
import com.sybenia.common.tools.DialogMenu;
import com.sybenia.common.tools.ExitApplication;
import com.sybenia.common.tools.OptionsMenuDialog;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.menus.activity.CreateMenus;

/**
 * 提取划账续期查询
 */
public class RenewalCheck extends Activity {
	/**住房地址*/
	public TextView houseAddr;	
	/**首次提取月份*/
	public TextView firstFetchDate;      
	/**提取类型*/
	public TextView fetchTypeStr;        
	/**进程*/
	public TextView state;               
	/**是否个人住房*/
	public TextView houseTag;            
	/**是否公积金助贷*/
	public TextView loanTag;             
	/**开户行*/
	public TextView bankName;            
	/**银行账号*/
	public TextView bankNumber;          
	/**电话*/
	public TextView tel;                 
	/**中心备注*/
	public TextView centerRemark;
	/**审批时间*/
	public TextView submitDate;
	/**
	 * `pullTask` loads the record and `updateTask` runs the version check; both are kept so
	 * `onDestroy` can cancel whichever is running.
	 */
	private RenewalCheckPullTask pullTask;
	private RenewalCheckPullTask updateTask;
	/**提取审核界面*/
	public ScrollView extractCheckView;
	/**提取申请ID*/
	public String applyId;
	/**载入等待*/
	public RelativeLayout loading;
	
	/**
	 * All four bottom menu buttons share the single `CreateMenus.itemsOnClick` listener, which
	 * tells them apart by view id.
	 */
	private RelativeLayout menuView1   = null;  
	private RelativeLayout menuView2   = null; 
	private RelativeLayout menuView3   = null; 
	private RelativeLayout menuView4   = null; 
	
    private OptionsMenuDialog menuDialog;
    /**
     * One dialog serves several purposes: the login prompt here, plus the retry and new-version
     * prompts from `RenewalCheckPullTask`. Each caller replaces its listener and text before
     * showing it.
     */
    public DialogMenu unbindDialog;
    public CheckUpdate checkUpdate;
    public CreateMenus check_Menus;
	private RelativeLayout backButton   = null;
	public CommonData application;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		CommonManage.fullScreen(this);
		setContentView(R.layout.renewalcheck_layout);
		application = (CommonData) getApplication();
		ExitApplication.getInstance().addActivity(this); 
		pullTask=null;
		// `initView` must run before `initPopupWindow` and the login branch, because it creates
		// `unbindDialog` and `check_Menus`, which both of those use.
		initView();
		initPopupWindow();
    	// When not logged in, no request is sent. `button1` goes back and `button2` opens
    	// `BindPhone` and finishes this screen.
    	if (!application.getLogStatus()){
    		unbindDialog.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				int id = v.getId();
    				if (R.id.button1 == id) {
    					unbindDialog.dismissDialog();
    					RenewalCheck.this.onBackPressed();
    				}else if (R.id.button2 == id) {
    					Intent intent=new Intent(RenewalCheck.this,BindPhone.class);
        				startActivity(intent);
        				finish();
    				}
    			}
    		});
    		unbindDialog.initUI("提示", "本功能需要先进行登录,请问需要立即登录吗?",
    			"确定", "取消", false);
    		// The dialog is shown only while the activity is not finishing; otherwise the menus
    		// and dialog are dismissed instead.
    		if (!this.isFinishing())
    			unbindDialog.showDialog();
    		else {
    			check_Menus.dismissMenus();
    			unbindDialog.dismissDialog();
    		}
    	}else{
			Intent intent=getIntent();
			Bundle bundle=intent.getExtras();
			// With no extras, `applyId` keeps its previous value, which is null on a fresh
			// instance, and that value is still passed to the task.
			if (bundle != null) {
				applyId=intent.getStringExtra("applyId");
			}
			// The array layout is shared with the task. Index 0 is the request type, parsed as an
			// int. Index 1 is the service path appended to the base URL. Index 2 is the parameter,
			// here `applyId`, which the task DES-encrypts.
			String[] tempString = {"1","WebApplyClient/getPeriodFetchInfo",applyId};
			pullTask=new RenewalCheckPullTask(this);
			pullTask.execute(tempString);
    	}
	}
	
	public void initView() {
		unbindDialog=new DialogMenu(this);
		
		checkUpdate=new CheckUpdate(this);
		check_Menus = new CreateMenus(this);
        menuView1 = (RelativeLayout) this.findViewById(R.id.menu_button1);
        menuView2 = (RelativeLayout) this.findViewById(R.id.menu_button2);
        menuView3 = (RelativeLayout) this.findViewById(R.id.menu_button3);
        menuView4 = (RelativeLayout) this.findViewById(R.id.menu_button4);
        menuView1.setOnClickListener(check_Menus.itemsOnClick);
        menuView2.setOnClickListener(check_Menus.itemsOnClick);
        menuView3.setOnClickListener(check_Menus.itemsOnClick);
        menuView4.setOnClickListener(check_Menus.itemsOnClick);
         
        backButton=(RelativeLayout)findViewById(R.id.userinfo_back);
		backButton.setOnClickListener(clickListener);
		
		((TextView)this.findViewById(R.id.titlename)).setText("提取划账续期");
		
		loading=(RelativeLayout)this.findViewById(R.id.loading);
		extractCheckView=(ScrollView)this.findViewById(R.id.renewalcheckview);
		// The content stays hidden behind the loading layout until `postResult110` receives a
		// successful reply and swaps the two.
		loading.setVisibility(View.VISIBLE);
		extractCheckView.setVisibility(View.INVISIBLE);
		
		// Views are mapped to fields by id suffix: 001 to 011 hold, in order, address, house flag,
		// loan flag, bank, account, phone, remark, first month, type, progress and approval time.
		houseAddr=(TextView)this.findViewById(R.id.renewal_check001);
		houseTag=(TextView)this.findViewById(R.id.renewal_check002);
		loanTag=(TextView)this.findViewById(R.id.renewal_check003);
		bankName=(TextView)this.findViewById(R.id.renewal_check004);
		bankNumber=(TextView)this.findViewById(R.id.renewal_check005);
		tel=(TextView)this.findViewById(R.id.renewal_check006);
		centerRemark=(TextView)this.findViewById(R.id.renewal_check007);
		firstFetchDate=(TextView)this.findViewById(R.id.renewal_check008);
		fetchTypeStr=(TextView)this.findViewById(R.id.renewal_check009);
		state=(TextView)this.findViewById(R.id.renewal_check010);
		submitDate=(TextView)this.findViewById(R.id.renewal_check011);
	}
	
   
	/**返回事件监听*/
	public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.userinfo_back == id) {
				RenewalCheck.this.onBackPressed();
			}
		}
	};	
	
    protected void onDestroy() {
    	// `taskStop` makes `doInBackground` return "stop" if it has not yet reached its check.
    	// `cancel(true)` also interrupts a running request.
    	if (pullTask!=null){
    		pullTask.cancel(true);
    		pullTask.taskStop=true;
    	}
    	if (updateTask!=null){
    		updateTask.cancel(true);
    		updateTask.taskStop=true;
    	}
    	menuDialog.dismiss();
    	check_Menus.dismissMenus();
    	unbindDialog.dismissDialog();
    	super.onDestroy();
    }
    
    /**
     * 加载menu对话框
     */
    private void initPopupWindow() {
        menuDialog = new OptionsMenuDialog(this);
        // The 0.8f is passed as-is to `OptionsMenuDialog.setOptionsAnimations` together with the
        // animation style.
        menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation,0.8f);
        menuDialog.setCanceledOnTouchOutside(true);
        menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The menu key closes the dialog. Returning false leaves the key event to the
                // dialog's default handling.
                if(keyCode==KeyEvent.KEYCODE_MENU){
                    dialog.dismiss();
                }
                return false;
            }
        });
        menuDialog.setOnClickListener(clickMenusListener);
    }

    /**按钮点击事件**/
	public View.OnClickListener clickMenusListener = new View.OnClickListener() {
	
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.cancelview == id) {
				menuDialog.dismiss();
			}else if (R.id.closeview == id) {
				menuDialog.dismiss();
			    ExitApplication.getInstance().exit();
			}else if (R.id.cleancacheview == id) {
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(RenewalCheck.this);
				Toast.makeText(RenewalCheck.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
			}else if (R.id.checkupdateview == id) {
				menuDialog.dismiss(); 
				// Uses the same array layout as the record request; type 4 sends "android" as the
				// code parameter.
				String [] tempString={"4","WebApplyClient/getVersion","android"};
				updateTask=new RenewalCheckPullTask(RenewalCheck.this);
				// A new task is created for each check, since an `AsyncTask` instance can run only
				// once. The previous reference is overwritten.
				updateTask.execute(tempString);
			}
		}
	};
	
    @Override  
    public boolean onMenuOpened(int featureId, Menu menu) {  
    	// If reading the cache size throws, `cacheSize` stays "" and the label shows empty
    	// parentheses.
    	String cacheSize="";
		try {
			cacheSize = DataCleanManager.getTotalCacheSize(RenewalCheck.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// `menuDialog` is normally created in `onCreate`, so the null branch only rebuilds it;
		// both branches set the label and show the dialog.
		if (menuDialog==null) {
			initPopupWindow();
			menuDialog.setCacheText("清理缓存("+cacheSize+")");
			menuDialog.show();
		}else{
			menuDialog.setCacheText("清理缓存("+cacheSize+")");
			menuDialog.show();	
		}
    	// Returning false stops the system menu from opening, leaving only the custom dialog.
    	return false;  
    }

}
