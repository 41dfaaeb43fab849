/*
 * Sends POST bodies over HttpURLConnection and reads each whole response into memory. requestURI
 * form-encodes a map and passes it to post, which UploadUtil also uses for multipart bodies. The
 * three request methods catch their errors and return null instead of throwing. readAll is the
 * shared helper that buffers a stream and closes it.
 */
package com.sybenia.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 向服务器提交表单(POST, UTF-8)并取回应答
 */
public class HttpUtil {
	/**
	 * In milliseconds; used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * @param url 地址(可带 ;jsessionid=)
	 * @param params 表单参数
	 * @return 应答内容, 失败时为null
	 */
	public String requestURI(String url, Map<String, ?> params) {
		try {
			StringBuilder body = new StringBuilder();
			// Pairs are joined with '&' in map iteration order, and a null value is encoded as
			// empty: {"a":"x y","b":null} becomes "a=x+y&b=".
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				Object value = entry.getValue();
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
			}
			return post(url, "application/x-www-form-urlencoded; charset=UTF-8", body.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * POST 请求体, 返回应答内容, 失败时为null
	 */
	public static String post(String url, String contentType, byte[] body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			// Writing the body opens the connection; getResponseCode then waits for the reply.
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// Any status other than 200, other 2xx codes included, gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// The reply is decoded as UTF-8 whatever charset the server declares.
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the early null return.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 下载图片, 失败时为null
	 */
	public static Bitmap getHttpBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			byte[] data = readAll(conn.getInputStream());
			conn.disconnect();
			// decodeByteArray returns null for bytes that are not a decodable image.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 读取并关闭输入流
	 */
	public static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Stops when read returns -1 at the end of the stream.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		// Closes the caller's stream, so callers must not use it afterwards.
		in.close();
		return out.toByteArray();
	}
}
