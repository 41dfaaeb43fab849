/*
 * Builds a multipart/form-data body in memory and sends it with HttpUtil.post: one part for each
 * form parameter, then the file part, then the closing boundary. A single shared instance comes
 * from getInstance.
 */
package com.sybenia.common.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.UUID;

import android.content.Context;

import com.sybenia.common.utils.HttpUtil;

/**
 * 上传文件(multipart/form-data POST), 返回应答内容, 失败时为null
 */
public class UploadUtil {
	private static UploadUtil uploadUtil;

	public static synchronized UploadUtil getInstance() {
		if (uploadUtil == null) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	/**
	 * @param filePath 本地文件
	 * @param fileKey 文件的表单名
	 * @param url 地址(可带 ;jsessionid=)
	 * @param params 其它表单参数
	 */
	public String uploadFile(String filePath, String fileKey, String url, Map<String, String> params, Context context) {
		try {
			File file = new File(filePath);
			// A random UUID is the boundary, which makes a clash with the file bytes unlikely.
			String boundary = UUID.randomUUID().toString();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Each parameter becomes its own part: "--" plus the boundary, the
				// Content-Disposition line, a blank line, then the value written raw in UTF-8
				// without escaping.
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
						+ entry.getValue() + "\r\n").getBytes("UTF-8"));
			}
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileKey + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			// The whole file is read into memory; readAll also closes the file stream.
			body.write(HttpUtil.readAll(new FileInputStream(file)));
			// The final boundary ends with "--" to close the multipart body.
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			return HttpUtil.post(url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
		} catch (Exception e) {
			// Any failure, such as a missing file or a null params map, gives null, as does a
			// non-200 reply from post.
			e.printStackTrace();
			return null;
		}
	}
}
