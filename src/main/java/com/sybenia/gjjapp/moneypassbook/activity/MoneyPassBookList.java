/*
 * Shows the user's passbook list in a pull-to-refresh list and lets them report a passbook as
 * lost. onCreate builds the views and then does one of two things: it starts a
 * MoneyPassBookListPullTask to fetch the list, or, when the user is not logged in, it shows a
 * dialog leading to BindPhone. Pulling down reruns the same fetch. Tapping a row's button in the
 * adapter calls checkInfo, which uses the row's decrypted state to confirm a loss report, show a
 * notice, or open MoneyPassBookCheck. One DialogMenu, unbindDialog, is reused for every prompt,
 * and pullTask holds the newest task so onDestroy can stop it.
 */
package com.sybenia.gjjapp.moneypassbook.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.sybenia.common.encode.DES;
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
import com.sybenia.gjjapp.refresh.activity.PullToRefreshBase;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 对账簿挂失
 */
public class MoneyPassBookList extends Activity {

	public LoadingDialog loadDialog;
	
	public CommonData application;
	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;
	private RelativeLayout backButton;
	
	
	public PullToRefreshListView mPullRefreshListView;
	public ListView mListView;
	public MoneyPassBookListAdapter adapter;
	public MoneyPassBookListPullTask pullTask;
	
	private OptionsMenuDialog menuDialog;
	/**
	 * Overlay that initViews makes visible while the list view starts invisible.
	 */
	public RelativeLayout loading;
	/**
	 * Single dialog reused by the login prompt, the loss-report confirmation and the not-issued
	 * notice. Each use sets its own click listener and text before showing it, so no handler from
	 * an earlier flow is left behind.
	 */
	public DialogMenu unbindDialog; 
	public CheckUpdate checkUpdate;
	public CreateMenus check_Menus;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);
		this.setContentView(R.layout.moneypassbooklist_layout);
		application = (CommonData) getApplication();
		ExitApplication.getInstance().addActivity(this);
		pullTask = null;
		// initViews must run before the branch below, which uses adapter, unbindDialog and
		// check_Menus created there.
		initViews();
		initPopupWindow();
		if (application.getLogStatus()) {
			// Request kind "1" with the list service path; pull-to-refresh sends the same array.
			String[] params = { "1", "WebApplyClient/getMoneyPassbookList" };
			pullTask = new MoneyPassBookListPullTask(adapter, MoneyPassBookList.this);
			pullTask.execute(new String[][] { params });
		} else {
			// Not logged in: button1 dismisses and goes back through onBackPressed, which also
			// opens the home tab. button2 opens BindPhone and finishes this screen.
			unbindDialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int viewId = v.getId();
					if (R.id.button1 == viewId) {
						unbindDialog.dismissDialog();
						MoneyPassBookList.this.onBackPressed();
					} else if (R.id.button2 == viewId) {
						Intent intent = new Intent(MoneyPassBookList.this, BindPhone.class);
						startActivity(intent);
						finish();
					}
				}
			});
			unbindDialog.initUI("提示","本功能需要先进行登录,请问需要立即登录吗?","确定","取消",false);
			// The dialog is shown only while the activity is alive. If it is already finishing,
			// menus and the dialog are dismissed instead.
			if (!MoneyPassBookList.this.isFinishing()) {
				unbindDialog.showDialog();
			} else {
				check_Menus.dismissMenus();
				unbindDialog.dismissDialog();
			}
		}
	}

	/**
	 * 初始化内容
	 */
	private void initViews() {
		unbindDialog = new DialogMenu(MoneyPassBookList.this);
		checkUpdate = new CheckUpdate(MoneyPassBookList.this);
		loadDialog = new LoadingDialog(MoneyPassBookList.this);
		check_Menus = new CreateMenus(MoneyPassBookList.this);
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
		TextView textView = (TextView) findViewById(R.id.titlename);
		textView.setText("对账簿挂失");
		
		loading = (RelativeLayout) findViewById(R.id.loading);
		adapter = new MoneyPassBookListAdapter(MoneyPassBookList.this);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.moneypassbooklist);
		mPullRefreshListView.setOnRefreshListener(mOnrefreshListener);
		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setAdapter(adapter);
		loading.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows a non-cancellable progress dialog with msg; check calls it just before submitting the
	 * loss report.
	 */
	public void loadingDialog(String msg){
		loadDialog.setTextView(msg);      
		loadDialog.setCancelable(false);
		loadDialog.show();
    }

    PullToRefreshBase.OnRefreshListener mOnrefreshListener = new PullToRefreshBase.OnRefreshListener() {
    	public void onRefresh() {			
			// Each pull replaces pullTask with a new task built on the same adapter, so onDestroy
			// stops the latest one.
			String[] params = { "1","WebApplyClient/getMoneyPassbookList" };
			pullTask = new MoneyPassBookListPullTask(adapter, MoneyPassBookList.this);
			pullTask.execute(new String[][] { params });
		}
    };
	
	/**
	 * 确认挂失
	 * 
	 */
	private void check(final String passBookId,final String account,final String oldBankAccount) {
		unbindDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int viewId = v.getId();
				// Any button closes the confirmation, but only button2 goes on to submit.
				unbindDialog.dismissDialog();
				if (R.id.button2 == viewId) {
					MoneyPassBookList.this.loadingDialog("提交中");
					// Kind "3" carries the decrypted id, account and old bank account; no adapter
					// is passed to this task.
					String[] params = { "3" , "WebApplyClient/moneyPassbookLogout" , passBookId , account , oldBankAccount };
					pullTask = new MoneyPassBookListPullTask(null, MoneyPassBookList.this);
					pullTask.execute(new String[][] { params });
				}
			}
		});
		unbindDialog.initUI("提示","是否确认挂失？","确定", "取消",false);
		if (!MoneyPassBookList.this.isFinishing()) {
			unbindDialog.showDialog();
		} else {
			check_Menus.dismissMenus();
			unbindDialog.dismissDialog();
		}
	}
	
	/**
	 * 判断挂失状态并进行相应操作
	 * @throws Exception 
	 *
	 */
	public void checkInfo(int position) throws Exception{
		// The row is looked up by the same position the tapped button was bound to in the adapter.
		JSONObject jsonObject = adapter.getItem(position);
		String passBookId = "";
		String account = "";
		String oldBankAccount = "";
		String accountOpenDate = "";
		String state = "";
		// Each field is decrypted with the application's DES key only when present, so absent
		// values stay empty strings. getString throws JSONException on a missing key, and that
		// exception reaches the caller.
		String desKey = application.getDESKey();
		if (CommonManage.notNull(jsonObject.getString("id"))){
			passBookId = DES.decryptDES(jsonObject.getString("id"),desKey);
		}
		if (CommonManage.notNull(jsonObject.getString("account"))){
			account = DES.decryptDES(jsonObject.getString("account"),desKey);
		}
		if (CommonManage.notNull(jsonObject.getString("oldBankAccount"))){
			oldBankAccount = DES.decryptDES(jsonObject.getString("oldBankAccount"),desKey);
		}
		if (CommonManage.notNull(jsonObject.getString("accountOpenDate"))){
			accountOpenDate = DES.decryptDES(jsonObject.getString("accountOpenDate"),desKey);
		}
		if (CommonManage.notNull(jsonObject.getString("state"))){
			state = DES.decryptDES(jsonObject.getString("state"),desKey);
		}
		// States "0" and "1" are the ones the adapter labels with the report button; any other
		// state opens the check screen.
		if ("0".equals(state) || "1".equals(state)){
			if ("1".equals(state)){
				// State "1" goes straight to the confirmation dialog.
				check(passBookId,account,oldBankAccount);
			} else{
				// For state "0", an empty or malformed open date makes parse throw ParseException,
				// so no dialog appears and the adapter's click handler prints the exception.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				Date accountOpenDateParam = format.parse(accountOpenDate);
				Date openDateParam = format.parse("2012-01-01"); 
				// after is strict, so an account opened exactly on the cutoff takes the else
				// branch and goes to confirmation. For example, a later open date shows the
				// notice, while an earlier or equal one goes to check.
				boolean accountFlag = accountOpenDateParam.after(openDateParam);
				if (accountFlag){
					unbindDialog.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int viewId = v.getId();
							// Tapping textView2 opens the page in a browser and leaves the notice
							// open; any other view dismisses it.
							if (R.id.textView2 == viewId) {
								Intent intent = new Intent(Intent.ACTION_VIEW);  
								intent.setData(Uri.parse("http://www.fsgjj.gov.cn/article.do?id=297edff84df6075f014df66075a32510"));  
								MoneyPassBookList.this.startActivity(intent);
							} else {
								unbindDialog.dismissDialog();
							}
						}
					});
					unbindDialog.initClickUI("提示","您的住房公积金对账簿未发放，请持身份证或住房公积金缴存登记的其他证件到我中心住房公积金对账簿发放机构领取。",38,49,"确定", "取消",true);
					if (!MoneyPassBookList.this.isFinishing()) {
						unbindDialog.showDialog();
					}
				} else{
					check(passBookId,account,oldBankAccount);
				}
			}
		} else{
			// Other states pass only the passbook id to MoneyPassBookCheck, started with request
			// code 1.
			Bundle bundle = new Bundle();
			bundle.putString("moneyPassbookId", passBookId);
			Intent intent = new Intent(MoneyPassBookList.this, MoneyPassBookCheck.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * 返回主页
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		// Opens the home tab without finishing this activity, unlike onBackPressed, which finishes
		// first.
		public void onClick(View v) {
			int viewId = v.getId();
			if (R.id.userinfo_back == viewId) {
				Intent intent = new Intent(MoneyPassBookList.this, MainTabActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * 加载底部菜单
	 */
	private void initPopupWindow() {
		menuDialog = new OptionsMenuDialog(MoneyPassBookList.this); 
		menuDialog.setOptionsAnimations(menuDialog,R.style.popWindow_animation,0.8f);
		menuDialog.setCanceledOnTouchOutside(true);
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				// The menu key closes the open menu dialog. Returning false leaves the key event
				// to normal handling.
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					dialog.dismiss();
				}
				return false;
			}
		});
		menuDialog.setOnClickListener(clickMenusListener);
	}
	
	/**
	 * 菜单操作
	 */
	public View.OnClickListener clickMenusListener = new View.OnClickListener() { 
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.cancelview == id) {
				menuDialog.dismiss();
			} else if (R.id.closeview == id) {
				menuDialog.dismiss();
				ExitApplication.getInstance().exit();
			} else if (R.id.cleancacheview == id) {
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(MoneyPassBookList.this);
				Toast.makeText(MoneyPassBookList.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
			} else if (R.id.checkupdateview == id) {
				menuDialog.dismiss();
				// Kind "2" sends the version path with a platform tag; this task gets no adapter.
				String[] params = { "2", "WebApplyClient/getVersion" ,"android"};
		        pullTask = new MoneyPassBookListPullTask(null, MoneyPassBookList.this);
		        pullTask.execute(new String[][] { params });
			}
		}
	};
	
	/**
	 * 菜单
	 */
	public boolean onMenuOpened(int featureId, Menu menu) {
		// If the size lookup throws, the label shows empty parentheses.
		String totalCacheSize = "";
		try {
			totalCacheSize = DataCleanManager.getTotalCacheSize(MoneyPassBookList.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The dialog is rebuilt only if it does not exist; either way the cache label is refreshed
		// before each show.
		if (menuDialog == null) {
			initPopupWindow();
			menuDialog.setCacheText("清理缓存(" + totalCacheSize + ")");
			menuDialog.show();
		} else {
			menuDialog.setCacheText("清理缓存(" + totalCacheSize + ")");
			menuDialog.show();
		}
		// Returning false keeps the system options menu from opening, so only the custom dialog
		// appears.
		return false;
	}

	/**
	 * 返回
	 */
	public void onBackPressed() {
		// super finishes this activity, then the home tab is started.
		super.onBackPressed();
		startActivity(new Intent(MoneyPassBookList.this, MainTabActivity.class));
	}

	/**
	 * 释放资源
	 */
	protected void onDestroy() {
		// Cancels the task pullTask currently holds and also sets its taskStop flag.
		if (pullTask != null) {
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		// Dialogs are dismissed before super.onDestroy so none stays attached to the destroyed
		// window.
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}

}
