/*
 * Downloads an image URL into the app cache once and returns the local path, reusing that file on
 * later calls.
 */
package com.sybenia.common.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;

import com.sybenia.common.utils.MD5;

/**
 * 下载网络图片到缓存目录(只下载一次), 返回本地路径; 下载失败返回 null
 */
public class GetAndSaveImage {

	public static String getImagePath(Context context, String url) {
		// The file name is the MD5 hex of the URL, so each URL maps to one fixed cache file.
		File file = new File(context.getCacheDir(), MD5.getMD5(url));
		// An existing but empty file is treated as missing and downloaded again.
		if (file.exists() && file.length() > 0) {
			return file.getAbsolutePath();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			conn.disconnect();
			return file.getAbsolutePath();
		} catch (Exception e) {
			// Removes any partly written file so that a later call retries instead of reusing it.
			file.delete();
			return null;
		}
	}
}
