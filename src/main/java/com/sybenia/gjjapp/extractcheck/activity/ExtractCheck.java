/*
 * Shows the approval status of one housing-fund withdrawal application and its attached files.
 * onCreate builds the views and options menu, then either asks a user who is not logged in to go
 * to BindPhone, or starts an ExtractCheckPullTask of type "1" with the applyId taken from the
 * launching Intent. That task fills the header TextViews and the adapter, then swaps the loading
 * panel for the scroll view. Tapping a file row builds a DES-encrypted file URL and opens
 * ShowPicActivity. The options menu can clear the cache, exit the app or start a type "4"
 * update-check task, and onDestroy cancels and flags both tasks.
 */
package com.sybenia.gjjapp.extractcheck.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.sybenia.common.tools.OptionsMenuDialog;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.menus.activity.CreateMenus;
import com.sybenia.gjjapp.news.activity.ShowPicActivity;

/**
 * 提取个人住房公积金存款审批
 **/
public class ExtractCheck extends Activity {
	/**
	 * Created by initPopupWindow during onCreate; onMenuOpened creates it again if it is null.
	 */
	private OptionsMenuDialog  menuDialog ;			  //设置选项菜单打开方式
	/**
	 * The loading panel stays visible and the content stays invisible until postResult110 handles
	 * a successful query.
	 */
	public RelativeLayout loading;				//进度
	public ScrollView extractCheckView;//展示内容
	/**
	 * Shared with ExtractCheckPullTask for the login prompt, error retries and the new-version
	 * prompt. Each use sets a new click listener before initUI, so only the most recent listener
	 * handles the buttons.
	 */
	public DialogMenu unbindDialog;             //弹出框提示
	public CreateMenus check_Menus ;           //视图选项
	public ExtractCheckAdapter adapter;
	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;
	/**
	 * Query task for the application details. onDestroy cancels it and sets its taskStop flag, and
	 * does the same for updateTask.
	 */
	private ExtractCheckPullTask pullTask;           //后台查询任务
	private ExtractCheckPullTask updateTask;         //检测更新任务
	/**
	 * The update-check path of ExtractCheckPullTask uses this to judge the version response and to
	 * show the download dialog.
	 */
	public CheckUpdate checkUpdate;            //更新版本
	private RelativeLayout backButton = null;
	public CommonData application;//全局变量
	public ListView mListView = null;           //查询列表
	/**
	 * Stays empty when the Intent has no extras, and is then sent to the server as is. The error
	 * retry and the file URL also read this value.
	 */
	public String applyId ="" ;             //查询ID
	/**
	 * Filled by ExtractCheckPullTask.postResult110 from the decoded response fields.
	 */
	public TextView applyIdc,centerRemark ,state ,SubmitDate,remark;
	public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.userinfo_back == id) {
				onBackPressed();
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);
		setContentView(R.layout.extractcheck_layout);
		// Fails with ClassCastException unless the app's Application class is CommonData.
		application=(CommonData)getApplication(); ;
		// Registering here lets the menu's close item shut this screen through
		// ExitApplication.exit().
		ExitApplication.getInstance().addActivity(this);
		pullTask = null;
		// initView must run before the login check, because that check uses unbindDialog and the
		// query task captures the adapter, and both are created there.
		initView();
		initPopupWindow();
		if( !application.getLogStatus()){
			unbindDialog.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					int id = v.getId();
					if (R.id.button1 == id) {
						unbindDialog.dismissDialog();
						onBackPressed();
					} else if (R.id.button2 == id) {
						Intent intent = new Intent(ExtractCheck.this, BindPhone.class);
						startActivity(intent);
						finish();
					}
				}
			});	
			unbindDialog.initUI("提示", "本功能需要先进行登录,"+"请问需要立即登录吗?", "确定","取消", false);
			// Shows the prompt only while the activity is not finishing; otherwise the menus and
			// the dialog are dismissed instead.
			if (!this.isFinishing()) {
				unbindDialog.showDialog();
			}else{
				check_Menus.dismissMenus();
				unbindDialog.dismissDialog();
			}
		}else{//已登录，查询审批信息
			Intent intent = getIntent();
	        Bundle bundle=intent.getExtras();
	        if(bundle != null){
	        	applyId= intent.getStringExtra("applyId");
	        }
	      	// Parameter layout shared with ExtractCheckPullTask: [0] is the request type, [1] is
	      	// the service path appended to the base URL, and [2] is the argument (here the
	      	// application id).
	      	String Params[] = {"1","WebApplyClient/getFetchInfo",applyId};
	    	pullTask = new ExtractCheckPullTask(ExtractCheck.this,adapter);
	    	// Wrapped in String[][] because the task's varargs element type is String[].
	    	pullTask.execute(new String[][] { Params }); // 调用查询接口
		}
	}
	/**
	 * 初始化
	 */
	public  void initView(){
		unbindDialog = new DialogMenu(this);
		checkUpdate = new CheckUpdate(this);
		check_Menus = new CreateMenus(this);
		menuView1 = (RelativeLayout) this.findViewById(R.id.menu_button1);
		menuView2 = (RelativeLayout) this.findViewById(R.id.menu_button2);
		menuView3 = (RelativeLayout) this.findViewById(R.id.menu_button3);
		menuView4 = (RelativeLayout) this.findViewById(R.id.menu_button4);
		// All four bottom-menu buttons share CreateMenus' handler, which tells them apart by view.
		menuView1.setOnClickListener(check_Menus.itemsOnClick);
		menuView2.setOnClickListener(check_Menus.itemsOnClick);
		menuView3.setOnClickListener(check_Menus.itemsOnClick);
		menuView4.setOnClickListener(check_Menus.itemsOnClick);
		backButton = (RelativeLayout) this.findViewById(R.id.userinfo_back);
		backButton.setOnClickListener(clickListener);
		TextView titleName = (TextView) this.findViewById(R.id.titlename);
		titleName.setText("提取(个人提取住房公积金存款审批)");
		loading = (RelativeLayout) this.findViewById(R.id.loading);
		extractCheckView = (ScrollView) this.findViewById(R.id.extractcheckview);
		// Initial state: spinner shown, content hidden until the query succeeds.
		loading.setVisibility(View.VISIBLE);
		extractCheckView.setVisibility(View.INVISIBLE);
		applyIdc= (TextView) this.findViewById(R.id.extract_check001);
		centerRemark=(TextView) this.findViewById(R.id.extract_check002);
		state=(TextView) this.findViewById(R.id.extract_check003);
		SubmitDate=(TextView) this.findViewById(R.id.extract_check004);
		remark=(TextView) this.findViewById(R.id.extract_check005);
		
		mListView = (ListView) this.findViewById(R.id.extract_checklist);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,  long id) {
				// Reads the file id from the row's TextView that ExtractCheckAdapter.getView
				// filled, not from the adapter item.
				TextView extractcheckid=(TextView) view.findViewById(R.id.extractcheckid);
				// Rows whose file id is empty do not open anything.
				if(CommonManage.notNull(extractcheckid.getText().toString())){
					String tempDESKey ="";
					tempDESKey = application.getDESKey();
					String picurl="";
					try {
						// URL shape: base +
						// "WebApplyClient/viewUploadFile.do;jsessionid=<session>?applyId=<encrypted
						// applyId>&id=<encrypted file id>". If encryption throws, picurl stays ""
						// and ShowPicActivity is still started with that empty value.
						picurl= FinalValues.SERVICE_TESTURL + "WebApplyClient/viewUploadFile.do;"
								+ "jsessionid=" + application.getSessionId()
								+ "?applyId=" + DES.encryptDES(applyId, tempDESKey)
								+"&" + "id=" +DES.encryptDES(extractcheckid.getText().toString(), tempDESKey);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Intent i = new Intent(ExtractCheck.this, ShowPicActivity.class); 
					Bundle b = new Bundle();
					b.putString("picUrl", picurl); 
					i.putExtras(b);
					ExtractCheck.this.startActivity(i); 
				}
			}
		});
		// Must exist before onCreate creates the query task, which keeps this reference to add
		// rows.
		adapter = new ExtractCheckAdapter(ExtractCheck.this);
		mListView.setAdapter(adapter);
	}
	/**
	 * 设置listview的高度
	 * */
	public void setListViewHeightBasedOnChildren() {
		 // 获取ListView对应的Adapter
        ListAdapter listAdapter = mListView.getAdapter(); 
        // Called by postResult110 after rows are added, so the ListView inside the ScrollView gets
        // the full height of all its rows.
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, mListView);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural height.
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        // Example: 3 rows of 100 px with a 2 px divider give 300 + 2 × (3 − 1) = 304 px.
        params.height = totalHeight + (mListView.getDividerHeight() * (listAdapter .getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        mListView.setLayoutParams(params);
	}

	@Override
	protected void onDestroy() {
		if (pullTask != null) {
			// cancel(true) stops onPostExecute from running. taskStop only has an effect if
			// doInBackground has not yet reached its initial check.
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		if (updateTask != null) {
			updateTask.cancel(true);
			updateTask.taskStop = true;
		}
		// Dismisses every dialog this screen owns before the window goes away.
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}
	/**
	 * 初始化底部菜单
	 * */
	private void initPopupWindow() {
		menuDialog = new OptionsMenuDialog  (this);
		menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation,0.8f); // 设置popupwindow的动画效果
		menuDialog.setCanceledOnTouchOutside(true);//点击周围取消
		// Returns false so the key event still continues after the dialog is dismissed.
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){//按菜单键关闭
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_MENU){
					dialog.dismiss();
				}
				return false;
			}
		});
		menuDialog.setOnClickListener(clickMenusListener);
	}
	/**
	 * 对话框点击事件
	 */
	public View.OnClickListener clickMenusListener = new View.OnClickListener() {
		// Handles the menu dialog items: cancel only dismisses, close exits every registered
		// activity, clean cache clears and confirms with a toast, and check update starts a type
		// "4" task.
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.cancelview == id) { //取消
				menuDialog.dismiss();
			} else if (R.id.closeview == id) {//关闭
				menuDialog.dismiss();
				ExitApplication.getInstance().exit();
			}else if (R.id.cleancacheview == id) {//缓存清理
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(ExtractCheck.this);
				Toast.makeText(ExtractCheck.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
			}else if (R.id.checkupdateview == id) {//检测更新
				menuDialog.dismiss();
	        	String Params[] = {"4","WebApplyClient/getVersion","android"};
	        	// Passes a null adapter because the update path never touches the list.
	        	updateTask = new ExtractCheckPullTask(ExtractCheck.this,null);
	        	updateTask.execute(new String[][] { Params }); // 调用查询接口
			}
		}
	};
	/**
	 * Replaces the system menu with menuDialog, refreshing the cache-size label on every open.
	 * Returns false so the system menu is not shown. If the size lookup throws, the label reads
	 * "清理缓存()".
	 */
	public boolean onMenuOpened(int featureId, Menu menu) {
		String cache="";
		try {
			cache=DataCleanManager.getTotalCacheSize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(menuDialog==null){
			initPopupWindow();
			menuDialog.setCacheText("清理缓存("+cache+")");
			menuDialog.show();
		}else{
			menuDialog.setCacheText("清理缓存("+cache+")");
			menuDialog.show();
		}
        return false;
    }
}
