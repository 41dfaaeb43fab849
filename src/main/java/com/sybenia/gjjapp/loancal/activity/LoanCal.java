/*
 * Drives a loan trial-calculation screen: it collects age, other monthly debt, down payment, house
 * price, loan term, a house-ownership switch, a contribution-period choice and a monthly payment
 * figure, and checks each one. Text watchers check each field as it is typed and draw a red border
 * on a bad row. The submit button runs the same checks in a fixed order before it sends the values
 * to a LoanCalPullTask. On creation, a user who is not logged in is asked to log in. A logged-in
 * user gets an age worked out from the decrypted ID number, and the screen then starts a type-"3"
 * fetch behind a loading dialog.
 */
package com.sybenia.gjjapp.loancal.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.sybenia.common.tools.ExitApplication;
import com.sybenia.common.tools.LoadingDialog;
import com.sybenia.common.tools.OptionsMenuDialog;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.sybenia.gjjapp.compoundbutton.checkbox.CheckSwitchButton;
import com.sybenia.gjjapp.index.activity.MainTabActivity;
import com.sybenia.gjjapp.index.po.UserInfo;
import com.sybenia.gjjapp.menus.activity.CreateMenus;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 贷款试算
 */
public class LoanCal extends Activity {
	private OptionsMenuDialog menuDialog;
	public CommonData application = null;							// Application
	public LoadingDialog loadDialog = null;							// loading动画
	public CheckUpdate checkUpdate = null;							// 检查版本更新
	public CreateMenus check_Menus = null;							// 菜单按钮初始化
	private RelativeLayout menuView1=null,menuView2=null,menuView3=null,menuView4=null,backButton=null;
	/**
	 * The one task slot shared by the submit, version-check and startup requests; each request
	 * replaces it, so the loading dialog's cancel listener and onDestroy only stop the latest
	 * task.
	 */
	private LoanCalPullTask pullTask = null;							// AsyncTask异步任务
	public DialogMenu unbindDialog = null;							// Dialog弹出框

	/**
	 * Only message code that mHandler reacts to.
	 */
	public final static int UPDATE_TEXT = 0;
	/**
	 * mTimer and mTimerTask are cancelled by mHandler and onDestroy but are never assigned in this
	 * class, so whoever sends UPDATE_TEXT must set both first, or the handler throws on the null.
	 */
	public Timer mTimer;
	public TimerTask mTimerTask;
	public Handler mHandler;
	
	public TextView loanCalResMsg;
	public LinearLayout loanCalResView;

	private LinearLayout loanCalAgeView;
	private EditText loanCalAge;
	private Button loanCalAgeClear;

	public TextView loanCalMonthMoney;
	private Button loanCalButton;

	private LinearLayout loanCalDebtView;
	private EditText loanCalDebt;
	private Button loanCalDebtClear;

	private LinearLayout loanCalValFirstPayView;
	private EditText loanCalValFirstPay;
	private Button loanCalValFirstPayClear;

	private LinearLayout loanCalHousePriceView;
	private EditText loanCalHousePrice;
	private Button loanCalHousePriceClear;

	private LinearLayout loanCalLoanTermView;
	private EditText loanCalLoanTerm;
	private Button loanCalLoanTermClear;

	public ScrollView loanCalView;
	private Spinner loanCalRenderMonthType;
	private ArrayAdapter<String> adapter;
	
	/**
	 * Spinner labels; each index matches monthTypeRes, so the label at position i is sent as the
	 * code monthTypeRes[i].
	 */
	private static final String[] monthType = {"小于12个月","1年以上2年以下","满2年或以上"};
	/**
	 * Code sent in the submit request for the chosen spinner position, for example position 2
	 * sends "2".
	 */
	private static final String[] monthTypeRes = {"0","1","2"};
	private CheckSwitchButton loanCalHasHouse;
	public TextView loanCalResLoanMoney;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonManage.fullScreen(this);
		setContentView(R.layout.loancal_layout);
		application = (CommonData) getApplication();
		// Registers this activity so that ExitApplication.exit(), called from the menu's close
		// item, can close it with the rest.
		ExitApplication.getInstance().addActivity(this);
		loanCalResView = (LinearLayout) this.findViewById(R.id.loancalresultview);
		// The result area stays hidden until something outside onCreate makes it visible.
		loanCalResView.setVisibility(View.GONE);
		initPopupWindow();
		
		check_Menus = new CreateMenus(this);
		menuView1 = (RelativeLayout) this.findViewById(R.id.menu_button1);
		menuView2 = (RelativeLayout) this.findViewById(R.id.menu_button2);
		menuView3 = (RelativeLayout) this.findViewById(R.id.menu_button3);
		menuView4 = (RelativeLayout) this.findViewById(R.id.menu_button4);
		menuView1.setOnClickListener(check_Menus.itemsOnClick);
		menuView2.setOnClickListener(check_Menus.itemsOnClick);
		menuView3.setOnClickListener(check_Menus.itemsOnClick);
		menuView4.setOnClickListener(check_Menus.itemsOnClick);
		backButton=(RelativeLayout)this.findViewById(R.id.userinfo_back);
		backButton.setOnClickListener(clickListener);
		((TextView)this.findViewById(R.id.titlename)).setText("贷款试算");

		unbindDialog = new DialogMenu(this);
		checkUpdate = new CheckUpdate(this);
		pullTask = null;
		loadDialog=new LoadingDialog(this);
		loanCalView = (ScrollView) this.findViewById(R.id.loancalview);
		loanCalButton = (Button)this.findViewById(R.id.loancalbutton);
		loanCalButton.setOnClickListener(clickListener);
		loanCalRenderMonthType = (Spinner) this.findViewById(R.id.loancal_renderMonthType);
		adapter = new ArrayAdapter<String>(LoanCal.this, android.R.layout.simple_spinner_item, monthType);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		loanCalRenderMonthType.setAdapter(adapter);
		// Starts on the middle option, which sends code "1".
		loanCalRenderMonthType.setSelection(1);
		loanCalHasHouse = (CheckSwitchButton)this.findViewById(R.id.loancal_hasHouse);
		loanCalResLoanMoney = (TextView) this.findViewById(R.id.loancal_resloanMoney);
		loanCalResMsg = (TextView) this.findViewById(R.id.loancal_resmsg);
		
		loanCalAge = (EditText) this.findViewById(R.id.loancal_age);
		loanCalAgeView = (LinearLayout) this.findViewById(R.id.loancal_ageview);
		loanCalAgeClear = (Button) this.findViewById(R.id.loancal_ageclear);
		loanCalAgeClear.setOnClickListener(clickListener);
		// Each age keystroke shows or hides the clear button and re-validates the row, so the red
		// border follows the text live.
		loanCalAge.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count) {
				if (loanCalAge.getText().toString() != null && !loanCalAge.getText().toString().equals("")) {
					loanCalAgeClear.setVisibility(View.VISIBLE);
				} else {
					loanCalAgeClear.setVisibility(View.INVISIBLE);
				}
				checkLoanCalAge(loanCalAgeView);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		
		loanCalMonthMoney = (TextView) this.findViewById(R.id.loancal_monthmoney);
		
		loanCalDebt = (EditText) this.findViewById(R.id.loancal_debt);
		loanCalDebtView = (LinearLayout) this.findViewById(R.id.loancal_debtview);
		loanCalDebtClear = (Button) this.findViewById(R.id.loancal_debtclear);
		loanCalDebtClear.setOnClickListener(clickListener);
		loanCalDebt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count) {
				// The clear button stays hidden for zero or negative debt as well as for an empty
				// field or a lone decimal point.
				if (!loanCalDebt.getText().toString().equals("") && !loanCalDebt.getText().toString().trim().equals(".") && !(Double.parseDouble(loanCalDebt.getText().toString().trim()) <= 0)) {
					loanCalDebtClear.setVisibility(View.VISIBLE);
				} else {
					loanCalDebtClear.setVisibility(View.INVISIBLE);
				}
				checkLoanCalDebt(loanCalDebtView);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		loanCalValFirstPay = (EditText) this.findViewById(R.id.loancal_valFirstPay);
		loanCalValFirstPayView = (LinearLayout) this.findViewById(R.id.loancal_valFirstPayview);
		loanCalValFirstPayClear = (Button) this.findViewById(R.id.loancal_valFirstPayclear);
		loanCalValFirstPayClear.setOnClickListener(clickListener);
		loanCalValFirstPay.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count) {
				if (loanCalValFirstPay.getText().toString() != null && !loanCalValFirstPay.getText().toString().equals("")) {
					loanCalValFirstPayClear.setVisibility(View.VISIBLE);
				} else {
					loanCalValFirstPayClear.setVisibility(View.INVISIBLE);
				}
				checkLoanCalValFirstPay(loanCalValFirstPayView);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		loanCalHousePrice = (EditText) this.findViewById(R.id.loancal_housePrice);
		loanCalHousePriceView = (LinearLayout) this.findViewById(R.id.loancal_housePriceview);
		loanCalHousePriceClear = (Button) this.findViewById(R.id.loancal_housePriceclear);
		loanCalHousePriceClear.setOnClickListener(clickListener);
		loanCalHousePrice.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count) {
				if (loanCalHousePrice.getText().toString() != null && !loanCalHousePrice.getText().toString().equals("")) {
					loanCalHousePriceClear.setVisibility(View.VISIBLE);
				} else {
					loanCalHousePriceClear.setVisibility(View.INVISIBLE);
				}
				// The house price can only be checked against a valid down payment, because
				// checkLoanCalHousePrice parses that field. If the down payment is empty, ".", or
				// not above zero, both rows are flagged and focus moves back to it instead.
				if (loanCalValFirstPay.getText().toString().equals("") || loanCalValFirstPay.getText().toString().trim().equals(".") || (Double.parseDouble(loanCalValFirstPay.getText().toString().trim()) <= 0)) {
					Toast.makeText(LoanCal.this, "请先输入正确首期款", Toast.LENGTH_SHORT).show();
	 				loanCalValFirstPayView.setBackgroundResource(R.drawable.null_border);
	 				loanCalHousePriceView.setBackgroundResource(R.drawable.null_border);
	 				loanCalValFirstPay.setFocusable(true);
	 				loanCalValFirstPay.setFocusableInTouchMode(true);
	 				loanCalValFirstPay.requestFocus();
				} else {
					checkLoanCalHousePrice(loanCalHousePriceView);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		loanCalLoanTerm = (EditText) this.findViewById(R.id.loancal_loanTerm);
		loanCalLoanTermView = (LinearLayout) this.findViewById(R.id.loancal_loanTermview);
		loanCalLoanTermClear = (Button) this.findViewById(R.id.loancal_loanTermclear);
		loanCalLoanTermClear.setOnClickListener(clickListener);
		loanCalLoanTerm.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count) {
				if (loanCalLoanTerm.getText().toString() != null && !loanCalLoanTerm.getText().toString().equals("")) {
					loanCalLoanTermClear.setVisibility(View.VISIBLE);
				} else {
					loanCalLoanTermClear.setVisibility(View.INVISIBLE);
				}
				// The loan-term limit is derived from the age, so the term row is checked only
				// once the age passes the same 19–64 test that checkLoanCalAge uses. Otherwise
				// both rows are flagged and focus returns to the age field.
				if (loanCalAge.getText().toString().equals("") || loanCalAge.getText().length() > 3 || !(Integer.parseInt(loanCalAge.getText().toString().trim()) > 18 && Integer.parseInt(loanCalAge.getText().toString().trim()) < 65)) {
					Toast.makeText(LoanCal.this, "请先输入正确年龄", Toast.LENGTH_SHORT).show();
	 				loanCalAgeView.setBackgroundResource(R.drawable.null_border);
	 				loanCalLoanTermView.setBackgroundResource(R.drawable.null_border);
	 				loanCalAge.setFocusable(true);
	 				loanCalAge.setFocusableInTouchMode(true);
	 				loanCalAge.requestFocus();
				} else {
					checkLoanCalLoanTerm(loanCalLoanTermView);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Handles UPDATE_TEXT on the main thread by scrolling the form to its bottom and
		// cancelling the timer pair, so the scroll happens once.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_TEXT:
					loanCalView.fullScroll(ScrollView.FOCUS_DOWN);	
					mTimerTask.cancel();
					mTimer.cancel();
					break;
				default:
					break;
				}
			}
		};
		
		// Without a login the age is blanked and a confirm dialog offers login. Cancel goes back
		// through onBackPressed to the main tab, and confirm opens BindPhone and finishes this
		// screen.
		if (!application.getLogStatus()) {
        	loanCalAge.setText("");
			unbindDialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.button1://取消
						unbindDialog.dismissDialog();
						onBackPressed();
						break;
					case R.id.button2://确定
						Intent intent=new Intent(LoanCal.this,BindPhone.class);
						startActivity(intent);
						finish();
						break;
					}
				}
			});
			
			unbindDialog.initUI("提示", "本功能需要先进行登录,请问需要立即登录吗?", "确定", "取消", false);
			// The dialog is only shown while the activity is alive; if it is already finishing,
			// the menus and dialog are dismissed instead of being attached to a dead window.
			if (!(LoanCal.this).isFinishing()) {
				unbindDialog.showDialog();
			} else {
				check_Menus.dismissMenus();
				unbindDialog.dismissDialog();
			}
		} else {
			// The stored ID number is decrypted with the application's DES key and turned into an
			// age. Setting the age text fires the age watcher, so the row is validated at once.
			// Any exception is only printed, which leaves the age field empty.
			UserInfo user = application.getUserInfo();
			String tempDESKey = application.getDESKey();
			String tempIDCard = "";
			try {
				tempIDCard = DES.decryptDES(user.getUserIDCard(), tempDESKey);
				int tempAge = getAge(tempIDCard);
				if (tempAge == -1) {
					Toast.makeText(LoanCal.this, "身份证不正确，无法计算", Toast.LENGTH_SHORT).show();
				} else {
					loanCalAge.setText(String.valueOf(tempAge));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
    		// Type "3" request with its path; unlike the submit request, it carries no form
    		// values.
    		final String[] ws = new String[] { "3", "WebApplyClient/getRenderMoney" };
    		pullTask = new LoanCalPullTask(LoanCal.this);
    		loadingDialog("获取中...");
    		pullTask.execute(ws);
		}
		
	}
	

	/**
	 * Shows the shared loading dialog with the given text. Cancelling it stops the current
	 * pullTask both through AsyncTask.cancel(true) and through the task's own taskStop flag.
	 */
	private void loadingDialog(String text) {
    	loadDialog.setTextView(text);
		loadDialog.setCancelable(true);
    	loadDialog.show();
    	loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (pullTask != null) {
					pullTask.cancel(true);
					pullTask.taskStop=true;
				}
			}
		});
    }

	/**
	 * Reads the birth date from fixed positions of the ID number. For 18 characters, positions 6–9
	 * are the year, 10–11 the month and 12–13 the day, so "19900515" there gives 1990, 5, 15. For
	 * 15 characters the year has two digits and 1900 is added. Any other length returns -1, which
	 * onCreate reports with a toast.
	 */
	private static int getAge(String IDCardNum) {
		// 根据身份证号计算年龄
		int idLength = IDCardNum.length();
		int year;
		int month;
		int day;
		Calendar birthday = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		
		if (idLength == 18) {
			year = Integer.parseInt(IDCardNum.substring(6, 10));
			month = Integer.parseInt(IDCardNum.substring(10, 12));
			day = Integer.parseInt(IDCardNum.substring(12, 14));
		} else if (idLength == 15) {
			year = Integer.parseInt(IDCardNum.substring(6, 8)) + 1900;
			month = Integer.parseInt(IDCardNum.substring(8, 10));
			day = Integer.parseInt(IDCardNum.substring(10, 12));
		} else {
			return -1;
		}
		
		// Calendar 的月份从 0 开始
		birthday.set(year, month - 1, day);
		// The time of day and day of month left over from getInstance() do not matter, because
		// getYearDiff reads only YEAR and MONTH.
		return getYearDiff(today, birthday);
	}
	
	/**
	 * Counts whole years from a month difference only. If the current year is 30 past the birth
	 * year and the current month is 5 before the birth month, the result is (30*12 - 5) / 12 = 355
	 * / 12 = 29. The day within the month never changes the result.
	 */
	private static int getYearDiff(Calendar today, Calendar birthday) {
		int m = today.get(Calendar.MONTH) - birthday.get(Calendar.MONTH);
		int y = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
		return (y * 12 + m) / 12;
	}
	
	/**
	 * An age is valid when it has at most three characters and lies strictly between 18 and 65,
	 * that is 19 to 64. A failing row gets the null_border background, and a passing row has its
	 * background cleared with resource 0.
	 */
	private boolean checkLoanCalAge(LinearLayout layout) {
		boolean result = true;
		// Every check method takes the row layout and expects its EditText to be the second child,
		// index 1.
		EditText tempEdit = (EditText) layout.getChildAt(1);
		if (CommonManage.isNull(tempEdit.getText().toString()) || tempEdit.getText().length() > 3 || !(Integer.parseInt(tempEdit.getText().toString().trim()) > 18 && Integer.parseInt(tempEdit.getText().toString().trim()) < 65)) {
			layout.setBackgroundResource(R.drawable.null_border);
 			result= false;
		} else {
			layout.setBackgroundResource(0);
 			
		}
		return result;
	}
	
	private boolean checkLoanCalMonthMoney(LinearLayout layout) {
		boolean result = false;
		EditText tempEdit = (EditText) layout.getChildAt(1);
		if (CommonManage.isNull(tempEdit.getText().toString())) {
			layout.setBackgroundResource(R.drawable.null_border);
 			result = false;
		} else {
			layout.setBackgroundResource(0);
 			result = true;
		}
		return result;
	}
	
	/**
	 * Debt is only checked for non-blank text; the zero or negative rule applies to the clear
	 * button in its watcher, not here.
	 */
	private boolean checkLoanCalDebt(LinearLayout layout) {
		boolean result = false;
		EditText tempEdit = (EditText) layout.getChildAt(1);
		if (CommonManage.isNull(tempEdit.getText().toString().trim())) {
			layout.setBackgroundResource(R.drawable.null_border);
 			result = false;
		} else {
			layout.setBackgroundResource(0);
 			result = true;
		}
		return result;
	}

	/**
	 * The down payment must parse to a number above zero; a lone "." is rejected before parsing.
	 */
	private boolean checkLoanCalValFirstPay(LinearLayout layout) {
		boolean result = true;
		EditText tempEdit = (EditText) layout.getChildAt(1);
		if (CommonManage.isNull(tempEdit.getText().toString()) || tempEdit.getText().toString().trim().equals(".") || (Double.parseDouble(tempEdit.getText().toString().trim()) <= 0)) {
			layout.setBackgroundResource(R.drawable.null_border);
 			result = false;
		} else {
			layout.setBackgroundResource(0);
 			
		}
		return result;
	}

	/**
	 * The house price must not be below the down payment. For example, a price of 80 with a down
	 * payment of 100 fails, and 100 with 100 passes.
	 */
	private boolean checkLoanCalHousePrice(LinearLayout layout) {
		boolean result = true;
		EditText tempEdit = (EditText) layout.getChildAt(1);
		if (CommonManage.isNull(tempEdit.getText().toString()) || tempEdit.getText().toString().trim().equals(".") || (Double.parseDouble(tempEdit.getText().toString().trim()) < Double.parseDouble(loanCalValFirstPay.getText().toString().trim()))) {
			layout.setBackgroundResource(R.drawable.null_border);
 			result = false;
		} else {
			layout.setBackgroundResource(0);
 			
		}
		return result;
	}

	/**
	 * The term is counted in months and must run from 1 up to the months left until age 65. For
	 * age 40 that is (65 - 40) * 12 = 300, so a term of 300 passes and 301 fails. The age field
	 * must already hold an integer, because it is parsed here.
	 */
	private boolean checkLoanCalLoanTerm(LinearLayout layout) {
		boolean result = true;
		EditText tempEdit = (EditText) layout.getChildAt(1);
		int maxNum = (65 - Integer.parseInt(loanCalAge.getText().toString().trim())) * 12;
		if (CommonManage.isNull(tempEdit.getText().toString()) || (Integer.parseInt(tempEdit.getText().toString().trim()) < 1 || Integer.parseInt(tempEdit.getText().toString().trim()) > maxNum)) {
			layout.setBackgroundResource(R.drawable.null_border);
 			result = false;
		} else {
			layout.setBackgroundResource(0);
 			
		}
		return result;
	}
	
	/**
	 * Back always opens the main tab screen before the default handling finishes this activity.
	 */
	@Override
    public void onBackPressed() {
    	Intent intent = new Intent(this, MainTabActivity.class);
		startActivity(intent);
		super.onBackPressed();
    }
	
	/**
	 * Stops any running request and the timer pair, then dismisses every dialog so none outlives
	 * the activity's window.
	 */
	@Override
	protected void onDestroy() {
		if (pullTask != null) {
			pullTask.cancel(true);
			pullTask.taskStop=true;
		}
		if(mTimerTask != null){
    		mTimerTask.cancel();
    	}
    	if(mTimer != null){
    		mTimer.cancel();
    	}
		menuDialog.dismiss();
		check_Menus.dismissMenus();
		unbindDialog.dismissDialog();
		loadDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * 返回及提交按钮
	 */
	public View.OnClickListener clickListener=new View.OnClickListener() {
		
		// Routes the back button, the clear buttons of each field and the submit button.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.userinfo_back:
				Intent intent = new Intent(LoanCal.this, MainTabActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.loancal_ageclear:
				loanCalAge.setText("");
				break;
			case R.id.loancal_monthmoneyclear:
				loanCalMonthMoney.setText("");
				break;
			case R.id.loancal_debtclear:
				loanCalDebt.setText("");
				break;
			case R.id.loancal_valFirstPayclear:
				loanCalValFirstPay.setText("");
				break;
			case R.id.loancal_housePriceclear:
				loanCalHousePrice.setText("");
				break;
			case R.id.loancal_loanTermclear:
				loanCalLoanTerm.setText("");
				break;
			case R.id.loancalbutton:
				// The checks run in a fixed order. Age and down payment must pass before the house
				// price check parses the down payment, and the age must pass before the term check
				// parses it. The first failure shows its toast and nothing is sent.
				if (!checkLoanCalAge(loanCalAgeView) || !checkLoanCalValFirstPay(loanCalValFirstPayView)) {
					Toast.makeText(LoanCal.this, "年龄或首期款不正确", Toast.LENGTH_SHORT).show();
				} else if(CommonManage.isNull(loanCalMonthMoney.getText().toString())) {
					Toast.makeText(LoanCal.this, "月缴款额不能为空", Toast.LENGTH_SHORT).show();
				} else if(!checkLoanCalHousePrice(loanCalHousePriceView)) {
					Toast.makeText(LoanCal.this, "购房总价不正确", Toast.LENGTH_SHORT).show();
				} else if(!checkLoanCalLoanTerm(loanCalLoanTermView)) {
					Toast.makeText(LoanCal.this, "申请贷款期数不正确", Toast.LENGTH_SHORT).show();
				} else if(!checkLoanCalDebt(loanCalDebtView)) {
					Toast.makeText(LoanCal.this, "月支出其它债务不正确", Toast.LENGTH_SHORT).show();
				} else {
			        	// Positional request. It holds type "1" and path, then age, debt, down
			        	// payment, house price, term, the switch as "true" or "false", the spinner
			        	// code and the monthly payment figure.
			        	String[] ws = new String[] { "1", "WebApplyClient/loanCal", loanCalAge.getText().toString(), loanCalDebt.getText().toString(), loanCalValFirstPay.getText().toString(), 
			        			loanCalHousePrice.getText().toString(), loanCalLoanTerm.getText().toString(), (loanCalHasHouse.isChecked()) + "", monthTypeRes[loanCalRenderMonthType.getSelectedItemPosition()], loanCalMonthMoney.getText().toString() };
			        	pullTask = new LoanCalPullTask(LoanCal.this);
			    		loadingDialog("提交中...");
			    		pullTask.execute(ws);
				}
			default:
				break;
			}
		}
	};
	
	    /**
	     * Builds the options menu dialog, which closes on an outside touch or on the MENU key.
	     * Returning false lets the key event carry on to other handlers.
	     */
	    private void initPopupWindow() {
	    	menuDialog=new OptionsMenuDialog(this);
	    	menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation,0.8f);
	    	menuDialog.setCanceledOnTouchOutside(true);
	    	menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
	               if (keyCode == KeyEvent.KEYCODE_MENU) {
	                  dialog.dismiss();
	               } 
	               return false;
	            }
	    	});
	    	menuDialog.setOnClickListener(clickMenusListener);
	    }
	    
	    /**
		 * Menu菜单面板各项点击
		 */
		public View.OnClickListener clickMenusListener=new View.OnClickListener() {

			// Dispatches the menu items: close, exit all registered activities, clear the cache,
			// or start a type-"2" version request for the "android" platform.
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.cancelview:
					menuDialog.dismiss();
					break;
				case R.id.closeview://退出
					menuDialog.dismiss();
					ExitApplication.getInstance().exit();
					break;
				case R.id.cleancacheview://清理缓存
					menuDialog.dismiss();
					DataCleanManager.clearAllCache(LoanCal.this);
					Toast.makeText(LoanCal.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
					break;
				case R.id.checkupdateview://检查更新
					menuDialog.dismiss();
					// The version check replaces pullTask but shows no loading dialog, so there is
					// no cancel path for it apart from onDestroy.
					final String[] ws =new String[] {"2","WebApplyClient/getVersion","android"};
					pullTask=new LoanCalPullTask(LoanCal.this);
					pullTask.execute(ws);
					break;
				default:
					break;
				}
			}
		};
		
		@Override
		public boolean onMenuOpened(int featureId, Menu menu) {
			// The cache size is read again each time the menu opens, so the label is current. If
			// reading it fails, the label shows empty parentheses.
			String cacheSize="";
			try {
				cacheSize = DataCleanManager.getTotalCacheSize(LoanCal.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Rebuilds the dialog if it has been lost, then sets the label and shows it either
			// way.
			if (menuDialog == null) {
				initPopupWindow();
				menuDialog.setCacheText("清理缓存("+cacheSize+")");
				menuDialog.show();
			} else {
				menuDialog.setCacheText("清理缓存("+cacheSize+")");
				menuDialog.show();
			}
			return false;// 返回为true则显示系统menu
		}
}
