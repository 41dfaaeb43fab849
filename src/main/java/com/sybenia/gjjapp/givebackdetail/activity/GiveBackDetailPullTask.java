/*
 * Runs the network calls of the repayment-detail screen off the main thread and applies the
 * results to its GiveBackDetail. The first entry of the request array, parsed into wType, picks in
 * doInBackground between fetching the loan's repayment details and checking for a new version, and
 * onPostExecute switches on the same wType to choose the handler. A null result brings up a retry
 * prompt that runs a new task with the saved ws array. Status -1 or -2 sends the user to
 * BindPhone.
 */
package com.sybenia.gjjapp.givebackdetail.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.CommonData;
import com.sybenia.common.base.CommonXML;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.encode.DES;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @说明: 贷款归还明细 异步任务
 */
public class GiveBackDetailPullTask extends AsyncTask<String[], Integer, String> {
    
    private GiveBackDetail activity = null;
    /**
     * Set in doInBackground and read later by onPostExecute and the retry listener; it stays 0 if
     * parsing fails, so neither branch runs.
     */
    private int wType = 0;
    
    /**
     * Checked only once, at the start of doInBackground.
     */
    public boolean taskStop;
    
    public GiveBackDetailPullTask(GiveBackDetail activity) {
        this.activity = activity;
        taskStop = false;
    }
    
    /**
     * Kept so that the retry prompt can run exactly the same request again.
     */
    private String[] ws;
    
    @Override
    protected String doInBackground(String[]... params) {
        
        // The "stop" sentinel tells onPostExecute to do nothing.
        if (!taskStop) {
            String resultPage = null;
            try {
            	//参数 params包含 方法编号，action，请求参数
                ws = params[0];
                //获取方法编号	用于做switch判断里面执行哪一个方法
                wType = Integer.parseInt(params[0][0]);
                switch (wType) {
                
                case 1:
                    //调用贷款归还明细接口get_GiveBackDetail
                    resultPage = get_GiveBackDetail(params[0][1], params[0][2]);
                    break;
                    
                case 2:
                    // 版本 exp:[2, WebApplyClient/getVersion]
                    String sign = params[0][0];
                    String action = params[0][1];
                    String type = params[0][2];
                    resultPage = get_Version(sign, action, type);
                    break;
                    
                default:
                    break;
                }
                
            } catch (Exception e) {
                // Any failure becomes null, which onPostExecute turns into the "服务器连接失败" prompt.
                resultPage = null;
            }
            return resultPage;
        } else {
            /** 任务停止 **/
            return "stop";
        }
    }
    
    /** 任务结束 **/
    @Override
    protected void onPostExecute(String result) {
        // A stopped task is ignored silently, while a null result prompts for a retry.
        if (result == null || result.equals("stop")) {
            if (result == null) {
                errorMessage("服务器连接失败");
            }
        } else {
            /**页面赋值**/
            try {
                switch (wType) {
                
                case 1:
                    postResult110(result);
                    break;
                    
                case 2:
                    postResult120(result);
                    break;
                    
                default:
                    break;
                }
            } catch (Exception e) {
                // Handler failures such as bad JSON or missing keys also end in the retry prompt.
                e.printStackTrace();
                errorMessage("服务器连接失败");
            }
        }
        super.onPostExecute(result);
    }
    
    /**
     * 提示
     * @param string 返回的信息
     */
    private void errorMessage(String string) {
        
        // The spinner is hidden either way: INVISIBLE keeps its layout space while the content is
        // not showing, and GONE drops it while the content is visible.
        if (activity.hundsView.getVisibility() != View.VISIBLE)
            activity.loading.setVisibility(View.INVISIBLE);
        else
            activity.loading.setVisibility(View.GONE);
        
        activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                int view_id = v.getId();
                activity.unbindDialog.dismissDialog();
                // Only button2 retries; for a detail request it first puts the spinner back, and
                // then a new task runs with the same ws array. Any other button only closes the
                // dialog.
                if (R.id.button2 == view_id) {
                    if (wType == 1) {
                        activity.hundsView.setVisibility(View.GONE);
                        activity.loading.setVisibility(View.VISIBLE);
                    }
                    
                    activity.pullTask = new GiveBackDetailPullTask(activity);
                    activity.pullTask.execute(new String[][] { ws });
                }
            }
        });
        activity.unbindDialog.initUI("提示", string + ",需要重新提交吗?", "确定", "取消", false);
        
        // The dialog is shown only while the activity is not finishing.
        if (!activity.isFinishing()) {
            activity.unbindDialog.showDialog();
        }
    }
    
    /**
     *  处理贷款归还明细的返回结果
     * @param string 页面获取的信息
     * @throws Exception
     */
    protected void postResult110(String string) throws Exception {
    	// Status "0" shows the message (or a default) and hides the spinner without showing the
    	// content; "1" fills the screen; "-1" or "-2" ends the session. Any other status changes
    	// nothing, and the spinner stays visible.
    	JSONObject json = new JSONObject(string);
        if (json.getString("status").equals("0")) {
            activity.loading.setVisibility(View.INVISIBLE);
            if(json.has("msg")){
              Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
            }else{
              Toast.makeText(activity, "信息不存在", Toast.LENGTH_SHORT).show();
            }
        }else if (json.getString("status").equals("1")) {
        	//获取对应的编码KEY
            CommonData application = (CommonData) activity.getApplicationContext();
            String keyString = application.getDESKey();
            //主要信息
            String pledgeaddr = DES.decryptDES(json.getString("pledgeaddr"), keyString);
            String loanmoney = DES.decryptDES(json.getString("loanmoney"), keyString);
            String totalloanrcorpus = DES.decryptDES(json.getString("totalloanrcorpus"), keyString);
            String totalloanraccrual = DES.decryptDES(json.getString("totalloanraccrual"), keyString);
            
            activity.loanAddr.setText(pledgeaddr);
            activity.loanMoney.setText(loanmoney);
            activity.totalloanrcorpus.setText(totalloanrcorpus);
            activity.totalloanraccrual.setText(totalloanraccrual);
            // The rows are cleared first so that a repeated request does not duplicate them.
            activity.adapter.removeAllItem();
            String list = json.getString("list");
            JsonParser parser = new JsonParser();
            // "list" arrives as a string and is parsed with Gson, so each row stays an encrypted
            // JsonObject that the adapter decrypts when it binds the row.
            JsonArray array = parser.parse(list).getAsJsonArray();
              
            for (int i = 0;i < array.size(); i ++){
            	JsonObject loanData = array.get(i).getAsJsonObject();
            	activity.adapter.addItem(loanData);
            	
            }
            
            // One notification after all the adds redraws the whole list.
            activity.adapter.notifyDataSetChanged();
            activity.loading.setVisibility(View.GONE);
            activity.hundsView.setVisibility(View.VISIBLE);
        }else if(json.getString("status").equals("-1") || json.getString("status").equals("-2")){
          /** Session **/
          Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
          Intent newIntent = new Intent(activity, BindPhone.class);
          activity.startActivity(newIntent);
          // Finishing removes this screen, so going back from BindPhone does not return to it.
          activity.finish();
          return;
        }
    }
    
    /**
     * Maps result codes to feedback: "0" to "3" show toasts and "4" offers the download.
     * get_Version itself produces "2" for status "0" and "1" for an empty response; any other code
     * does nothing.
     */
    private void postResult120(String string) {
        if ("0".equals(string)) {
            Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
        } else if ("1".equals(string)) {
            Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
        } else if ("2".equals(string)) {
            Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
        } else if ("3".equals(string)) {
            Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
        } else if ("4".equals(string)) {
            /** 点击的响应事件 **/
            activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    int view_id = v.getId();
                    if (R.id.button1 == view_id) {
                        activity.unbindDialog.dismissDialog();
                    } else if (R.id.button2 == view_id) {
                        // cancelUpdate is reset before the download dialog opens.
                        activity.checkUpdate.cancelUpdate = false;
                        activity.unbindDialog.dismissDialog();
                        activity.checkUpdate.showDownloadDialog();
                    }
                }
            });
            activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定", "取消", false);
            if (!activity.isFinishing()) {
                activity.unbindDialog.showDialog();
            }
        }
    }
    
    /**
     * 贷款归还明细
     * @param action WebApplyClient/giveBack
     * @param loanId 贷款的ID 
     * @return
     */
    private String get_GiveBackDetail(String action, String loanId) throws Exception {
    	//定义发送地址，参数等
        HttpUtil httpUtil = new HttpUtil();
        // E.g. action "WebApplyClient/giveBack" gives the base URL +
        // "WebApplyClient/giveBack.do;jsessionid=" + session id.
        String url = FinalValues.SERVICE_TESTURL + action + ".do" + ";jsessionid="+this.activity.application.getSessionId();
        Map<String, String> request = new LinkedHashMap<String, String>();
        request.put("token", CommonXML.getString(activity, "tokenOut", ""));
        String keyString = activity.application.getDESKey();
        // The loan id is encrypted with the same key that decrypts the reply; the token comes from
        // the "tokenOut" setting and defaults to "". LinkedHashMap keeps the order token, loanId.
        request.put("loanId", DES.encryptDES(loanId, keyString));
        
        try {
            // A failed request returns null, which brings up the retry prompt.
            return httpUtil.requestURI(url, request);
        } catch (Exception ex) {
            return null;
        }
    }
    /**
     * 获取版本信息
     * @param sign 2
     * @param action WebApplyClient/getVersion
     * @param type android
     * 
     * @return
     */
    private String get_Version(String sign, String action, String type) {
        HttpUtil httpUtil = new HttpUtil();
        String url = FinalValues.SERVICE_TESTURL + action + ".do;jsessionid="+this.activity.application.getSessionId();
        Map<String, String> request = new LinkedHashMap<String, String>();
        request.put("token", CommonXML.getString(activity, "tokenOut", ""));
        request.put("code", type);
        try {
            // A null response gives "1", status "0" gives "2", and any other status lets
            // checkUpdate.CheckUpdateDone pick the code; an exception returns null, which brings
            // up the retry prompt.
            String result = httpUtil.requestURI(url, request);
            if (result != null) {
                JSONObject json = new JSONObject(result);
                if (json.getString("status").equals("0")) {
                    return "2";
                } 
                else {
                    return activity.checkUpdate.CheckUpdateDone(json);
                }
            } else {
                return "1";
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
