/*
 * Compares a version string from the server with the installed versionName, and reports whether an
 * update is possible and whether external storage is mounted. When an update goes ahead, a
 * progress dialog is shown and the package is downloaded on a background thread, then handed to
 * the system installer. CheckUpdateDone must run first, because it stores the download name and
 * URL in FinalValues, and the thread and installApk read them from there. The thread reports
 * through mHandler: progress messages move the bar, and the finish message starts installation on
 * the handler's thread. The dialog's cancel button sets cancelUpdate, which the download loop
 * checks.
 */
package com.sybenia.common.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.sybenia.common.base.FinalValues;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.index.activity.MainTabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
* 下载apk文件
*/
public class CheckUpdate {
	/** 下载界面进度条 */
    private static final int DOWNLOAD = 1;
    /**安装*/
    private static final int DOWNLOAD_FINISH = 2;
    /** 取消更新?*/
    public boolean cancelUpdate = false;
    
    private Dialog mDownloadDialog;
    private Context context;
    /**UI Progress*/
    private ProgressBar mProgress;
    /**进度数*/
    private int progress;
    /**下载路径*/
    private final String savePath = Environment.getExternalStorageDirectory().getAbsolutePath();//获取SD卡的路径
    private String mSavePath;

    /**
     * A Handler built with no arguments binds to the constructing thread's Looper, so this object
     * should be created on the UI thread for the bar and installer calls to run there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DOWNLOAD://更新下载进度
                mProgress.setProgress(progress);
                break;
            case DOWNLOAD_FINISH:
            	installApk();
                break;
            default:
                break;
            }
        };
    };

    
    public CheckUpdate(Context context){
    	 this.context = context;
    }

    /**
	 * 检查APK当前版本和服务器最新版本对比
	 * 
	 * @param Version
	 *            最新版本
	 * @return 0当前最新版本,1版本过低,2异常
	 */
	private int checkApkVersion(String Version) {
		// Starts as 2, the error code; only a non-null version replaces it.
		int result = 2;
		if (Version != null) {
			String apkVerson = "0";
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				// If the package lookup fails, apkVerson stays "0", so any nonzero server version
				// counts as newer.
				apkVerson = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	 
			// 按点分各段比较: 位数多的段数值大, 位数相同再逐位比较, 缺少的段按0计
			String[] newer = Version.split("\\."), older = apkVerson.split("\\.");
			int indexs = 0;
			// The loop stops at the first differing segment. Example: "1.10.2" against "1.9": the
			// first segments "1" and "1" are equal, then "10" is longer than "9", so indexs is 1,
			// which means newer. "1.2" against "1.2.0" pads the missing segment with "0" and ends
			// at 0, which means the same.
			for (int i = 0; indexs == 0 && i < Math.max(newer.length, older.length); i++) {
				String a = i < newer.length ? newer[i] : "0", b = i < older.length ? older[i] : "0";
				// For equal lengths, a string comparison of digits matches numeric order, so "27"
				// against "31" gives a negative value.
				indexs = a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
			}
			// 根据返回的indexs来判断
			if (indexs == 0) {
				// 表示这两个版本号是相同的
				result = 0;
			} else if (indexs < 0) {
				// 表示发布的版本号低于当前的版本号
				result = 0;
			} else {
				// 表示发布的版本号高于当前的版本号
				result = 1;
			}
		} else {
			result = 2;
		}
		return result;
	}
	/**
	* 验证手机SD卡存储是否可用
	* 
	*/
	private boolean checkSoftStage() {
		boolean donwnloadSt = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dir = new File(savePath);
			if (!dir.exists()) {
				dir.mkdir();
			}
			donwnloadSt = true;
		} else {
			donwnloadSt = false;
		}
		return donwnloadSt;
	}
	/**
	 * 检测用户升级
	 * @param json
	 * @return
	 */
	public String CheckUpdateDone(JSONObject json)throws Exception{
		String returnInfos = null;
		// A missing key throws JSONException out of this method. Name and url go into FinalValues
		// before the version check, so the later download uses them.
		String version = json.getString("version");
		FinalValues.downName = json.getString("name");
		FinalValues.downUrl  = json.getString("url");
		int type = checkApkVersion(version);
			// Codes: "0" up to date, "4" newer and storage mounted, "3" newer but no mounted
			// storage, "2" for a null version.
			if(type == 0 ){//表示当前版本和最高版本一致
				returnInfos = "0";
			}else if(type == 1){//表示当前版本和最高版本不一致
				if(checkSoftStage()){//表示有SD卡
					returnInfos = "4";//可以升级
				}else{
					returnInfos = "3";//没有SD卡，建议到其他地方升级
				}
			}else if(type == 2){
				returnInfos = "2";//调用前缺少相关参数
			}
		return returnInfos;
	}
	/**
     * 下载apk
     */

    public void downloadApk(){
        // The thread dismisses mDownloadDialog when it ends, so it expects showDownloadDialog to
        // have created that dialog first.
        new downloadApkThread().start();
    }

    private class downloadApkThread extends Thread {
        public void run() {
            try {
                String sdpath = Environment.getExternalStorageDirectory() + "/";
				// Downloads go to a "download" folder under external storage, and installApk later
				// reads the file back from this same path.
				mSavePath = sdpath + "download";
                URL url = new URL(FinalValues.downUrl);//URL
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                int length = conn.getContentLength();//返回URL请求对应的长度
                InputStream is = conn.getInputStream();//获取URL线程对应的数据流

                File file = new File(mSavePath);//d读取本地应用文件夹
                if (!file.exists()) {
                    file.mkdir();
                }
                
                // A name that would land outside the download folder makes this throw IOException,
                // which the catch below absorbs before anything is written.
                File apkFile = resolveApkFile(mSavePath, FinalValues.downName);
                FileOutputStream fos = new FileOutputStream(apkFile);

                int count = 0;
                byte[] buf = new byte[1024];
                while (true) {
                    int numread = is.read(buf);
                    count += numread;
                    // Example: if length is 2048, then after the first 1024-byte read count is
                    // 1024 and progress is 50.
                    progress =(int) (((float) count / length) * 100);
                    mHandler.sendEmptyMessage(DOWNLOAD);
                    // read returns -1 at the end of the stream, which sends the finish message and
                    // leaves the loop.
                    if (numread <= 0) {
                        mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                        break;
                    }
                    fos.write(buf, 0, numread);
                    
                    // Cancel is checked after each written chunk; breaking here sends no finish
                    // message, so installApk is not called.
                    if (cancelUpdate) {
						break;
					}
                }
                fos.close();
                is.close();

            } catch (MalformedURLException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();

            }
            mDownloadDialog.dismiss();

        }
    }

    /**
     * 显示下载进度
     */
    public void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("正在更新");

        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);

        builder.setView(v);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelUpdate = true;
                // On the welcome screen, cancelling moves on to MainTabActivity and finishes the
                // current screen. The screen is detected by the context's toString text, and the
                // cast requires the context to be an Activity.
                if(context.toString().indexOf("WelcomeActivity")!=-1){//当前界面为欢迎页面
					Intent intent = new Intent(context,MainTabActivity.class);
					context.startActivity(intent);
					((Activity) context).finish();
				}
            }
        });
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        downloadApk();
    }

    /**
     * 安装apk
     *  
     */
    private void installApk() {
        File apkfile;
        try {
            // Resolves the same path the thread wrote to, so it relies on mSavePath being set by a
            // download run.
            apkfile = resolveApkFile(mSavePath, FinalValues.downName);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (!apkfile.exists()) {

            return;

        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // A file URI with the package-archive MIME type opens the system installer.
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");

        context.startActivity(i);
        ExitApplication.getInstance().exit();
    }

    /**
     * 解析下载文件路径，文件须位于下载目录内
     */
    private File resolveApkFile(String dir, String name) throws IOException {
        // Canonical paths resolve "..", so a name like "../x.apk" has a parent other than base and
        // is rejected. A name with a subfolder, such as "a/b.apk", is rejected too, because its
        // parent is "a".
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!base.equals(target.getParentFile())) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }
}
