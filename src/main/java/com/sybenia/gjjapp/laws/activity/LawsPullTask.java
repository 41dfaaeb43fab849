/*
 * Runs one background request for the laws screen and applies its result on the UI thread.
 * doInBackground reads the request kind from params[0][4] into tType, and onPostExecute later
 * reuses tType to pick a handler. Kind 1 posts a channel id, page size and page number to a list
 * service and keeps the channel id in wType. Kind 2 posts a version code and turns the reply into
 * a short status string, partly through the activity's checkUpdate. The activity's homeID and
 * repairID decide which loading view and list get revealed, and setting taskStop before the task
 * runs makes it return "stop" and change nothing.
 */
package com.sybenia.gjjapp.laws.activity;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sybenia.common.base.FinalValues;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.refresh.activity.PullToRefreshListView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LawsPullTask extends AsyncTask<String[], Integer, String> {
	private Laws activity;
	private PullToRefreshListView pullToRefreshListView;
	private int pullState;
	private LawsAdapter baseAdapter;
	/**
	 * Checked only once, at the start of doInBackground, so setting it later does not stop a
	 * request already being sent.
	 */
	public boolean taskStop;
	/**
	 * Set only by kind-1 requests; errorMessage and postResult110 compare it with the activity's
	 * homeID to choose the home or the repair views.
	 */
	private String wType;
	private int tType = 0;

	public LawsPullTask(PullToRefreshListView pullToRefreshListView, int pullState, LawsAdapter baseadapter, Laws activity) {
		this.pullToRefreshListView = pullToRefreshListView;
		this.pullState = pullState;
		this.baseAdapter = baseadapter;
		this.activity = activity;
		taskStop = false;
	}

	@Override
	protected String doInBackground(String[]... params) {
		String returnInfos = null;
		try {
			if (taskStop == false) {
				// Every request array needs at least five elements because the kind sits at index
				// 4, even for kind 2, which otherwise reads only indices 1 and 2; a non-numeric
				// kind throws, is caught below, and the task returns null.
				tType = Integer.parseInt(params[0][4]);

				HttpUtil http = new HttpUtil();
				Map<String, String> map = new LinkedHashMap<String, String>();
				switch (tType) {
				case 1:
					map.put("chnlId", params[0][0]);
					map.put("pageSize", params[0][1]);
					map.put("nowPage", params[0][2]);
					wType = params[0][0]; // 记住当前页面Id参数
					// The URL is the service base, then the path in params[0][3], then ".do"; the
					// parameters go in the map in insertion order.
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL + params[0][3] + ".do", map);
					break;
				case 2:// 检查app版本号
					map.put("code", params[0][2]);
					// The session id is appended to the path as a ;jsessionid parameter rather
					// than sent in the map.
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL + params[0][1] + ".do;jsessionid=" +  activity.application.getSessionId(), map);
					if (returnInfos != null) {
						Log.e("更新接口", returnInfos);
						JSONObject updateInfo = new JSONObject(returnInfos);
						// Status "0" becomes "2", which postResult120 shows as a failure to get
						// the version; any other status is passed to checkUpdate.CheckUpdateDone,
						// and its string is returned unchanged, while a null reply becomes "1".
						if (updateInfo.getString("status").equals("0")) {
							returnInfos = "2";
						} else {
							returnInfos = activity.checkUpdate.CheckUpdateDone(updateInfo);
						}
					} else {
						returnInfos = "1";
					}
					break;
				}
			} else {
				returnInfos = "stop";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnInfos;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			// null means the request failed and shows the error dialog, while "stop" is dropped
			// silently so a stopped task touches no views.
			if (result == null || result.equals("stop")) {
				if (result == null) {
					errorMessage("服务器连接失败");
				}
			} else {
				switch (tType) {
				case 1:// 获取列表
					postResult110(result);
					break;
				case 2:// 监测是否有新版本
					postResult120(result);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorMessage("服务器连接失败");
		}

		super.onPostExecute(result);
	}

	/**
	 * Hides the loading view of the screen named by wType, ends the pull-to-refresh animation, and
	 * shows the message in a dialog that only button2 closes.
	 */
	private void errorMessage(String errorInfo) {
		activity.unbindDialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int iResID = v.getId();
				if (R.id.button2 == iResID) {
					activity.unbindDialog.dismissDialog();
				}
			}
		});
		if (wType.equals(activity.homeID)) {
			activity.homeLoading.setVisibility(RelativeLayout.GONE);
			activity.homeList.setVisibility(PullToRefreshListView.VISIBLE);
		} else {
			activity.repairLoading.setVisibility(RelativeLayout.GONE);
			activity.repairList.setVisibility(PullToRefreshListView.VISIBLE);
		}
		pullToRefreshListView.onRefreshComplete();
		activity.unbindDialog.initUI("提示", errorInfo, "确定", "取消", true);
		// Skipped while the activity is finishing so no dialog is shown over a closing window.
		if (!activity.isFinishing()) {
			activity.unbindDialog.showDialog();
		}
	}

	protected void postResult110(String result) throws JSONException {
		// A pull-down refresh clears the list before the reply is parsed, so a reply that fails to
		// parse leaves the list empty.
		if (pullState == PullToRefreshListView.MODE_PULL_DOWN_TO_REFRESH) {
			baseAdapter.removeAllItem();
			baseAdapter.notifyDataSetChanged();
		}
		JSONObject li = new JSONObject(result);
		// Status "0" means the requested page was empty: the page counter steps back, for example
		// home_nowPage 3 becomes 2, so the next load asks for the same page again, and page 1 is
		// never lowered.
		if (li.getString("status").equals("0")) {
			if (wType.equals(activity.homeID) && activity.home_nowPage > 1) {
				activity.home_nowPage--;
			} else if (wType.equals(activity.repairID) && activity.repair_nowPage > 1) {
				activity.repair_nowPage--;
			}
			Toast.makeText(activity, "已经没有数据", Toast.LENGTH_LONG).show();
		} else if (li.getString("status").equals("1")) {
			JSONArray info = li.getJSONArray("list");
			for (int i = 0; i < info.length(); i++) {
				// Each row gets a 1-based running number from the adapter's current count, so
				// numbering continues across pages: with 20 rows shown, the next row gets 21.
				int tempi = baseAdapter.getCount() + 1;
				try {
					info.getJSONObject(i).put("num", tempi);
					baseAdapter.addItem(info.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			baseAdapter.notifyDataSetChanged();
		}
		// Runs for every status, including values other than "0" and "1", so the loading view
		// always gives way to the list.
		if (wType.equals(activity.homeID)) {
			activity.homePageLoadFirst = false;
			activity.homeLoading.setVisibility(RelativeLayout.GONE);
			activity.homeList.setVisibility(PullToRefreshListView.VISIBLE);
		} else {
			activity.repairPageLoadFirst = false;
			activity.repairLoading.setVisibility(RelativeLayout.GONE);
			activity.repairList.setVisibility(PullToRefreshListView.VISIBLE);
		}
		pullToRefreshListView.onRefreshComplete();
	}

	/**
	 * Maps the codes from doInBackground to messages: "1" is no reply and "2" is a status of "0",
	 * while "0", "3" and "4" come from checkUpdate; any other string shows nothing.
	 */
	private void postResult120(String result) {
		if ("0".equals(result)) {
			Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
		} else if ("1".equals(result)) {
			Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
		} else if ("2".equals(result)) {
			Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
		} else if ("3".equals(result)) {
			Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
		} else if ("4".equals(result)) {
			// 新版本提示按钮事件
			activity.unbindDialog.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int iResID = v.getId();
					if (R.id.button1 == iResID) {
						activity.unbindDialog.dismissDialog();
					} else if (R.id.button2 == iResID) {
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
}
