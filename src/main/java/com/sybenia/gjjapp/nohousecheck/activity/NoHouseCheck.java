/*
 * Activity showing one application's details plus a list of rows, filled by a
 * NoHouseCheckPullTask. onCreate builds the views, then either asks a logged-out user to log in or
 * reads applyId from the intent and starts the fetch task with this activity and the adapter. The
 * options menu dialog can clear the cache, exit the app or start a second task for the version
 * check. onDestroy cancels both tasks and dismisses every dialog. Views and the adapter are public
 * fields, so the task it is passed to can reach them.
 */
package com.sybenia.gjjapp.nohousecheck.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import com.sybenia.gjjapp.news.activity.ShowPicActivity;

public class NoHouseCheck extends Activity {
	public CheckUpdate checkUpdate;
	public DialogMenu unbindDialog;
	public RelativeLayout loading;
	public ScrollView noHouseCheckView;
	private NoHouseCheckPullTask pullTask;
	private NoHouseCheckPullTask updateTask;
	public NoHouseCheckAdapter adapter;
	private OptionsMenuDialog menuDialog;
	public CommonData application;
	public CreateMenus check_Menus;
	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;
	private RelativeLayout backButton = null;
	public ListView mListView = null;

	public TextView applyIdc;
	public TextView censusCode;
	public TextView area;
	public TextView bank;
	public TextView bankAccount;
	public TextView bankAccountName;
	public TextView tel;
	public TextView submitDate;
	public TextView centerRemark;
	public TextView state;
	/**
	 * Stays "" when the intent carries no extras, and the request is then sent with "".
	 */
	public String applyId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);
		setContentView(R.layout.nohousecheck_layout);
		this.application = (CommonData) getApplication();
		ExitApplication.getInstance().addActivity(this);
		this.pullTask = null;
		// Must run before the login branch: it creates unbindDialog, check_Menus and the adapter
		// that the code below uses.
		this.initView();
		// Creates menuDialog, which onDestroy dismisses without a null check.
		this.initPopupWindow();

		// Logged out: button1 goes back, and button2 opens BindPhone and finishes this screen.
		if (!this.application.getLogStatus()) {
			this.unbindDialog.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if (R.id.button1 == id) {
						unbindDialog.dismissDialog();
						onBackPressed();
					} else if (R.id.button2 == id) {
						Intent intent = new Intent(NoHouseCheck.this, BindPhone.class);
						startActivity(intent);
						finish();
					}
				}
			});

			this.unbindDialog.initUI("提示", "本功能需要先进行登录,请问需要立即登录吗?", "确定", "取消", false);
			// A dialog is only shown for an activity that is not already closing; otherwise the
			// menus and dialog are dismissed.
			if (!isFinishing()) {
				this.unbindDialog.showDialog();
			} else {
				this.check_Menus.dismissMenus();
				this.unbindDialog.dismissDialog();
			}
		} else {
			Intent intent = this.getIntent();
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				this.applyId = intent.getStringExtra("applyId");
			}

			// Slot 1 is the service path and slot 2 the application id. The leading "1" is passed
			// on as given.
			String[] ws = { "1", "WebApplyClient/getFetchNoRentInfo", this.applyId };
			this.pullTask = new NoHouseCheckPullTask(this, this.adapter);
			this.pullTask.execute(new String[][] { ws });
		}
	}

	public void initView() {
		this.unbindDialog = new DialogMenu(this);
		this.checkUpdate = new CheckUpdate(this);
		this.check_Menus = new CreateMenus(this);

		this.menuView1 = (RelativeLayout) findViewById(R.id.menu_button1);
		this.menuView2 = (RelativeLayout) findViewById(R.id.menu_button2);
		this.menuView3 = (RelativeLayout) findViewById(R.id.menu_button3);
		this.menuView4 = (RelativeLayout) findViewById(R.id.menu_button4);

		this.menuView1.setOnClickListener(this.check_Menus.itemsOnClick);
		this.menuView2.setOnClickListener(this.check_Menus.itemsOnClick);
		this.menuView3.setOnClickListener(this.check_Menus.itemsOnClick);
		this.menuView4.setOnClickListener(this.check_Menus.itemsOnClick);

		this.backButton = (RelativeLayout) findViewById(R.id.userinfo_back);
		this.backButton.setOnClickListener(this.clickListener);

		TextView titlename = (TextView) findViewById(R.id.titlename);
		titlename.setText("无房申请");

		this.loading = (RelativeLayout) findViewById(R.id.loading);
		this.noHouseCheckView = (ScrollView) findViewById(R.id.nohousecheckview);

		// The loading panel stays shown and the details stay hidden until code reached through
		// these public fields switches them.
		this.loading.setVisibility(View.VISIBLE);
		this.noHouseCheckView.setVisibility(View.INVISIBLE);

		this.applyIdc = (TextView) findViewById(R.id.nohouse_check001);
		this.censusCode = (TextView) findViewById(R.id.nohouse_check002);
		this.area = (TextView) findViewById(R.id.nohouse_check003);
		this.bank = (TextView) findViewById(R.id.nohouse_check004);
		this.bankAccount = (TextView) findViewById(R.id.nohouse_check005);
		this.bankAccountName = (TextView) findViewById(R.id.nohouse_check006);
		this.tel = (TextView) findViewById(R.id.nohouse_check007);
		this.submitDate = (TextView) findViewById(R.id.nohouse_check008);
		this.centerRemark = (TextView) findViewById(R.id.nohouse_check009);
		this.state = (TextView) findViewById(R.id.nohouse_check010);
		
		this.mListView = (ListView) this.findViewById(R.id.nohouse_checklist);
		this.mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The picture address is taken from the row's extractcheckid text, which
				// NoHouseCheckAdapter fills from slot 2. Rows with no address open nothing.
				TextView extractCheckid = (TextView) view.findViewById(R.id.extractcheckid);
				String imgUrl = extractCheckid.getText().toString();
				if (CommonManage.notNull(imgUrl)) {
					Intent intent = new Intent(NoHouseCheck.this, ShowPicActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("picUrl", imgUrl);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		
		this.adapter = new NoHouseCheckAdapter(this);
		this.mListView.setAdapter(this.adapter);
	}

	/**
	 * Sets the ListView's height to the sum of all its rows, so a list inside the ScrollView shows
	 * every row at full length. It returns early when no adapter is set.
	 */
	public void setListViewHeightBasedOnChildren() {
		ListView listView = this.mListView;
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes MeasureSpec UNSPECIFIED for both sides, so each row reports its
			// natural size.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: three rows of 60 px with a 2 px divider give 180 + 2 × 2 = 184 px, since n rows
		// have n − 1 dividers.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			// Only the back button is handled; other views using this listener do nothing.
			if (R.id.userinfo_back == id) {
				onBackPressed();
			}
		}
	};

	@Override
	protected void onDestroy() {
		if (this.pullTask != null) {
			// cancel(true) may interrupt a running background step; taskStop is set as well on the
			// task itself.
			this.pullTask.cancel(true);
			this.pullTask.taskStop = true;
		}
		if (this.updateTask != null) {
			this.updateTask.cancel(true);
			this.updateTask.taskStop = true;
		}

		// Dialogs are dismissed before super.onDestroy so no window outlives the activity.
		this.menuDialog.dismiss();
		this.check_Menus.dismissMenus();
		this.unbindDialog.dismissDialog();
		super.onDestroy();
	}

	private void initPopupWindow() {

		this.menuDialog = new OptionsMenuDialog(this);
		this.menuDialog.setOptionsAnimations(this.menuDialog, R.style.popWindow_animation, 0.8f);
		this.menuDialog.setCanceledOnTouchOutside(true);

		this.menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// Returning false leaves the key event unconsumed, so other handling still sees
				// it.
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					dialog.dismiss();
				}
				return false;
			}
		});

		this.menuDialog.setOnClickListener(this.clickMenusListener);
	}

	public View.OnClickListener clickMenusListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			// Every branch dismisses the menu dialog first, so it is closed before any other
			// action runs.
			if (R.id.cancelview == id) {
				menuDialog.dismiss();
			} else if (R.id.closeview == id) {
				menuDialog.dismiss();
				// ExitApplication closes every activity registered with it, as onCreate registered
				// this one.
				ExitApplication.getInstance().exit();
			} else if (R.id.cleancacheview == id) {
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(NoHouseCheck.this);

				Toast.makeText(NoHouseCheck.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
			} else if (R.id.checkupdateview == id) {
				menuDialog.dismiss();

				String[] ws = { "4", "WebApplyClient/getVersion", "android" };
				// A null adapter is passed because the version check has no list rows to fill.
				// Kept apart from pullTask, so onDestroy cancels both tasks.
				updateTask = new NoHouseCheckPullTask(NoHouseCheck.this, null);
				updateTask.execute(new String[][] { ws });
			}
		}
	};

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// If the size lookup throws, the label reads "清理缓存()" with an empty size.
		String cache = "";
		try {
			cache = DataCleanManager.getTotalCacheSize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Rebuilds the dialog if it is missing, then refreshes the cache label on each opening so
		// the size shown is current.
		if (this.menuDialog == null) {
			initPopupWindow();
			this.menuDialog.setCacheText("清理缓存(" + cache + ")");
			this.menuDialog.show();
		} else {
			this.menuDialog.setCacheText("清理缓存(" + cache + ")");
			this.menuDialog.show();
		}

		// Returning false stops the system options menu from opening, so only the custom dialog
		// appears.
		return false;
	}

}
