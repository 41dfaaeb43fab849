package com.sybenia.common.base;

/**
 * @Description 保存APP metadata数据
 */
public class FinalValues {
	public static final String sdDir = "/sdcard/Gjjapp";
	/**测试服务地址*/
	public static String SERVICE_TESTURL = "http://wap.fsgjj.gov.cn:82/";
	/**保存更新apk名称 URL*/
	public static String downName = "";
	public static String downUrl = "";
	/**调式测试版*/
	public static boolean debugger = false;
	/**账户密码是否加密 true加密,false不加密*/
	public static boolean desPassword = false;
}
