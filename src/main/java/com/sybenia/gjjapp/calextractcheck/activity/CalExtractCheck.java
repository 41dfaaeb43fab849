/*
 * Shows the details of an existing automatic-transfer arrangement, selected by applyId, and offers
 * an options menu. onCreate first checks the login state: a user who is not logged in gets a
 * prompt leading to BindPhone, and a logged-in user starts a type 1 CalExtractCheckPullTask with
 * applyId. The task fills the public views, so initView must have created them before it starts,
 * and the loading view stays visible and the content hidden until then. onDestroy stops both tasks
 * it may have started and dismisses its dialogs.
 */
package com.sybenia.gjjapp.calextractcheck.activity;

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

public class CalExtractCheck extends Activity {

	public CommonData application;
	private OptionsMenuDialog menuDialog;// popWindow
	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;
	public CreateMenus check_Menus;
	public ScrollView calExtractCheckView;
	private RelativeLayout backButton = null;
	/**
	 * Task for the details request, started only for a logged-in user, so it may stay null.
	 */
	private CalExtractCheckPullTask pullTask;
	/**
	 * Task for the version check from the options menu. It stays null until that item is chosen.
	 */
	private CalExtractCheckPullTask updateTask;
	/**
	 * Read from the launching Intent's extras. It stays null when there are no extras and is still
	 * sent as the third array element.
	 */
	public String applyId;
	public RelativeLayout loading;

	public DialogMenu unbindDialog;
	public CheckUpdate checkUpdate;

	public TextView houseAddr;
	public TextView fetchType;
	public TextView bank;
	public TextView bankAccount;
	public TextView submitDate;
	public TextView firstFetchDate;
	public TextView fetchTypeStr;
	public TextView state;
	public TextView signDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);
		setContentView(R.layout.calextractcheck_layout);
		application = (CommonData) getApplication();
		ExitApplication.getInstance().addActivity(this);
		pullTask = null;

		// initView must run before the login check because that check uses unbindDialog.
		// initPopupWindow creates menuDialog, which onDestroy dismisses.
		initView();
		initPopupWindow();

		if (!application.getLogStatus()) {
			unbindDialog.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int id = v.getId();
					// button1 dismisses the prompt and leaves the screen, and button2 opens
					// BindPhone and closes this screen.
					if (R.id.button1 == id) {
						unbindDialog.dismissDialog();
						onBackPressed();
					} else if (R.id.button2 == id) {
						Intent intent = new Intent(CalExtractCheck.this,
								BindPhone.class);
						startActivity(intent);
						finish();
					}
				}
			});
			unbindDialog
					.initUI("提示", "本功能需要先进行登录,请问需要立即登录吗?", "确定", "取消", false);
			if (!isFinishing()) {
				unbindDialog.showDialog();
			} else {
				check_Menus.dismissMenus();
				unbindDialog.dismissDialog();
			}
		} else {
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				applyId = intent.getStringExtra("applyId");
			}
			// Type 1 requests fetchInterruptInfo with applyId, and the type picks how
			// CalExtractCheckPullTask handles the reply.
			String[] ws = { "1", "WebApplyClient/fetchInterruptInfo", applyId };
			pullTask = new CalExtractCheckPullTask(this);
			pullTask.execute(ws);
		}

	}

	public void initView() {
		unbindDialog = new DialogMenu(this);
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

		backButton = (RelativeLayout) this.findViewById(R.id.userinfo_back);
		backButton.setOnClickListener(clickListener);
		TextView tv = (TextView) this.findViewById(R.id.titlename);
		tv.setText("取消自动划账");
		loading = (RelativeLayout) findViewById(R.id.loading);
		calExtractCheckView = (ScrollView) this
				.findViewById(R.id.calextractcheckview);
		// The content stays hidden behind the loading view until the task result arrives.
		loading.setVisibility(View.VISIBLE);
		calExtractCheckView.setVisibility(View.INVISIBLE);

		houseAddr = (TextView) findViewById(R.id.calextract_check001);
		fetchType = (TextView) findViewById(R.id.calextract_check002);
		bank = (TextView) findViewById(R.id.calextract_check003);
		bankAccount = (TextView) findViewById(R.id.calextract_check004);
		submitDate = (TextView) findViewById(R.id.calextract_check005);
		firstFetchDate = (TextView) findViewById(R.id.calextract_check006);
		fetchTypeStr = (TextView) findViewById(R.id.calextract_check007);
		state = (TextView) findViewById(R.id.calextract_check008);
		signDate = (TextView) findViewById(R.id.calextract_check009);

	}

	@Override
	protected void onDestroy() {
		// Each task that was started is cancelled and has its taskStop flag set.
		if (pullTask != null) {
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		if (updateTask != null) {
			updateTask.cancel(true);
			updateTask.taskStop = true;
		}
		menuDialog.dismiss();

		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}

	private void initPopupWindow() {
		menuDialog = new OptionsMenuDialog(CalExtractCheck.this);
		// Sets the popWindow animation style together with the 0.8f float value.
		menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation,
				0.8f);
		menuDialog.setCanceledOnTouchOutside(true);
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The MENU key closes an open menu dialog. Returning false lets other handlers
				// still see the key.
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
		String cacheSize = "";
		try {
			// If the size lookup throws, the label falls back to "清理缓存()" with an empty size.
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
		// Returning false stops the system options menu from opening, so the custom menuDialog is
		// shown instead.
		return false;
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {

			int id = v.getId();
			if (R.id.userinfo_back == id) {
				onBackPressed();
			}
		}
	};

	public View.OnClickListener clickMenusListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.cancelview == id) {
				menuDialog.dismiss();
			} else if (R.id.closeview == id) {
				// Closes the menu first and then calls ExitApplication.exit, which is given the
				// activities registered through addActivity.
				menuDialog.dismiss();
				ExitApplication.getInstance().exit();
			} else if (R.id.cleancacheview == id) {
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(CalExtractCheck.this);
				Toast.makeText(CalExtractCheck.this, "缓存清理完成",
						Toast.LENGTH_SHORT).show();
			} else if (R.id.checkupdateview == id) {
				menuDialog.dismiss();
				// Type 4 asks getVersion with the "android" platform argument. The task is stored
				// in updateTask so that onDestroy can cancel it.
				String[] ws = { "4", "WebApplyClient/getVersion", "android" };
				updateTask = new CalExtractCheckPullTask(CalExtractCheck.this);
				updateTask.execute(ws);
			}
		}
	};
}
