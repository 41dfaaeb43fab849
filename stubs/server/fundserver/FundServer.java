/*
 * Stand-in for the fund's server (WebApplyClient and the article CMS), written from the app's own
 * requests and replies, for the tests and the start. JDK HttpServer on 127.0.0.1; one handler for
 * /<name>.do and /WebApplyClient/<name>.do with the optional ";jsessionid=<id>" path parameter;
 * parameters from the query and from the urlencoded or multipart body. Records live in memory,
 * loaded from seed.json beside this file. Each area's endpoints are registered by its own *Api class.
 */
package fundserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sybenia.common.base.CommonData;
import com.sybenia.common.encode.DES;
import com.sybenia.common.utils.HttpUtil;

public class FundServer {
	/** The key the app encrypts with (CommonData.getDESKey()). */
	public static final String KEY = new CommonData().getDESKey();

	/** An endpoint: returns a JSONObject (sent as JSON) or a File (sent as its bytes). */
	public interface Endpoint {
		Object handle(Request request) throws Exception;
	}

	/** A file part of a multipart request. */
	public static class Upload {
		public String fileName;
		public byte[] data;
	}

	/** One member's session. */
	public static class Session {
		public final String id;
		/** The logged-in member, or null. */
		public JSONObject member;
		public final Map<String, Object> values = new HashMap<String, Object>();

		Session(String id) {
			this.id = id;
		}
	}

	public class Request {
		public final String name;
		public final Session session;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();

		Request(String name, Session session) {
			this.name = name;
			this.session = session;
		}

		public String param(String key) {
			String value = params.get(key);
			return value == null ? "" : value;
		}

		/** A DES parameter as plain text ("" when absent). */
		public String plain(String key) throws Exception {
			String value = param(key);
			return value.isEmpty() ? "" : DES.decryptDES(value, KEY);
		}
	}

	private final HttpServer http;
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	/** The records, loaded from seed.json; endpoints read and change them. */
	public final JSONObject data;
	/** The SMS gateway stand-in: the last code "sent" to each phone (also printed on the console). */
	public final Map<String, String> sms = new ConcurrentHashMap<String, String>();
	private int nextId = 1000;

	public FundServer(int port) throws Exception {
		data = new JSONObject(new String(HttpUtil.readAll(FundServer.class.getResourceAsStream("seed.json")), StandardCharsets.UTF_8));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		CoreApi.register(this);
		UserApi.register(this);
		ArticleApi.register(this);
		AccountApi.register(this);
		ApplyApi.register(this);
		TransferApi.register(this);
		NoHouseApi.register(this);
		PassbookApi.register(this);
		OutsideApi.register(this);
		http.start();
	}

	/** The address the app's FinalValues.SERVICE_TESTURL points at. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/** Registers an endpoint under its path, e.g. "WebApplyClient/getVersion" or "getArticle". */
	public void on(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	/** Registers an endpoint that needs a logged-in member: other sessions get notLoggedIn's reply. */
	public void onMember(String path, Endpoint endpoint) {
		on(path, request -> request.session.member == null ? notLoggedIn(request) : endpoint.handle(request));
	}

	public Session newSession() {
		Session session = new Session(UUID.randomUUID().toString().replace("-", ""));
		sessions.put(session.id, session);
		return session;
	}

	public synchronized String nextId() {
		return String.valueOf(nextId++);
	}

	/** The member in the seed whose field equals value, or null. */
	public JSONObject member(String field, String value) throws JSONException {
		JSONArray members = data.getJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).optString(field).equals(value)) {
				return members.getJSONObject(i);
			}
		}
		return null;
	}

	public static String des(String plain) throws Exception {
		return DES.encryptDES(plain, KEY);
	}

	public static JSONObject status(String status, String msg) throws JSONException {
		return new JSONObject().put("status", status).put("msg", msg);
	}

	/** The reply for a session that is not logged in, or null when it is. */
	public static JSONObject notLoggedIn(Request request) throws JSONException {
		return request.session.member == null ? status("-1", "登录已失效,请重新登录") : null;
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath().substring(1);
			String sessionId = "";
			int semi = path.indexOf(";jsessionid=");
			if (semi >= 0) {
				sessionId = path.substring(semi + ";jsessionid=".length());
				path = path.substring(0, semi);
			}
			Endpoint endpoint = path.endsWith(".do") ? endpoints.get(path.substring(0, path.length() - 3)) : null;
			Object result;
			if (endpoint == null) {
				result = endpoints.containsKey(path) ? endpoints.get(path).handle(new Request(path, sessionFor(""))) : null;
			} else {
				Request request = new Request(path, sessionFor(sessionId));
				parse(exchange, request);
				result = endpoint.handle(request);
			}
			if (result == null) {
				send(exchange, 404, "text/plain", new byte[0]);
			} else if (result instanceof byte[]) {
				send(exchange, 200, "application/octet-stream", (byte[]) result);
			} else {
				send(exchange, 200, "application/json;charset=UTF-8", result.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private Session sessionFor(String id) {
		Session session = sessions.get(id);
		return session != null ? session : new Session(id);
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static void parse(HttpExchange exchange, Request request) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			decodeForm(query, request.params);
		}
		byte[] body = HttpUtil.readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
		} else if (body.length > 0) {
			decodeForm(new String(body, StandardCharsets.UTF_8), request.params);
		}
	}

	private static void decodeForm(String form, Map<String, String> params) throws IOException {
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request request) throws IOException {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName == null) {
				request.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			} else {
				Upload upload = new Upload();
				upload.fileName = new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				upload.data = content.getBytes(StandardCharsets.ISO_8859_1);
				request.files.put(name, upload);
			}
		}
	}

	private static String attribute(String headers, String name) {
		int at = headers.indexOf(" " + name + "=\"");
		if (at < 0) {
			at = headers.indexOf(";" + name + "=\"");
		}
		if (at < 0) {
			return null;
		}
		int start = at + name.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}
}
