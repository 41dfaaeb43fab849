/*
 * Shows loan rows that OutSideLoanPullTask loads into an OutSideLoanAdapter, and collects three
 * search values in a modal dialog. On creation it either opens that dialog, when the application
 * reports no login, or starts the task at once with only the mode and path. Submitting the dialog
 * stores the three values, hides the list, shows the loading view and starts a new task with them.
 * Row buttons in the adapter call the three load methods, which decrypt the row id with the
 * application's DES key and open another screen. A popup options menu offers cache cleaning, exit
 * and a version check.
 */
package com.sybenia.gjjapp.outsideloan.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.sybenia.common.tools.OptionsMenuDialog;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.givebackdetail.activity.GiveBackDetail;
import com.sybenia.gjjapp.givebackplan.activity.GiveBackPlan;
import com.sybenia.gjjapp.menus.activity.CreateMenus;
import com.sybenia.gjjapp.outsidedetail.activity.OutsideDetail;

import org.json.JSONObject;

public class OutSideLoan extends Activity {

	/**
	 * Created in initView and passed to every OutSideLoanPullTask, so the list view and the tasks
	 * work on the same rows.
	 */
	public OutSideLoanAdapter adapter;
	public RelativeLayout loading;
	public ListView mListView;
	/**
	 * Holds only the most recently started task; a search or version check replaces the reference,
	 * so onDestroy cancels just the latest one.
	 */
	public OutSideLoanPullTask pullTask;

	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;
	private RelativeLayout backButton = null;

	private Button searchBtn;

	private Dialog outsideDialog = null;
	private RelativeLayout view1, view2, view3;
	private EditText edit1, edit2, edit3;

	/**
	 * These hold the last values read by the OK button; they prefill the next dialog and stay
	 * empty until OK has been pressed once.
	 */
	private String idcard = "";
	private String returnaccount = "";
	private String loanmoney = "";

	public DialogMenu unbindDialog;
	public CreateMenus check_Menus;
	public CheckUpdate checkUpdate;

	private OptionsMenuDialog menuDialog;

	public CommonData application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonManage.fullScreen(this);

		setContentView(R.layout.outsideloanlist_layout);

		application = (CommonData) getApplication();

		ExitApplication.getInstance().addActivity(this);

		// Kept null when no task is started, as when the dialog is shown first, so onDestroy's
		// null check skips cancelling.
		pullTask = null;

		// initView must run first, because it creates adapter, loading and mListView, which the
		// branch below and the task use.
		initView();
		// Creates menuDialog here, which lets onDestroy dismiss it without a null check.
		initPopupWindow();

		if (!application.getLogStatus()) {
			showOutSideDialog();
		} else {
			loading.setVisibility(View.VISIBLE);

			// Mode "1" and the login path without search values; the OK handler sends the same two
			// followed by idcard, returnaccount and loanmoney.
			String[] logArg = { "1", "WebApplyClient/loginOutSide" };
			pullTask = new OutSideLoanPullTask(OutSideLoan.this, adapter);
			pullTask.execute(logArg);
		}
	}

	/**
	 * Builds a new dialog on each call and rebinds edit1-3 and view1-3 to its views, so
	 * OutsideClickListener and the watchers always act on the dialog shown last, and outsideDialog
	 * refers to it for dismissal.
	 */
	public void showOutSideDialog() {

		LayoutInflater inflater = LayoutInflater.from(this);

		View dialogView = inflater.inflate(R.layout.outsidedialog_layout, null);

		outsideDialog = new Dialog(this, R.style.loading_dialog);

		outsideDialog.setContentView(dialogView);
		// Touches outside the dialog do not close it; its cancel button or a valid OK does.
		outsideDialog.setCanceledOnTouchOutside(false);

		Button okBtn = (Button) dialogView.findViewById(R.id.outside_ok);
		Button calBtn = (Button) dialogView.findViewById(R.id.outside_cal);

		edit1 = (EditText) dialogView.findViewById(R.id.outside_edit1);
		edit2 = (EditText) dialogView.findViewById(R.id.outside_edit2);
		edit3 = (EditText) dialogView.findViewById(R.id.outside_edit3);

		edit1.setText(idcard);
		edit2.setText(returnaccount);
		edit3.setText(loanmoney);

		final Button clear1 = (Button) dialogView.findViewById(R.id.outside_clear1);
		final Button clear2 = (Button) dialogView.findViewById(R.id.outside_clear2);
		final Button clear3 = (Button) dialogView.findViewById(R.id.outside_clear3);

		// A clear button is shown only when its prefilled value is non-empty; on a first open all
		// three values are "", so none is shown.
		if (!CommonManage.isNull(idcard))
			clear1.setVisibility(View.VISIBLE);
		else
			clear1.setVisibility(View.INVISIBLE);

		if (!CommonManage.isNull(returnaccount))
			clear2.setVisibility(View.VISIBLE);
		else
			clear2.setVisibility(View.INVISIBLE);

		if (!CommonManage.isNull(loanmoney))
			clear3.setVisibility(View.VISIBLE);
		else
			clear3.setVisibility(View.INVISIBLE);

		view1 = (RelativeLayout) dialogView.findViewById(R.id.outside_view1);
		view2 = (RelativeLayout) dialogView.findViewById(R.id.outside_view2);
		view3 = (RelativeLayout) dialogView.findViewById(R.id.outside_view3);

		okBtn.setOnClickListener(OutsideClickListener);
		calBtn.setOnClickListener(OutsideClickListener);

		clear1.setOnClickListener(OutsideClickListener);
		clear2.setOnClickListener(OutsideClickListener);
		clear3.setOnClickListener(OutsideClickListener);

		edit1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Empty text hides the clear button, and any text shows it and drops the
				// null_border background left by a failed OK press; emptying the field again does
				// not restore the border, only another OK press does.
				if (CommonManage.isNull(edit1.getText().toString()))
					clear1.setVisibility(View.INVISIBLE);
				else {
					clear1.setVisibility(View.VISIBLE);
					view1.setBackgroundResource(0);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		edit2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Same rule as the first field, applied to clear2 and view2.
				if (CommonManage.isNull(edit2.getText().toString()))
					clear2.setVisibility(View.INVISIBLE);
				else {
					clear2.setVisibility(View.VISIBLE);
					view2.setBackgroundResource(0);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		edit3.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Same rule as the first field, applied to clear3 and view3.
				if (CommonManage.isNull(edit3.getText().toString()))
					clear3.setVisibility(View.INVISIBLE);
				else {
					clear3.setVisibility(View.VISIBLE);
					view3.setBackgroundResource(0);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		outsideDialog.show();
	}

	/**
	 * Wires the four menu buttons to CreateMenus and the back and search buttons to clickListener,
	 * then hides both the list and the loading view until a search or task reveals loading.
	 */
	public void initView() {
		unbindDialog = new DialogMenu(this);
		checkUpdate = new CheckUpdate(this);
		check_Menus = new CreateMenus(this);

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

		TextView title = (TextView) findViewById(R.id.titlename);
		title.setText("贷款基本信息");

		// The newsinfo_next button is relabeled as the search button, and clickListener switches
		// on its id.
		searchBtn = (Button) findViewById(R.id.newsinfo_next);
		searchBtn.setText("查询");

		searchBtn.setOnClickListener(clickListener);

		adapter = new OutSideLoanAdapter(this);
		mListView = (ListView) findViewById(R.id.outsideloanlist);
		mListView.setAdapter(adapter);
		loading = (RelativeLayout) findViewById(R.id.loading);

		loading.setVisibility(View.INVISIBLE);
		mListView.setVisibility(View.INVISIBLE);
	}

	
	/**
	 * Reads the row's encrypted id and state, decrypts each with the application's DES key and
	 * passes the plain values to GiveBackPlan; an empty encrypted value is passed on as "" without
	 * being decrypted.
	 */
	public void loadLoanGivebackPlan(int position) {
		JSONObject info = adapter.getItem(position);

		String id = "";
		String state = "";
		
		try {
			String key = application.getDESKey();

			// JSONObject.getString throws when the key is absent; the catch then prints the trace
			// and no screen is opened.
			if (CommonManage.notNull(info.getString("id"))) {
				id = DES.decryptDES(info.getString("id"), key);
			}
			if (CommonManage.notNull(info.getString("state"))) {
				state = DES.decryptDES(info.getString("state"), key);
			}
			Intent intent = new Intent(OutSideLoan.this, GiveBackPlan.class);
			Bundle b = new Bundle();
			
			b.putString("id", id);
			b.putString("state", state);
			intent.putExtras(b);
			
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same decrypt-and-launch steps as loadLoanGivebackPlan, but only the id is passed, and the
	 * target is GiveBackDetail.
	 */
	public void loadLoanGivebackDetail(int position) {
		JSONObject info = adapter.getItem(position);

		String id = "";

		try {
			String key = application.getDESKey();

			if (CommonManage.notNull(info.getString("id"))) {
				id = DES.decryptDES(info.getString("id"), key);
			}
			Intent intent = new Intent(OutSideLoan.this, GiveBackDetail.class);
			Bundle b = new Bundle();
			b.putString("id", id);
			intent.putExtras(b);

			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as loadLoanGivebackDetail except that OutsideDetail is opened.
	 */
	public void loadOutsideDetail(int position) {
		JSONObject info = adapter.getItem(position);

		String id = "";

		try {
			String key = application.getDESKey();

			if (CommonManage.notNull(info.getString("id"))) {
				id = DES.decryptDES(info.getString("id"), key);
			}
			Intent intent = new Intent(OutSideLoan.this, OutsideDetail.class);
			Bundle b = new Bundle();
			b.putString("id", id);
			intent.putExtras(b);

			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Besides cancel(true), the task's own taskStop flag is set so it can see that the
		// activity is going away.
		if (null != pullTask) {
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		// menuDialog is non-null here because onCreate calls initPopupWindow, while outsideDialog
		// needs the check since it exists only once the dialog has been shown.
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		if (null != outsideDialog) {
			outsideDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Creates the options dialog with its animation style and the 0.8f argument, lets outside
	 * touches close it, and routes its item clicks to clickMenusListener.
	 */
	private void initPopupWindow() {
		menuDialog = new OptionsMenuDialog(this);
		menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation,
				0.8f);

		menuDialog.setCanceledOnTouchOutside(true);
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The menu key closes the open dialog; returning false leaves the key event to its
				// normal handling.
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					dialog.dismiss();
				}
				return false;
			}
		});
		menuDialog.setOnClickListener(clickMenusListener);
	}

	/**
	 * Shows menuDialog in place of the system menu; the cache size is measured on every open so
	 * the label is current, and returning false keeps the system menu from opening.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		String cacheSize = "";
		// If measuring fails, the label shows empty parentheses and the menu still opens.
		try {
			cacheSize = DataCleanManager.getTotalCacheSize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Rebuilds the dialog only when it is null; otherwise the one created in onCreate is
		// reused.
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

	public View.OnClickListener OutsideClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.outside_ok: {
				// The entries are saved before they are checked, so even a rejected submit
				// prefills them the next time the dialog is built.
				idcard = edit1.getText().toString();
				returnaccount = edit2.getText().toString();
				loanmoney = edit3.getText().toString();

				// Fields are checked in order and only the first empty one is flagged; with idcard
				// empty and the others filled, only view1 gets null_border, one toast shows, and
				// the dialog stays open.
				if (CommonManage.isNull(idcard)) {
					view1.setBackgroundResource(R.drawable.null_border);
					Toast.makeText(OutSideLoan.this, "证件号码不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (CommonManage.isNull(returnaccount)) {
					view2.setBackgroundResource(R.drawable.null_border);
					Toast.makeText(OutSideLoan.this, "还款账号不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (CommonManage.isNull(loanmoney)) {
					view3.setBackgroundResource(R.drawable.null_border);
					Toast.makeText(OutSideLoan.this, "贷款金额不能为空",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Valid input closes the dialog and replaces the list with the loading view while
				// the task runs.
				outsideDialog.dismiss();
				mListView.setVisibility(View.INVISIBLE);
				loading.setVisibility(View.VISIBLE);

				// Five arguments: mode "1", the request path, then the three entered values in
				// dialog order.
				String[] dataArg = { "1", "WebApplyClient/loginOutSide",
						idcard, returnaccount, loanmoney };

				pullTask = new OutSideLoanPullTask(OutSideLoan.this, adapter);
				pullTask.execute(dataArg);
			}
				break;
			case R.id.outside_cal: {
				outsideDialog.dismiss();
			}
				break;
			case R.id.outside_clear1: {
				// Setting "" fires that field's TextWatcher, which hides its clear button.
				edit1.setText("");
			}
				break;
			case R.id.outside_clear2: {
				edit2.setText("");
			}
				break;
			case R.id.outside_clear3: {
				edit3.setText("");
			}
				break;
			}
		}
	};

	/**
	 * Back delegates to onBackPressed; search reopens the dialog prefilled with the last submitted
	 * values.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.userinfo_back:
				onBackPressed();
				break;
			case R.id.newsinfo_next: {
				showOutSideDialog();
			}
				break;
			}
		}
	};

	/**
	 * Handles the options dialog items, and each item dismisses the dialog before acting.
	 */
	public View.OnClickListener clickMenusListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancelview:
				menuDialog.dismiss();
				break;
			case R.id.closeview:
				menuDialog.dismiss();
				// exit is called on the same ExitApplication instance that this activity was added
				// to in onCreate.
				ExitApplication.getInstance().exit();
				break;
			case R.id.cleancacheview: {
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(OutSideLoan.this);
				Toast.makeText(OutSideLoan.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
			}
				break;
			case R.id.checkupdateview: {
				menuDialog.dismiss();
				// Mode "4" with the version path and platform name; the new task also receives the
				// list adapter and replaces pullTask.
				String[] detailArg = { "4", "WebApplyClient/getVersion",
						"android" };

				pullTask = new OutSideLoanPullTask(OutSideLoan.this, adapter);
				pullTask.execute(detailArg);
			}
				break;
			}
		}
	};
}
