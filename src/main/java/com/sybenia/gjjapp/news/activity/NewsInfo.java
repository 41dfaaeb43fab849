/*
 * Shows one news article. On creation it reads an "id" extra and starts a NewsInfoPullTask with
 * {"1", id, "getArticle"}. A loading panel stays visible until the task fills the title, date and
 * WebView and reveals the content panels. The task reads and writes this activity's public fields
 * (infoID, text, the views, unbindDialog, checkUpdate, application), so onCreate must set them all
 * before any task runs. The "next" button reuses the same path with "getNextArticle", and the
 * options dialog runs the same task type in version-check mode "2".
 */
package com.sybenia.gjjapp.news.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonManage;
import com.sybenia.common.tools.CheckUpdate;
import com.sybenia.common.tools.DataCleanManager;
import com.sybenia.common.tools.DialogMenu;
import com.sybenia.common.tools.ExitApplication;
import com.sybenia.common.tools.OptionsMenuDialog;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.menus.activity.CreateMenus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressLint("SetJavaScriptEnabled")
public class NewsInfo extends Activity
{
	public RelativeLayout loading;
	public RelativeLayout newsView;
	public RelativeLayout dataView;
	private OptionsMenuDialog menuDialog;
	private RelativeLayout backButton;
	private Button nextButton;
	public WebView webview;
	
	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;
	
	public TextView newsTitle;
	public TextView newsDate;
	
	public CreateMenus check_Menus;
	public CheckUpdate checkUpdate;
	public NewsInfoPullTask pullTask;
	public CommonData application;
	
	public DialogMenu unbindDialog;
	
	/**
	 * Stays empty when the intent has no extras, and the task then answers "noNews" without a
	 * network call; after each loaded article it holds that article's id.
	 */
	public String infoID = "";
	/**
	 * Holds "now" or "next" for the last article request; postResult110 reads it to pick its toast
	 * and errorMessageAgain reads it to repeat the same endpoint.
	 */
	public String text = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		CommonManage.fullScreen(this);
		setContentView(R.layout.newsinfo_layout);
		// Registers the activity so ExitApplication.exit() from the menu can close it along with
		// the others.
		ExitApplication.getInstance().addActivity(this);
		
		pullTask = null;
		// Must run before the visibility calls and WebView setup below, which dereference the
		// fields it fills.
		initView();
		initPopupWindow();
		application = ((CommonData) getApplication());
		
		unbindDialog = new DialogMenu(this);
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
		
		backButton = (RelativeLayout)findViewById(R.id.userinfo_back);
		backButton.setOnClickListener(clickListener);
		
		nextButton = (Button)findViewById(R.id.newsinfo_next);
		nextButton.setOnClickListener(clickListener);
		
		TextView titlename=(TextView)findViewById(R.id.titlename);
		titlename.setText("消息动态");
		
		// The content panels stay hidden until postResult110 or one of the task's error handlers
		// shows them.
		loading.setVisibility(View.VISIBLE);
		newsView.setVisibility(View.GONE);
		dataView.setVisibility(View.GONE);
		
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.setHorizontalScrollBarEnabled(false);//水平不显示小方块
		webview.setHorizontalScrollbarOverlay(true); //滚动条悬浮式展示
		webview.setWebChromeClient(new WebChromeClient());
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		 webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		 // The name "JSInterface" must match window.JSInterface in the script that
		 // webContentHandle injects into every article.
		 webview.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface");
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null)
		{
			infoID = intent.getStringExtra("id");
		}
		
		// Task parameters: [0] "1" selects article mode, [1] is sent as articleRelId, [2] is the
		// endpoint name that the task joins with ".do".
		String[] spareParts = new String[3];
		text = "now";
		spareParts[0] = "1";
		spareParts[1] = infoID;
		spareParts[2] = "getArticle";
		Log.e("TEXT",infoID+","+spareParts[2]);
		
		pullTask = new NewsInfoPullTask(NewsInfo.this);
		pullTask.execute(spareParts);
	}
	
	/**
	 * Searches the settings object's runtime class for the first public method named
	 * setDisplayZoomControls and invokes it with false. The classes of params are collected but
	 * not passed, and any reflection failure is printed and swallowed.
	 */
	public void setZoomControlGoneX(WebSettings view, Object[] params) 
	{
		Class<? extends WebSettings> classType = view.getClass();
		try 
		{
			Class<?>[] args = new Class[params.length];
		    
			for (int i = 0, j = params.length; i < j; i++) 
			{
		        args[i] = params[i].getClass();
		    }
		    Method[] methods = classType.getMethods();
		    for (int i = 0; i < methods.length; i++) 
		    {
		        if (methods[i].getName().equals("setDisplayZoomControls")) 
		        {
		            methods[i].invoke(view, false);
		            break;
		        }
		    }
		} 
		catch (Exception e) 
		{
		    e.printStackTrace();
		}

	}

	/**
	 * Replaces WebView's private mZoomButtonsController field with a new controller whose zoom
	 * controls are hidden. If the field does not exist on the running platform, the exception is
	 * printed and nothing changes.
	 */
	public void setZoomControlGone(View view) 
	{
		Field field;
		try 
		{
			field = WebView.class.getDeclaredField("mZoomButtonsController");
			field.setAccessible(true);
			ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(view);
			mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
			try 
			{
				field.set(view, mZoomButtonsController);
		    } 
			catch (IllegalArgumentException e) 
			{
		        e.printStackTrace();
		    } 
			catch (IllegalAccessException e) 
			{
		        e.printStackTrace();
		    }
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			}	
	}
	
	private void initView()
	{
		loading = (RelativeLayout)findViewById(R.id.loading);
		newsView = (RelativeLayout)findViewById(R.id.newsinfo_view);
		dataView = (RelativeLayout)findViewById(R.id.newsinfo_dataview);
		newsTitle = (TextView)findViewById(R.id.newsinfo_title);
		newsDate = (TextView)findViewById(R.id.newsinfo_date);
		webview = (WebView)findViewById(R.id.webview);
	}
	
	@Override
    protected void onDestroy() 
	{
		// Setting taskStop makes a task that has not yet reached its check in doInBackground
		// return "stop" without a request. Only the task currently held in pullTask is cancelled.
		if(pullTask != null)
    	{
    		pullTask.cancel(true);
    		pullTask.taskStop = true;
    	}
		// initPopupWindow creates menuDialog in onCreate, so it is non-null here.
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
        super.onDestroy();
    }

	/**
	 * Handles the options dialog buttons; every branch dismisses the dialog before acting.
	 */
	public View.OnClickListener clickMenusListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.cancelview:
				menuDialog.dismiss();
				break;
			case R.id.closeview:
				menuDialog.dismiss();
				ExitApplication.getInstance().exit();
				break;
			case R.id.cleancacheview://清理缓存
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(NewsInfo.this);
				Toast.makeText(NewsInfo.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
				break;
			case R.id.checkupdateview:
				menuDialog.dismiss();
				// "2" selects version-check mode, [1] is the service path and [2] is sent as the
				// "code" parameter; the task appends the session id itself.
				String[] spareParts = new String[3];
				spareParts[0]="2";
				spareParts[1]="WebApplyClient/getVersion";
				spareParts[2]="android";
				// Overwrites the reference without cancelling any earlier task, so onDestroy stops
				// only this newest one.
				pullTask = new NewsInfoPullTask(NewsInfo.this);
				pullTask.execute(spareParts);
		         break;
			}
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
			case R.id.userinfo_back:
				onBackPressed();
				break;
			case R.id.newsinfo_next:
				loading.setVisibility(View.VISIBLE);
				newsView.setVisibility(View.GONE);
				dataView.setVisibility(View.GONE);
				String[] spareParts = new String[3];
				text = "next";
				spareParts[0] = "1";
				// postResult110 overwrites infoID with the shown article's id, so this asks for
				// the article after the one on screen.
				spareParts[1] = infoID;
				spareParts[2] = "getNextArticle";
				Log.e("TEXT",infoID+","+spareParts[2]);
				pullTask = new NewsInfoPullTask(NewsInfo.this);
				pullTask.execute(spareParts);
				break;
			default:
				break;
			}
		}
	};
	
	private void initPopupWindow()
	{
		menuDialog = new OptionsMenuDialog(NewsInfo.this);
		menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation, 0.8f);
		menuDialog.setCanceledOnTouchOutside(true);
		// The Menu key closes the open dialog. Returning false leaves the key to the dialog's
		// normal handling.
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		    {
		        if (keyCode == KeyEvent.KEYCODE_MENU)
		        {
		          dialog.dismiss();
		        }
		        return false;
		    }
		 });
		menuDialog.setOnClickListener(clickMenusListener);
	}

	/**
	 * Recomputes the cache size each time the menu opens, so the label stays current. If that
	 * throws, the label shows "清理缓存()".
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		String size = "";
		try 
		{
			size = DataCleanManager.getTotalCacheSize(this);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// Rebuilds the dialog if it is missing; both branches then set the label and show it.
		if (menuDialog==null)
		{
			initPopupWindow();
			menuDialog.setCacheText("清理缓存"+"("+size+")");
			menuDialog.show();
		}
		else
		{
			menuDialog.setCacheText("清理缓存"+"("+size+")");
			menuDialog.show();
		}
		return false;
	}
	
	final class JavaScriptInterface 
	{ 
		private Activity activity;
		
		JavaScriptInterface(Activity activity)
		{
			this.activity = activity;
		}
		
		@JavascriptInterface
		public void showImage(String img)
		{  // JS 调用的方法 
			 // Opens ShowPicActivity with the tapped image's src as "picUrl".
			 Intent i = new Intent(activity, ShowPicActivity.class);
			 Bundle bundle = new Bundle();
			 bundle.putString("picUrl", img);
			 i.putExtras(bundle);
			 activity.startActivity(i);
		} 
		
		@JavascriptInterface
		public void downFile(String img)
		{
			// Sends the link's rehref value as a browsable VIEW intent to whatever activity the
			// system resolves; it uses the outer activity's startActivity.
			Intent intent = new Intent(); 
		    intent.setAction("android.intent.action.VIEW"); 
		    Uri content_url = Uri.parse(img); 
		    intent.setData(content_url); 
		    intent.addCategory(Intent.CATEGORY_BROWSABLE);
		    intent.setComponent(null);
		    startActivity(intent);
		}
	}
}
