/*
 * Part of the stand-in fund server (see FundServer): Articles (getArticleList, getArticle, getNextArticle and the article pictures).
 */
package fundserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ArticleApi {
	/** The seed's article HTML writes the stand-in's own address as this placeholder. */
	static final String SERVER = "{server}";

	static void register(final FundServer server) throws JSONException {
		server.on("getArticleList", request -> CoreApi.page(server, request));
		server.on("getArticle", request -> article(server, request.param("articleRelId"), 0));
		server.on("getNextArticle", request -> article(server, request.param("articleRelId"), 1));
		// Every picture the articles name is served as a plain placeholder image.
		JSONObject articles = server.data.getJSONObject("articles");
		Pattern address = Pattern.compile(Pattern.quote(SERVER) + "([^\"']+\\.png)");
		for (Iterator<String> ids = articles.keys(); ids.hasNext();) {
			Matcher picture = address.matcher(articles.getJSONObject(ids.next()).getString("content"));
			while (picture.find()) {
				server.on(picture.group(1), request -> png(160, 120, 0x2A78E4));
			}
		}
	}

	/** The article step places after articleRelId in its channel (0: the article itself, 1: the next one). */
	static JSONObject article(FundServer server, String articleRelId, int step) throws JSONException {
		JSONObject channels = server.data.getJSONObject("channels");
		for (Iterator<String> keys = channels.keys(); keys.hasNext();) {
			JSONArray channel = channels.getJSONArray(keys.next());
			for (int i = 0; i < channel.length(); i++) {
				if (channel.getString(i).equals(articleRelId)) {
					if (i + step >= channel.length()) {
						return FundServer.status("0", "没有下一条信息");
					}
					String id = channel.getString(i + step);
					JSONObject article = server.data.getJSONObject("articles").getJSONObject(id);
					return new JSONObject().put("status", "1").put("article", new JSONObject().put("id", id)
							.put("title", article.getString("title")).put("articleDate", article.getString("articleDate"))
							.put("content", article.getString("content").replace(SERVER, server.url())));
				}
			}
		}
		return FundServer.status("0", "信息不存在");
	}

	/** A w x h PNG of one colour. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DeflaterOutputStream deflate = new DeflaterOutputStream(data, new Deflater());
		deflate.write(raw.toByteArray());
		deflate.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", data.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes("US-ASCII"));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
