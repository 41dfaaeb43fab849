/*
 * Shows a paged list of notices. initViews builds the pull-to-refresh list with its NewsAdapter
 * and starts the first NewsPullTask, and each pull-down or pull-up refresh starts a new task for
 * page 1 or the next page. Tapping a row opens NewsInfo with the id shown in that row. The bottom
 * buttons go through a shared CreateMenus listener, and the options menu shows an
 * OptionsMenuDialog for cancelling, exiting, clearing cache or checking for updates, the last also
 * through a NewsPullTask. onDestroy cancels running tasks and dismisses the popups and dialogs.
 */
package com.sybenia.gjjapp.news.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.sybenia.gjjapp.index.activity.MainTabActivity;
import com.sybenia.gjjapp.menus.activity.CreateMenus;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshBase;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshListView;

/**
 * 通知通告
 *
 */
public class News extends Activity implements AbsListView.OnScrollListener{
	private OptionsMenuDialog menuDialog;
	
	public  CheckUpdate checkUpdate;
	public  CreateMenus check_Menus;
	
	// 菜单
	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;

	// 返回
	private RelativeLayout backButton;
	/**解绑**/
	public  DialogMenu unbindDialog;
	
	// 上下文配置
	public CommonData application;
	
	/*加载中提示*/
	public RelativeLayout loading;

	public PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	
	private NewsPullTask pullTask;
	private NewsPullTask updateTask;
	private NewsAdapter adapter;
	
	/**
	 * Request parameters sent with every list request; onRefresh changes nowPage before each
	 * request.
	 */
	public String newsID = "51";
	public int nowPage = 1;
	public int pageSize = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);
		setContentView(R.layout.news_layout);
		pullTask = null;
		// initViews must run before the loading view is shown below, because it is what assigns
		// loading and mPullRefreshListView; it also starts the first page request.
		initViews();
		// Creates menuDialog, which onDestroy dismisses without a null check.
		initPopupWindow();
		ExitApplication.getInstance().addActivity(this);	
		application = (CommonData)getApplication();
		unbindDialog =new DialogMenu(this);
		
		/*弹出菜单*/
		checkUpdate = new CheckUpdate(this);
		check_Menus = new CreateMenus(this);
		menuView1 = (RelativeLayout)findViewById(R.id.menu_button1);
		menuView2 = (RelativeLayout)findViewById(R.id.menu_button2);
		menuView3 = (RelativeLayout)findViewById(R.id.menu_button3);
		menuView4 = (RelativeLayout)findViewById(R.id.menu_button4);
		menuView1.setOnClickListener(check_Menus.itemsOnClick);
		menuView2.setOnClickListener(check_Menus.itemsOnClick);
		menuView3.setOnClickListener(check_Menus.itemsOnClick);
		menuView4.setOnClickListener(check_Menus.itemsOnClick);
	
		backButton = (RelativeLayout) findViewById(R.id.userinfo_back);
		backButton.setOnClickListener(clickListener);
		
		TextView titleText = (TextView)findViewById(R.id.titlename);
		titleText.setText("通知通告");
		

		/*页面加载中提示*/
		loading.setVisibility(View.VISIBLE);

		// The list starts hidden while the loading indicator is visible.
		mPullRefreshListView.setVisibility(View.INVISIBLE);
	}
	protected void onDestroy() {
		// A running task is cancelled with interruption allowed and also flagged through taskStop;
		// this applies both to the list task and to the update-check task.
		if(pullTask != null){
			pullTask.cancel(true);//取消正在执行的任务
			pullTask.taskStop = true;
		}
		if(updateTask != null){
			updateTask.cancel(true);
			updateTask.taskStop = true;
		}
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}
	
	/**
	 * 初始化视图
	 */
	private void initViews(){
		
		loading = (RelativeLayout)findViewById(R.id.loading);
		
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.news_list);
		//添加下拉刷新事件
		mPullRefreshListView.setOnRefreshListener(mOnrefreshListener);
		//取得内容ListView实列
		mListView = mPullRefreshListView.getRefreshableView();
		//点击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// The id comes from the hidden id text view that NewsAdapter fills from each
				// item's id field.
				TextView tv = ((TextView)v.findViewById(R.id.news_tv_id));
				Intent intent=new Intent(News.this,NewsInfo.class); 
				Bundle b=new Bundle(); 
				b.putString("id", tv.getText().toString());
				intent.putExtras(b);
				News.this.startActivity(intent);
			}
		});
		
		adapter = new NewsAdapter(News.this);
		//绑定适配器
		mListView.setAdapter(adapter);
		
		// Parameters in order: request type 1, newsID, page size, page number and the service
		// method name; with the defaults this is {1, 51, 10, 1, getArticleList}.
		String[] str = new String[]{"1", newsID, pageSize+"", nowPage+"", "getArticleList"};
		pullTask = new NewsPullTask(mPullRefreshListView, mPullRefreshListView.getRefreshType(), adapter ,this);
		pullTask.execute(new String[][]{str});
		
		mListView.setOnScrollListener(this);
	}
	
	/******刷新的监听器*****/
	PullToRefreshBase.OnRefreshListener mOnrefreshListener =new PullToRefreshBase.OnRefreshListener(){
	
		public void onRefresh() {
			// 1: 下拉刷新第一页, 2: 加载下一页
			if(mPullRefreshListView.getRefreshType() == PullToRefreshBase.MODE_PULL_DOWN_TO_REFRESH){
				nowPage = 1;
			}else if(mPullRefreshListView.getRefreshType() == PullToRefreshBase.MODE_PULL_UP_TO_REFRESH){
				nowPage += 1;
			}
			
			String[] str = new String[]{"1", newsID, pageSize+"", nowPage+"", "getArticleList"};
			
			// pullTask is replaced with the latest task, so onDestroy cancels only that one.
			pullTask = new NewsPullTask(mPullRefreshListView, mPullRefreshListView.getRefreshType(), adapter ,News.this);
			pullTask.execute(new String[][]{str});
		}
		
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			int vId = v.getId();
			if (R.id.userinfo_back == vId) {
				Intent intent = new Intent(News.this,MainTabActivity.class);
				startActivity(intent);
				
			}

		}
	};
	
	public void onBackPressed() {
		// super.onBackPressed finishes this activity, then MainTabActivity is started in its
		// place.
		super.onBackPressed();
		Intent intent = new Intent(News.this,MainTabActivity.class);
		startActivity(intent);
	}
	
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		
	}
	
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		
	}
	
	private void initPopupWindow() {
		menuDialog = new OptionsMenuDialog(this);  
		menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation, 0.8f);
		menuDialog.setCanceledOnTouchOutside(true);
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){  
	        @Override  
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {  
	            // Pressing the menu key while the dialog is open closes it; returning false leaves
	            // the key event unconsumed.
	            if(keyCode==KeyEvent.KEYCODE_MENU){  
	                dialog.dismiss();  
	            }  
	            return false;
	        }
	    });
		menuDialog.setOnClickListener(clickMenusListener);
	}
	
	public View.OnClickListener clickMenusListener = new View.OnClickListener() {

		public void onClick(View v) {
			int viewId = v.getId();
			if(R.id.cancelview == viewId){
				menuDialog.dismiss();
			}else if(R.id.closeview == viewId){
				menuDialog.dismiss();
				ExitApplication.getInstance().exit();
			}else if(R.id.cleancacheview == viewId){
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(News.this);
				Toast.makeText(News.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
			}else if(R.id.checkupdateview == viewId){
				menuDialog.dismiss();
				// Request type 2 asks the version service for the android client; the task gets no
				// list, no adapter and a refresh type of -1, since no list is involved.
				String[] str = new String[]{"2", "WebApplyClient/getVersion", "android"};
				updateTask = new NewsPullTask(null, -1, null ,News.this);
				updateTask.execute(new String[][]{str});
			}
		}
		
	};
	
	public boolean onMenuOpened(int featureId, Menu menu) {
		
		// If the cache size lookup throws, the label shows empty parentheses.
		String cacheString = "";
		
		try {
			cacheString = DataCleanManager.getTotalCacheSize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// menuDialog is normally created in onCreate; this branch rebuilds it if it is missing.
		if(null == menuDialog){
			initPopupWindow();
			menuDialog.setCacheText("清理缓存("+cacheString+")");
			menuDialog.show();
		}else{
			menuDialog.setCacheText("清理缓存("+cacheString+")");
			menuDialog.show();
		}
		// Returning false stops the system options menu from opening, so only the custom dialog
		// appears.
		return false;
	}
}
