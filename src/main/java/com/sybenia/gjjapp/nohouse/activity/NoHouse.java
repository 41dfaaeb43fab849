/*
 * Runs a form for a "无房" (no-house) application: household type, withdrawable amount, target bank,
 * account, phone number and a list of photo rows to upload, then saves and submits it. Every
 * server call goes through NoHousePullTask, which gets a String array whose first element selects
 * the operation and whose second is the service path; any further elements are arguments. The
 * photo rows live in NoHouseAdapter as String[5] items (label, file name, local path or URL,
 * server file id, type code), which several methods read and rewrite by index. Startup needs a
 * logged-in user; otherwise only a login prompt is shown.
 */
package com.sybenia.gjjapp.nohouse.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonManage;
import com.sybenia.common.encode.DES;
import com.sybenia.common.tools.CheckUpdate;
import com.sybenia.common.tools.DataCleanManager;
import com.sybenia.common.tools.DialogMenu;
import com.sybenia.common.tools.EditDialog;
import com.sybenia.common.tools.ExitApplication;
import com.sybenia.common.tools.LoadingDialog;
import com.sybenia.common.tools.OptionsMenuDialog;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.menus.activity.CreateMenus;
import com.sybenia.gjjapp.news.activity.ShowPicActivity;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoHouse extends Activity
{
	public ScrollView nohouseView;
	
	public RelativeLayout loading;
	
	public LinearLayout listviewCheck;
	
	/**
	 * Position 0 is blank and means "not chosen"; checkData rejects it, and the selected position
	 * itself is what gets sent as the census code.
	 */
	private static final String[] idTypeType={"","佛山市户口","非佛山市户口","佛山市"};
	
	private ArrayAdapter<String> idTypeAdapter;
	
	public Spinner idTypeChange;
	
	public TextView canFetchMoney;
	
	public TextView getCanFetchMoney;
	
	public Spinner bankChange;
	
	public TextView accountChange;
	
	private RelativeLayout editAccount;
	
	private Button checkBank;
	
	public TextView nameChange;
	
	public TextView phoneNum;
	
	private RelativeLayout editPhone;
	
	private Button noHouseAddButton;
	
	/**
	 * Static, so it is shared by every instance of this activity and is replaced by each one's
	 * initViews.
	 */
	public static ListView mListView = null;
	
	public NoHouseAdapter adapter;
	
	private Button save;
	
	public Button send;
	
	public DialogMenu unbindDialog;

	public LoadingDialog loadDialog;
	
	public CommonData application;
	
	public EditDialog editDialog;
	
	public CheckUpdate checkUpdate;
	
	private OptionsMenuDialog menuDialog;
	
	private RelativeLayout menuView1 = null;
	
	private RelativeLayout menuView2 = null;
	
	private RelativeLayout menuView3 = null;
	
	private RelativeLayout menuView4 = null;
	
	public CreateMenus check_Menus;
	
	private RelativeLayout backButton = null;
	
	/**
	 * Parallel to bankNum: the same index gives a bank's display name and its code, and index 0 is
	 * the blank "not chosen" entry.
	 */
	public String[] bankType;
	
	public String[] bankNum;
	
	private ArrayAdapter<String> bankAdapter;
	
	/**
	 * Adapter row chosen by getImg, remembered so onActivityResult knows which row gets the picked
	 * image.
	 */
	private int location = 0;
	
	/**
	 * Holds only the most recently started task; each new request overwrites it, and onDestroy
	 * cancels this one.
	 */
	private NoHousePullTask pullTask = null;
	
	/** 上传Item */
	private String[][] phoneType =
	{
		{ "身份证（正面）：","15"},
		{ "身份证（反面）：","16"},
		{ "无房证明：","17"},
		{ "单位盖章的申请表：","19"},
		{ "银行账户：","18"},
	};
	
	private static final int REQUEST_IMAGE = 2;
	
	public String applyId = "";
	
	public boolean firstAdater = true;
	
	public boolean firstMoney = true;
	
	public boolean firstChange = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);
		setContentView(R.layout.nohouse_layout);
		
		application = (CommonData) getApplication();

		ExitApplication.getInstance().addActivity(this);
		
		initViews();
		initPopupWindow();
		
		// Without a login, the form is never loaded; the dialog either backs out or opens
		// BindPhone and finishes this activity.
		if (!application.getLogStatus())
		{
			unbindDialog.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					int id = v.getId();
					if (R.id.button1 == id)
					{
						unbindDialog.dismissDialog();
						onBackPressed();
					} else if (R.id.button2 == id)
					{
						Intent intent = new Intent(NoHouse.this,
								BindPhone.class);
						startActivity(intent);
						finish();
					}
				}
			});
			unbindDialog.initUI("提示", "本功能需要先进行登录,请问需要立即登录吗?", "确定",
					"取消", false);
			// Showing a dialog on a finishing activity is avoided; in that case the menus and
			// dialog are dismissed instead.
			if(!NoHouse.this.isFinishing())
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
				// A non-empty applyId means an existing application is being reopened, which
				// selects the bank-list request below instead of the eligibility check.
				applyId = intent.getStringExtra("applyId");
			}
			// The amount request is started first, so pullTask ends up holding the request started
			// just after it.
			getCanFetchMoney();
			if (CommonManage.notNull(applyId))
			{
				final String webUrl[] = new String[3];
				webUrl[0] = "10";
				webUrl[1] = "WebApplyClient/getBankList";

				// Only this request is given the adapter, so the task can fill the photo rows of
				// the reopened application.
				pullTask = new NoHousePullTask(NoHouse.this, adapter);
				pullTask.execute(webUrl);
			} else
			{
				String webUrl[] =
				{ "1", "WebApplyClient/checkFetchNoRent", "" };
				pullTask = new NoHousePullTask(NoHouse.this, null);
				pullTask.execute(webUrl);
			}
		}
	}
	
	/** 初始化界面 */
	private void initViews()
	{
		check_Menus = new CreateMenus(NoHouse.this);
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
		TextView name = (TextView) this.findViewById(R.id.titlename);
		name.setText("无房申请");
		
		unbindDialog = new DialogMenu(this);
		checkUpdate = new CheckUpdate(this);
		
		loadDialog = new LoadingDialog(this);
		
		editDialog = new EditDialog(NoHouse.this);
		
		listviewCheck = (LinearLayout) this.findViewById(R.id.nohouse_listview_check);
		
		idTypeChange = (Spinner) this.findViewById(R.id.nohouse_spin001);
		
		idTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, idTypeType);  
		idTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		idTypeChange.setAdapter(idTypeAdapter);
		
		idTypeChange.setClickable(false);
		
		canFetchMoney = (TextView) this.findViewById(R.id.nohouse_text001);
		
		getCanFetchMoney = (TextView) this.findViewById(R.id.nohouse_text006);
		
		getCanFetchMoney.setOnClickListener(clickListener);
		
		bankChange = (Spinner) this.findViewById(R.id.nohouse_spin003);
		
		accountChange = (TextView) this.findViewById(R.id.nohouse_text002);
		
		editAccount = (RelativeLayout) this.findViewById(R.id.nohouse_edit001);
		
		editAccount.setOnClickListener(clickListener);
		
		checkBank = (Button) this.findViewById(R.id.nohouse_check);
		
		checkBank.setOnClickListener(clickListener);
		
		nameChange = (TextView) this.findViewById(R.id.nohouse_text003);
		
		phoneNum = (TextView) this.findViewById(R.id.nohouse_text004);
		
		editPhone = (RelativeLayout) this.findViewById(R.id.nohouse_edit003);
		
		editPhone.setOnClickListener(clickListener);
		
		noHouseAddButton = (Button) this.findViewById(R.id.nohouse_add_button);
		
		noHouseAddButton.setOnClickListener(clickListener);
		
		mListView = (ListView) findViewById(R.id.nohouse_listview);
		adapter = new NoHouseAdapter(NoHouse.this);
		mListView.setAdapter(adapter);
		
		String tempData[];
		
		// Adds the five fixed rows in phoneType order, so rows 0–4 are the required photos that
		// checkData checks by index.
		for (int i = 0; i < phoneType.length; i++)
		{
			tempData = new String[] { phoneType[i][0], "", "", "", phoneType[i][1]};
			adapter.addItems(tempData);
		}
		
		setListViewHeightBasedOnChildren();
		
		save = (Button) this.findViewById(R.id.nohouse_save_button);
		save.setOnClickListener(clickListener);
		send = (Button) this.findViewById(R.id.nohouse_send_button);
		send.setOnClickListener(clickListener);
		
		loading = (RelativeLayout) this.findViewById(R.id.loading);
		nohouseView = (ScrollView) this.findViewById(R.id.nohouse_view);
		
		// The form starts hidden with the loading panel shown; nothing in this class reverses
		// that, and both fields are public.
		loading.setVisibility(View.VISIBLE);
		nohouseView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Builds the bank spinner from a JSON array whose bankName and bankNo values are DES-decrypted
	 * with the application's key. Slot 0 is prepended, so for 3 banks the arrays hold 4 entries
	 * and spinner position p maps to bankNum[p]. A missing key or failed decryption propagates as
	 * an exception before the spinner is changed.
	 */
	public void setBank(JSONArray list) throws Exception
	{
		bankType = new String[list.length()+1];
		bankNum = new String[list.length()+1];
		bankType[0] = "";
		bankNum[0] = "00";
		
		String tempDESKey = application.getDESKey();
		
		for(int i = 0 ; i < list.length() ; i ++)
		{
			JSONObject obj = list.getJSONObject(i);
			
			String name = DES.decryptDES(obj.getString("bankName"), tempDESKey);
			String no = DES.decryptDES(obj.getString("bankNo"), tempDESKey);
			bankType[i+1] = name;
			bankNum[i+1] = no;
		}
		
		bankAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bankType);  
		bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		bankChange.setAdapter(bankAdapter);
	}
	
	/**
	 * Validates the form in a fixed order and shows only the first failure through errorMessage,
	 * returning true only when every check passes. For example, an account of "12345" passes the
	 * empty and digits-only checks, then fails the 12-digit minimum.
	 */
	public boolean checkData()
	{
		String censusCode = String.valueOf(idTypeChange.getSelectedItemPosition());
		String canFetchMoneyUp = canFetchMoney.getText().toString();
		String bank = String.valueOf(bankChange.getSelectedItemPosition());
		String bankAccount = accountChange.getText().toString();
		String tel = phoneNum.getText().toString();
		boolean checkData = false;
		
		if ("0".equals(censusCode))
		{
			errorMessage("户口不能为空");
		} else if ("0".equals(bank))
		{
			errorMessage("新转入银行不能为空");
		} else if (CommonManage.isNull(canFetchMoneyUp))
		{
			errorMessage("可提取额度不能为空");
		} else if (CommonManage.isNull(bankAccount))
		{
			errorMessage("新转入账户不能为空");
		} else if (CommonManage.isNull(tel))
		{
			errorMessage("手机号码不能为空");
		} else if (!CommonManage.isNum(bankAccount))
		{
			errorMessage("新转入账户只能全数字");
		} else if (bankAccount.length() < 12)
		{
			errorMessage("新转入账户最少为12位");
		} else if (!CommonManage.isMobileNO(tel))
		{
			errorMessage("手机格式不正确");
		} else
		{
			// 循环判断必须要上传的照片
			List<String> upPhotoCheck = new ArrayList<String>();
			// Only the five fixed rows are required; "其它" rows added later sit at index 5 and
			// above and are not checked. A row counts as uploaded once index 3 (the server file
			// id) is non-empty.
			for (int i = 0; i < 5; i++)
			{

				if (CommonManage.isNull(adapter.getItem(i)[3]))
				{
					// The full-width colon is stripped so the labels read cleanly, for example
					// "身份证（正面）,无房证明必须上传影像".
					upPhotoCheck.add(adapter.getItem(i)[0].replace("：", ""));
				}
			}

			if (upPhotoCheck.size() != 0)
			{
				errorMessage(TextUtils.join(",", upPhotoCheck)+"必须上传影像");

			} else
			{
				checkData = true;
			}
		}

		return checkData;
	}
	
	/**
	 * Reuses unbindDialog as a message box, replacing any listener set earlier; only button2
	 * closes it.
	 */
	private void errorMessage(final String message)
	{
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
				NoHouse.this.onBackPressed();
			} else if(R.id.nohouse_edit001 == id)
			{
				// Account is edited as digits with at most 25 characters; checkData later requires
				// at least 12.
				editDialog("转入账户", accountChange.getText().toString(), accountChange, InputType.TYPE_CLASS_NUMBER, 25);
			} else if(R.id.nohouse_edit003 == id)
			{
				editDialog("手机号码", phoneNum.getText().toString(), phoneNum, InputType.TYPE_CLASS_PHONE, 11);
			} else if(R.id.nohouse_check == id)
			{
				Intent i = new Intent(NoHouse.this, ShowPicActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("picUrl", "cardinfo");
				bundle.putString("type", "1");
				i.putExtras(bundle);
				startActivity(i);
			} else if(R.id.nohouse_add_button == id)
			{
				// Type code 20 marks an optional extra row; delPhoto removes such rows entirely
				// instead of clearing them.
				String orderId = "20";
				String itemData[] = { "其它：", "", "", "", orderId };
				adapter.addItems(itemData);
				setListViewHeightBasedOnChildren();
			} else if(R.id.nohouse_text006 == id)
			{
				getCanFetchMoney();
			}else if(R.id.nohouse_save_button == id)
			{
				// These values are read before checkData runs. bank is looked up in bankNum by
				// spinner position, so it needs setBank to have filled the arrays first.
				String censusCode = String.valueOf(idTypeChange.getSelectedItemPosition());
				String canFetchMoneyUp = canFetchMoney.getText().toString();
				String bank = bankNum[bankChange.getSelectedItemPosition()];
				String bankAccount = accountChange.getText().toString();
				String tel = phoneNum.getText().toString();
				if (checkData())
				{
					loadingDialog("保存中");
					// Operation 7 sends census position, an empty slot, bank code, account, phone
					// and amount in this fixed order.
					String[] ws = new String[]
					{ "7",
							"WebApplyClient/saveFetchNoRent",
							censusCode, "", bank, bankAccount,
							tel, canFetchMoneyUp };
					pullTask = new NoHousePullTask(NoHouse.this,null);
					pullTask.execute(ws);
				}
			}else if(R.id.nohouse_send_button == id)
			{
				// Submitting needs an applyId, which this class only gets from the launching
				// intent.
				if (CommonManage.isNull(applyId))
				{
					errorMessage("请先保存信息");
				} else
				{
					unbindDialog.setOnClickListener(new View.OnClickListener()
					{	
						@Override
						public void onClick(View v)
						{
							int id = v.getId();
							
							// Any button closes the confirmation; only button2 revalidates and
							// submits.
							unbindDialog.dismissDialog();
							
							if (R.id.button2 == id)
							{
								if(checkData())
								{
									loadingDialog("提交中");
									String[] ws = new String[]
									{ "8", "WebApplyClient/fetchNoRentSubmit"};
									pullTask = new NoHousePullTask(NoHouse.this,null);
									pullTask.execute(ws);
								}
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
	
	/**
	 * Handles the options dialog: cancel, exit all activities, clear cache, or request the latest
	 * Android version through operation 2.
	 */
	public OnClickListener clickMenusListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();		
			if(R.id.cancelview == id)
			{
				menuDialog.dismiss();
			}else if(R.id.closeview == id)
			{			
				menuDialog.dismiss();
				ExitApplication.getInstance().exit();
			}else if(R.id.cleancacheview == id)
			{
				menuDialog.dismiss();
				DataCleanManager.clearAllCache(NoHouse.this);
				Toast.makeText(NoHouse.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
			}else if(R.id.checkupdateview == id)
			{
				menuDialog.dismiss();
				final String versionWebUrl[] = new String[3];
				versionWebUrl[0] = "2";
				versionWebUrl[1] = "WebApplyClient/getVersion";
				versionWebUrl[2] = "android";
				pullTask = new NoHousePullTask(NoHouse.this,null);
				pullTask.execute(versionWebUrl);	
				
			}
		}
	};
	
	/**
	 * Opens the image picker limited to one picture, with the camera allowed; the result arrives
	 * in onActivityResult under REQUEST_IMAGE.
	 */
	public void getImg(int location)
	{
		this.location = location;
		/* 打开选择图片界面 */
		Intent intent = new Intent(NoHouse.this, MultiImageSelectorActivity.class);
		// 是否显示调用相机拍照
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
		// 最大可选择图片数量
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1);
		// 选择模式
		intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
		startActivityForResult(intent, REQUEST_IMAGE);
	}
	
	/**
	 * Clears the shown amount and blocks the screen with a non-cancelable loading dialog while
	 * operation 4 fetches the withdrawable amount.
	 */
	public void getCanFetchMoney()
	{
		canFetchMoney.setText("");
		loadingDialog("计算中");
		String[] ws = new String[]
		{ "4", "WebApplyClient/getCanFetchMoney" };
		pullTask = new NoHousePullTask(NoHouse.this,null);
		pullTask.execute(ws);
	}
	
	public void showPhoto(int upNum)
	{
		String address = adapter.getItem(upNum)[2];
		if (CommonManage.notNull(address))
		{
			String type = "";
			if (address.indexOf("http://") != 0)
			{
				type = "2";
			}
			Intent i = new Intent(NoHouse.this, ShowPicActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("picUrl", address);
			bundle.putString("type", type);
			i.putExtras(bundle);
			startActivity(i);
		}
	}
	
	/**
	 * upNum is the upload type code sent as the only argument of operation 6.
	 */
	public void upPhoto(String upNum)
	{
		loadingDialog("上传中");
		String[] ws = new String[]
		{ "6", "WebApplyClient/uploadFile", upNum }; // 图片类型
		pullTask = new NoHousePullTask(NoHouse.this,null);
		pullTask.execute(ws);
	}
	
	/**
	 * A row without a server id only exists locally and is reset here: "其它" rows are removed, and
	 * fixed rows get their file name and path cleared so the row stays in place. A row with an id
	 * is deleted through operation 5, which is given the id and the row index.
	 */
	public void delPhoto(int upNum)
	{
		String[] photoData = adapter.getItem(upNum);
		String photoType = photoData[0];
		String photoId = photoData[3];
		unbindDialog.dismissDialog();

		if (CommonManage.isNull(photoId))
		{

			if ("其它：".equals(photoType))
			{
				adapter.removeItem(upNum);
			} else
			{
				photoData[1] = "";
				photoData[2] = "";
				adapter.updateItem(upNum, photoData);
			}
			// The list height is recomputed because removing a row changes how many rows it must
			// fit.
			adapter.notifyDataSetChanged();

			setListViewHeightBasedOnChildren();
			Toast.makeText(NoHouse.this, "删除成功", Toast.LENGTH_SHORT).show();
		} else
		{

			loadingDialog("删除中");
			String[] ws = new String[]
			{ "5", "WebApplyClient/deleteFile", photoId, String.valueOf(upNum)};
			pullTask = new NoHousePullTask(NoHouse.this,null);
			pullTask.execute(ws);
		}
	}
	
	/**
	 * Non-cancelable, so the user cannot dismiss it while a request runs.
	 */
	public void loadingDialog(String text)
	{
		loadDialog.setTextView(text);
		loadDialog.setCancelable(false);
		loadDialog.show();
	}
	
	/**
	 * Edits tempView's text in a dialog; a length of -1 removes the limit. The view registered
	 * with setOnNegativeListener is the one that copies the entered text back into tempView.
	 */
	public void editDialog(String title ,String value ,final TextView tempView ,int type , int length )
	{
		editDialog.setTitle(title);
		
		if(length != -1)
		{
			editDialog.setMaxLength(length);
		} else
		{
			editDialog.cleanLength();
		}
		editDialog.setEditText(value);
		editDialog.setInputType(type);
		editDialog.setOnNegativeListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				String tempData = editDialog.getEditText();
				
				tempView.setText(tempData);
				
				editDialog.dismiss();
			}
		});
		editDialog.show();
	}
	
	/**
	 * Fixes the list height to the sum of its rows so it shows every row without scrolling itself;
	 * call it after any row is added or removed. For example, 5 rows of 100px with a 2px divider
	 * give 500 + 2×4 = 508.
	 */
	public void setListViewHeightBasedOnChildren()
	{

		ListView listView = mListView;
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
		{
			// pre-condition
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++)
		{
			View listItem = listAdapter.getView(i, null, listView);
			// Measure specs of 0 mean UNSPECIFIED, so each row reports its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}
	
	/** 获取图片路径 响应startActivityForResult */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case REQUEST_IMAGE:
			if (resultCode == RESULT_OK)
			{
				// With the single-image limit this loop runs once, storing the file name (last
				// path segment, so "/sdcard/DCIM/a.jpg" gives "a.jpg") at index 1 and the full
				// path at index 2.
				ArrayList<String> mSelectPath = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
				for (int i = 0; i < mSelectPath.size(); i++)
				{
					String tempPath = mSelectPath.get(i);
					String[] fileName = tempPath.split("/");
					String trueName = fileName[fileName.length-1];
					String[] itemData = adapter.getItem(location);
					itemData[1] = trueName;
					itemData[2] = tempPath;
					adapter.updateItem(location, itemData);
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
	}
	
	/** 销毁 */
	@Override
	protected void onDestroy()
	{
		// The taskStop flag is set alongside cancel(true), so the task can also notice the stop
		// when it checks that field.
		if (pullTask != null)
		{
			pullTask.cancel(true);
			pullTask.taskStop = true;
		}
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		super.onDestroy();
	}
	
	/**
	 * Creates the options dialog; it closes on an outside touch or the MENU key, and its buttons
	 * go to clickMenusListener.
	 */
	private void initPopupWindow()
	{
		menuDialog = new OptionsMenuDialog(this);
		menuDialog.setOptionsAnimations(menuDialog,R.style.popWindow_animation,0.8f);
	    menuDialog.setCanceledOnTouchOutside(true);
	    menuDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_MENU)
				{
					dialog.dismiss();
				}
				// Returning false lets the key event continue to normal handling after dismissing.
				return false;
			}
	    	
	    });
	    menuDialog.setOnClickListener(clickMenusListener);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		String cacheSize = "";
		// If the cache size can't be read, the label shows "清理缓存()".
		try
		{
			cacheSize = DataCleanManager.getTotalCacheSize(this);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (menuDialog == null)
		{
			initPopupWindow();
			menuDialog.setCacheText("清理缓存" + "(" + cacheSize + ")");
			menuDialog.show();
		} else
		{
			menuDialog.setCacheText("清理缓存" + "(" + cacheSize + ")");
			menuDialog.show();
		}

		// Returning false keeps the system menu closed, so only this custom dialog appears.
		return false;
	}
}
