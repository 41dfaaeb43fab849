/*
 * Shows the logged-in user's loan list, or asks the user to log in first. onCreate builds the list
 * around a LoanAdapter and creates the dialog, update-checker and menu helpers. It then either
 * starts a LoanPullTask for the loan list or shows a login prompt that leads to BindPhone. The
 * options dialog opened from the menu clears the cache, exits the app or starts another
 * LoanPullTask for a version check, and pullTask keeps the latest task so onDestroy can cancel it.
 */
package com.sybenia.gjjapp.loan.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.index.activity.MainTabActivity;
import com.sybenia.gjjapp.menus.activity.CreateMenus;

public class Loan extends Activity {
	public CommonData application;
	public DialogMenu unbindDialog;
	public CheckUpdate checkUpdate;
	public CreateMenus check_Menus;// Menus选择按钮
	/**
	 * Replaced each time a request starts, so onDestroy cancels only the task it points to at that
	 * moment.
	 */
	public LoanPullTask pullTask;
	public RelativeLayout loading;
	private OptionsMenuDialog dialog;// Menus弹出按钮
	public LoanAdapter adapter;
	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;
	private RelativeLayout backButton;
	public ListView mListView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);
		setContentView(R.layout.loan_layout);
		application = (CommonData) getApplication();
		ExitApplication.getInstance().addActivity(this);
		pullTask = null;
		// Must run before the task is built below, because it creates the adapter handed to
		// LoanPullTask.
		initViews();
		initPopupWindow();
		unbindDialog = new DialogMenu(this);
		checkUpdate = new CheckUpdate(this);
		check_Menus = new CreateMenus(Loan.this);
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
		((TextView) findViewById(R.id.titlename)).setText("贷款查询");
		// 判断用户是否已经登录,没有登录就提示绑定
		if (application.getLogStatus()) {
			// The list request carries kind "1" and the service path, while the version check
			// below uses "2" plus a third entry, "android".
			String[] par = { "1", "WebApplyClient/getLoanList" };
			pullTask = new LoanPullTask(adapter, this);
			pullTask.execute(par);
		} else {
			unbindDialog.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int iResID = v.getId();
					// button1 goes back, and onBackPressed then also opens MainTabActivity;
					// button2 opens BindPhone and finishes this activity, so back does not return
					// to the unlogged screen.
					if (R.id.button1 == iResID) {
						unbindDialog.dismissDialog();
						onBackPressed();
					} else if (R.id.button2 == iResID) {
						Intent intent = new Intent(Loan.this, BindPhone.class);
						startActivity(intent);
						finish();
					}
				}
			});
			unbindDialog.initUI("提示", "本功能需要先进行登录,请问需要立即登录吗?", "确定", "取消", false);
			// When the activity is already finishing, the menus and dialog are dismissed instead
			// of showing the prompt.
			if (!isFinishing()) {
				unbindDialog.showDialog();
			} else {
				check_Menus.dismissMenus();
				unbindDialog.dismissDialog();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// pullTask stays null when the user was not logged in and no version check was started.
		if (pullTask != null) {
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		// dialog is built in onCreate through initPopupWindow, so it is set by the time the
		// activity is destroyed.
		dialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}

	private void initViews() {
		loading = (RelativeLayout) findViewById(R.id.loading);
		adapter = new LoanAdapter(Loan.this);
		mListView = (ListView) findViewById(R.id.loanlist);
		mListView.setAdapter(adapter);
		// The loading view covers the list until a task reveals it; INVISIBLE keeps the list's
		// layout space reserved.
		loading.setVisibility(RelativeLayout.VISIBLE);
		mListView.setVisibility(ListView.INVISIBLE);
	}

	// 返回首页监听
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int iResID = v.getId();
			if (R.id.userinfo_back == iResID) {
				// Starts MainTabActivity without finishing this activity.
				Intent intent = new Intent(Loan.this, MainTabActivity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes this activity first, then MainTabActivity is started, so
		// back always leads to the main tab screen.
		Intent intent = new Intent(this, MainTabActivity.class);
		startActivity(intent);
	}

	private void initPopupWindow() {
		dialog = new OptionsMenuDialog(this);
		dialog.setOptionsAnimations(dialog, R.style.popWindow_animation, 0.8f);
		dialog.setCanceledOnTouchOutside(true);
		OnKeyListener listener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The menu key closes the dialog, so a second press hides the menu; returning
				// false leaves the event to other handlers.
				if (keyCode == KeyEvent.KEYCODE_MENU)
					dialog.dismiss();
				return false;
			}
		};
		dialog.setOnKeyListener(listener);
		dialog.setOnClickListener(clickMenusListener);
	}

	public OnClickListener clickMenusListener = new OnClickListener() {
		public void onClick(View v) {
			// Every branch dismisses the dialog before acting; the checks are separate ifs, but a
			// view id can match at most one of them.
			int iResID = v.getId();
			if (R.id.cancelview == iResID) {// 取消
				dialog.dismiss();
			}
			if (R.id.closeview == iResID) {// 关闭程序
				dialog.dismiss();
				ExitApplication.getInstance().exit();
			}
			if (R.id.cleancacheview == iResID) {// 清理缓存
				dialog.dismiss();
				DataCleanManager.clearAllCache(Loan.this);
				Toast.makeText(Loan.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
			}
			if (R.id.checkupdateview == iResID) {// 检查版本更新
				dialog.dismiss();
				String[] par = { "2", "WebApplyClient/getVersion", "android" };
				// The version check gets a null adapter, unlike the list request in onCreate.
				pullTask = new LoanPullTask(null, Loan.this);
				pullTask.execute(par);
			}
		}
	};

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Stays empty if computing the size throws, so the label then reads "清理缓存()".
		String cacheSize = "";
		try {
			cacheSize = DataCleanManager.getTotalCacheSize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// dialog is normally set in onCreate; the null branch rebuilds it before showing.
		if (dialog == null) {
			initPopupWindow();
			dialog.setCacheText("清理缓存(" + cacheSize + ")");
			dialog.show();
		} else {
			dialog.setCacheText("清理缓存(" + cacheSize + ")");
			dialog.show();
		}
		return false; // 返回为true 则显示系统menu
	}
}
