/*
 * Screen that lists images for an outside deposit detail, where the user can add, replace, delete
 * and view them and then submit the application. On create it reads applyId and loanCalId from the
 * intent and starts a load task: kind "6" with applyId when applyId is non-empty, otherwise kind
 * "5" with loanCalId. Each server call creates a new OutsideUpDetailPullTask stored in pullTask
 * and passes a leading kind string: "2" uploadFile, "3" delete, "4" getVersion, "5"/"6" load, "7"
 * submit. Adapter rows are String arrays: index 0 is the file name, 1 the path or URL, 2 the
 * server image id. upNum decides whether a picked image is appended or replaces a row, and
 * isChange decides whether back asks the caller to reload.
 */
package com.sybenia.gjjapp.outsideupdetail.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.sybenia.gjjapp.menus.activity.CreateMenus;
import com.sybenia.gjjapp.news.activity.ShowPicActivity;

import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class OutsideUpDetail extends Activity {
	private OptionsMenuDialog menuDialog = null;
	public CreateMenus check_Menus = null;
	/**
	 * Holds the latest task so onDestroy can stop it. Each new request overwrites the reference.
	 */
	public OutsideUpDetailPullTask pullTask = null;
	public CommonData application = null;
	public CheckUpdate checkUpdate = null;
	public DialogMenu unbindDialog = null;
	public LoadingDialog loadDialog = null;
	private RelativeLayout menuView1 = null;
	private RelativeLayout menuView2 = null;
	private RelativeLayout menuView3 = null;
	private RelativeLayout menuView4 = null;
	private RelativeLayout backButton = null;

	public RelativeLayout loading;
	public ListView mListView;
	public OutsideUpDetailAdapter adapter;
	public ScrollView outsideUpDetailView;
	public Button outsideUpDetailAddButton, sendButton;

	public ArrayList<String> mSelectPath;
	public String applyId = "", loanCalId = "";
	/**
	 * Row index as a string, set by getPhoto. An empty value means a picked image is appended as a
	 * new row.
	 */
	private String upNum = "";
	public String applyState = "";
	/**
	 * When true, the back action returns RESULT_OK with "reload" set to true instead of a plain
	 * back.
	 */
	public boolean isChange = false;
	private static final int REQUEST_IMAGE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonManage.fullScreen(this);
		setContentView(R.layout.outside_updetail_layout);

		application = (CommonData) getApplication();

		ExitApplication.getInstance().addActivity(this);
		pullTask = null;
		String[] pullArgs;

		initView();
		initPopupWindow();

		Intent intent = getIntent();
		// The ids are read only when extras exist; otherwise both stay "" and the kind "5" branch
		// runs with an empty loanCalId.
		if (intent.getExtras() != null) {
			applyId = intent.getStringExtra("applyId");
			loanCalId = intent.getStringExtra("loanCalId");
		}
		// The spinner shows and the details stay hidden while the load task runs.
		loading.setVisibility(View.VISIBLE);
		outsideUpDetailView.setVisibility(View.GONE);
		// 加载明细
		if (CommonManage.notNull(applyId)) {
			pullArgs = new String[] { "6", "WebApplyClient/loadOutsideRender",
					applyId };
			pullTask = new OutsideUpDetailPullTask(this, adapter);
			pullTask.execute(new String[][] { pullArgs });
		} else {
			pullArgs = new String[] { "5", "WebApplyClient/loadOutsideRender",
					loanCalId };
			pullTask = new OutsideUpDetailPullTask(this, adapter);
			pullTask.execute(new String[][] { pullArgs });
		}
	}

	private void initView() {
		unbindDialog = new DialogMenu(this);
		checkUpdate = new CheckUpdate(this);
		loadDialog = new LoadingDialog(this);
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

		TextView titleName = (TextView) findViewById(R.id.titlename);
		titleName.setText("外市缴存明细");

		loading = (RelativeLayout) findViewById(R.id.loading);

		outsideUpDetailView = (ScrollView) findViewById(R.id.outside_updetailview);

		outsideUpDetailAddButton = (Button) findViewById(R.id.outside_updetail_addbutton);
		outsideUpDetailAddButton.setOnClickListener(clickListener);
		sendButton = (Button) findViewById(R.id.outside_updetail_sendbutton);
		sendButton.setOnClickListener(clickListener);

		mListView = (ListView) findViewById(R.id.outside_updetail_listview);
		// The adapter is created here, before onCreate hands it to the load task, so initView must
		// run first.
		adapter = new OutsideUpDetailAdapter(this);
		mListView.setAdapter(adapter);
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			if (R.id.userinfo_back == id) {
				onBackPressed();
			} else if (R.id.outside_updetail_addbutton == id) {
				getPhoto("");
			} else if (R.id.outside_updetail_sendbutton == id) {
				unbindDialog.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						unbindDialog.dismissDialog();
						if (R.id.button2 == id) {
							// The checks run in order. The first row must hold an image id at
							// index 2, and then applyId must be non-empty. Only when both pass is
							// the kind "7" submit sent.
							if (CommonManage.isNull(adapter.getItem(0)[2])) {
								unbindDialog
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												unbindDialog.dismissDialog();
											}
										});
								unbindDialog.initUI("提示", "请先上传第一项的影像",
										"确定", "取消", true);
								unbindDialog.showDialog();
							} else if (CommonManage.isNull(applyId)) {
								unbindDialog
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												unbindDialog.dismissDialog();
											}
										});
								unbindDialog.initUI("提示", "请先上传影像再进行申报",
										"确定", "取消", true);
								unbindDialog.showDialog();
							} else {
								// 提交申报
								loadingDialog("提交中");

								String[] pullArgs = new String[] {
										"7",
										"WebApplyClient/shenbaoOutRender",
										applyId };
								pullTask = new OutsideUpDetailPullTask(
										OutsideUpDetail.this, null);
								pullTask.execute(new String[][] { pullArgs });
							}
						}
					}
				});
				unbindDialog.initUI("提示", "确定进行申报？", "确定", "取消", false);
				unbindDialog.showDialog();
			}
		}
	};

	public void loadingDialog(String msg) {
		loadDialog.setTextView(msg);
		loadDialog.setCancelable(false);
		loadDialog.show();
	}

	/**
	 * Sets the ListView height so every row fits without scrolling. Example: three 100px rows with
	 * a 2px divider give 300 + 2×2 = 304.
	 */
	public void setListViewHeightBasedOnChildren() {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = mListView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, mListView);
			// Passing 0 for both specs measures with MeasureSpec.UNSPECIFIED, so each row reports
			// its natural size.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = mListView.getLayoutParams();
		params.height = totalHeight
				+ (mListView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		mListView.setLayoutParams(params);
	}

	@Override
	public void onBackPressed() {
		if (isChange) {
			Intent intent = getIntent();
			intent.putExtra("reload", true); // 把返回数据存入Intent
			setResult(RESULT_OK, intent); // 设置返回数据
			this.finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// With MODE_SINGLE the list normally holds one path, but the loop handles each returned
		// path the same way.
		if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
			mSelectPath = data
					.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
			for (int i = 0; i < mSelectPath.size(); i++) {
				String path = mSelectPath.get(i);
				// The last path segment becomes the row name; for example, "/sdcard/DCIM/a.jpg"
				// becomes "a.jpg".
				String[] tempPath = path.split("/");
				if (CommonManage.isNull(upNum)) {
					// New rows start with an empty image id at index 2. delPhoto therefore removes
					// them locally, and submit refuses while the first row has no id.
					String[] addItemData = new String[] {
							tempPath[tempPath.length - 1], path, "", "0",
							"false", "0", "", "1", "22", "other", "外市缴存明细" };
					adapter.addItem(addItemData);
					setListViewHeightBasedOnChildren();
				} else {
					// 修改某项的缩略图
					int index = Integer.valueOf(upNum);
					String[] itemData = adapter.getItem(index);
					itemData[0] = tempPath[tempPath.length - 1];
					itemData[1] = path;
					// A replaced row gets "1" at index 7, the same value new rows carry.
					itemData[7] = "1";
					adapter.updateItem(index, itemData);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public void getPhoto(String num) {
		// The value is read back in onActivityResult: "" appends a new row, and an index string
		// replaces that row's image.
		upNum = num;
		// 单选或多选模式
		int mode = MultiImageSelectorActivity.MODE_SINGLE;
		boolean showCamera = true;
		int maxNum = 5;
		Intent intent = new Intent(OutsideUpDetail.this,
				MultiImageSelectorActivity.class);
		// 是否显示拍摄图片
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA,
				showCamera);
		// 最大可选择图片数量
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, maxNum);
		// 选择模式
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, mode);
		// 默认选择
		if ((mSelectPath != null && mSelectPath.size() > 0)) {
			intent.putExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, mSelectPath);
		}
		startActivityForResult(intent, REQUEST_IMAGE);
	}

	public void upPhoto(String photoPath) {
		loadingDialog("上传中");

		// Kind "2" carries the local file path as its third argument; the loading dialog opens
		// first.
		String[] pullArgs = new String[] { "2", "WebApplyClient/uploadFile",
				photoPath };
		pullTask = new OutsideUpDetailPullTask(OutsideUpDetail.this, null);
		pullTask.execute(new String[][] { pullArgs });
	}

	public void delPhoto(int index) {
		// The image id at index 2 decides the path. Rows never uploaded are removed locally at
		// once; otherwise kind "3" is sent with the id and the row index as the fourth argument.
		String imageId = adapter.getItem(index)[2];
		unbindDialog.dismissDialog();
		if (CommonManage.isNull(imageId)) { // 无id则直接删除
			adapter.removeItem(index);
			setListViewHeightBasedOnChildren();
			Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
		} else {
			loadingDialog("删除中");

			String[] pullArgs = new String[] { "3",
					"WebApplyClient/delFileOutRenderAjax", imageId,
					index + "" };
			pullTask = new OutsideUpDetailPullTask(OutsideUpDetail.this, null);
			pullTask.execute(new String[][] { pullArgs });
		}
	}

	public void showPhoto(int index) {
		String imageBm = adapter.getItem(index)[1];
		if (CommonManage.notNull(imageBm)) {
			String isLocal = "";
			if (imageBm.indexOf("http://") != 0) {
				isLocal = "2";
			}

			Intent showIntent = new Intent(OutsideUpDetail.this,
					ShowPicActivity.class);
			Bundle b = new Bundle();
			b.putString("picUrl", imageBm);
			b.putString("type", isLocal);
			showIntent.putExtras(b);
			startActivity(showIntent);
		}
	}

	@Override
	protected void onDestroy() {
		if (pullTask != null) {
			// cancel(true) interrupts a running task, and taskStop makes a task that has not yet
			// started its background work return early.
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		// initPopupWindow in onCreate creates menuDialog, so it is set by this point.
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}

	// ***************基本菜单***************
	private void initPopupWindow() {
		menuDialog = new OptionsMenuDialog(this);
		menuDialog
				.setOptionsAnimations(menuDialog, R.style.popWindow_animation,
						0.8f);

		menuDialog.setCanceledOnTouchOutside(true);
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int key, KeyEvent event) {
				// The MENU key closes the dialog. Returning false leaves the key event to normal
				// handling.
				if (key == KeyEvent.KEYCODE_MENU) {
					dialog.dismiss();
				}
				return false;
			}
		});

		menuDialog.setOnClickListener(clickMenusListener);
	}

	public View.OnClickListener clickMenusListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			if (R.id.cancelview == id) {
				menuDialog.dismiss();
			} else if (R.id.closeview == id) {
				menuDialog.dismiss();
				ExitApplication.getInstance().exit();
			} else if (R.id.cleancacheview == id) {
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(OutsideUpDetail.this);
				Toast.makeText(OutsideUpDetail.this, "缓存清理完成",
						Toast.LENGTH_SHORT).show();
			} else if (R.id.checkupdateview == id) {
				menuDialog.dismiss();
				// Kind "4" requests the version with "android" as its argument; no loading dialog
				// opens for this check.
				String[] pullArgs = new String[] { "4",
						"WebApplyClient/getVersion", "android" };
				pullTask = new OutsideUpDetailPullTask(OutsideUpDetail.this,
						null);
				pullTask.execute(new String[][] { pullArgs });
			}
		}
	};

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		String cacheSize = "";
		try {
			// If reading the size fails, cacheSize stays "" and the label shows "清理缓存()".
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
		return false;
	}

}
