/*
 * Shows the repayment details of one loan, whose id arrives in the intent extras under "id".
 * onCreate builds the views and then starts a GiveBackDetailPullTask with a request array whose
 * first entry selects the task's branch. The task writes into this activity's public summary
 * TextViews, adapter and loading and content views. The options menu dialog starts the same task
 * type for a version check. onDestroy cancels the latest task and dismisses the dialogs that
 * initView and initPopupWindow create, so both must run in onCreate first.
 */
package com.sybenia.gjjapp.givebackdetail.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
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
import com.sybenia.gjjapp.menus.activity.CreateMenus;

/** 
 * @说明: 贷款归还明细
 */
public class GiveBackDetail extends Activity {
    
    /**
     * The pull task reads the session id and the DES key from this application object.
     */
    public CommonData application;
    
    private OptionsMenuDialog menuDialog;
    
    public CreateMenus check_Menus;
    public CheckUpdate checkUpdate;
    
    private RelativeLayout menuView1 = null;
    private RelativeLayout menuView2 = null;
    private RelativeLayout menuView3 = null;
    private RelativeLayout menuView4 = null;
    
    private RelativeLayout backButton = null;
    
    public ListView mListView = null;
    public GiveBackDetailAdapter adapter;
    /**
     * The pull task fills these with DES-decrypted values from the top level of the response.
     */
    public TextView loanAddr,loanMoney,totalloanrcorpus,totalloanraccrual;
    /**
     * loading and hundsView are toggled against each other: loading shows while a request runs,
     * and hundsView shows only after a successful result has been placed.
     */
    public RelativeLayout loading;
    public LinearLayout hundsView;
    
    /**
     * Shared prompt dialog; the pull task replaces its click listener for either a retry prompt or
     * an update prompt, so the last setup decides what its buttons do.
     */
    public DialogMenu unbindDialog;           
    
    public String id;

    /**
     * Holds only the most recently started task; the version check and a retry each replace it, so
     * onDestroy stops only that one.
     */
    public GiveBackDetailPullTask pullTask;
    
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        CommonManage.fullScreen(this);
        setContentView(R.layout.givebackdetail_layout);
        this.application = (CommonData) getApplication();
        ExitApplication.getInstance().addActivity(this);
        Bundle b = this.getIntent().getExtras();
        // The intent must carry extras with an "id" string; the task later sends it encrypted as
        // loanId.
        id = b.getString("id");
        
        initView();
        initPopupWindow();
        
        // Entry 0 "1" selects the repayment-detail branch of the task, entry 1 is the action path
        // and entry 2 is the loan id.
        String[] ws = { "1", "WebApplyClient/giveBack" , id};
        pullTask = new GiveBackDetailPullTask(GiveBackDetail.this);
        pullTask.execute(new String[][] { ws });
    }
    
    private void initView() {
        hundsView = (LinearLayout) findViewById(R.id.givebackdetail_view);
        loading = (RelativeLayout) findViewById(R.id.loading);
        // The content stays hidden behind the spinner until the task reports status "1".
        hundsView.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        /** 工具菜单 **/
        check_Menus = new CreateMenus(this);
        /** 版本升级 **/
        checkUpdate = new CheckUpdate(this);
        /** 获得控件对象 **/
        menuView1 = (RelativeLayout) findViewById(R.id.menu_button1);
        menuView2 = (RelativeLayout) findViewById(R.id.menu_button2);
        menuView3 = (RelativeLayout) findViewById(R.id.menu_button3);
        menuView4 = (RelativeLayout) findViewById(R.id.menu_button4);
        // All four buttons get the same listener object from CreateMenus.
        menuView1.setOnClickListener(check_Menus.itemsOnClick);
        menuView2.setOnClickListener(check_Menus.itemsOnClick);
        menuView3.setOnClickListener(check_Menus.itemsOnClick);
        menuView4.setOnClickListener(check_Menus.itemsOnClick);
        
        /** 菜单 -->> 结束 **/
        backButton = (RelativeLayout) findViewById(R.id.userinfo_back);
        backButton.setOnClickListener(clickListener);
        TextView title = (TextView) findViewById(R.id.titlename);
        title.setText("贷款归还明细");
        
        unbindDialog = new DialogMenu(this);    
        mListView = (ListView) findViewById(R.id.givebackdetail_list);
        // The adapter starts empty; the task adds the rows and then calls notifyDataSetChanged.
        adapter = new GiveBackDetailAdapter(GiveBackDetail.this);
        mListView.setAdapter(adapter);
        
        loanAddr = (TextView) findViewById(R.id.givebackdetail_text1);
        loanMoney = (TextView) findViewById(R.id.givebackdetail_text2);
        totalloanrcorpus = (TextView) findViewById(R.id.givebackdetail_text3);
        totalloanraccrual = (TextView) findViewById(R.id.givebackdetail_text4);
    }
    
    /** 点击「返回」触发事件 **/
    public View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.userinfo_back:
                // The title-bar back button acts the same as the system back key.
                GiveBackDetail.this.onBackPressed();
                break;
            }
        }
    };
    
    @Override
    protected void onDestroy() {

        // Both flags are set: cancel(true) keeps onPostExecute from running, and taskStop makes
        // doInBackground return "stop" if it has not yet started its work.
        if (pullTask != null) {
            pullTask.cancel(true);
            pullTask.taskStop = true;
        }
        /** 工具菜单Dialog **/
        menuDialog.dismiss();
        check_Menus.dismissMenus();
        
        unbindDialog.dismissDialog();
        super.onDestroy();
    }
    
    private void initPopupWindow() {
        /** 菜单弹出 **/
        menuDialog = new OptionsMenuDialog(this);
        menuDialog.setOptionsAnimations(menuDialog, R.style.popWindow_animation, 0.8f);
        menuDialog.setCanceledOnTouchOutside(true);
        // Pressing the menu key while the dialog is open closes it; returning false lets the key
        // event carry on.
        menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        menuDialog.setOnClickListener(clickMenusListener);
    }
    
    public View.OnClickListener clickMenusListener = new View.OnClickListener() {
        public void onClick(View v) {
            // This local id shadows the activity's loan id field inside the listener.
            int id = v.getId();
            if (R.id.cancelview == id) {
                menuDialog.dismiss();
            } else if (R.id.closeview == id) {
                /** 关闭应用 **/
                menuDialog.dismiss();
                ExitApplication.getInstance().exit();
            } else if (id == R.id.cleancacheview) {
                menuDialog.dismiss();
                DataCleanManager.clearAllCache(GiveBackDetail.this);
                Toast.makeText(GiveBackDetail.this, "缓存清理完成", Toast.LENGTH_SHORT).show();
            } else if (id == R.id.checkupdateview) {
                menuDialog.dismiss();
                /** 检测更新 **/
                String[] ws = { "2", "WebApplyClient/getVersion", "android" };
                pullTask = new GiveBackDetailPullTask(GiveBackDetail.this);
                pullTask.execute(new String[][] { ws });
            }
        }
    };
    
    /**
     * Shows the custom options dialog in place of a system menu, with the cache size in the
     * clean-cache label; if reading the size fails the label shows empty parentheses.
     * initPopupWindow rebuilds the dialog if it is null.
     */
    public boolean onMenuOpened(int featureId, Menu menu) {
        String catchSize = "";
        try {
            catchSize = DataCleanManager.getTotalCacheSize(GiveBackDetail.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (menuDialog == null) {
            initPopupWindow();
            /** 设置缓存大小 **/
            menuDialog.setCacheText("清理缓存(" + catchSize + ")");
            menuDialog.show();
        } else {
            /** 设置缓存大小 **/
            menuDialog.setCacheText("清理缓存(" + catchSize + ")");
            menuDialog.show();
        }
        return false;
    }
}
