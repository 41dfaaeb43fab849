/*
 * Shows details of an automatic transfer and lets the user cancel it through CalExtractPullTask
 * requests. On creation it inflates the layout with the bottom menus appended, registers with
 * ExitApplication, and either starts a type 1 checkInterrupt request when the application reports
 * a login, or shows a dialog offering to open BindPhone. The submit button sends a type 3 request
 * with fetchId, and the options menu can start a type 4 version check. The text views, loading
 * view, dialogs and fetchId are public, and this class never writes to the text views or assigns
 * fetchId itself.
 */
package com.sybenia.gjjapp.calextract.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.sybenia.common.tools.CheckUpdate;
import com.sybenia.common.tools.DataCleanManager;
import com.sybenia.common.tools.DialogMenu;
import com.sybenia.common.tools.ExitApplication;
import com.sybenia.common.tools.LoadingDialog;
import com.sybenia.common.tools.OptionsMenuDialog;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.index.activity.MainTabActivity;
import com.sybenia.gjjapp.menus.activity.CreateMenus;

/**
 * 取消自动划账页面
 */
public class CalExtract extends Activity {
	/**
	 * Holds only the most recently started task, and onDestroy cancels just that one.
	 */
	public CalExtractPullTask pullTask; // 取消自动划账后台线程
	public CheckUpdate checkUpdate;// 检测更新工具类
	public CommonData application; // 用于保存登陆状态的application
	private RelativeLayout menuView1 = null; // 底部菜单试图1
	private RelativeLayout menuView2 = null; // 底部菜单试图2
	private RelativeLayout menuView3 = null; // 底部菜单试图3
	private RelativeLayout menuView4 = null; // 底部菜单试图4
	public LoadingDialog loadDialog;// 加载框
	public CreateMenus check_Menus; // 创建左右选项菜单
	public DialogMenu unbindDialog;// 没有登陆的提示窗口
	private OptionsMenuDialog menuDialog;// 顶部选项菜单弹窗
	private RelativeLayout backButton = null;
	private Button calExtractButton = null;
	public TextView calTime = null; // 划账日
	public TextView calType;// 划账类型
	public TextView calHome;// 业务网点
	public TextView calBank;// 银行
	public TextView calAccount;// 提取方式
	public RelativeLayout loading;// 加载界面
	public ScrollView calExtractView;// 取消自动划账界面
	/**
	 * Sent with the submit request; it stays null unless it is set from outside this class.
	 */
	public String fetchId;// 取消自动划账的id

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);
		ViewGroup main = (ViewGroup) getLayoutInflater().inflate(
				R.layout.calextract_layout, null);
		View menusView = getLayoutInflater()
				.inflate(R.layout.main_menus, null);
		main.addView(menusView);
		setContentView(main);
		pullTask = null;
		application = (CommonData) getApplication();
		// Registering here lets the menu's close option end this activity through
		// ExitApplication.exit().
		ExitApplication.getInstance().addActivity(this);
		// initViews must run before the login check because it creates unbindDialog and
		// check_Menus, which are used below; initPopupWindow creates the menuDialog that onDestroy
		// dismisses.
		initViews();
		initPopupWindow();
		if (application.getLogStatus()) {
			String[] params = {"1","WebApplyClient/checkInterrupt"};
			pullTask = new CalExtractPullTask(CalExtract.this);
			pullTask.execute(params);
		}else{
			unbindDialog
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int id = v.getId();
							// button1 closes the prompt and returns to MainTabActivity via
							// onBackPressed; button2 opens BindPhone and finishes this screen.
							if (R.id.button1 == id) {
								unbindDialog.dismissDialog();
								onBackPressed();
							} else if (R.id.button2 == id) {
								Intent intent = new Intent(CalExtract.this, BindPhone.class);
								CalExtract.this.startActivity(intent);
								CalExtract.this.finish();
							}
						}
					});
			unbindDialog.initUI("提示", "本功能需要先进行登录,请问需要立即登录吗?", "确定",
					"取消", false);
			// The prompt is shown only while the activity is not finishing; otherwise the menus
			// and the dialog are closed.
			if (!this.isFinishing()) {
				unbindDialog.showDialog();
			} else {
				check_Menus.dismissMenus();
				unbindDialog.dismissDialog();
			}
		}
	}

	/**
	 * 初始化界面上的元素:按钮、文本等
	 * 
	 */
	private void initViews() {
		checkUpdate = new CheckUpdate(this);
		check_Menus = new CreateMenus(this);
		menuView1 = (RelativeLayout) this.findViewById(R.id.menu_button1);
		menuView2 = (RelativeLayout) this.findViewById(R.id.menu_button2);
		menuView3 = (RelativeLayout) this.findViewById(R.id.menu_button3);
		menuView4 = (RelativeLayout) this.findViewById(R.id.menu_button4);
		menuView1.setOnClickListener(check_Menus.itemsOnClick);
		menuView2.setOnClickListener(check_Menus.itemsOnClick);
		menuView3.setOnClickListener(check_Menus.itemsOnClick);
		menuView4.setOnClickListener(check_Menus.itemsOnClick);
		unbindDialog = new DialogMenu(CalExtract.this);
		loadDialog = new LoadingDialog(CalExtract.this);
		backButton = (RelativeLayout) findViewById(R.id.userinfo_back);
		backButton.setOnClickListener(clickListener);
		TextView titleName= (TextView) findViewById(R.id.titlename);
		titleName.setText("取消自动划账");
		calType = (TextView) findViewById(R.id.calextract_001);
		calTime = (TextView) findViewById(R.id.calextract_002);
		calHome = (TextView) findViewById(R.id.calextract_003);
		calBank = (TextView) findViewById(R.id.calextract_004);
		calAccount = (TextView) findViewById(R.id.calextract_005);
		calExtractButton = (Button) findViewById(R.id.calextract_button);
		calExtractButton.setOnClickListener(clickListener);
		loading=(RelativeLayout)findViewById(R.id.loading);
		calExtractView=(ScrollView)findViewById(R.id.calextractview);
		// The loading view is visible and the content invisible, which still keeps its layout
		// space, until they are switched from outside this class.
		loading.setVisibility(View.VISIBLE);
		calExtractView.setVisibility(View.INVISIBLE);
	}

	/**
	 * The dialog is made non-cancelable so the back key cannot close it while a request is
	 * running.
	 */
	private void loadingDialog(String text) {
		loadDialog.setTextView(text);
		loadDialog.setCancelable(false);
		loadDialog.show();
	}

	/**
	 * 返回按钮和提交按钮的监听
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Unlike onBackPressed, the header back button starts MainTabActivity without
			// finishing this screen.
			if (R.id.userinfo_back == id) {
				Intent intent = new Intent(CalExtract.this,
						MainTabActivity.class);
				// 启动Activity
				CalExtract.this.startActivity(intent);
			}else if (R.id.calextract_button == id) {
				// fetchId is passed as the third element even when it is null.
				String[] params = {"3","WebApplyClient/fetchInterrupt",fetchId};
				loadingDialog("提交中...");
				pullTask = new CalExtractPullTask(CalExtract.this);
				pullTask.execute(params);
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Opens MainTabActivity and finishes this screen before the default back handling runs.
		Intent intent = new Intent(this, MainTabActivity.class);
		this.startActivity(intent);
		this.finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (pullTask != null) {
			// cancel(true) interrupts a running request, and taskStop makes a task that has not
			// yet started return "stop".
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		// menuDialog is non-null here because onCreate always calls initPopupWindow.
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}

	/**
	 * PopupWiondow 初始化
	 */
	private void initPopupWindow() {
		// 菜单按钮处理
		menuDialog = new OptionsMenuDialog(this);
		menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation,0.8f);
		menuDialog.setCanceledOnTouchOutside(true);
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					dialog.dismiss();
				}
				// Returns false, so the menu key event is still passed on after the dialog closes.
				return false;
			}
		});
		menuDialog.setOnClickListener(clickMenusListener);
	}

	/**
	 * 绑定监听事件
	 */
	public View.OnClickListener clickMenusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.cancelview == id) {
				menuDialog.dismiss();
			} else if (R.id.closeview == id) {
				menuDialog.dismiss();
				ExitApplication.getInstance().exit();
			} else if (R.id.cleancacheview == id) {
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(CalExtract.this);
				Toast.makeText(CalExtract.this, "缓存清理完成", Toast.LENGTH_SHORT)
						.show();
			} else if (R.id.checkupdateview == id) {
				menuDialog.dismiss();
				// The version check shows no loading dialog, and postResult140 reports the outcome
				// through toasts or the update dialog.
				String[] params = {"4","WebApplyClient/getVersion","android"};
				pullTask = new CalExtractPullTask(CalExtract.this);
				pullTask.execute(params);
			}
		}
	};

	/**
	 * Recomputes the cache size each time the menu opens; if that fails, the label reads "清理缓存()".
	 * Returning false suppresses the system menu, so only this dialog appears.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// 获取所有的缓存大小
		String cacheSize = "";
		try {
			cacheSize = DataCleanManager.getTotalCacheSize(this);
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
}
