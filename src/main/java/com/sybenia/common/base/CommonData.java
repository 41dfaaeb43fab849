package com.sybenia.common.base;

import android.app.Application;

import com.sybenia.gjjapp.index.po.UserInfo;

/**
 * 用于存储全局变量
 * 
 */
public class CommonData extends Application
{
	private UserInfo userInfo;  // 个人信息
	private String DESKey = "DES_KEY_PLACEHOLDER";
	private String sessionId;
	private boolean logStatus;
	private boolean isDownload;  // 判断是否重新下载app
	
	public void onCreate()
	{  
		super.onCreate();
		this.sessionId = "";
		this.logStatus = false;
		this.isDownload = false;
	}
	/**
	 * isDownload 是否下载
	 * @return isDownload 是否下载
	 */
	public boolean isDownload() {
		return isDownload;
	}
	/**
	 * isDownload 是否下载
	 * @param isDownload 是否下载
	 */
	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}
	/**
	 * userInfo 个人信息
	 * @return userInfo 个人信息
	 */
	public UserInfo getUserInfo() {
		return userInfo;
	}
	/**
	 * userInfo 个人信息
	 * @param userInfo 个人信息
	 */
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	public String getSessionId()
	{
		return sessionId;
	}
	public void setLogStatus(boolean logStatus)
	{
		this.logStatus = logStatus;
	}
	public boolean getLogStatus()
	{
		return logStatus;
	}
	/**
	 * DESKey 密码防解密Key
	 * @return the dESKey
	 */
	public String getDESKey() {
		return DESKey;
	}
}
