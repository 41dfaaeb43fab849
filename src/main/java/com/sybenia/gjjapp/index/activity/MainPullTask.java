/*
 * Runs one network request on a background thread and applies its result to the main activity on
 * the UI thread. The first element of the parameter array selects the request: 1 fetches a page of
 * articles and rebuilds the adapter's items, and 2 asks for the current version and hands the
 * reply to the activity's update checker. doInBackground stores that choice in wType, and
 * onPostExecute reads it to pick a handler, so each instance serves one execution. A null result,
 * from an exception, a null page reply or an unmatched type, is reported in a connection-failure
 * dialog; "stop" is ignored.
 */
package com.sybenia.gjjapp.index.activity;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.FinalValues;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.menus.activity.ListItem;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPullTask extends AsyncTask<String[], Integer, String> {
	private MainAdapter baseAdapter;
	private MainTabActivity activity;
	/**
	 * Carries the request type from the background step to the UI step.
	 */
	private int wType = 0;
	/**
	 * Set by the activity on destroy; it is checked only before the request starts, so a request
	 * already under way still runs to the end.
	 */
	public boolean taskStop;

	public MainPullTask(MainAdapter baseAdapter,MainTabActivity activity) {
		super();
		this.baseAdapter = baseAdapter;
		this.activity = activity;
		this.taskStop = false;
	}

	@Override
	protected String doInBackground(String[]... params) {
		String returnInfos = null ;
		try {
			if(!taskStop){
				// Type 1 expects {type, channel id, page size, page number, endpoint name}; type 2
				// expects {type, endpoint path, code}.
				wType = Integer.parseInt(params[0][0]);
				HttpUtil http = new HttpUtil();
				Map<String,String> map = new LinkedHashMap<String,String>();
				String response;
				switch (wType) {
				case 1:
					map.put("chnlId",params[0][1]);
					map.put("pageSize", params[0][2]);
					map.put("nowPage",params[0][3]);
					// The endpoint name becomes the path; for example "getNewMessageArt" yields
					// SERVICE_TESTURL + "getNewMessageArt.do". The raw reply is returned unparsed.
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL + params[0][4]+".do", map);
					break;
				case 2:
					map.put("code", params[0][2]);
					// The session id is appended as a ;jsessionid= path parameter, the servlet URL
					// form for naming a session without a cookie.
					response = http.requestURI(FinalValues.SERVICE_TESTURL + params[0][1] + ".do;jsessionid=" + activity.application.getSessionId(), map);
					if (response != null) {
						Log.e("更新接口", response);
						JSONObject json = new JSONObject(response);

						// Status "0" maps to code "2" and a null reply maps to "1"; otherwise the
						// update checker's return value becomes the result code.
						if (json.getString("status").equals("0")) {
							returnInfos = "2";
						}else{
							returnInfos = activity.checkUpdate.CheckUpdateDone(json);
						}
					} else {
						returnInfos = "1";
					}
					break;

				}
			}else{
				returnInfos = "stop";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnInfos ;
	}

	@Override
	protected void onPostExecute(String result) {
		// A "stop" result leaves the UI untouched.
		if(result == null || result.equals("stop")){
			if(result == null){
				errorMessage("服务器连接失败");
			}
		}else{
			
			try {
				switch (wType) {
				case 1:
					postResult110(result);
					break;
				case 2:
					postResult120(result);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				errorMessage("服务器连接失败");
			}  
			
		}
			super.onPostExecute(result);
	}

	private void errorMessage(String message) {

		// Replaces any listener set earlier on the shared dialog; here only button2 dismisses it.
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int id = v.getId();
				if(R.id.button2 == id){
					activity.unbindDialog.dismissDialog();
				}
			}
		});
		// Hides the loading overlay, ends the refresh animation and shows the list, so the screen
		// stays usable after a failure.
		activity.loading.setVisibility(View.GONE);
		activity.mPullRefreshListView.onRefreshComplete();
		activity.mListView.setVisibility(View.VISIBLE);
		activity.unbindDialog.initUI("提示", message,"确定","取消", true);
		// The dialog is not shown while the activity is finishing, since its window is going away.
		if (!activity.isFinishing()) {
			activity.unbindDialog.showDialog();
		}
	}

	protected void postResult110(String result) throws JSONException {

		JSONObject json = new JSONObject(result);
		if (json.getString("status").equals("0")) {
			// An empty page steps nowPage back by one but never below 1.
			if(activity.nowPage>1){
				activity.nowPage--;
			}
			Toast.makeText(activity, "已经没有数据", Toast.LENGTH_SHORT).show();
		} else if (json.getString("status").equals("1")) {

			JSONArray arr = json.getJSONArray("list");
			// The adapter is cleared before refilling, so each successful reply replaces the whole
			// list instead of appending to it.
			baseAdapter.removeAllItem();

			int[] num = { R.drawable.main_right1, R.drawable.main_right2,
					R.drawable.main_right3, R.drawable.main_right4,
					R.drawable.main_right5, R.drawable.main_right6 };

			int getNum = 0;
			for (int i = 0; i < arr.length(); i++) {

				try {
					// The first element becomes the type 0 header row with the fixed main_top
					// image; every later element becomes a type 1 row.
					if (i == 0) {
						baseAdapter.addItem(new ListItem(0,activity.getHashMap1(arr.getJSONObject(i).getString("id"),
								arr.getJSONObject(i).getString("title"),String.valueOf(R.drawable.main_top))));
					} else {
						baseAdapter.addItem(new ListItem(1,activity
								.getHashMap0(arr.getJSONObject(i)
										.getString("id"), arr.getJSONObject(i)
										.getString("title"), arr
										.getJSONObject(i).getString("resume"),
										String.valueOf(num[getNum]))));
						// getNum cycles through 0 to 5: the first ordinary row gets main_right1,
						// the sixth gets main_right6, and the seventh gets main_right1 again.
						if (getNum == 5) {
							getNum = 0;
						}else{
							getNum++;
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			baseAdapter.notifyDataSetChanged();
		}
		// Runs for every status, including values other than "0" and "1", so the refresh state
		// always ends.
		activity.mPullRefreshListView.onRefreshComplete();
		activity.mListView.setVisibility(View.VISIBLE);
		activity.loading.setVisibility(View.GONE);
	}

	private void postResult120(String result) {
		// "1" and "2" come from doInBackground; the other codes come from CheckUpdateDone, and "4"
		// offers a download.
		if ("0".equals(result)) {
			Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
		} else if ("1".equals(result)) {
			Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
		} else if ("2".equals(result)) {
			Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
		} else if ("3".equals(result)) {
			Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
		} else if ("4".equals(result)) {
			// button2 clears cancelUpdate and opens the download dialog; button1 only dismisses.
			activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int id = v.getId();
					if (R.id.button1 == id) {
						activity.unbindDialog.dismissDialog();
					} else if (R.id.button2 == id) {
						activity.checkUpdate.cancelUpdate = false;
						activity.unbindDialog.dismissDialog();
						activity.checkUpdate.showDownloadDialog();

					}
				}
			});
			activity.unbindDialog.initUI("提示", "发现新版本是否下载", "确定", "取消",false);
			if (!activity.isFinishing()) {
				activity.unbindDialog.showDialog();
			}
		}
	}
}
