/*
 * Login screen that collects an account and password, shows a loading dialog and runs
 * UserLogPullTask requests whose results come back into this activity. On creation it marks the
 * application as logged out and immediately requests a session id (type 3). The login (type 1) and
 * version check (type 4) both append that session id to their URLs, so login depends on the first
 * request having finished. The task reaches this activity's application object, dialogs and
 * checkUpdate. Cancelling the loading dialog or destroying the screen stops the current pullTask.
 * A custom options dialog replaces the system menu and offers cancel, close, cache cleaning and an
 * update check.
 */
package com.sybenia.gjjapp.userinfo.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.sybenia.common.utils.MD5;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.index.activity.MainTabActivity;
import com.sybenia.gjjapp.menus.activity.CreateMenus;

/**
 * @Description: 公积金系统用户登录
 */

public class UserLog extends Activity {

	/**
	 * The four bottom menu buttons all share the itemsOnClick listener from CreateMenus, set in
	 * onCreate.
	 */
	private RelativeLayout menuView1 = null;

	private RelativeLayout menuView2 = null;

	private RelativeLayout menuView3 = null;

	private RelativeLayout menuView4 = null;

	private RelativeLayout backButton = null;

	public CreateMenus check_Menus;

	/**
	 * These rows wrap the input fields; checkEditNull expects each row's EditText at child index
	 * 1.
	 */
	private LinearLayout logNameView = null;

	private LinearLayout logPasswordView = null;

	private EditText logName;

	private EditText logPassword;

	private Button logButton;

	private Button logNameClear;

	private Button logPasswordClear;

	private TextView bindText;

	/**
	 * Counts the empty required fields found by checkEditNull. It is reset to 0 before each login
	 * attempt, and any non-zero value blocks the request.
	 */
	private int bindError;

	public CommonData application;

	public DialogMenu unbindDialog;

	public LoadingDialog loadDialog;

	public CheckUpdate checkUpdate;

	/**
	 * Holds the most recently started request task. Each new request replaces it, so the loading
	 * dialog's cancel and onDestroy reach only the latest one.
	 */
	private UserLogPullTask pullTask;

	/**
	 * Custom menu shown by onMenuOpened in place of the system menu.
	 */
	private OptionsMenuDialog menuDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);
		this.setContentView(R.layout.userlog_layout);
		application = (CommonData) getApplication();
		ExitApplication.getInstance().addActivity(this);
		// Builds the options dialog once here; onMenuOpened rebuilds it only if it is still null.
		initPopupWindow();
		check_Menus = new CreateMenus(UserLog.this);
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

		TextView title = (TextView) this.findViewById(R.id.titlename);
		title.setText("用户中心");

		unbindDialog = new DialogMenu(this);

		loadDialog = new LoadingDialog(this);

		checkUpdate = new CheckUpdate(this);
		
		pullTask = null;

		// Opening this screen clears the login flag. It becomes true again only when the user-info
		// request (type 2) succeeds in UserLogPullTask.
		application.setLogStatus(false);

		logButton = (Button) findViewById(R.id.logbutton);
		logButton.setOnClickListener(clickListener);

		bindText = (TextView) findViewById(R.id.bindtextdone);
		bindText.setOnClickListener(clickListener);
		// setFlags replaces the paint's existing flag set with just the underline flag.
		bindText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		logName = (EditText) findViewById(R.id.username);
		logNameView = (LinearLayout) findViewById(R.id.usernewdview);
		logNameClear = (Button) findViewById(R.id.username_clear);
		logNameClear.setOnClickListener(clickListener);
		logName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the clear button only while the field has text. INVISIBLE keeps its layout
				// space, so the row does not shift when it hides.
				if (logName.getText().toString() != null
						&& !logName.getText().toString().equals("")) {
					logNameClear.setVisibility(View.VISIBLE);
				} else {
					logNameClear.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		logPassword = (EditText) findViewById(R.id.userpassword);
		logPasswordView = (LinearLayout) findViewById(R.id.userpasswordview);
		logPasswordClear = (Button) findViewById(R.id.userpassword_clear);
		logPasswordClear.setOnClickListener(clickListener);
		logPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Same rule as the account field: the clear button is visible only while the
				// password is non-empty.
				if (logPassword.getText().toString() != null
						&& !logPassword.getText().toString().equals("")) {
					logPasswordClear.setVisibility(View.VISIBLE);
				} else {
					logPasswordClear.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The first element selects the request type in UserLogPullTask and the second is the
		// service path. Type 3 fetches the session id without a jsessionid suffix, and later
		// requests append the stored id.
		String[] ws = new String[] { "3", "WebApplyClient/getSessionId" };
		pullTask = new UserLogPullTask(UserLog.this);
		pullTask.execute(new String[][] { ws });
	}

	/**
	 * @Description 点击事件，包括登录、清除用户所输入信息的文本框以及绑定信息跳转页面以及返回上一级页面
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.userinfo_back == id) {
				// Goes through the overridden onBackPressed, so the main tab screen is started.
				UserLog.this.onBackPressed();
			} else if (R.id.bindtextdone == id) {
				// The bind link opens UserCenter and finishes this screen, so it is no longer on
				// the back stack.
				Intent intent = new Intent(UserLog.this, UserCenter.class);
				UserLog.this.startActivity(intent);
				UserLog.this.finish();
			} else if (R.id.logbutton == id) {
				// Only the account row is checked; an empty password still goes on to the request.
				bindError = 0;
				checkEditNull(logNameView);
				if (bindError == 0) {
					loadingDialog();
					// Type 1 login: slots 2 and 3 are filled below with the encrypted account and
					// password.
					String[] ws = new String[] { "1",
							"WebApplyClient/appLogin", "", "" };
					String tempLogName = logName.getText().toString();
					// The password goes through MD5.getMD5 before encryption, while the account is
					// encrypted as typed, both with the application's DES key.
					String tempLogPassWord = MD5.getMD5(logPassword.getText()
							.toString());
					String tempDESKey = application.getDESKey();
					// If encryption throws, the exception is only printed and the request is still
					// sent with the placeholder values left in slots 2 and 3.
					try {
						ws[2] = DES.encryptDES(tempLogName, tempDESKey);
						ws[3] = DES.encryptDES(tempLogPassWord, tempDESKey);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// A new task is made per request, because an AsyncTask instance can execute
					// only once.
					pullTask = new UserLogPullTask(UserLog.this);
					pullTask.execute(new String[][] { ws });
				} else {
					Toast.makeText(UserLog.this, "登录账号不能为空",
							Toast.LENGTH_SHORT).show();
				}
			} else if (R.id.username_clear == id) {
				// Setting empty text fires the TextWatcher, which hides this clear button again.
				logName.setText("");
			} else if (R.id.userpassword_clear == id) {
				logPassword.setText("");
			}
		}
	};

	/**
	 * @Description 菜单点击事件，实现取消菜单、关闭系统、清理缓存以及软件版本更新的功能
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
				DataCleanManager.clearAllCache(UserLog.this);
				Toast.makeText(UserLog.this, "缓存清理完成", Toast.LENGTH_SHORT)
						.show();
			} else if (R.id.checkupdateview == id) {
				menuDialog.dismiss();
				// Type 4 sends the code "android". UserLogPullTask reduces the reply to a short
				// result code that postResult140 shows.
				String[] ws = new String[] { "4", "WebApplyClient/getVersion",
						"android" };
				pullTask = new UserLogPullTask(UserLog.this);
				pullTask.execute(new String[][] { ws });
			}
		}
	};

	/**
	 * @Description 显示加载正在登录的动画效果
	 */
	private void loadingDialog() {
		loadDialog.setTextView("登录中...");
		// Cancelable so the back key can dismiss it; the cancel listener below then stops the
		// pending request.
		loadDialog.setCancelable(true);
		loadDialog.show();
		loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (pullTask != null) {
					// With cancel(true), AsyncTask skips onPostExecute for this task. taskStop
					// also makes doInBackground return "stop" if it has not begun its request.
					pullTask.cancel(true);
					pullTask.taskStop = true;
				}
			}
		});
	}

	/**
	 * @Description 检验传递过来的输入框中的文本信息是否为空，若为空则错误计数加一
	 * @param edit
	 */
	private void checkEditNull(LinearLayout edit) {
		// Assumes the row's second child is the EditText; a different child order in the layout
		// throws ClassCastException here.
		EditText tempEdit = (EditText) edit.getChildAt(1);
		if (CommonManage.isNull(tempEdit.getText().toString()))
			bindError++;
	}

	/**
	 * @Description 重写back按钮跳转事件，返回主界面
	 */
	@Override
	public void onBackPressed() {
		// UserLogPullTask also calls this after user info loads. Both the back key and a
		// successful login therefore start the main tab screen and finish this one.
		Intent intent = new Intent(this, MainTabActivity.class);
		startActivity(intent);
		this.finish();
		super.onBackPressed();
	}

	/**
	 * @Description 生命周期界面销毁方法里的处理事件， 此处用于中断取消登录异步任务，以及销毁菜单和对话框
	 */
	@Override
	protected void onDestroy() {
		// Stops the outstanding request so its result is not delivered to this destroyed activity.
		if (pullTask != null) {
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		// menuDialog was created in onCreate through initPopupWindow, so it is non-null here.
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}

	/**
	 * @Description 实例化系统菜单视图界面，并给相应的控件绑定事件
	 */
	private void initPopupWindow() {
		menuDialog = new OptionsMenuDialog(UserLog.this);
		menuDialog.setOptionsAnimations(menuDialog,
				R.style.popWindow_animation, 0.8f);
		menuDialog.setCanceledOnTouchOutside(true);
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Pressing the menu key again closes the open menu. Returning false lets the key
				// event continue to normal handling.
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					dialog.dismiss();
				}
				return false;
			}
		});
		menuDialog.setOnClickListener(clickMenusListener);
	}

	/**
	 * @Description 显示系统菜单，并更新其中显示的缓存大小
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Stays empty if reading the cache size throws, and the label is built from it either way.
		String cacheSize = "";
		try {
			cacheSize = DataCleanManager.getTotalCacheSize(UserLog.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Builds the dialog if it is missing; both branches refresh the cache label before
		// showing.
		if (menuDialog == null) {
			initPopupWindow();
			menuDialog.setCacheText("清理缓存(" + cacheSize + ")");
			menuDialog.show();
		} else {
			menuDialog.setCacheText("清理缓存(" + cacheSize + ")");
			menuDialog.show();
		}
		// Returning false stops the system options menu from opening, so only the custom dialog
		// appears.
		return false;
	}

}
