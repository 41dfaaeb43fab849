/*
 * Part of the stand-in fund server (see FundServer): sessions, the version check with its apk
 * download, and the main channel's latest articles.
 */
package fundserver;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CoreApi {
	static void register(final FundServer server) throws JSONException {
		server.on("WebApplyClient/getSessionId", request ->
				new JSONObject().put("status", "1").put("sessionId", server.newSession().id));
		// The current version published for each client code; its apk is served under files/.
		server.on("WebApplyClient/getVersion", request -> {
			JSONObject version = server.data.getJSONObject("versions").optJSONObject(request.param("code"));
			if (version == null) {
				return FundServer.status("0", "没有该客户端的版本");
			}
			server.on("files/" + version.getString("name"), file ->
					("apk " + version.getString("version") + "\n").repeat(256).getBytes(StandardCharsets.UTF_8));
			return new JSONObject().put("status", "1").put("version", version.getString("version"))
					.put("name", version.getString("name")).put("url", server.url() + "files/" + version.getString("name"));
		});
		server.on("getNewMessageArt", request -> page(server, request));
	}

	/** One page (chnlId, pageSize, nowPage from 1) of a channel, newest first; "0" when it is empty. */
	static JSONObject page(FundServer server, FundServer.Request request) throws JSONException {
		JSONArray channel = server.data.getJSONObject("channels").optJSONArray(request.param("chnlId"));
		int size = Integer.parseInt(request.param("pageSize"));
		int from = (Integer.parseInt(request.param("nowPage")) - 1) * size;
		JSONArray list = new JSONArray();
		for (int i = from; channel != null && i >= 0 && i < channel.length() && i < from + size; i++) {
			JSONObject article = server.data.getJSONObject("articles").getJSONObject(channel.getString(i));
			list.put(new JSONObject().put("id", channel.getString(i)).put("title", article.getString("title"))
					.put("resume", article.optString("resume")));
		}
		if (list.length() == 0) {
			return FundServer.status("0", "已经没有数据");
		}
		return new JSONObject().put("status", "1").put("list", list);
	}
}
