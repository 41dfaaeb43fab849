/*
 * Shows the account screen. onCreate wires the layout, bottom menu buttons and list adapter, then
 * branches on login status. A logged-in user gets a type 1 HundsInfoPullTask, which later fills
 * the public TextViews and adapter and toggles the loading and hundsView layouts. A logged-out
 * user gets a dialog leading either back to MainTabActivity or to BindPhone. Tapping the top view
 * toggles the detail table with animations, and the menu key opens an OptionsMenuDialog that can
 * cancel, exit, clear the cache or start a type 2 update check.
 */
package com.sybenia.gjjapp.hunds.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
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
import com.sybenia.gjjapp.index.activity.MainTabActivity;
import com.sybenia.gjjapp.menus.activity.CreateMenus;

//查询公积金界面
public class HundsInfo extends Activity
{
	
	//底部菜单按钮
	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;
	//加载页面获取公积金基础信息task
	public HundsInfoPullTask pullTask;
	//判断是否登陆的Dialog
	public DialogMenu unbindDialog;
	
	//顶部返回按钮
	private RelativeLayout backButton = null;
	
	//点击展开公积金信息的TopView
	private RelativeLayout hundsTopView = null;
	/**
	 * Detail table that showHundInfo expands and TimeCount.onFinish hides.
	 */
	private TableLayout hundsInfoView = null;
	//列表
	public ListView mListView = null;
	//adapter
	public HundsAdapter adapter;
	//箭头动画
	private Animation imgView;
	//信息展开/隐藏动画
	private Animation showView;
	
	private ImageView arrowUp;
	//计时器
	private TimeCount time;
	//isc缓存数据
	public CommonData application;
	//menu弹出层处理类
	public CreateMenus check_Menus;
	//加载默认的菜单
	private OptionsMenuDialog menuDialog;
	//保存isc用户基础信息的div
	public LinearLayout hundsView;
	
	//公积金信息内容
	public TextView hundsName;
	/**
	 * These fields are public because HundsInfoPullTask writes the decrypted account values into
	 * them directly.
	 */
	public TextView hundsBalance;
	public TextView hundsCode;
	public TextView hundsPay;
	public TextView hundsMoney;
	public TextView hundsCompay;
	public TextView hundsPerson;
	
	//加载页面
	public RelativeLayout loading;
	
	//更新
	public CheckUpdate checkUpdate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        CommonManage.fullScreen(this);
		setContentView(R.layout.hundsinfo_layout);
		
		//数据处理
		application = (CommonData) getApplication();
		ExitApplication.getInstance().addActivity(this);
		
		hundsInfoView = (TableLayout) findViewById(R.id.hundsbottomview);
		
		//点击展开TOPVIEW
		hundsTopView = (RelativeLayout) findViewById(R.id.hundstopview);
		hundsTopView.setOnClickListener(clickListener);
		
		hundsView = (LinearLayout) findViewById(R.id.hundsview);
		loading = (RelativeLayout) findViewById(R.id.loading);
		//默认是隐藏公积金的信息
		hundsView.setVisibility(View.GONE);
		// The loading overlay stays up until the pull task finishes, and hundsView stays GONE
		// until a status 1 reply arrives.
		loading.setVisibility(View.VISIBLE);
		
		//自动闭合的计时器
        time = new TimeCount(300, 300);
        
		//初始化菜单处理类
        check_Menus = new CreateMenus(this);
        //获取版本更新
        checkUpdate = new CheckUpdate(this);
        
        menuView1 = (RelativeLayout) findViewById(R.id.menu_button1);
        menuView2 = (RelativeLayout) findViewById(R.id.menu_button2);
        menuView3 = (RelativeLayout) findViewById(R.id.menu_button3);
        menuView4 = (RelativeLayout) findViewById(R.id.menu_button4);
        
        //设置菜单点击监听
        menuView1.setOnClickListener(check_Menus.itemsOnClick);
        menuView2.setOnClickListener(check_Menus.itemsOnClick);
        menuView3.setOnClickListener(check_Menus.itemsOnClick);
        menuView4.setOnClickListener(check_Menus.itemsOnClick);
		
		//点击返回键
		backButton = (RelativeLayout) findViewById(R.id.userinfo_back);
		backButton.setOnClickListener(clickListener);
		//设置标题
		((TextView)findViewById(R.id.titlename)).setText("公积金查询");
        
        // Created before the login check because both the not-logged-in branch and the pull task
        // use it.
        unbindDialog = new DialogMenu(this);
		
		// Stays null when the user is not logged in, which is why onDestroy checks it before
		// cancelling.
		pullTask = null;
        
        hundsName = (TextView) findViewById(R.id.hundsname);
        hundsBalance = (TextView) findViewById(R.id.hundsbalance);
        hundsCode = (TextView) findViewById(R.id.hundscode);
        hundsPay = (TextView) findViewById(R.id.hundspay);
        hundsMoney = (TextView) findViewById(R.id.hundsmoney);
        hundsCompay = (TextView) findViewById(R.id.hundscompay);
        hundsPerson = (TextView) findViewById(R.id.hundsperson);
        
        arrowUp = (ImageView) findViewById(R.id.hundsarrow);
        
        mListView = (ListView) findViewById(R.id.hundslistview);
        //通过适配器动态添加行数
        adapter = new HundsAdapter(this);   
        // The adapter starts empty; its rows arrive later from the type 1 task through addItem.
        mListView.setAdapter(adapter);
        
        //实例化菜单
 		initPopupWindow();
 		
 		//页面加载获取公积金信息
        if (application.getLogStatus())
        {
        	// Element 0 picks the task's request type and element 1 is the service path. The task
        	// appends ".do" and the session id to that path.
        	String[] pullInfos = {"1", "WebApplyClient/getAccountInfo"};
	        pullTask = new HundsInfoPullTask(this);
	    	pullTask.execute(pullInfos);
        }
        else
        {
	        // button1 returns to the main tab screen through onBackPressed, and button2 opens
	        // BindPhone and finishes this screen.
	        unbindDialog.setOnClickListener(new View.OnClickListener()
	    	{
	    		public void onClick(View view)
	    		{
	    			int nowView = view.getId();
	    			if(R.id.button1 == nowView)
	    	        {
	    				unbindDialog.dismissDialog();
	    				
	    				onBackPressed();
	    	        }
	    			else if (R.id.button2 == nowView)
	        		{
	        			Intent intent = new Intent(HundsInfo.this, BindPhone.class);
	        			startActivity(intent);
	        			finish();
	        		}
	    		}
	    	});
	    	unbindDialog.initUI("提示", "本功能需要先进行登录,请问需要立即登录吗?", "确定", "取消", false);
	    	// A dialog can only be shown while its activity's window is alive, so a finishing
	    	// activity closes the menus and dialog instead.
	    	if (!this.isFinishing())
	        {
	        	unbindDialog.showDialog();
	        }
	    	else
	    	{
	    		check_Menus.dismissMenus();
	        	unbindDialog.dismissDialog();
	    	}
        }
        
	}
	
	//设置监听事件
	public View.OnClickListener clickListener = new View.OnClickListener() 
	{   
  
		public void onClick(View v) 
		{   
  			int nowViewId = v.getId();
  			if (R.id.userinfo_back == nowViewId)
  			{
 	    		// The title-bar back button starts MainTabActivity anew instead of returning
 	    		// through the back stack.
 	    		Intent intent = new Intent(HundsInfo.this, MainTabActivity.class);   
 	         	startActivity(intent);
 	            finish();
  			}
  			else if (R.id.hundstopview == nowViewId)
  			{
  				// showHundInfo picks expand or collapse from the table's current visibility.
  				showHundInfo();
  			}
		}
	};
	
	//展开或隐藏公积金基础信息
	public void showHundInfo()
	{
		//展开隐藏
        if (hundsInfoView.isShown())
        {
        	//关闭false
        	time.start();
	    	//arrow提示按钮动画
            imgView = AnimationUtils.loadAnimation(this, R.anim.arrowup_hide);
            // isShown is true only when the table and all its ancestors are visible. On collapse,
            // TimeCount was started just above and sets the table GONE 300 ms later, so the hide
            // animation has begun before the view disappears.
            arrowUp.startAnimation(imgView);
            //bottomview里面内容动画效果渐变
            showView = AnimationUtils.loadAnimation(this, R.anim.hundsinfo_hide);
            hundsInfoView.startAnimation(showView);
            // The views keep the animations they are running, so clearing these fields does not
            // stop them.
            showView = null;
            imgView = null;
        }
        else
        {
            //打开true
	        //arrow提示按钮动画
            imgView = AnimationUtils.loadAnimation(this, R.anim.arrowup_show);
            arrowUp.startAnimation(imgView);
            //bottomview里面内容动画效果渐变
            showView = AnimationUtils.loadAnimation(this, R.anim.hundsinfo_show);
            hundsInfoView.startAnimation(showView);
            // Made visible in the same step as its animation starts; unlike collapse, expanding
            // needs no timer.
            hundsInfoView.setVisibility(View.VISIBLE);
            showView = null;
            imgView = null;
        }
	}
	
    //返回时跳转主界面
    @Override   
    public void onBackPressed() {   
		Intent intent = new Intent(HundsInfo.this, MainTabActivity.class);   
       	startActivity(intent);
        // Starts MainTabActivity first, then super finishes this activity.
        super.onBackPressed();   
    }
    
    @Override
	protected void onDestroy()
	{
		if (pullTask != null)
		{
			pullTask.cancel(true);
			// cancel(true) interrupts a running request, and taskStop covers a task that has not
			// reached doInBackground yet, which then returns "stop". After cancel, AsyncTask calls
			// onCancelled instead of onPostExecute.
			pullTask.taskStop = true;
		}
		// menuDialog is set by this point because onCreate calls initPopupWindow.
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}
    
    /**
     * Single 300 ms countdown used only by the collapse path. onTick does nothing, and onFinish
     * sets the table GONE.
     */
    class TimeCount extends CountDownTimer {   
        public TimeCount(long millisInFuture, long countDownInterval) {   
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔   
        }   
        @Override   
        public void onFinish() {// 计时完毕时触发   
        	//展开隐藏
            hundsInfoView.setVisibility(View.GONE);
        }   
        @Override   
        public void onTick(long millisUntilFinished) {// 计时过程显示   
        }   
    }   
    
	//实例化菜单           
	private void initPopupWindow()
	{
		//引用菜单类
		menuDialog = new OptionsMenuDialog(this);
		
		menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation, 0.8f);
		//设置点击背景阴影消失
		menuDialog.setCanceledOnTouchOutside(true);
		//按菜单键关闭菜单
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// The menu key closes an open menu. Returning false leaves the key event to
				// default handling.
				if(keyCode == KeyEvent.KEYCODE_MENU) 
				{
		            dialog.dismiss();
		        }
				return false;
			}
		});
		//设置Dialog菜单监听事件
		menuDialog.setOnClickListener(clickMenusListener);
	}
	
	//菜单监听事件
	public View.OnClickListener clickMenusListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			int nowView = view.getId();
			if(R.id.cancelview == nowView)
	        {
				menuDialog.dismiss();
	        }
			else if (R.id.closeview == nowView)
    		{
				menuDialog.dismiss();
				// Only the exit entry ends the app; cancel and the other entries just close the
				// menu first.
				ExitApplication.getInstance().exit();
    		}
			else if (R.id.cleancacheview == nowView)
    		{
				menuDialog.dismiss();
				//清空缓存
				DataCleanManager.clearAllCache(HundsInfo.this);
    			Toast.makeText(HundsInfo.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
    		}
			else if (R.id.checkupdateview == nowView)
    		{
				menuDialog.dismiss();
				
				// Type 2 request, where element 2 is sent as the "code" parameter. pullTask now
				// refers to this task, so a type 1 task still running is no longer the one
				// onDestroy cancels.
				String[] pullInfos = {"2", "WebApplyClient/getVersion", "android"};
		        pullTask = new HundsInfoPullTask(HundsInfo.this);
		    	pullTask.execute(pullInfos);
    		}
		}
	};
	       
	//点击menu加载菜单
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		String cacheSize = "";
		try {
			// If reading the cache size fails, it stays empty and the label becomes "清理缓存()".
			cacheSize = DataCleanManager.getTotalCacheSize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
        //判断是否存在了
        if(menuDialog == null)
        {
        	// Both branches refresh the cache-size label and show the dialog; the null branch
        	// rebuilds the dialog first.
        	initPopupWindow();
        	menuDialog.setCacheText("清理缓存("+cacheSize+")");
			menuDialog.show();
        }
        else
        {
        	menuDialog.setCacheText("清理缓存("+cacheSize+")");
			menuDialog.show();
        }
		// Returning false keeps the platform options menu from opening, so only the custom dialog
		// appears.
		return false;
	}
}
