/*
 * Runs one network request off the UI thread and applies its result to the HundsInfo that created
 * it. The first element of the String[] argument picks the request: 1 fetches account details and
 * transactions, 2 checks for an app update through the activity's CheckUpdate. doInBackground
 * returns a string outcome, and onPostExecute dispatches on the stored wType to postResult110 or
 * postResult120. Both write straight into the activity's public views and adapter. A null outcome
 * opens a dialog whose retry starts a fresh type 1 task.
 */
package com.sybenia.gjjapp.hunds.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.CommonManage;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.encode.DES;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//界面加载请求获取公积金信息
public class HundsInfoPullTask extends AsyncTask<String[], Integer, String>
{
	//主界面
	private HundsInfo activity = null;
	//请求类型
	private int wType = 0;
	//取消任务
	public boolean taskStop;
	
    //构造函数
    public HundsInfoPullTask(HundsInfo activity)
    {
    	this.activity = activity;
    	taskStop = false;
    }
    
	@Override
	protected String doInBackground(String[]... arg0)
	{
		String returnInfos = null;
		// Checked only once, before any work. onDestroy sets it, so a task that has not started
		// returns "stop", which onPostExecute ignores.
		if (taskStop)
		{
			return "stop";
		}
		try
		{
			// arg0[0] is the single String[] passed to execute. A non-numeric type throws here,
			// and the task then returns null.
			wType = Integer.parseInt(arg0[0][0]);
			HttpUtil http = new HttpUtil();
			Map<String, String> map = new LinkedHashMap<String, String>();
			String urlAlian = "";
            switch (wType)
            {
	            //获取公积金基础信息
	            case 1:
            		// For example, path "WebApplyClient/getAccountInfo" becomes SERVICE_TESTURL +
            		// "WebApplyClient/getAccountInfo.do;jsessionid=" + the session id. Type 1
            		// sends an empty parameter map and returns the raw response unchanged.
            		urlAlian = FinalValues.SERVICE_TESTURL+arg0[0][1]+".do;jsessionid="+activity.application.getSessionId();
            		returnInfos = http.requestURI(urlAlian, map);
	            	break;
	            //检测更新
	            case 2:
	            {
	        		map.put("code", arg0[0][2]);
	        		urlAlian = FinalValues.SERVICE_TESTURL+arg0[0][1]+".do;jsessionid="+activity.application.getSessionId();
	        		String response = http.requestURI(urlAlian, map);
	        		// The type 2 reply is reduced to a code: "1" when there is no response, "2"
	        		// when status is "0", otherwise whatever CheckUpdateDone returns.
	        		// postResult120 reacts to "0" through "4".
	        		if (response != null)
	        		{
	        			Log.e("更新接口", response);
			    		
			    		JSONObject infoContent = new JSONObject(response);
			    		if (infoContent.getString("status").equals("0"))
			    		{
			    			returnInfos = "2";
			    		}
			    		else
			    		{
			    			returnInfos = activity.checkUpdate.CheckUpdateDone(infoContent);
			    		}
	        		}
	        		else
	        		{
	        			returnInfos = "1";
	        		}
	        		break;
	            }
		    }
		}
		catch (Exception e) {
			//超时或者服务器连接不上
		}
		// Exceptions are swallowed, so a timeout, an unreachable server or a parse error yields
		// null.
		return returnInfos;
	}

	@Override
	protected void onPostExecute(String result)
	{
		// "stop" ends silently, while null hides the loading overlay and offers a retry.
		if (result == null || result.equals("stop"))
		{
			if (result == null)
			{
				activity.loading.setVisibility(View.INVISIBLE);
				errorMessage("服务器连接失败");
			}
		}
		else
		{
			try
			{
				//根据传入的参数处理平台请求返回的JSON值
				switch (wType)
				{
				//获取公积金
		        case 1:
		        	// JSON errors thrown by the handlers, such as a missing status or moneySeq
		        	// key, fall to the catch below and are reported as a connection failure.
		        	postResult110(result);
		        	break;
		        //检测版本更新
				case 2:
					postResult120(result);
	            	break;
		        default:
		        	break;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				activity.loading.setVisibility(View.INVISIBLE);
				errorMessage("服务器连接失败");
			}
		}
		super.onPostExecute(result);
	}
	
	//弹出提示框
	private void errorMessage(String string)
	{
		// Retry (button2) always starts a type 1 account query, whichever request failed; button1
		// only closes the dialog.
		activity.unbindDialog.setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View view)
    		{
    			int nowView = view.getId();
    			if(R.id.button2 == nowView)
    	        {
    				activity.unbindDialog.dismissDialog();
    				
    				activity.loading.setVisibility(View.VISIBLE);
    				String[] pullInfos = {"1", "WebApplyClient/getAccountInfo"};
    		        activity.pullTask = new HundsInfoPullTask(activity);
    		    	activity.pullTask.execute(pullInfos);
    	        }
    			else if (R.id.button1 == nowView)
        		{
    				activity.unbindDialog.dismissDialog();
        		}
    		}
    	});
    	activity.unbindDialog.initUI("提示", string+",需要重新查询吗?", "确定", "取消", false);
    	if (!activity.isFinishing())
        {
    		activity.unbindDialog.showDialog();
        }
	}
	
	//返回数据成功
	protected void postResult110(String result) throws JSONException
	{
		// A status of "0" means no record, "1" means success, and "-1" or "-2" means the login
		// expired. Any other value changes nothing, so the loading overlay stays up.
		JSONObject info = new JSONObject(result);
    	//1成功，0失败
		if (info.getString("status").equals("0"))
		{
			//无用户信息
			activity.loading.setVisibility(View.INVISIBLE);
			if (info.has("msg"))
			{
				Toast.makeText(activity, info.getString("msg"), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(activity, "信息不存在", Toast.LENGTH_SHORT).show();
			}
		}
		else if (info.getString("status").equals("1"))
		{
			String tempName = "";
			String tempBalance = "";
			
			String tempSalary = "";
			String tempRenderMoney = "";
			
			String tempUBili = "";
			String tempPBili = "";
			
			String tempAccount = "";
			
			String tempDESKey = activity.application.getDESKey();
			try
			{
				// Fields are decrypted in order. An exception stops at that field, keeping earlier
				// values and leaving later ones empty, and the setText calls below still run.
				if (CommonManage.notNull(info.getString("name")))
		    	{
					tempName = DES.decryptDES(info.getString("name"), tempDESKey);
		    	}
				if (CommonManage.notNull(info.getString("balance")))
		    	{
					tempBalance = DES.decryptDES(info.getString("balance"), tempDESKey);
		    	}
				if (CommonManage.notNull(info.getString("salary")))
		    	{
					tempSalary = DES.decryptDES(info.getString("salary"), tempDESKey);
		    	}
				if (CommonManage.notNull(info.getString("renderMoney")))
		    	{
					tempRenderMoney = DES.decryptDES(info.getString("renderMoney"), tempDESKey);
		    	}
				if (CommonManage.notNull(info.getString("uBili")))
		    	{
					tempUBili = DES.decryptDES(info.getString("uBili"), tempDESKey);
		    	}
				if (CommonManage.notNull(info.getString("pBili")))
		    	{
					tempPBili = DES.decryptDES(info.getString("pBili"), tempDESKey);
		    	}
				if (CommonManage.notNull(info.getString("account")))
		    	{
					tempAccount = DES.decryptDES(info.getString("account"), tempDESKey);
		    	}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// The view names do not match the keys: account goes to hundsCode, uBili to
			// hundsCompay, renderMoney to hundsMoney, salary to hundsPay and pBili to hundsPerson.
			activity.hundsName.setText(tempName);
	        activity.hundsBalance.setText(tempBalance);
	        activity.hundsCode.setText(tempAccount);
	        activity.hundsCompay.setText(tempUBili);
	        activity.hundsMoney.setText(tempRenderMoney);
	        activity.hundsPay.setText(tempSalary);
	        activity.hundsPerson.setText(tempPBili);
	        
	        // A missing moneySeq throws to onPostExecute after the header fields have already been
	        // filled.
	        JSONArray infos = info.getJSONArray("moneySeq");
			int length = infos.length();
			for (int i=0;i<length; i++)
			{
				try
				{
					// Rows are appended to whatever the adapter already holds, since removeAllItem
					// is not called. A bad element is skipped and the rest still load.
					activity.adapter.addItem(infos.getJSONObject(i));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}			
			}
			// A single notify after the loop redraws the list once for all new rows.
			activity.adapter.notifyDataSetChanged();
			//隐藏加载页面显示公积金信息页面
			activity.loading.setVisibility(View.GONE);
			activity.hundsView.setVisibility(View.VISIBLE);
			// Runs after hundsView is made visible; showHundInfo toggles by the table's current
			// visibility.
			activity.showHundInfo();
		}
		//登录过期，重新登录
		else if (info.getString("status").equals("-1") || info.getString("status").equals("-2"))
		{
			// This needs a msg key; without one, getString throws before the BindPhone redirect
			// runs.
			Toast.makeText(activity, info.getString("msg"), Toast.LENGTH_SHORT).show();
			
			Intent intent = new Intent(activity, BindPhone.class);
			activity.startActivity(intent);
			activity.finish();
		}
	}
	
	//检测版本更新
	private void postResult120(String result)
	{
		if ("0".equals(result))
        {
        	Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
        }
        else if ("1".equals(result))
        {
        	Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
        }
        else if ("2".equals(result))
        {
        	Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
        }
        else if ("3".equals(result))
        {
        	Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
        }
        else if ("4".equals(result))
        {
        	activity.unbindDialog.setOnClickListener(new View.OnClickListener()
        	{
        		public void onClick(View view)
        		{
        			int nowView = view.getId();
        			// button1 only closes the dialog, while button2 clears cancelUpdate and opens
        			// the download dialog.
        			if(R.id.button1 == nowView)
        	        {
        				activity.unbindDialog.dismissDialog();
        	        }
        			else if (R.id.button2 == nowView)
            		{
        				activity.checkUpdate.cancelUpdate = false;
        				activity.unbindDialog.dismissDialog();
        				activity.checkUpdate.showDownloadDialog();
            		}
        		}
        	});
        	activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定", "取消", false);
        	if (!activity.isFinishing())
            {
        		activity.unbindDialog.showDialog();
            }
        }
	}
}
