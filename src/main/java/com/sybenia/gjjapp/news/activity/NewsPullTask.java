/*
 * Runs one of two network jobs off the UI thread for the news screen and applies the result on it.
 * Mode 1 fetches a page of news for a channel into the list adapter, and mode 2 asks the server
 * for an app update and reacts to the returned code. doInBackground sets the mode from the first
 * parameter and returns a string, and onPostExecute uses that same mode to pick postResult110 or
 * postResult120. A null result, from a failed request or any exception, shows an error dialog,
 * while "stop" skips all UI work. The task reads and changes fields of the owning News activity:
 * its loading view, page counter, dialog and update checker.
 */
package com.sybenia.gjjapp.news.activity;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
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

@SuppressWarnings("deprecation")
public class NewsPullTask extends AsyncTask<String[], Integer, String>
{

	private NewsAdapter baseAdapter;
	// news主页面
	private News activity = null;

	// 操作参数
	// 操作模式 1拉取新闻 2更新
	private int wType = 0;

	/**
	 * Public so a caller can stop the task, but it is checked only once before the request, so
	 * setting it mid-request does not stop the request.
	 */
	public boolean taskStop;

	private PullToRefreshListView pullToRefreshListView;
	/**
	 * Compared with MODE_PULL_DOWN_TO_REFRESH to decide whether existing items are cleared before
	 * the new page is added.
	 */
	private int pullState;

	public NewsPullTask(PullToRefreshListView pullToRefreshListView,
			int pullState, NewsAdapter baseAdapter, News activity)
	{
		this.pullToRefreshListView = pullToRefreshListView;
		this.pullState = pullState;
		this.baseAdapter = baseAdapter;
		this.activity = activity;
		this.taskStop = false;
	}

	@Override
	protected String doInBackground(String[]... params)
	{
		String returnInfos = null;
		try
		{
			if (taskStop != true)
			{
				// 设置当前类型
				wType = Integer.parseInt(params[0][0]);

				HttpUtil http = new HttpUtil();
				Map<String, String> map = new LinkedHashMap<String, String>();
				// Parameter layout: [0] is the mode; for mode 1, [1] channel id, [2] page size,
				// [3] page number and [4] a path segment that gets ".do" appended; for mode 2, [1]
				// the path segment and [2] the code sent.
				switch (wType)
				{
				case 1:// 拉取新闻
					map.put("chnlId", params[0][1]);
					map.put("pageSize", params[0][2]);
					map.put("nowPage", params[0][3]);
					returnInfos = http.requestURI(FinalValues.SERVICE_TESTURL
							+ params[0][4] + ".do", map);
					break;
				case 2:// 检查更新
					map.put("code", params[0][2]);
					String response = http.requestURI(FinalValues.SERVICE_TESTURL
							+ params[0][1]
							+ ".do;jsessionid="
							+ activity.application.getSessionId(), map);
					if (response != null)
					{
						Log.e("更新接口", response);
						JSONObject jo = new JSONObject(response);
						// Status "0" becomes "2", and any other status goes to the update checker,
						// whose string is passed on to postResult120; no response at all becomes
						// "1".
						if (jo.getString("status").equals("0"))
						{
							returnInfos = "2";
						} else
						{
							returnInfos = activity.checkUpdate
									.CheckUpdateDone(jo);
						}
					} else
					{
						returnInfos = "1";
					}
					break;
				}
			} else
			{// 任务结束
				returnInfos = "stop";
			}

		} catch (Exception e)
		{
			// Any failure, such as a non-numeric mode or unparseable JSON, leaves returnInfos
			// null, which onPostExecute reports as a connection failure.
			e.printStackTrace();
		}
		return returnInfos;
	}

	@Override
	protected void onPostExecute(String result)
	{
		// A "stop" result changes nothing on screen, not even the refresh animation.
		if (result != null && !result.equals("stop"))
		{
			try
			{
				switch (wType)
				{
				case 1:
					postResult110(result);
					break;
				case 2:
					postResult120(result);
					break;
				}
			} catch (JSONException e)
			{
				// Only postResult110 throws here, for example when the response has no "status"
				// field.
				e.printStackTrace();
				errorMessage("服务器连接失败");
			}
		} else if (result == null)
		{
			errorMessage("服务器连接失败");
		}

		super.onPostExecute(result);
	}

	// 错误提示消息
	private void errorMessage(String errorInfo)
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
		activity.loading.setVisibility(View.GONE);// 进度条
		activity.mPullRefreshListView.onRefreshComplete();
		activity.mPullRefreshListView.setVisibility(View.VISIBLE);
		activity.unbindDialog.initUI("提示", errorInfo, "确定", "取消", true);
		// The dialog is shown only while the activity is not finishing, because a window cannot be
		// shown for a finishing activity.
		if (!activity.isFinishing())
		{
			activity.unbindDialog.showDialog();
		}
	}

	// 110处理请求返回结果
	protected void postResult110(String result) throws JSONException
	{

		// 刷新xml
		if (pullState == PullToRefreshListView.MODE_PULL_DOWN_TO_REFRESH)
		{
			// 清除已有数据 重新加载
			baseAdapter.removeAllItem();
			// Notified at once, so the list empties even if the response below has no items or
			// fails to parse.
			baseAdapter.notifyDataSetChanged();
		}

		JSONObject jo = new JSONObject(result);
		// Status "0" means no items: the activity's page counter steps back by one, but never
		// below 1.
		if (jo.getString("status").equals("0"))
		{
			// 没有数据
			if (activity.nowPage > 1)
				activity.nowPage--;
			Toast.makeText(activity, "已经没有数据", Toast.LENGTH_LONG).show();
		} else if (jo.getString("status").equals("1"))
		{
			// 拉取有数据
			JSONArray jarr = jo.getJSONArray("list");
			// Each item's num is the adapter's count plus one, read just before that item is
			// added.
			for (int i = 0; i < jarr.length(); i++)
			{
				// 为新闻列表内部数据编号
				int tempi = baseAdapter.getCount() + 1;
				// A failure on one item is logged and the loop goes on with the next.
				try
				{
					jarr.getJSONObject(i).put("num", tempi);
					baseAdapter.addItem(jarr.getJSONObject(i));
				} catch (JSONException e)
				{

					e.printStackTrace();
				}
			}
			baseAdapter.notifyDataSetChanged();
		}
		pullToRefreshListView.onRefreshComplete();// 取消刷新动画
		activity.loading.setVisibility(View.GONE);// 进度条
		activity.mPullRefreshListView.setVisibility(View.VISIBLE);
	}

	// 120更新
	private void postResult120(String result)
	{
		// Codes "0" to "3" only show a short toast, "4" asks whether to download, and any other
		// value does nothing.
		if ("0".equals(result))
		{
			Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
		} else if ("1".equals(result))
		{
			Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
		} else if ("2".equals(result))
		{
			Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
		} else if ("3".equals(result))
		{
			Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
		} else if ("4".equals(result))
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
						// The confirm button clears cancelUpdate before opening the download
						// dialog, while button1 only closes the prompt.
						activity.checkUpdate.cancelUpdate = false;
						activity.unbindDialog.dismissDialog();
						activity.checkUpdate.showDownloadDialog();
						break;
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
