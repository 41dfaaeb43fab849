/*
 * Shows a receipt image that the server returns for an id passed in the launching intent, and lets
 * the user enlarge it or save it to the gallery. If the user is not logged in, a dialog offers to
 * go to BindPhone instead; otherwise a MoneyPassBookCheckPullTask (type 1) is started, and it
 * later fills photoData and cardInfo and toggles loading and extractView through this activity's
 * public fields. A custom options dialog replaces the system menu and offers cancel, exit, cache
 * cleaning and an update check, which starts a type 4 task. onDestroy cancels the current task and
 * dismisses every dialog.
 */
package com.sybenia.gjjapp.moneypassbook.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.sybenia.common.tools.ExitApplication;
import com.sybenia.common.tools.LoadingDialog;
import com.sybenia.common.tools.OptionsMenuDialog;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.compoundbutton.imageview.ResizableImageView;
import com.sybenia.gjjapp.menus.activity.CreateMenus;
import com.sybenia.gjjapp.news.activity.ShowPicActivity;

public class MoneyPassBookCheck extends Activity{
	/**
	 * Cast from getApplication(), so the app's Application class must be CommonData or onCreate
	 * throws ClassCastException.
	 */
	public CommonData application;//全局变量
	private RelativeLayout menuView1 = null;//菜单按钮
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;
	
	public CreateMenus check_Menus;
	public CheckUpdate checkUpdate;//检查更新的类
	public DialogMenu unbindDialog;//弹出对话框的控件
	public LoadingDialog loadDialog;//显示等待的控件
	
	private RelativeLayout backButton = null;//返回上一页按钮
	private MoneyPassBookCheckPullTask pullTask;//执行任务的线程
	private OptionsMenuDialog menuDialog;//菜单控件
	/**
	 * Stays empty when the intent carries no extras, and then no request is sent and the loading
	 * view keeps its layout state.
	 */
	public String applyId = "";
	
	public RelativeLayout loading;//等待界面
	public ScrollView extractView;//显示回执信息界面
	/**
	 * Written by the pull task's postResult110; until then a tap on the image opens
	 * ShowPicActivity with an empty string.
	 */
	public String photoData  = "";//图片数据(Base64)
	public ResizableImageView cardInfo;//获取图片的对象
	private Button extractAddButton;//保存图片到相册的按钮
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);
		this.setContentView(R.layout.moneypassbookcheck_layout);
		
		application = (CommonData) getApplication();
		ExitApplication.getInstance().addActivity(this);
		pullTask = null;
		
		//初始化
		initView();
		// Must run in onCreate because onDestroy calls menuDialog.dismiss() without a null check.
		initPopupWindow();
		if(!application.getLogStatus()){//判断是否已经登录
			unbindDialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int controlId = v.getId();
					// button1 backs out of this screen; button2 opens BindPhone and finishes this
					// activity so Back does not return here.
					if (R.id.button1 == controlId) {
						unbindDialog.dismissDialog();
						onBackPressed();
					} else if (R.id.button2 == controlId) {
						Intent intent = new Intent(MoneyPassBookCheck.this,BindPhone.class);
						startActivity(intent);
						finish();
					}
				}
			});
			unbindDialog.initUI("提示", "本功能需要先进行登录,请问需要立即登录吗?", "确定", "取消", false);//显示框的提示语
			// Showing a dialog on a finishing activity can throw, so in that case the dialogs and
			// menus are dismissed instead.
			if (!isFinishing()) {
				unbindDialog.showDialog();
			}else {
				check_Menus.dismissMenus();
				unbindDialog.dismissDialog();
			}
		}else {
			Intent intent = getIntent();//进入界面时需要获取信息
			// getStringExtra can still return null if the key is absent; the notNull check below
			// covers both null and empty ids.
			if(intent.getExtras()!= null){
				applyId = intent.getStringExtra("moneyPassbookId");
			}
			if (CommonManage.notNull(this.applyId)) {
				loading.setVisibility(View.VISIBLE);
				extractView.setVisibility(View.INVISIBLE);
				// Task arguments are positional: [0] the request type parsed by the task, [1] the
				// service path appended to the base URL, [2] the id that the task DES-encrypts.
				String[] taskData = { "1", "WebApplyClient/printMoneyPassbookLogout",this.applyId };
				// Kept in a field so onDestroy can cancel it.
				pullTask = new MoneyPassBookCheckPullTask(this);
				pullTask.execute(taskData);
			}
		}
	}
	private void initView(){
		unbindDialog = new DialogMenu(this);
		checkUpdate = new CheckUpdate(this);
		loadDialog = new LoadingDialog(this);
		
		check_Menus = new CreateMenus(this);//菜单界面初始化
		menuView1 = (RelativeLayout) findViewById(R.id.menu_button1);
		menuView2 = (RelativeLayout) findViewById(R.id.menu_button2);
		menuView3 = (RelativeLayout) findViewById(R.id.menu_button3);
		menuView4 = (RelativeLayout) findViewById(R.id.menu_button4);
		//初始化按钮的监听事件
		menuView1.setOnClickListener(check_Menus.itemsOnClick);
		menuView2.setOnClickListener(check_Menus.itemsOnClick);
		menuView3.setOnClickListener(check_Menus.itemsOnClick);
		menuView4.setOnClickListener(check_Menus.itemsOnClick);
		//初始化返回上一页按钮
		backButton = (RelativeLayout) findViewById(R.id.userinfo_back);
		// clickListener is a field initializer, so it already exists when initView runs.
		backButton.setOnClickListener(clickListener);
		//设置标题
		TextView title = (TextView)findViewById(R.id.titlename);
		title.setText("挂失回执");
		//初始化
		loading = (RelativeLayout)findViewById(R.id.loading);
		extractView = (ScrollView)findViewById(R.id.moneypassbookcheckview);
		//初始化
		extractAddButton = (Button)findViewById(R.id.moneypassbookcheck_button);
		extractAddButton.setOnClickListener(clickListener);
		cardInfo = (ResizableImageView)findViewById(R.id.moneypassbookcheck_info);
		cardInfo.setOnClickListener(clickListener);
	}
	//显示等待页面
	public void loadingDialog(String title){
		loadDialog.setTextView(title);
		loadDialog.setCancelable(false);
		loadDialog.show();
	}
	
	protected void onDestroy() {
		// cancel(true) interrupts the background work, and taskStop makes doInBackground return
		// "stop" if it has not yet passed its first check.
		if (pullTask != null) {
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}
	
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int controlId = v.getId();
			if (R.id.userinfo_back == controlId) {
				onBackPressed();
			} else if (R.id.moneypassbookcheck_info == controlId) {
				Intent intent = new Intent(MoneyPassBookCheck.this,ShowPicActivity.class);
	        	Bundle bundle = new Bundle();
	        	bundle.putString("picUrl", photoData);
	        	bundle.putString("type", "3");
	    		intent.putExtras(bundle);
	     		startActivity(intent);
			} else if (R.id.moneypassbookcheck_button == controlId) {
				// Named from the current millisecond, so two saves within the same millisecond
				// share one name.
				String picName = System.currentTimeMillis() + ".png";
				try {
					// A null or non-BitmapDrawable drawable (for example before the image loads)
					// throws here, and the catch shows the failure toast.
					Bitmap bd = ((BitmapDrawable) cardInfo.getDrawable()) .getBitmap();
					MediaStore.Images.Media.insertImage (getApplicationContext().getContentResolver(), bd, picName, "示例单位");
					Toast.makeText(MoneyPassBookCheck.this ,"下载图片至相册成功",Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(MoneyPassBookCheck.this ,"下载图片至相册失败",Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	//菜单按钮的点击事件
	public View.OnClickListener clickMenusListener = new View.OnClickListener() {
		public void onClick(View v) {
			int controlId = v.getId();
			if (R.id.cancelview == controlId) {//取消
				menuDialog.dismiss();
			} else if (R.id.closeview == controlId) {//关闭程序
				menuDialog.dismiss();
				ExitApplication.getInstance().exit();
			} else if (R.id.cleancacheview == controlId) {//清理缓存
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(MoneyPassBookCheck.this);
				Toast.makeText(MoneyPassBookCheck.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
			} else if (R.id.checkupdateview == controlId) {//检查更新
				menuDialog.dismiss();
				// Same positional layout as in onCreate: type 4, version service path, and the
				// platform code sent as "code".
				String[] taskData = {"4","WebApplyClient/getVersion","android" };
				pullTask = new MoneyPassBookCheckPullTask(MoneyPassBookCheck.this);
				pullTask.execute(taskData);
			}
		}
	};
	
	//创建菜单对话框
	private void initPopupWindow() {
		menuDialog = new OptionsMenuDialog(this);
		menuDialog.setOptionsAnimations(menuDialog,R.style.popWindow_animation, 0.8f);
		menuDialog.setCanceledOnTouchOutside(true);
		// Returns false so the key event is not consumed and normal dialog key handling continues.
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {//按了菜单建的时候菜单消失
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					dialog.dismiss();
				}
				return false;
			}
		});
		menuDialog.setOnClickListener(clickMenusListener);
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Stays empty if the size lookup throws, and the menu then reads "清理缓存()".
		String size = "";
		try {
			size = DataCleanManager.getTotalCacheSize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (menuDialog == null) {
			initPopupWindow();
			menuDialog.setCacheText("清理缓存(" + size + ")");
			menuDialog.show();
		}else {
			menuDialog.setCacheText("清理缓存(" + size + ")");
			menuDialog.show();
		}
		// Returning false stops the system menu from opening, so only the custom dialog appears.
		return false;
	}

	

}
