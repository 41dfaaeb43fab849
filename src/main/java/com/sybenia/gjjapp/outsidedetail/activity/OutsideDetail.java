/*
 * Shows the out-of-city deposit declaration records for one id in an ExpandableListView, filled by
 * OutsideDetailPullTask. Each action creates a new task in pullTask with a mode: "1" lists
 * records, "3" submits a delete or cancel, and "2" checks the version. Because pullTask holds only
 * the latest task, onDestroy cancels only that one. Expanding a group collapses the others, and
 * tapping a child toggles its action-button row, with the group's ParentEntity tracking which
 * child is open. Edits open OutsideUpDetail for a result, and a returned reload=true fetches the
 * list again.
 */
package com.sybenia.gjjapp.outsidedetail.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.sybenia.gjjapp.menus.activity.CreateMenus;
import com.sybenia.gjjapp.outsidedetail.entity.ParentEntity;
import com.sybenia.gjjapp.outsideupdetail.activity.OutsideUpDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * 外市缴存申报记录界面
 */
public class OutsideDetail extends Activity {

	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;
	public CommonData application;
	private RelativeLayout backButton = null;
	public RelativeLayout loading;
	public ExpandableListView mListView = null;
	public List<ParentEntity> parents;
	public OutsideDetailAdapter adapter;
	public OutsideDetailPullTask pullTask;
	public DialogMenu unbindDialog;
	public LoadingDialog loadDialog;
	public CreateMenus check_Menus;
	public CheckUpdate checkUpdate;
	private OptionsMenuDialog menuDialog;
	public String id;
	/**
	 * The request code for OutsideUpDetail, and the only one onActivityResult handles.
	 */
	private final static int REQUEST_DATA = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);
		setContentView(R.layout.outsidedetail_layout);
		application = (CommonData) getApplication();
		ExitApplication.getInstance().addActivity(this);
		initView();
		initPopupWindow();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry an extras bundle with "id". It is kept for every later
		// reload.
		id = bundle.getString("id");
		String[] params = {"1", "WebApplyClient/listOutsideRender",id};
		pullTask = new OutsideDetailPullTask(this);
		pullTask.execute(params);
	}

	private void initView(){
		check_Menus = new CreateMenus(this);
		checkUpdate = new CheckUpdate(this);
		loadDialog = new LoadingDialog(this);
		menuView1 = (RelativeLayout) findViewById(R.id.menu_button1);
		menuView2 = (RelativeLayout) findViewById(R.id.menu_button2);
		menuView3 = (RelativeLayout) findViewById(R.id.menu_button3);
		menuView4 = (RelativeLayout) findViewById(R.id.menu_button4);
		menuView1.setOnClickListener(check_Menus.itemsOnClick);
		menuView2.setOnClickListener(check_Menus.itemsOnClick);
		menuView3.setOnClickListener(check_Menus.itemsOnClick);
		menuView4.setOnClickListener(check_Menus.itemsOnClick);
		backButton = (RelativeLayout) this.findViewById(R.id.userinfo_back);
		backButton.setOnClickListener(clickListener);
		TextView title = (TextView) this.findViewById(R.id.titlename);
		title.setText("外市缴存申报记录");
		loading = (RelativeLayout) this.findViewById(R.id.loading); 
		mListView = (ExpandableListView) this.findViewById(R.id.outsidedetail_view);
		mListView.setOnGroupExpandListener(groupExpandListener);
		mListView.setOnChildClickListener(childClickListener);
		parents = new ArrayList<ParentEntity>();
		adapter = new OutsideDetailAdapter(this, parents);
		mListView.setAdapter(adapter);
		// The list stays hidden behind the loading view until the task fills the adapter.
		mListView.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		unbindDialog = new DialogMenu(this);
		// Lets onDestroy tell whether any task was started.
		pullTask = null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_DATA) {
			if (resultCode == Activity.RESULT_OK) {
				boolean isRefresh = false;
				// data is dereferenced directly, so a RESULT_OK return is expected to include an
				// Intent.
				if(data.getExtras() != null){
					isRefresh = data.getBooleanExtra("reload", false);
				}
				if (isRefresh) {
					reloadListData();
				}
			}
		}
	}
	
	/**
	 * Unlike the initial load, this hides the list and refetches with the same id without clearing
	 * the adapter itself.
	 */
	public void reloadListData(){
		mListView.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		String[] params = {"1", "WebApplyClient/listOutsideRender",id};
		pullTask = new OutsideDetailPullTask(this);
		pullTask.execute(params);
	}
	
	public void loadingDialog(String string){
		loadDialog.setTextView(string);
		loadDialog.setCancelable(false);
		loadDialog.show();
	}

	/**
	 * Asks for confirmation first. Any button closes the dialog, but only button2 shows the
	 * non-cancelable "提交中" dialog and starts a mode-3 task for deleteOutRender with applyId.
	 */
	public void deleteOutRender(final String applyId) {
		unbindDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				unbindDialog.dismissDialog();
				if(R.id.button2 == id){
					loadingDialog("提交中");
					String[] params = {"3", "WebApplyClient/deleteOutRender",applyId};
					pullTask = new OutsideDetailPullTask(OutsideDetail.this);
					pullTask.execute(params);
				}
			}
		});
		unbindDialog.initUI("提示", "是否确认删除申报？", "确定", "取消",false);
		if (!isFinishing()) {
			unbindDialog.showDialog();
		}
	}

	/**
	 * Works the same way as deleteOutRender but posts to cancelOutRender.
	 */
	public void cancelOutRender(final String applyId){
		unbindDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				unbindDialog.dismissDialog();
				if(R.id.button2 == id){
					loadingDialog("提交中");
					String[] params = {"3", "WebApplyClient/cancelOutRender",applyId};
					pullTask = new OutsideDetailPullTask(OutsideDetail.this);
					pullTask.execute(params);
				}
			}
		});
		unbindDialog.initUI("提示", "是否确认取消申报？", "确定", "取消",false);
		if (!isFinishing()) {
			unbindDialog.showDialog();
		}
	}
	
	/**
	 * 跳转到修改页面
	 * @param loanCalOrApply 2表示按申报id打开,其他按loanCalId打开
	 * @param id 申报id或loanCalId
	 */
	public void loadOutRender(int loanCalOrApply, String id) {
		Intent intent = new Intent(this, OutsideUpDetail.class);
		Bundle bundle = new Bundle();
		// Both keys are always set, and the unused one is empty. For example,
		// loadOutRender(2,"A1") gives applyId="A1" and loanCalId="", while any other first
		// argument puts the id in loanCalId.
		if (loanCalOrApply == 2) {
			bundle.putString("applyId", id);
			bundle.putString("loanCalId", "");
			
		}else{
			bundle.putString("applyId", "");
			bundle.putString("loanCalId", id);
		}
		intent.putExtras(bundle);
		// The result comes back through onActivityResult under REQUEST_DATA.
		startActivityForResult(intent,REQUEST_DATA);
	}
	

	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.userinfo_back == id) {
				onBackPressed();
			}
		}
	};
	
	private ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener(){

		@Override
		public void onGroupExpand(int groupPosition) {
			// Button rows are reset before the other groups collapse, so no stale action row stays
			// visible.
			adapter.initViewList();//恢复Button初始状态
			// Works as an accordion: every group except groupPosition is collapsed, so at most one
			// stays open.
			for(int i=0;i < parents.size();i++){
				if(i != groupPosition){
					mListView.collapseGroup(i);
				}
			}
		}
		
	};
	
	private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// selId is -1 when no child in the group shows its buttons. Example: with selId 2,
			// tapping child 4 hides child 2's row, shows child 4's and sets selId to 4; tapping
			// child 4 again hides it and sets selId back to -1.
			ParentEntity entity = parents.get(groupPosition);
			LinearLayout button;
			int selId = entity.getSelectId();
			if(selId != -1){
				if(childPosition != selId){//清除选择项的按钮
					// The open child's view is found in the adapter's view list by its position
					// selId.
					View view = adapter.getViewList().get(selId);
					button = (LinearLayout) view.findViewById(R.id.outsidedetail_button);
					button.setVisibility(View.GONE);
				}
			}
			button = (LinearLayout) v.findViewById(R.id.outsidedetail_button);
			if (button.getVisibility() != View.VISIBLE) {
				entity.setSelectId(childPosition);
				button.setVisibility(View.VISIBLE);
			}else{
				entity.setSelectId(-1);
				button.setVisibility(View.GONE);
			}
			// Returning true consumes the click, so the list does no default handling.
			return true;
		}
	}; 
	
	/**
	 * 菜单点击事件
	 */
	public View.OnClickListener clickMenusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			int id = v.getId();
			if (R.id.cancelview == id) {
				menuDialog.dismiss();
			}
			else if(R.id.closeview == id){
				menuDialog.dismiss();
				// Exits the app through ExitApplication, which onCreate registered this activity
				// with.
				ExitApplication.getInstance().exit();
			} else if (R.id.cleancacheview == id) {// 清理缓存
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(OutsideDetail.this);
				Toast.makeText(OutsideDetail.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
			}
			else if (R.id.checkupdateview == id) {// 检测更新
				menuDialog.dismiss();
				// The version check goes through the same task class in mode 2 with the "android"
				// code.
				String[] params = {"2", "WebApplyClient/getVersion","android"};
				pullTask = new OutsideDetailPullTask(OutsideDetail.this);
				pullTask.execute(params);
			}
			
		}
	};

	@Override
	protected void onDestroy() {
		if (pullTask != null) {
			// Besides cancelling with interruption, this sets the task's taskStop flag.
			pullTask.cancel(true);//非阻塞取消
			pullTask.taskStop = true;
		}
		// menuDialog is created in onCreate through initPopupWindow, so it is non-null here.
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}

	private void initPopupWindow() {
		menuDialog = new OptionsMenuDialog(OutsideDetail.this);
		menuDialog.setOptionsAnimations(menuDialog,R.style.popWindow_animation, 0.8f);
		menuDialog.setCanceledOnTouchOutside(true);//设置点击Dialog以外的任何区域,Dialog消失
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				// The menu key closes the open dialog. Returning false leaves the key event to the
				// default handling.
				if(keyCode==KeyEvent.KEYCODE_MENU){
					dialog.dismiss();
				}
				return false;
			}
		});
		menuDialog.setOnClickListener(clickMenusListener);
	}
	
	/**
	 * 手机设备上的menu事件监听
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// If the size lookup throws, cacheSize stays "" and the label reads "清理缓存()".
		String cacheSize = "";
		try {
			cacheSize = DataCleanManager.getTotalCacheSize(OutsideDetail.this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both branches refresh the cache label and show the dialog. The null branch only rebuilds
		// it first.
		if (menuDialog == null) {
			// 初始化MenuDialog
			initPopupWindow();
			menuDialog.setCacheText("清理缓存("+cacheSize+")");
			menuDialog.show();
		} else {
			// 更新cacheText并且显示dialog
			menuDialog.setCacheText("清理缓存("+cacheSize+")");
			menuDialog.show();
		}
		// Returning false suppresses the system options menu, so only the custom dialog appears.
		return false;
	}
}
