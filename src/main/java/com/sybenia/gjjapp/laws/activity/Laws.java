/*
 * Shows two swipeable pages of article lists, each with its own pull-to-refresh list and
 * LawsAdapter, above a tab strip whose cursor bar follows the swipe. onCreate builds the views,
 * the pager, the tab events, the options menu dialog and the cursor, in that order; initEvent and
 * initCursorView read fields that initView sets. Page 0 starts loading when the pager instantiates
 * it, while page 1 is only captured then and loads when it is first selected. Every list load goes
 * through the single pullTask field, so starting one cancels whichever load is still running on
 * either page; version checks use updateTask instead.
 */
package com.sybenia.gjjapp.laws.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.sybenia.gjjapp.news.activity.NewsInfo;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshBase;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class Laws extends Activity {
	
	private RelativeLayout backButton;
	
	/**页面公用数据*/
	public CommonData application;
	
	/*解绑提示框*/
	public DialogMenu unbindDialog;

	//底部菜单栏
	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;

	/**
	 * Its itemsOnClick handles all four bottom menu buttons, and onDestroy calls its dismissMenus.
	 */
	public CreateMenus check_Menus;

	/*检查更新*/
	public CheckUpdate checkUpdate;

	private OptionsMenuDialog menuDialog;

	public ViewPager mViewPager;// 滑动页卡

	private LinearLayout tabHome;
	private TextView tabHomeText;
	private LinearLayout tabRepair;
	private TextView tabRepairText;// 两个Tab按钮

	private PagerAdapter mPagerAdapter;// 页卡内容

	private List<View> mViews = new ArrayList<View>();

	private ImageView cursorView;

	/**
	 * Half the display width in pixels, used both as the cursor bitmap width and as the distance
	 * the cursor travels in one full swipe; a 1080 px wide screen gives 540.
	 */
	private int bmpW = 0;// 页卡横条宽度

	/**
	 * Shared by both pages, so a new load on one page cancels an unfinished load on the other.
	 */
	private LawsPullTask pullTask;
	private LawsPullTask updateTask;
	
	public PullToRefreshListView homeList;
	public PullToRefreshListView repairList;
	
	public RelativeLayout homeLoading;
	public RelativeLayout repairLoading;
	/**
	 * While true, selecting page 1 calls loadRepairList again.
	 */
	public boolean repairPageLoadFirst = true;
	/**
	 * While true, selecting page 0 calls loadHomeList again, on top of the load that
	 * instantiateItem already started.
	 */
	public boolean homePageLoadFirst = true;
	private PullToRefreshListView mPullRefreshListView_Home;
	private ListView mListView_Home;
	private LawsAdapter adapter_Home;
	/**
	 * Page number sent with each home request, starting at 1; pull-down resets it to 1 and pull-up
	 * adds one, so two pull-ups make the next request ask for page 3.
	 */
	public int home_nowPage = 1;
	/**
	 * Sent as the first element of each home request; the repair page sends repairID in the same
	 * slot.
	 */
	public String homeID = "297edff84dad35ca014de6da9c916111";
	/**
	 * Items per request, sent as the second element of the request array for both pages.
	 */
	public int pageSize = 10;
	
	private PullToRefreshListView mPullRefreshListView_Repair;
	private ListView mListView_Repair;
	private LawsAdapter adapter_Repair;
	public int repair_nowPage = 1;
	public String repairID = "297edff84dad35ca014de6db6f78619e";
	
	private View homePageView;
	private View repairPageView;
	
	private Animation animation = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonManage.fullScreen(this);

		setContentView(R.layout.laws_layout);
		
		// The cast throws ClassCastException unless the app's Application object is a CommonData.
		application = (CommonData)this.getApplication();

		//加入Destroy
		ExitApplication.getInstance().addActivity(this);
		pullTask = null;
		//初始化视图
		initView();
		//初始化内容
		initViewPage();
		//初始化事件
		initEvent();
		//加载更多窗口
		initPopupWindow();
		//加载另一个底线，跳转用
		initCursorView();
		//初始化检查更新
		checkUpdate = new CheckUpdate(Laws.this);
		
		//初始化底部菜单栏
		check_Menus = new CreateMenus(this);

		// All four buttons share one listener, which must tell them apart by view id.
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
		
		//设置标题
		TextView titlename = (TextView) findViewById(R.id.titlename);
		titlename.setText("政策法规");
		
		//解绑提示框
		unbindDialog = new DialogMenu(Laws.this);
	}
	
	//初始化页卡横条
	@SuppressWarnings("deprecation")
	private void initCursorView() {
		// 初始化页卡界面的横条位置
		Display currDisplay = getWindowManager().getDefaultDisplay();
		//获取分辨率宽度
		int displayWidth = currDisplay.getWidth();
		// For a 720 px wide display this gives 360, so the bar covers exactly one of the two tabs.
		bmpW = displayWidth /2 ;
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pg);
		// The drawable is stretched to bmpW by 40 pixels, whatever its own size is.
		Bitmap mBitmap = Bitmap.createScaledBitmap(bmp, bmpW, 40, true);
		//重新画出宽高
		cursorView.setImageBitmap(mBitmap);
		
		// A zero translation keeps the bar at the left edge, under the first tab, before any
		// swipe.
		Matrix matrix = new Matrix();
		matrix.postTranslate(0,0);
		cursorView.setImageMatrix(matrix);
	}
	
	//加载Home布局
	public void loadHomeList(View v) {
		// Binds the home list inside the given page view and sends its first request. Each call
		// makes a new adapter, so the list stays empty until that request fills it.
		mPullRefreshListView_Home = (PullToRefreshListView) v.findViewById(R.id.homelist);
		mPullRefreshListView_Home.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
				// The refresh type tells which gesture fired: pull-down restarts from page 1,
				// pull-up asks for the next page.
				if (mPullRefreshListView_Home.getRefreshType() == PullToRefreshBase.MODE_PULL_DOWN_TO_REFRESH) {
					home_nowPage = 1;
				}else if (mPullRefreshListView_Home.getRefreshType() == PullToRefreshBase.MODE_PULL_UP_TO_REFRESH) {
					home_nowPage++;
				}
				// Element order is id, page size, page number, method name, then "1"; every list
				// request in this class uses the same layout.
				String[] ws = { homeID, pageSize+"", home_nowPage+"", "getArticleList" , "1"};
				// Cancels and flags the previous task before replacing it, so only the newest
				// request is tracked.
				if (pullTask != null) {
					pullTask.cancel(true);
					pullTask.taskStop = true;
				}
				// The task gets the list, the gesture type and the adapter it should fill.
				pullTask = new LawsPullTask(mPullRefreshListView_Home,
						mPullRefreshListView_Home.getRefreshType(),
						adapter_Home,Laws.this);
				pullTask.execute(ws);
			}
		});
		mListView_Home = mPullRefreshListView_Home.getRefreshableView();
		mListView_Home.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the id that LawsAdapter wrote into this row's laws_tv_id view and passes
				// it to NewsInfo as the "id" extra.
				TextView tv = (TextView) view.findViewById(R.id.laws_tv_id);
				Intent intent = new Intent(Laws.this, NewsInfo.class);
				Bundle b = new Bundle();
				b.putString("id", tv.getText().toString());
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		adapter_Home = new LawsAdapter(Laws.this);
		mListView_Home.setAdapter(adapter_Home);
		// The first request uses the current home_nowPage rather than resetting it, so a later
		// call resumes from the last page reached.
		String[] ws = { homeID, pageSize+"", home_nowPage+"", "getArticleList" , "1"};
		if (pullTask != null) {
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		pullTask = new LawsPullTask(mPullRefreshListView_Home,
				mPullRefreshListView_Home.getRefreshType(),
				adapter_Home,Laws.this);
		Log.e("TEXT", "loading HomeList");
		pullTask.execute(ws);
	}
	/**
	 * Same steps as loadHomeList, using the repair fields; it is called only from onPageSelected.
	 */
	public void loadRepairList(View v) {
		mPullRefreshListView_Repair = (PullToRefreshListView) v.findViewById(R.id.repairlist);
		mPullRefreshListView_Repair.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
				if (mPullRefreshListView_Repair.getRefreshType() == PullToRefreshBase.MODE_PULL_DOWN_TO_REFRESH) {
					repair_nowPage = 1;
				}else if (mPullRefreshListView_Repair.getRefreshType() == PullToRefreshBase.MODE_PULL_UP_TO_REFRESH) {
					repair_nowPage++;
				}
				String[] ws = { repairID, pageSize+"", repair_nowPage+"", "getArticleList" , "1"};
				// Because pullTask is shared, this also stops a home load that is still running.
				if (pullTask != null) {
					pullTask.cancel(true);
					pullTask.taskStop = true;
				}
				pullTask = new LawsPullTask(mPullRefreshListView_Repair,
						mPullRefreshListView_Repair.getRefreshType(),
						adapter_Repair,Laws.this);
				pullTask.execute(ws);
			}
		});
		mListView_Repair = mPullRefreshListView_Repair.getRefreshableView();
		mListView_Repair.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) view.findViewById(R.id.laws_tv_id);
				Intent intent = new Intent(Laws.this, NewsInfo.class);
				Bundle b = new Bundle();
				b.putString("id", tv.getText().toString());
				intent.putExtras(b);
				startActivity(intent);
			}
		});
		adapter_Repair = new LawsAdapter(Laws.this);
		mListView_Repair.setAdapter(adapter_Repair);
		String[] ws = { repairID, pageSize+"", repair_nowPage+"", "getArticleList" , "1"};
		if (pullTask != null) {
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		pullTask = new LawsPullTask(mPullRefreshListView_Repair,
				mPullRefreshListView_Repair.getRefreshType(),
				adapter_Repair,Laws.this);
		Log.e("TEXT", "loading RepairList");
		pullTask.execute(ws);
	}
	
	//按键返回
	@Override
	public void onBackPressed() {
		// The superclass call finishes this activity before MainTabActivity is started.
		super.onBackPressed();
		Intent intent = new Intent(Laws.this, MainTabActivity.class);

		startActivity(intent);
	}
	
	private void initEvent() {
		// Tab clicks only move the pager; loading and tab colours are handled in onPageSelected.
		tabHome.setOnClickListener(clickListener);
		tabRepair.setOnClickListener(clickListener);

		//设置翻页监听器
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			//重置change参数
			int changeNum = 0;

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
				// Offsets are tracked only between page 0 and page 1, where arg1 runs from 0 to 1;
				// with bmpW 540, a half swipe puts the bar at 270.
				if (position == 0) {
					int current = (int) (bmpW * arg1);
					animation = new TranslateAnimation(changeNum, current, 0, 0);// 变换页卡横条的位置
					animation.setFillAfter(true);// True:图片停在动画结束位置
					// Zero duration together with fill-after makes the bar jump straight to
					// current and stay there.
					animation.setDuration(0);
					cursorView.startAnimation(animation);
					changeNum = current;
				}
			}

			@Override
			public void onPageSelected(int position) {
				// Reads the pager's current item rather than the position argument; after a
				// selection both give the same page.
				int currentItem = mViewPager.getCurrentItem();

				switch (currentItem) {
				case 0:
					if(homePageLoadFirst==true){
						loadHomeList(homePageView);
					}
					//重置Tab
					tabRepairText.setTextColor(Color.BLACK);
					//变色
					tabHomeText.setTextColor(0xFF2A78E4);
					break;
				case 1:
					if(repairPageLoadFirst==true){
						loadRepairList(repairPageView);
					}
					//重置Tab
					tabHomeText.setTextColor(Color.BLACK);
					//变色
					tabRepairText.setTextColor(0xFF2A78E4);
					break;
				default:
					break;
				}
			}
		});
	}
	
	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.laws_viewpage);

		tabHome = (LinearLayout)findViewById(R.id.id_tab_home);
		tabRepair = (LinearLayout)findViewById(R.id.id_tab_repair);

		cursorView = (ImageView) findViewById(R.id.cursor);

		// Each tab's label must be the first child of its layout, or this cast fails.
		tabHomeText = (TextView) tabHome.getChildAt(0);
		tabRepairText = (TextView) tabRepair.getChildAt(0);
	}

	private void initViewPage() {

		LayoutInflater mLayoutInflater = LayoutInflater.from(this);

		// Both pages are inflated once and kept in mViews, so the pager reuses the same view
		// objects.
		View tab01 = mLayoutInflater.inflate(R.layout.home_layout, null);
		View tab02 = mLayoutInflater.inflate(R.layout.repair_layout, null);

		mViews.add(tab01);
		mViews.add(tab02);

		mPagerAdapter = new PagerAdapter() {
			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// The view is only detached; it stays in mViews, so instantiateItem later re-adds
				// the same view.
				container.removeView(mViews.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = mViews.get(position);
				container.addView(view);
				
				// Both pages show the loading view and hide the list at first, but only page 0
				// starts a load here.
				switch (position) {
				case 0:
					homeLoading = (RelativeLayout) view.findViewById(R.id.loading);
					homeList = (PullToRefreshListView) view.findViewById(R.id.homelist);
					homeLoading.setVisibility(View.VISIBLE);
					homeList.setVisibility(View.INVISIBLE);
					homePageView = view;
					loadHomeList(view);
					//重置Tab
					tabRepairText.setTextColor(Color.BLACK);
					//变色
					tabHomeText.setTextColor(0xFF2A78E4);
					break;
				case 1:
					repairLoading = (RelativeLayout)view.findViewById(R.id.loading);
					repairList = (PullToRefreshListView)view.findViewById(R.id.repairlist);
					repairLoading.setVisibility(View.VISIBLE);
					repairList.setVisibility(View.INVISIBLE);
					repairPageView = view;
					break;
				}
				return view;
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Matches because instantiateItem returns the page view itself as its key.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return mViews.size();
			}
		};

		mViewPager.setAdapter(mPagerAdapter);
	}

	// 返回按钮及Tab点击事件
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Starts MainTabActivity without finishing this activity, unlike onBackPressed.
			case R.id.userinfo_back:
				Intent intent = new Intent(Laws.this, MainTabActivity.class);
				startActivity(intent);
				break;
			case R.id.id_tab_home:
				// Changing the page fires onPageSelected, which loads the page and recolours the
				// tabs.
				mViewPager.setCurrentItem(0);
				break;
			case R.id.id_tab_repair:
				mViewPager.setCurrentItem(1);
				break;
			}
		}
	};

	/**
	 * 初始化右下角Menus
	 */
	private void initPopupWindow() {
		menuDialog = new OptionsMenuDialog(this);
		menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation, 0.8f);
		menuDialog.setCanceledOnTouchOutside(true);
		//按菜单键关闭
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					dialog.dismiss();
				}
				// Returning false lets the key event go on to the dialog's default handling.
				return false;
			}
			
		});
		
		menuDialog.setOnClickListener(clickMenusListener);
	}


	/**
	 * 右下角Menus选项监听器
	 */
	public  View.OnClickListener clickMenusListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancelview:
				menuDialog.dismiss();
				break;
			case R.id.closeview:
				menuDialog.dismiss();
				// Dismisses the dialog first, then asks ExitApplication to exit.
				ExitApplication.getInstance().exit();
				break;
			case R.id.cleancacheview:
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(Laws.this);
				Toast.makeText(Laws.this, "缓存清理完成",
						Toast.LENGTH_SHORT).show();
				break;
			case R.id.checkupdateview:
				menuDialog.dismiss();
				//检查更新
				String[] ws = { "2", "WebApplyClient/getVersion" , "android" , null, "2"};
				// Kept apart from pullTask, so a list load that is still running stays tracked.
				updateTask = new LawsPullTask(null, -1,null,Laws.this);
				updateTask.execute(ws);
				break;
			default:
				break;
			}
		}
	};

	// Menus点击事件
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Stays empty if the size lookup throws, so the label then reads "清理缓存()".
		String cacheSize = "";
		try {
			//获取系统缓存大小
			cacheSize = DataCleanManager.getTotalCacheSize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both branches refresh the cache label before showing, so each opening shows the current
		// size.
		if(menuDialog==null){
			initPopupWindow();

			menuDialog.setCacheText("清理缓存(" + cacheSize + ")");

			menuDialog.show();
		}else{
			menuDialog.setCacheText("清理缓存(" + cacheSize + ")");

			menuDialog.show();
		}
		//返回true则显示系统menu
		return false;
	}

	@Override
	protected void onDestroy() {
		// The pending tasks are cancelled before teardown so they do not update views of a destroyed
		// activity.
		if (pullTask != null) {
			pullTask.cancel(true);
			pullTask.taskStop=true;
		}
		if (updateTask != null) {
			updateTask.cancel(true);
			updateTask.taskStop=true;
		}
		// Assumes onCreate ran fully, because menuDialog, check_Menus and unbindDialog are created
		// there.
		menuDialog.dismiss();
		//关闭下方菜单
		check_Menus.dismissMenus();
		//解绑提示框
		unbindDialog.dismissDialog();
		super.onDestroy();
	}
}
