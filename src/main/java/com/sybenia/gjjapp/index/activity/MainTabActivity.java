/*
 * Shows the main screen: a pull-to-refresh list of articles, a bottom menu bar, an options dialog
 * and a back-press exit that needs two presses. initViews wires the list to a MainAdapter with two
 * layouts, a header and an ordinary row, and starts the first page load through MainPullTask; pull
 * gestures start later loads with the same parameters. MainPullTask reaches back into the public
 * fields here (list views, loading overlay, dialog, update checker, nowPage) to show its results.
 * Tapping a row opens NewsInfo with the article id read from the row's hidden text view.
 */
package com.sybenia.gjjapp.index.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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
import com.sybenia.gjjapp.menus.activity.CreateMenus;
import com.sybenia.gjjapp.news.activity.NewsInfo;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshBase;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshListView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainTabActivity extends Activity {

	/**
	 * Static, so the flag is shared across instances; a timer thread clears it two seconds after
	 * the first press.
	 */
	private static Boolean isExit = false;
	private MainAdapter mAdapter_ListGroup;
	private MainPullTask pullTask;
	private OptionsMenuDialog menuDialog;
	public CheckUpdate checkUpdate;
	public DialogMenu unbindDialog;
	public CreateMenus check_Menus;
	public ListView mListView;
	public RelativeLayout loading;
	public PullToRefreshListView mPullRefreshListView;
	public CommonData application;
	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;

	/**
	 * Page number sent with each load; a pull-down resets it to 1, and MainPullTask steps it back
	 * after an empty page.
	 */
	public int nowPage = 1;
	public int pageSize = 10;
	/**
	 * Sent as chnlId on every article load.
	 */
	public String mainID = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);

		ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.main_layout, null);
		View menusView = getLayoutInflater().inflate(R.layout.main_menus, null);
		viewGroup.addView(menusView);
		setContentView(viewGroup);

		// closeActivity runs before this instance is added, so it does not act on this activity.
		ExitApplication.getInstance().closeActivity();
		application = (CommonData) getApplication();
		ExitApplication.getInstance().addActivity(this);

		// initViews already starts the first load, but its result arrives on the UI thread only
		// after onCreate returns, by which time unbindDialog and checkUpdate exist.
		initViews();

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
		// The overlay stays up and the list hidden until the first reply; MainPullTask reverses
		// both in every outcome except "stop".
		loading.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.INVISIBLE);
		initPopupWindow();

	}

	private void initPopupWindow() {
		menuDialog = new OptionsMenuDialog(this);
		menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation, 0.8f);
		menuDialog.setCanceledOnTouchOutside(true);
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					dialog.dismiss();
				}
				// Returns false so the key event still reaches normal handling after the dismiss.
				return false;
			}
		});
		menuDialog.setOnClickListener(clickMenusListener);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The size stays an empty string if computing it throws, and the label then reads 清理缓存().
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
		// Returning false keeps the system options menu from opening, so only the custom dialog
		// appears.
		return false;
	}

	public View.OnClickListener clickMenusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (R.id.cancelview == id) {
				menuDialog.dismiss();
			} else if (R.id.closeview == id) {
				menuDialog.dismiss();
				ExitApplication.getInstance().exit();
			} else if (R.id.cleancacheview == id) {
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(MainTabActivity.this);
				Toast.makeText(MainTabActivity.this, "缓存清理完成",
						Toast.LENGTH_SHORT).show();
			} else if (R.id.checkupdateview == id) {
				menuDialog.dismiss();
				// A type 2 request; the adapter is null because the version path never touches it.
				String[] ws = { "2", "WebApplyClient/getVersion", "android" };
				pullTask = new MainPullTask(null, MainTabActivity.this);
				pullTask.execute(new String[][] { ws });
			}
		}
	};

	// ListView

	PullToRefreshBase.OnRefreshListener mOnrefreshListener = new PullToRefreshBase.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// A pull-down restarts at page 1; any other refresh type reuses nowPage as it stands.
			if (mPullRefreshListView.getRefreshType() == PullToRefreshBase.MODE_PULL_DOWN_TO_REFRESH) {
				nowPage = 1;
			}
			// Order must match MainPullTask: type, channel, page size, page, endpoint name.
			String[] ws = { "1", mainID, pageSize + "", nowPage + "","getNewMessageArt"};
			// Each refresh creates a new task, and pullTask keeps only the latest, so onDestroy
			// cancels only that one.
			pullTask = new MainPullTask(mAdapter_ListGroup, MainTabActivity.this);
			pullTask.execute(new String[][] { ws });
		}
	};

	private void initViews() {

		loading = (RelativeLayout) findViewById(R.id.loading);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.mainlist);
		mPullRefreshListView.setOnRefreshListener(mOnrefreshListener);
		mListView = mPullRefreshListView.getRefreshableView();
		mAdapter_ListGroup = new MainAdapter(this);
		// Registration order fixes the type ids: main_listitemfirst is type 0 and main_listitem is
		// type 1, matching the types MainPullTask assigns.
		mAdapter_ListGroup.AddType(R.layout.main_listitemfirst);
		mAdapter_ListGroup.AddType(R.layout.main_listitem);
		mListView.setHeaderDividersEnabled(false);
		mListView.setAdapter(mAdapter_ListGroup);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Both row layouts hold key 0 in firstbig_tv_id, so the article id comes from the
				// clicked row's own view.
				TextView tv = (TextView) view.findViewById(R.id.firstbig_tv_id);
				Intent intent = new Intent(MainTabActivity.this,NewsInfo.class);
				Bundle b = new Bundle();
				b.putString("id", tv.getText().toString());
				intent.putExtras(b);
				startActivity(intent);
			}
			
		});
		
		String[] ws = { "1", mainID, pageSize + "", nowPage + "", "getNewMessageArt" };
		pullTask = new MainPullTask(mAdapter_ListGroup, this);
		pullTask.execute(new String[][] { ws });
		
		
	}

	/**
	 * Builds the map for type 1 rows: key 0 id, 1 title, 2 drawable id as text, 3 summary; the url
	 * argument carries the drawable id string.
	 */
	public HashMap<Integer, Object> getHashMap0(String id, String title,String content, String url) {
		HashMap<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(0, id);
		map.put(1, title);
		map.put(2, url);
		map.put(3, content);
		return map;
	}

	/**
	 * Builds the map for the type 0 header row, with the same keys but no summary under key 3.
	 */
	public HashMap<Integer, Object> getHashMap1(String id, String title,String url) {
		HashMap<Integer, Object> map = new HashMap<Integer, Object>();
		map.put(0, id);
		map.put(1, title);
		map.put(2, url);
		return map;
	}

	@Override
	protected void onPostCreate(Bundle icicle) {
		super.onPostCreate(icicle);
	}

	@Override
	protected void onDestroy() {
		if (pullTask != null) {
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no result
			// touches the destroyed screen; taskStop also stops a request that has not passed its
			// start check.
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click();
		}
		return false;
	}

	private void exitBy2Click() {
		// A second press within two seconds of the first finishes the activity and ends the
		// process.
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			// The Timer runs on its own thread; cancelling it inside run ends that thread after
			// the single reset.
			final Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
					tExit.cancel();
				}
			}, 2000); // 2秒后重置退出标记
		} else {
			finish();
			System.exit(0);
		}
	}

}
