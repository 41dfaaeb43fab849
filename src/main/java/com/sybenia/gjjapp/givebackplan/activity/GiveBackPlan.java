/*
 * Shows the repayment schedule for one loan, whose id and state arrive as intent extras. onCreate
 * builds the views with the list hidden and the loading panel shown, then starts a
 * GiveBackPlanPullTask of type "1"; that task fills the adapter and swaps the two panels when the
 * schedule arrives. The menu key opens a custom options dialog offering cancel, exit, cache
 * clearing and a version check, which starts a type "2" task. The pullTask field always holds the
 * latest task started, from here or from a retry, so onDestroy can cancel it.
 */
package com.sybenia.gjjapp.givebackplan.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.sybenia.gjjapp.menus.activity.CreateMenus;

/**
 * 还款计划
 *
 */
public class GiveBackPlan extends Activity{

	public CreateMenus check_Menus = null;
	public CheckUpdate checkUpdate = null;		//检测APK版本
	
	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;
	private RelativeLayout backButton = null;
	public GiveBackPlanAdapter adapter;
	public ListView mListView = null;	//还款计划list
	private OptionsMenuDialog menuDialog;//menu dialog pop
	public LinearLayout hundsView;
	public RelativeLayout loading; //正在加载
	public CommonData application;
	public DialogMenu unbindDialog;
	//还款计划
	public GiveBackPlanPullTask pullTask;
	public String id;//贷款标号
	public String state;//贷款状态
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CommonManage.fullScreen(this);
		setContentView(R.layout.givebackplan_layout);
		application = (CommonData) getApplication();
		ExitApplication.getInstance().addActivity(this);
		// getExtras() returns null for an intent without extras, so the starting intent must
		// supply both "id" and "state".
		id = getIntent().getExtras().getString("id");
		state = getIntent().getExtras().getString("state");
		// Views and dialogs must exist before the task runs, because its callbacks use hundsView,
		// loading, adapter and unbindDialog; onDestroy also relies on menuDialog created here.
		initView();
		initPopupWindow();
		
		// Layout read by the task: index 0 is the request type parsed as an int, index 1 the
		// service path that gets ".do;jsessionid=" appended, and indexes 2 and 3 the loan id and
		// state, both DES-encrypted before sending.
		String[] urls = {"1","WebApplyClient/giveBackPlan",id,state};
		pullTask = new GiveBackPlanPullTask(GiveBackPlan.this);
		pullTask.execute(urls);
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		hundsView = (LinearLayout) findViewById(R.id.giveback_view);
		loading = (RelativeLayout) findViewById(R.id.loading);
		// The list stays hidden until a response with status "1" fills the adapter and makes it
		// visible.
		hundsView.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		check_Menus = new CreateMenus(this);
		checkUpdate = new CheckUpdate(this);
		
		//设置菜单的view
		menuView1 =  (RelativeLayout) findViewById(R.id.menu_button1);
		menuView2 =  (RelativeLayout) findViewById(R.id.menu_button2);
		menuView3 =  (RelativeLayout) findViewById(R.id.menu_button3);
		menuView4 =  (RelativeLayout) findViewById(R.id.menu_button4);
		
		menuView1.setOnClickListener(check_Menus.itemsOnClick);
		menuView2.setOnClickListener(check_Menus.itemsOnClick);
		menuView3.setOnClickListener(check_Menus.itemsOnClick);
		menuView4.setOnClickListener(check_Menus.itemsOnClick);
		
		backButton = (RelativeLayout) findViewById(R.id.userinfo_back);
		backButton.setOnClickListener(clickListener);
		((TextView) findViewById(R.id.titlename)).setText("还款计划");
		unbindDialog = new DialogMenu(this);
		// Runs before onCreate creates the first task, so this only clears the field.
		pullTask = null;
		
		mListView = (ListView) findViewById(R.id.giveback_list);
		adapter = new GiveBackPlanAdapter(this);
		mListView.setAdapter(adapter);
	}
	/**
	 *返回监听
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			if(R.id.userinfo_back == id){
				onBackPressed();
			}
		}
	};
	
	@Override  
    protected void onDestroy() {  
        // cancel(true) interrupts the running request and keeps onPostExecute from running;
        // taskStop makes a task that has not yet reached its check return "stop".
        if(pullTask != null){
        	pullTask.cancel(true);
        	pullTask.taskStop = true;
        }
        menuDialog.dismiss();
        check_Menus.dismissMenus();
        unbindDialog.dismissDialog();
        super.onDestroy();  
          
    }
	
	 /**
     * OptionsMenu dialog初始化
    */
    private void initPopupWindow(){
		
        menuDialog = new OptionsMenuDialog(this);
        menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation,0.8F);
        menuDialog.setCanceledOnTouchOutside(true);
        menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false lets the key event continue, so the menu key both closes the
				// dialog and keeps its default handling.
				if(keyCode == KeyEvent.KEYCODE_MENU) dialog.dismiss();
				return false;
			}
		});
        menuDialog.setOnClickListener(clickMenusListener);
	}
    
    /**
     * dialog OnClickListener
     */
    public View.OnClickListener clickMenusListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(R.id.cancelview == id){//取消按钮
				menuDialog.dismiss();
			}else if(R.id.closeview == id){//退出系统
				menuDialog.dismiss();
				ExitApplication.getInstance().exit();
			}else if(R.id.cleancacheview == id){//清理缓存
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(GiveBackPlan.this);
				Toast.makeText(GiveBackPlan.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
			}else if(R.id.checkupdateview == id){//检查更新
				menuDialog.dismiss();
				// The version check reuses the same task class with type "2" and replaces
				// pullTask, so onDestroy then cancels this task and not the schedule request.
				String[] urls = {"2","WebApplyClient/getVersion","android"};
				pullTask = new GiveBackPlanPullTask(GiveBackPlan.this);
				pullTask.execute(urls);
			}
		}
	};
	
	/**
	 * menukey 的事件
	 */
    @Override
  	public boolean onMenuOpened(int featureId, Menu menu) {
    	// If measuring the cache throws, the label shows empty parentheses: "清理缓存()".
    	String cacheSize = "";
		try {
			cacheSize = DataCleanManager.getTotalCacheSize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	// Either way the cache label is refreshed on every open, so it shows the size at that
    	// moment.
    	if(menuDialog == null){
    		initPopupWindow();
    		menuDialog.setCacheText("清理缓存("+cacheSize+")");
    		menuDialog.show();
    	}else{
    		menuDialog.setCacheText("清理缓存("+cacheSize+")");
    		menuDialog.show();
    	}	
    	// Returning false stops the platform options menu from opening, so only the custom dialog
    	// appears.
    	return false;
    }
}
