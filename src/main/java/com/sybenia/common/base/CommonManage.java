/*
 * Static helpers shared by screens: full-screen window setup, blank and digit checks on strings,
 * and a phone-number check that defers to UserCenter.isMobileNO.
 */
package com.sybenia.common.base;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.sybenia.gjjapp.userinfo.activity.UserCenter;

/**
 * 公共方法
 */
public class CommonManage {
	/**
	 * 全屏,无标题栏(在setContentView之前调用)
	 */
	public static void fullScreen(Activity activity) {
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * 字符串不为空
	 */
	public static boolean notNull(String str) {
		// Whitespace-only text counts as empty: "  " gives false, " a " gives true, and null gives
		// false.
		return str != null && str.trim().length() > 0;
	}

	/**
	 * 字符串为空
	 */
	public static boolean isNull(String str) {
		return !notNull(str);
	}

	/**
	 * 是否全为数字
	 */
	public static boolean isNum(String str) {
		// matches needs the whole string to be digits, so "", "12a" and null all give false.
		return str != null && str.matches("\\d+");
	}

	/**
	 * 手机号码格式
	 */
	public static boolean isMobileNO(String mobiles) {
		return UserCenter.isMobileNO(mobiles);
	}
}
