/*
 * Runs one request for NewsInfo off the UI thread and applies its result on the UI thread. The
 * first parameter element picks the mode: 1 fetches an article by id, 2 fetches the app version
 * and passes the JSON to CheckUpdate. doInBackground returns a string that onPostExecute decodes.
 * It may be raw article JSON, "noNews" for an empty id, "stop" when stopped, a numeric code for
 * version checks, or null when anything threw. Failures are shown in the activity's unbindDialog,
 * and errorMessageAgain can start a fresh task that rebuilds the request from infoID and text.
 */
package com.sybenia.gjjapp.news.activity;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.FinalValues;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsInfoPullTask extends AsyncTask<String[], Integer, String>{

	private NewsInfo activity = null;
	/**
	 * Set in doInBackground and read later in onPostExecute and in dialog callbacks; AsyncTask
	 * runs doInBackground before onPostExecute, so the value is in place.
	 */
	private int wType = 0;
	/**
	 * Set by NewsInfo.onDestroy and checked only once, before the request starts.
	 */
	public boolean taskStop;
	
	public NewsInfoPullTask(NewsInfo activity)
	{
		this.activity = activity;
		taskStop = false;
	}
	
	@Override
	protected String doInBackground(String[]... params) 
	{
		String returnInfos=null;
		try
		{
		 	if(taskStop == false)
		 	{
			 // A non-numeric mode throws here; the catch below leaves the result null, which leads
			 // to the connection-failure retry dialog.
			 wType = Integer.parseInt(params[0][0]);
			 HttpUtil http = new HttpUtil();
			 Map <String,String>map = new LinkedHashMap<String, String>();
			 switch(wType)
			 {
			   case 1:
				   // An empty id skips the request. For example, an intent without an "id" extra
				   // yields "noNews", which is shown as "信息不存在".
				   if(!"".equals(params[0][1]))
				   {
					   map.put("articleRelId", params[0][1]);
					   // For example, infoID "42" with "getNextArticle" posts articleRelId=42 to
					   // SERVICE_TESTURL + "getNextArticle.do".
					   returnInfos=http.requestURI(FinalValues.SERVICE_TESTURL+params[0][2]+".do",map);
				   }
				   else
				   {
					   returnInfos = "noNews";
				   }
				   break;
			 
			   case 2:
				   map.put("code", params[0][2]);
				   // The session id is appended as a ";jsessionid=" path parameter so the request
				   // joins the app's server session.
				   String response=http.requestURI(FinalValues.SERVICE_TESTURL+params[0][1]+".do;jsessionid="+activity.application.getSessionId(),map);
				   if(response != null)
				   {
					   Log.e("更新接口", response);
					   JSONObject json = new JSONObject(response);
					   // Server status "0" maps to code "2" (version fetch failed), a null
					   // response maps to "1", and any other status lets CheckUpdateDone choose
					   // the code.
					   if(json.getString("status").equals("0"))
						   returnInfos = "2";
					   else
						   returnInfos = activity.checkUpdate.CheckUpdateDone(json);
				   }
				   else
						returnInfos = "1";
				   break;
			 }
		 	}
		 	else
		 	{
		 		returnInfos = "stop";
		 	}
		}
		catch(Exception e)
		{
			// Any exception leaves returnInfos null, which onPostExecute treats as a connection
			// failure.
			e.printStackTrace();
		}
		 return returnInfos;
	 }
	
	@Override
	protected void onPostExecute(String result) 
	{
		 try 
		 {
			 // A "stop" result changes nothing on screen.
			 if(result != null && !result.equals("stop"))
			 {
			  switch(wType)
			  {
			    case 1:
			    	if(!result.equals("noNews"))
			    		postResult110(result);
			    	else
			    		errorMessage("信息不存在");
			    	break;
			    	
			   case 2:
				   postResult120(result);
				   break;
			  }
			 }
			 else if(result == null)
				 errorMessageAgain("服务器连接失败");
		    } 
		 catch (JSONException e) 
		 {
		    	e.printStackTrace();
		    	// JSON errors in article data come here from postResult110.
		    	errorMessageAgain("服务器连接失败");
		 }
		  super.onPostExecute(result);
	 }
	 
	 /**
	  * Shows a plain notice whose button2 only dismisses it. It also reveals the content panels,
	  * which still hold whatever was shown before.
	  */
	 private void errorMessage(String message)
	 {
		 activity.unbindDialog.setOnClickListener(new View.OnClickListener()
		  {
			
			@Override
			public void onClick(View v) 
			{
				switch (v.getId()) 
				{
				case R.id.button2:
					activity.unbindDialog.dismissDialog();
					break;
			     }
			 }
		   });
		  
		    activity.loading.setVisibility(View.GONE);
			activity.newsView.setVisibility(View.VISIBLE);
			activity.dataView.setVisibility(View.VISIBLE);
		  activity.unbindDialog.initUI("提示",message,"确定", "取消",true);
		  // The task can finish after the activity has started finishing, and a dialog is only
		  // shown on a live activity.
		  if(!activity.isFinishing())
			activity.unbindDialog.showDialog();
	 }
	 
	 /**
	  * Shows a failure dialog where button2 retries and button1 only dismisses.
	  */
	 private void errorMessageAgain(String message)
	 {
		 
		 activity.unbindDialog.setOnClickListener(new View.OnClickListener()
		  {
			
			@Override
			public void onClick(View v) 
			{
				switch (v.getId()) 
				{
				case R.id.button2:
					activity.unbindDialog.dismissDialog();
					// A version check is retried with fixed parameters; the break inside the if
					// ends this case before the article retry below.
					if(wType == 2)
					{
						activity.pullTask = new NewsInfoPullTask(activity);
						activity.pullTask.execute(new String[]{"2", "WebApplyClient/getVersion", "android"});
						break;
					}
					activity.loading.setVisibility(View.VISIBLE);
					activity.newsView.setVisibility(View.GONE);
					activity.dataView.setVisibility(View.GONE);
					String[] spareParts = new String[3];
					spareParts[0] = "1";
					spareParts[1] = activity.infoID;
					// A failed request never changes infoID, so picking the endpoint from text
					// repeats exactly the request that failed.
					if(activity.text.equals("now"))
						spareParts[2] = "getArticle";
					else
						spareParts[2] = "getNextArticle";
					Log.e("TEXT",activity.infoID+","+spareParts[2]);		
				    activity.pullTask = new NewsInfoPullTask(activity);
				    activity.pullTask.execute(spareParts);
					break;
				case R.id.button1:
					activity.unbindDialog.dismissDialog();
					break;
			     }
			 }
		   });	  
		    activity.loading.setVisibility(View.GONE);
			activity.newsView.setVisibility(View.VISIBLE);
			activity.dataView.setVisibility(View.VISIBLE);
		  activity.unbindDialog.initUI("提示",message+",需要重新查询吗?","确定", "取消",false);
		  if(!activity.isFinishing())
			  activity.unbindDialog.showDialog();
	 }
	 
	 /**
	  * Status "0" shows a toast chosen by text, and status "1" loads the article; any other status
	  * only hides the loading panel. A JSONException propagates to onPostExecute.
	  */
	 protected void postResult110(String result) throws JSONException 
	 {
		  JSONObject json = new JSONObject(result);
		  if(json.getString("status").equals("0"))
		  {
			 if(activity.text.equals("now"))
			 {
				 if(json.has("msg"))
					 Toast.makeText(activity, json.getString("msg"), Toast.LENGTH_SHORT).show();
				 else
					 Toast.makeText(activity, "信息不存在", Toast.LENGTH_SHORT).show();
			 }
			 else
				 Toast.makeText(activity, "没有下一条信息", Toast.LENGTH_LONG).show();
		  }   
		  else if(json.getString("status").equals("1"))
		  {
			  JSONObject article = json.getJSONObject("article");
			  // Stores the returned id so the next "next" request continues from this article.
			  activity.infoID = article.getString("id");
			  activity.newsTitle.setText(article.getString("title"));
			  activity.newsDate.setText(article.getString("articleDate"));
			  // With a null base URL the page has no origin, and the content first passes through
			  // webContentHandle.
			  activity.webview.loadDataWithBaseURL(null, webContentHandle(article.getString("content")), "text/html", "utf-8",null);
		  }
		
		 activity.loading.setVisibility(View.GONE);
		if(!activity.dataView.isShown())
			activity.dataView.setVisibility(View.VISIBLE);
		if(!activity.newsView.isShown())
			activity.newsView.setVisibility(View.VISIBLE);
	 }
	 
	 /**
	  * Prepends a head holding the doAction script, adds an onclick to each "<img"/"<IMG" tag, and
	  * renames "href" to "rehref" on "<a href"/"<A href". For example, <a href="f.pdf"> becomes <a
	  * onclick='javascript:doAction("a", this);' rehref="f.pdf">. Matching is case-exact on those
	  * two spellings and needs exactly one space before href.
	  */
	 protected String webContentHandle(String webContent)
	 {
		    String resultWebContent = webContent;
			String script_add = "<script type=\"text/javascript\">function doAction(type, obj) { if (type == 'img') {window.JSInterface.showImage(obj.getAttribute(\"src\"));} else if (type == 'a') {window.JSInterface.downFile(obj.getAttribute(\"rehref\"));}}</script>";
			resultWebContent = "<head>" + script_add + "\n</head>" + resultWebContent;
			String img_onclick = "onclick='javascript:doAction(\"img\", this);'";
			resultWebContent = resultWebContent.replaceAll("<IMG", "<IMG "+ img_onclick).replaceAll("<img", "<img "+ img_onclick);
			String a_onclick = "onclick='javascript:doAction(\"a\", this);'";
			//将非图片超链接的href替换成一个自定义属性rehref用于网页调用客户端的downFile(String)方法下载文件
			resultWebContent = resultWebContent.replaceAll("<A href", "<A "+ a_onclick+ " rehref").replaceAll("<a href", "<a " + a_onclick + " rehref");
	        return resultWebContent;
		}
	 
	/**
	 * Maps version-check codes to messages: 0 up to date, 1 connection failed, 2 version fetch
	 * failed, 3 no SD card, and 4 asks whether to download. Any other value shows nothing.
	 */
	private void postResult120(String result) 
	{
		 if("0".equals(result))
			  Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
		 else if("1".equals(result))
			  Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
		 else if("2".equals(result))
			  Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
		 else if("3".equals(result))
			  Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
		 else if("4".equals(result))
		 {
		 activity.unbindDialog.setOnClickListener(new View.OnClickListener()
		  {
			
			@Override
			public void onClick(View v) 
			{
				switch (v.getId()) 
				{
				case R.id.button1:
					activity.unbindDialog.dismissDialog();
					break;
				case R.id.button2:
					activity.checkUpdate.cancelUpdate = false;
					activity.unbindDialog.dismissDialog();
					activity.checkUpdate.showDownloadDialog();
					break;
			     }
			 }
		   });
		  activity.unbindDialog.initUI("提示","发现新版本是否下载","确定", "取消",false);
		  if(!activity.isFinishing())
			activity.unbindDialog.showDialog();
		}
	}
}
