/*
 * Runs one server request off the UI thread for MoneyPassBookCheck and applies the result to that
 * activity. The first argument selects the request: type 1 sends the DES-encrypted receipt id and
 * returns the raw JSON; type 4 fetches version data and reduces it to a code "0"–"4" that
 * postResult140 maps to a toast or a download prompt. onPostExecute dispatches on the wType saved
 * during doInBackground. A null result shows a connection-failure dialog, and "stop" shows
 * nothing.
 */
package com.sybenia.gjjapp.moneypassbook.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sybenia.common.base.CommonXML;
import com.sybenia.common.base.FinalValues;
import com.sybenia.common.encode.DES;
import com.sybenia.common.utils.HttpUtil;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.bindphone.activity.BindPhone;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyPassBookCheckPullTask extends AsyncTask<String[], Integer, String> {

	private MoneyPassBookCheck activity = null;
	/**
	 * Set in doInBackground and read in onPostExecute; AsyncTask runs them in that order.
	 */
	private int wType = 0;
	/**
	 * Read only once, at the start of doInBackground.
	 */
	public boolean taskStop; // 线程停止工作开关
	
	/**
	 * 构造函数
	 * */
	public MoneyPassBookCheckPullTask(MoneyPassBookCheck activity) {
		this.activity = activity;
		taskStop = false;
	}
	
	/**
	 * 完成连接，获取信息
	 * */
	protected String doInBackground(String[]... params) {
		Map<String, String> map = null;
		HttpUtil request = null;
		String requestURL = "",desKey = "";
		String result = null;
		JSONObject jsnobj = null;
		if (taskStop) {
			return "stop";
		} else {
			try {
				// A non-numeric type throws, the catch leaves result null, and the user sees
				// "服务器连接失败".
				wType = Integer.parseInt(params[0][0]);
				request = new HttpUtil();//执行Http请求的类
				map = new LinkedHashMap<String, String>(); //创建map
				// LinkedHashMap keeps insertion order, so the token is always the first parameter
				// sent.
				map.put("token", CommonXML.getString(activity, "token", "")); //添加token
				desKey = activity.application.getDESKey(); //获取des密钥
				switch (wType) {
				case 1: //挂失回执的查询
					map.put("moneyPassbookId", DES.encryptDES(params[0][2], desKey));
					// Example: path "WebApplyClient/printMoneyPassbookLogout" becomes
					// SERVICE_TESTURL + "WebApplyClient/printMoneyPassbookLogout.do;jsessionid=" +
					// the session id.
					requestURL = FinalValues.SERVICE_TESTURL + params[0][1]+ ".do;jsessionid=" + activity.application.getSessionId();
					result = request.requestURI(requestURL, map);
					break;
				case 4: //检查更新
					map.put("code", params[0][2]);
					requestURL = FinalValues.SERVICE_TESTURL + params[0][1]+ ".do;jsessionid=" + activity.application.getSessionId();
					String response = request.requestURI(requestURL, map);
					if(response!=null){
						Log.e("更新接口", response);
						jsnobj = new JSONObject(response);
						// A missing "status" key throws JSONException, which is caught and leaves
						// result null.
						if(jsnobj.getString("status").equals("0")){ //版本获取失败
							result = "2";
						}else {
							// Any other status passes the JSON to CheckUpdateDone, whose string
							// postResult140 matches against "0" to "4".
							result = activity.checkUpdate.CheckUpdateDone(jsnobj);
						}
					}else{//连接超时或发生异常
						result = "1";
					}
					break;
				// Unknown types leave result null, which onPostExecute reports as a connection
				// failure.
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 完成信息的解析
	 * */
	protected void onPostExecute(String result) {
		if (result != null	&& !result.equals("stop")) {
			try {
				switch (wType) {
				//挂失回执获取
				case 1:
					postResult110(result);
					break;
				case 4:
					postResult140(result); //检查更新的操作
					break;
				default:
					break;
				}
			} catch (Exception e) {//解析过程出错
				e.printStackTrace();
				errorMessage("数据转换出错");
			}
		}else {//连接失败
			if (result == null) {
				errorMessage("服务器连接失败");
			}
		}
		super.onPostExecute(result);
	}
	
	//连接失败的显示界面
	private void errorMessage(String msg) {
		if (activity.loadDialog.isShowing()){
			activity.loadDialog.dismiss();
		}
		// INVISIBLE keeps the loading area's space while no receipt is shown; GONE removes it once
		// extractView is visible.
		if (activity.extractView.getVisibility() != View.VISIBLE){
			activity.loading.setVisibility(View.INVISIBLE);
		}else {
			activity.loading.setVisibility(View.GONE);
		}
		// Replaces any earlier listener on the shared dialog; here only button2 dismisses it.
		activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int controlId = v.getId();
				if (R.id.button2 == controlId) {
					activity.unbindDialog.dismissDialog();
				}
			}
		});
		activity.unbindDialog.initUI("提示", msg, "确定", "取消", true);
		if (!activity.isFinishing()) {
			activity.unbindDialog.showDialog();
		}
	}
	
	/** 挂失回执信息转换 **/
	protected void postResult110(String result) throws JSONException {
		JSONObject jsnobjResult = new JSONObject(result);
		if (activity.loadDialog.isShowing()){
			activity.loadDialog.dismiss();
		}
		// A "status" key marks an error reply; "-1" sends the user to BindPhone and finishes the
		// activity.
		if (jsnobjResult.has("status")) {
			if (jsnobjResult.getString("status").equals("-1")) {
				Toast.makeText(activity, jsnobjResult.getString("msg"),Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(activity,BindPhone.class);
				activity.startActivity(intent);
				activity.finish();
			} else if (jsnobjResult.getString("status").equals("0")) {
				errorMessage(jsnobjResult.getString("msg"));
			} else if (jsnobjResult.has("msg")) {
				errorMessage(jsnobjResult.getString("msg"));
			} else {
				Toast.makeText(activity, "服务器连接失败", Toast.LENGTH_SHORT).show();
			}
		} else {//连接成功并得到回执信息，并且解析图片，显示。
			// A missing "isSucc" throws into onPostExecute's catch; false leaves the loading view
			// showing.
			if (jsnobjResult.getBoolean("isSucc")) {
				String Data = jsnobjResult.getString("data");
				// The raw Base64 string is kept so a tap can pass it on to ShowPicActivity.
				activity.photoData = Data;
				Bitmap bitmap = stringtoBitmap(Data);
				activity.cardInfo.setImageBitmap(bitmap);
				activity.loading.setVisibility(View.GONE);
				activity.extractView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//图片格式转换
	public Bitmap stringtoBitmap(String string) {
        // 将字符串转换成Bitmap类型
    	Bitmap bitmap = null;
        try {
            // Invalid Base64 throws and is caught, returning null; decodeByteArray also returns
            // null for bytes that are not an image, which leaves the image view empty.
            byte[] bitmapByte = Base64.decode(string, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapByte, 0,
            		bitmapByte.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
	
	/** 检查更新信息转换  **/
	private void postResult140(String result) {
		if("0".equals(result)){//无需更新
			Toast.makeText(activity, "已经是最新版本", Toast.LENGTH_SHORT).show();
		}else if("1".equals(result)){//连接服务器失败
			Toast.makeText(activity, "连接服务器失败", Toast.LENGTH_SHORT).show();
		}else if("2".equals(result)){
			Toast.makeText(activity, "版本获取失败", Toast.LENGTH_SHORT).show();
		}else if("3".equals(result)){
			Toast.makeText(activity, "找不到SD卡", Toast.LENGTH_SHORT).show();
		}else if("4".equals(result)){//需要更新
			activity.unbindDialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int controlId = v.getId();
					if (R.id.button1 == controlId) {
						activity.unbindDialog.dismissDialog();
					} else if (R.id.button2 == controlId) {
						// Reset before showing the download dialog so a new download is not
						// treated as cancelled.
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
