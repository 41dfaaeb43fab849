/*
 * Measures and clears the app's internal cache directory, plus its external one when external
 * storage is mounted. getFolderSize sums sizes recursively and getFormatSize turns the total into
 * text. Clearing walks the same directories with deleteDir.
 */
package com.sybenia.common.tools;

import java.io.File;
import java.math.BigDecimal;

import android.content.Context;
import android.os.Environment;

/**
 * 缓存大小与清理
 */
public class DataCleanManager {

	public static String getTotalCacheSize(Context context) throws Exception {
		long cacheSize = getFolderSize(context.getCacheDir());
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// getExternalCacheDir can still return null, and getFolderSize counts null as 0 bytes.
			cacheSize += getFolderSize(context.getExternalCacheDir());
		}
		return getFormatSize(cacheSize);
	}

	public static void clearAllCache(Context context) {
		deleteDir(context.getCacheDir());
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			deleteDir(context.getExternalCacheDir());
		}
	}

	/**
	 * Deletes files recursively but keeps every directory, dir included. A directory returns true
	 * once its children are handled, so the folders stay in place and only their files are
	 * removed.
	 */
	private static boolean deleteDir(File dir) {
		if (dir == null) {
			return false;
		}
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; children != null && i < children.length; i++) {
				deleteDir(new File(dir, children[i]));
			}
			return true;
		}
		return dir.delete();
	}

	private static long getFolderSize(File file) {
		// A null or missing path counts as 0 bytes.
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] fileList = file.listFiles();
		// listFiles returns null on an I/O error, which is counted like an empty folder.
		for (int i = 0; fileList != null && i < fileList.length; i++) {
			size += getFolderSize(fileList[i]);
		}
		return size;
	}

	/**
	 * Uses KB below 1 MB with one decimal, then MB or GB with two decimals, rounded half up. For
	 * example 1536 bytes gives "1.5KB", 5242880 gives "5.00MB" and 0 gives "0.0KB".
	 */
	private static String getFormatSize(double size) {
		double kiloByte = size / 1024;
		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			return new BigDecimal(kiloByte).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
		}
		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			return new BigDecimal(megaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
		}
		return new BigDecimal(gigaByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
	}
}
