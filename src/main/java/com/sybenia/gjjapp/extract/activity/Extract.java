/*
 * Screen for filling in an extraction application: the user attaches images, writes a remark, then
 * saves or submits it. onCreate runs initViews and initPopupWindow first, then either asks a
 * logged-out user to log in or loads an existing application by applyId. Each server call runs
 * through a new ExtractPullTask, given a string array of a numeric code, a service path and
 * arguments. Locally picked images join the adapter with an empty id, and save and send are
 * refused while applyId is empty. The menu key opens OptionsMenuDialog for closing the app,
 * clearing the cache and checking for updates.
 */
package com.sybenia.gjjapp.extract.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.sybenia.common.tools.LoadingDialog;
import com.sybenia.common.tools.OptionsMenuDialog;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.menus.activity.CreateMenus;
import com.sybenia.gjjapp.news.activity.ShowPicActivity;

import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * 提取申报
 */
public class Extract extends Activity
{
	/**
	 * Hidden at start (INVISIBLE) while the loading panel shows; the two are swapped once data is
	 * ready.
	 */
	public ScrollView extractView;
	
	public RelativeLayout loading;
	
	public TextView allNum;
	
	private Button addButton;
	
	/**
	 * Sits inside extractView, so setListViewHeightBasedOnChildren sizes it to fit every row.
	 */
	public ListView mListView = null;
	
	public ExtractAdapter adapter;
	
	public EditText remark;
	
	private Button save;
	
	private Button send;
	
	/**
	 * One dialog is shared by the login prompt, the error messages and the submit confirmation.
	 * Each use sets its own click listener first, then calls initUI.
	 */
	public DialogMenu unbindDialog;

	public LoadingDialog loadDialog;
	
	public CommonData application;
	
	public CheckUpdate checkUpdate;
	
	private OptionsMenuDialog menuDialog;
	
	private RelativeLayout menuView1 = null;
	
	private RelativeLayout menuView2 = null;
	
	private RelativeLayout menuView3 = null;
	
	private RelativeLayout menuView4 = null;
	
	public CreateMenus check_Menus;
	
	private RelativeLayout backButton = null;
	
	/**
	 * Only the latest task is kept here; starting another replaces the reference, so onDestroy
	 * cancels only that one.
	 */
	private ExtractPullTask pullTask = null;
	
	/**
	 * Request code that onActivityResult matches for the image picker.
	 */
	private static final int REQUEST_IMAGE = 2;
	
	/**
	 * Empty until the intent supplies a value; save and send stay blocked while it is empty.
	 */
	public String applyId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Called before setContentView, as fullScreen requires.
		CommonManage.fullScreen(this);
		setContentView(R.layout.extract_layout);
		
		application = (CommonData) getApplication();

		// Registered so that ExitApplication.exit can finish this screen along with the others.
		ExitApplication.getInstance().addActivity(this);
		
		// Must run before the branch below, which uses the unbindDialog, adapter, allNum and
		// loading views it creates.
		initViews();
		initPopupWindow();
		
		// A logged-out user gets only the login prompt, and no data is loaded.
		if (!application.getLogStatus())
		{
			unbindDialog.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					int id = v.getId();
					// button1 closes the prompt and leaves the screen; button2 opens BindPhone and
					// finishes this screen.
					if (R.id.button1 == id)
					{
						unbindDialog.dismissDialog();
						onBackPressed();
					} else if (R.id.button2 == id)
					{
						Intent intent = new Intent(Extract.this,
								BindPhone.class);
						startActivity(intent);
						finish();
					}
				}
			});
			unbindDialog.initUI("提示", "本功能需要先进行登录,请问需要立即登录吗?", "确定",
					"取消", false);
			// The prompt is shown only while the activity is not finishing; otherwise the menus
			// and the dialog are dismissed instead.
			if(!Extract.this.isFinishing())
			{
				unbindDialog.showDialog();
			}else{
				check_Menus.dismissMenus();
				unbindDialog.dismissDialog();
			}
		} else
		{
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				// getStringExtra gives null when the key is absent, and notNull treats that as
				// empty.
				applyId = intent.getStringExtra("applyId");
			}
			if (CommonManage.notNull(applyId))
			{
				String webUrl[] =
				{ "6", "WebApplyClient/getFetchInfo" };
				// Only this load passes the adapter; the other tasks get null.
				pullTask = new ExtractPullTask(Extract.this, adapter);
				pullTask.execute(webUrl);
			} else
			{
				// With no application yet, the count shows whatever the adapter holds at creation,
				// and the loading panel is swapped out at once.
				allNum.setText(adapter.getCount() + "");
				loading.setVisibility(View.GONE);
				extractView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/** 初始化界面 */
	private void initViews()
	{
		// Its itemsOnClick listener is shared by the four bottom menu buttons.
		check_Menus = new CreateMenus(Extract.this);
		menuView1 = (RelativeLayout) findViewById(R.id.menu_button1);
		menuView2 = (RelativeLayout) findViewById(R.id.menu_button2);
		menuView3 = (RelativeLayout) findViewById(R.id.menu_button3);
		menuView4 = (RelativeLayout) findViewById(R.id.menu_button4);
		menuView1.setOnClickListener(check_Menus.itemsOnClick);
		menuView2.setOnClickListener(check_Menus.itemsOnClick);
		menuView3.setOnClickListener(check_Menus.itemsOnClick);
		menuView4.setOnClickListener(check_Menus.itemsOnClick);
		backButton = (RelativeLayout) this.findViewById(R.id.userinfo_back);
		// clickListener is a field set when the object is built, so it is already non-null here.
		backButton.setOnClickListener(clickListener);
		TextView name = (TextView) this.findViewById(R.id.titlename);
		name.setText("提取申报");
		
		unbindDialog = new DialogMenu(this);
		checkUpdate = new CheckUpdate(this);
		
		loadDialog = new LoadingDialog(this);
		
		allNum = (TextView) this.findViewById(R.id.extract_num);
		
		addButton = (Button) this.findViewById(R.id.extract_add_button);
		
		addButton.setOnClickListener(clickListener);
		
		mListView = (ListView) findViewById(R.id.extractlistview);
		adapter = new ExtractAdapter(Extract.this);
		mListView.setAdapter(adapter);
		
		remark = (EditText) this.findViewById(R.id.extract_edittext);
		
		save = (Button) this.findViewById(R.id.extract_save_button);
		save.setOnClickListener(clickListener);
		send = (Button) this.findViewById(R.id.extract_send_button);
		send.setOnClickListener(clickListener);
		
		loading = (RelativeLayout) this.findViewById(R.id.loading);
		extractView = (ScrollView) this.findViewById(R.id.extractview);
		
		// Starts in the loading state until the two views are swapped.
		loading.setVisibility(View.VISIBLE);
		extractView.setVisibility(View.INVISIBLE);
	}
	
	private void errorMessage(final String message)
	{
		// Only button2 closes this dialog; this listener replaces whatever listener the shared
		// dialog had before.
		unbindDialog.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				int id = v.getId();
				if (R.id.button2 == id)
				{
					unbindDialog.dismissDialog();
				}
			}
		});
		unbindDialog.initUI("提示", message, "确定", "取消", true);
		unbindDialog.showDialog();
	}
	
	/** 点击监听 */
	public OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if (R.id.userinfo_back == id)
			{
				Extract.this.onBackPressed();
			} else if(R.id.extract_add_button == id)
			{
				getImg();
			} else if(R.id.extract_save_button == id)
			{
				// Without an applyId an error dialog is shown instead of saving.
				if (CommonManage.isNull(applyId))
				{
					errorMessage("请先上传影像资料");
				} else
				{
					loadingDialog("保存中");
					// The remark text is read at click time and sent as the third element.
					String[] ws = new String[]
					{ "1", "WebApplyClient/saveFetch", remark.getText().toString() };
					pullTask = new ExtractPullTask(Extract.this, null);
					pullTask.execute(ws);
				}
			} else if(R.id.extract_send_button == id)
			{
				if (CommonManage.isNull(applyId))
				{
					errorMessage("请先上传影像资料");
				} else
				{
					unbindDialog.setOnClickListener(new View.OnClickListener()
					{	
						@Override
						public void onClick(View v)
						{
							int id = v.getId();
							
							// Either button closes the confirmation, but only button2 shows the
							// loading dialog and starts the submit task.
							unbindDialog.dismissDialog();
							
							if (R.id.button2 == id)
							{
								loadingDialog("提交中");
								String[] ws = new String[]
								{ "5", "WebApplyClient/fetchSubmit" };
								pullTask = new ExtractPullTask(Extract.this, null);
								pullTask.execute(ws);
							}
						}
					});
					unbindDialog.initUI("提示", "确定已经保存所有修改的信息，是否进行申报？", "确定",
							"取消", false);
					unbindDialog.showDialog();
				}
			}
		}
	};
	
	public OnClickListener clickMenusListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();		
			// Each branch closes the menu before it acts.
			if(R.id.cancelview == id)
			{
				menuDialog.dismiss();
			}else if(R.id.closeview == id)
			{			
				menuDialog.dismiss();
				// Finishes every activity registered with ExitApplication, this one included.
				ExitApplication.getInstance().exit();
			}else if(R.id.cleancacheview == id)
			{
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(Extract.this);
				Toast.makeText(Extract.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
			}else if(R.id.checkupdateview == id)
			{
				menuDialog.dismiss();
				// Passes "android" as the third element of the version request.
				final String versionWebUrl[] = new String[3];
				versionWebUrl[0] = "4";
				versionWebUrl[1] = "WebApplyClient/getVersion";
				versionWebUrl[2] = "android";
				pullTask = new ExtractPullTask(Extract.this, null);
				pullTask.execute(versionWebUrl);	
			}
		}
	};
	
	public void getImg()
	{
		/* 打开选择图片界面 */
		Intent intent = new Intent(Extract.this, MultiImageSelectorActivity.class);
		// 是否显示调用相机拍照
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
		// 最大可选择图片数量
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1);
		// 选择模式
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
		// Allows a single image, with the camera offered; the result comes back to
		// onActivityResult under REQUEST_IMAGE.
		startActivityForResult(intent, REQUEST_IMAGE);
	}
	
	public void showPhoto(int upNum)
	{
		// As onActivityResult builds a row, element 0 is the file name, element 1 the local path
		// or URL, and element 2 the server id.
		String address = adapter.getItem(upNum)[1];
		if (CommonManage.notNull(address))
		{
			String type = "";
			if (address.indexOf("http://") != 0)
			{
				type = "2";
			}
			Intent i = new Intent(Extract.this, ShowPicActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("picUrl", address);
			bundle.putString("type", type);
			i.putExtras(bundle);
			startActivity(i);
		}
	}
	
	public void upPhoto(String upNum)
	{
		// The loading dialog opens before the task starts, and upNum is passed as the third
		// element.
		loadingDialog("上传中");
		String[] ws = new String[]
		{ "2", "WebApplyClient/uploadFile", upNum };
		pullTask = new ExtractPullTask(Extract.this, null);
		pullTask.execute(ws);
	}
	
	public void delPhoto(int upNum)
	{
		// Rows picked locally carry an empty id, so they are removed at once without a server
		// call.
		String photoId = adapter.getItem(upNum)[2];
		// Closes the shared dialog before deleting.
		unbindDialog.dismissDialog();

		if (CommonManage.isNull(photoId))
		{
			adapter.removeItem(upNum);
			adapter.notifyDataSetChanged();
			allNum.setText(adapter.getCount() + "");
			setListViewHeightBasedOnChildren();
			Toast.makeText(Extract.this, "删除成功", Toast.LENGTH_SHORT).show();
		} else
		{
			loadingDialog("删除中");
			// The row index is sent as a string after the photo id.
			String[] ws = new String[]
			{ "3", "WebApplyClient/deleteFile", photoId, upNum + "" };
			pullTask = new ExtractPullTask(Extract.this, null);
			pullTask.execute(ws);
		}
	}
	
	public void loadingDialog(String text)
	{
		loadDialog.setTextView(text);
		// Not cancelable, so the back key cannot close it while it is shown.
		loadDialog.setCancelable(false);
		loadDialog.show();
	}
	
	/**
	 * A ListView inside a ScrollView does not grow to show all its rows, so this sets its height
	 * to the sum of the rows' measured heights plus the dividers between them. For example, three
	 * 100px rows with 2px dividers give 300 + 2*2 = 304.
	 */
	public void setListViewHeightBasedOnChildren()
	{
		ListAdapter listAdapter = mListView.getAdapter();
		if (listAdapter == null)
		{
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++)
		{
			View listItem = listAdapter.getView(i, null, mListView);
			// measure(0, 0) passes UNSPECIFIED on both axes, so each row reports its natural
			// height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = mListView.getLayoutParams();
		params.height = totalHeight
				+ (mListView.getDividerHeight() * (listAdapter.getCount() - 1));
		mListView.setLayoutParams(params);
	}
	
	/** 获取图片路径 响应startActivityForResult */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK)
		{
			ArrayList<String> mSelectPath = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
			for (int i = 0; i < mSelectPath.size(); i++)
			{
				String tempPath = mSelectPath.get(i);
				// The last path segment becomes the display name: "/sdcard/DCIM/a.jpg" gives
				// "a.jpg".
				String[] fileName = tempPath.split("/");
				// The empty third element marks the row as not yet on the server.
				adapter.addItem(new String[] { fileName[fileName.length-1], tempPath, "" });
			}
			adapter.notifyDataSetChanged();
			allNum.setText(adapter.getCount() + "");
			// The list height is recomputed after rows are added.
			setListViewHeightBasedOnChildren();
		}
	}
	
	/** 销毁 */
	@Override
	protected void onDestroy()
	{
		if (pullTask != null)
		{
			// Interrupts the running task and also sets its taskStop flag.
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		// The dialogs are dismissed before super.onDestroy so that none outlive the window.
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}
	
	private void initPopupWindow()
	{
		menuDialog = new OptionsMenuDialog(this);
		menuDialog.setOptionsAnimations(menuDialog,R.style.popWindow_animation,0.8f);
	    menuDialog.setCanceledOnTouchOutside(true);
	    menuDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// The menu key closes the open menu; returning false lets the key event continue
				// to normal handling.
				if(keyCode == KeyEvent.KEYCODE_MENU)
				{
					dialog.dismiss();
				}
				return false;
			}
	    	
	    });
	    menuDialog.setOnClickListener(clickMenusListener);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		// If the size cannot be computed, the label shows empty parentheses.
		String cacheSize = "";
		try
		{
			cacheSize = DataCleanManager.getTotalCacheSize(this);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Rebuilds the menu if it does not exist yet.
		if (menuDialog == null)
		{
			initPopupWindow();
		}
		menuDialog.setCacheText("清理缓存" + "(" + cacheSize + ")");
		menuDialog.show();
		return false;
	}
}
