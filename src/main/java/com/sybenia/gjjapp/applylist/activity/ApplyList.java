/*
 * Shows the user's application records in a pull-to-refresh list and sends each row to a read-only
 * or an editable screen. onCreate builds the widgets first. It then either starts an
 * ApplyListPullTask that fills the shared adapter or, when the user is not logged in, offers to
 * bind a phone instead. The one pullTask field holds whichever background request started last
 * (list reload, record delete or version check), and onDestroy cancels it. The adapter's row
 * buttons call checkInfo and delSend. A child screen that returns RESULT_OK with a true "ref"
 * extra triggers a full reload.
 */
package com.sybenia.gjjapp.applylist.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonManage;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.encode.DES;
import com.sybenia.common.tools.CheckUpdate;
import com.sybenia.common.tools.DataCleanManager;
import com.sybenia.common.tools.DialogMenu;
import com.sybenia.common.tools.ExitApplication;
import com.sybenia.common.tools.LoadingDialog;
import com.sybenia.common.tools.OptionsMenuDialog;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.calextract.activity.CalExtract;
import com.sybenia.gjjapp.calextractcheck.activity.CalExtractCheck;
import com.sybenia.gjjapp.extract.activity.Extract;
import com.sybenia.gjjapp.extractcheck.activity.ExtractCheck;
import com.sybenia.gjjapp.index.activity.MainTabActivity;
import com.sybenia.gjjapp.menus.activity.CreateMenus;
import com.sybenia.gjjapp.nohouse.activity.NoHouse;
import com.sybenia.gjjapp.nohousecheck.activity.NoHouseCheck;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshBase;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshListView;
import com.sybenia.gjjapp.renewal.activity.Renewal;
import com.sybenia.gjjapp.renewalcheck.activity.RenewalCheck;

import org.json.JSONObject;

public class ApplyList extends Activity {
	public ApplyListAdapter adapter;
	public ApplyListPullTask pullTask;
	public PullToRefreshListView mPullRefreshListView;
	public ListView mListView;
	public CommonData application;

	private RelativeLayout backButton;
	private OptionsMenuDialog menuDialog;
	public CreateMenus check_Menus;
	public LoadingDialog loadDialog;
	public CheckUpdate checkUpdate;
	public DialogMenu unbindDialog;
	public RelativeLayout loading;

	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;

	/**
	 * A new ApplyListPullTask is built for every pull and stored in pullTask, so onDestroy can
	 * cancel the latest one.
	 */
	PullToRefreshBase.OnRefreshListener mOnrefreshListener = new PullToRefreshBase.OnRefreshListener() {
		@Override
		public void onRefresh() {

			// The request array pairs a code with a server endpoint path. Only list requests pass
			// the adapter, so only they can fill the list.
			String[] ws = new String[] { "1", "WebApplyClient/getRecordList" };
			pullTask = new ApplyListPullTask(adapter, ApplyList.this);
			pullTask.execute(new String[][] { ws });
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Only the back button uses this listener. It opens MainTabActivity rather than
			// finishing this screen.
			if (R.id.userinfo_back == id) {
				Intent intent = new Intent(ApplyList.this, MainTabActivity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);
		this.setContentView(R.layout.applylist_layout);

		// The application object must be a CommonData, or this cast throws. It supplies the login
		// status and the DES key used to decode records.
		application = (CommonData) this.getApplication();
		// Registered with ExitApplication, whose exit() is called from the options menu's close
		// item.
		ExitApplication.getInstance().addActivity(this);
		pullTask = null;
		// Must run before the branch below, because it creates the adapter and unbindDialog that
		// the branch uses.
		initViews();
		initPopupWindow();
		if (application.getLogStatus()) {

			String[] ws = new String[] { "1", "WebApplyClient/getRecordList" };
			pullTask = new ApplyListPullTask(adapter, ApplyList.this);
			pullTask.execute(new String[][] { ws });
		} else {
			// Not logged in: button1 dismisses the prompt and goes back through onBackPressed (and
			// so to MainTabActivity). button2 opens BindPhone and finishes this screen.
			unbindDialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if (R.id.button1 == id) {
						unbindDialog.dismissDialog();
						ApplyList.this.onBackPressed();
					} else if (R.id.button2 == id) {
						Intent intent = new Intent(ApplyList.this, BindPhone.class);
						startActivity(intent);
						ApplyList.this.finish();
					}
				}
			});
			unbindDialog.initUI("提示", "本功能需要先进行登录,请问需要立即登录吗?", "确定", "取消", false);
			// The prompt is shown only while the activity is not finishing; otherwise the menus
			// and dialog are dismissed instead.
			if (!isFinishing()) {
				unbindDialog.showDialog();
			} else {
				check_Menus.dismissMenus();
				unbindDialog.dismissDialog();
			}
		}
	}

	/**
	 * The list starts INVISIBLE behind the loading view. Within this class it is only hidden
	 * again, in onActivityResult.
	 */
	private void initViews() {
		unbindDialog = new DialogMenu(this);
		checkUpdate = new CheckUpdate(this);
		loadDialog = new LoadingDialog(this);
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
		((TextView) this.findViewById(R.id.titlename)).setText("申请列表");

		loading = (RelativeLayout) this.findViewById(R.id.loading);
		adapter = new ApplyListAdapter(ApplyList.this);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.applylist);
		mPullRefreshListView.setOnRefreshListener(mOnrefreshListener);
		mListView = mPullRefreshListView.getRefreshableView();

		mListView.setAdapter(adapter);
		loading.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reads the row's type, id and state. In debugger mode the fields are used as stored;
	 * otherwise each is DES-decrypted with the application key. A missing key makes getString
	 * throw a JSONException, which this method passes on.
	 */
	public void checkInfo(int position) throws Exception {
		JSONObject tempObj = adapter.getItem(position);

		String tempType = "";
		String tempCode = "";
		String tempStatus = "";
		int showtype = 0;
		boolean checkTrue = true;
		if (FinalValues.debugger) {
			if (CommonManage.notNull(tempObj.getString("applyType")))
				tempType = tempObj.getString("applyType");
			if (CommonManage.notNull(tempObj.getString("id")))
				tempCode = tempObj.getString("id");
			if (CommonManage.notNull(tempObj.getString("applyState")))
				tempStatus = tempObj.getString("applyState");
		} else {
			String tempDESKey = application.getDESKey();
			if (CommonManage.notNull(tempObj.getString("applyType")))
				tempType = DES.decryptDES(tempObj.getString("applyType"), tempDESKey);
			if (CommonManage.notNull(tempObj.getString("id")))
				tempCode = DES.decryptDES(tempObj.getString("id"), tempDESKey);
			if (CommonManage.notNull(tempObj.getString("applyState")))
				tempStatus = DES.decryptDES(tempObj.getString("applyState"), tempDESKey);
		}
		// Only these four type strings select a screen. Example: type "无房提取" gives showtype 4, and
		// state "草稿" then gives checkTrue false, so NoHouse opens rather than NoHouseCheck.
		if ("提取".equals(tempType)) {
			showtype = 1;
		} else if ("提取划账续期".equals(tempType)) {
			showtype = 2;
		} else if ("取消自动划账".equals(tempType)) {
			showtype = 3;
		} else if ("无房提取".equals(tempType)) {
			showtype = 4;
		}
		if ("草稿".equals(tempStatus)) {
			checkTrue = false;
		}
		Intent tempIntent = null;
		if (checkTrue) {
			switch (showtype) {
			case 1:// 提取
				tempIntent = new Intent(this, ExtractCheck.class);// 单号查询
				break;
			case 2:// 提取划账续期
				tempIntent = new Intent(this, RenewalCheck.class);// 续展单号查询
				break;
			case 3:// 取消自动划账
				tempIntent = new Intent(this, CalExtractCheck.class);// 单号查询
				break;
			case 4:// 无房提取
				tempIntent = new Intent(this, NoHouseCheck.class);// 单号查询
				break;
			}
		} else {
			switch (showtype) {
			case 1:// 提取
				tempIntent = new Intent(this, Extract.class);// 草稿提取
				break;
			case 2:// 提取划账续期
				tempIntent = new Intent(this, Renewal.class);// 续期申报
				break;
			case 3:// 取消自动划账
				tempIntent = new Intent(this, CalExtract.class);// 取消自动划账申报
				break;
			case 4:// 无房提取
				tempIntent = new Intent(this, NoHouse.class);// 草稿无房提取
				break;
			}
		}
		// The decoded id goes to the opened screen as "applyId". Request code 1 is the one
		// onActivityResult checks before reloading.
		Bundle bundle = new Bundle();
		bundle.putString("applyId", tempCode);
		tempIntent.putExtras(bundle);
		startActivityForResult(tempIntent, 1);
	}

	/**
	 * Not cancelable, so the user cannot dismiss the progress dialog while a request is running.
	 */
	public void loadingDialog(String message) {
		loadDialog.setTextView(message);
		loadDialog.setCancelable(false);
		loadDialog.show();
	}

	public void delSend(int position) throws Exception {
		// The dialog is shown before the id is decoded, so a decode or JSON exception here leaves
		// it on screen.
		loadingDialog("删除中");

		JSONObject tempObj = adapter.getItem(position);

		String tempCode = "";
		if (FinalValues.debugger) {
			if (CommonManage.notNull(tempObj.getString("id")))
				tempCode = tempObj.getString("id");
		} else {
			String tempDESKey = application.getDESKey();
			if (CommonManage.notNull(tempObj.getString("id")))
				tempCode = DES.decryptDES(tempObj.getString("id"), tempDESKey);
		}
		// The third element is the decoded record id. The task gets a null adapter, so this
		// request does not add rows.
		String[] ws = new String[] { "3", "WebApplyClient/deleteApplyDetail", tempCode };
		pullTask = new ApplyListPullTask(null, ApplyList.this);
		pullTask.execute(new String[][] { ws });
	}

	// 弹出菜单选择
	// -- 菜单按钮点击事件 --//
	public View.OnClickListener clickMenusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Every menu item dismisses the options dialog before acting.
			if (R.id.cancelview == id) { // 取消返回
				menuDialog.dismiss();
			} else if (R.id.closeview == id) {
				menuDialog.dismiss();
				ExitApplication.getInstance().exit();

			} else if (R.id.cleancacheview == id) {
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(ApplyList.this);
				Toast.makeText(ApplyList.this, "缓存清理完成", Toast.LENGTH_SHORT).show();

			} else if (R.id.checkupdateview == id) {
				menuDialog.dismiss();
				// The version check sends "android" as its third element and, like delete, passes
				// no adapter.
				String[] ws = new String[] { "2", "WebApplyClient/getVersion", "android" };
				pullTask = new ApplyListPullTask(null, ApplyList.this);
				pullTask.execute(new String[][] { ws });
			}
		}
	};

	// 弹出菜单方式
	private void initPopupWindow() {

		menuDialog = new OptionsMenuDialog(this);
		// Uses the shared animation style at 0.8f; touching outside closes the dialog.
		menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation, 0.8f);
		menuDialog.setCanceledOnTouchOutside(true);
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Pressing Menu while the dialog is open closes it. Returning false leaves the key
				// event for normal handling.
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					dialog.dismiss();
				}
				return false;
			}
		});
		menuDialog.setOnClickListener(clickMenusListener);
	}

	/**
	 * The cache size is recomputed on every open, so the label stays current. If reading it
	 * throws, the label shows empty parentheses. Returning false stops the system menu, so only
	 * this dialog appears.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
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

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 matches checkInfo. The list reloads only when the child returns RESULT_OK with a
		// bundle whose "ref" flag is true.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					boolean ref = bundle.getBoolean("ref");
					if (ref) {
						// 刷新列表
						mListView.setVisibility(View.INVISIBLE);
						loading.setVisibility(View.VISIBLE);
						adapter.removeAllItem();

						String[] ws = new String[] { "1", "WebApplyClient/getRecordList" };
						pullTask = new ApplyListPullTask(adapter, ApplyList.this);
						pullTask.execute(new String[][] { ws });
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// super finishes this screen, then MainTabActivity is started. The not-logged-in prompt
		// also comes through here.
		super.onBackPressed();
		Intent intent = new Intent(ApplyList.this, MainTabActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// Cancels the latest request and sets its taskStop flag. Earlier tasks are no longer
		// referenced.
		if (pullTask != null) {
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		// menuDialog, check_Menus and unbindDialog were all created during onCreate, so they are
		// dismissed here without null checks.
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}
}
