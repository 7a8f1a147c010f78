// 替身：新浪微博、腾讯微博、人人网的授权与分享服务（无法获得）。授权页为输入的名字发令牌并跳转到应用的回调地址，
// 分享接口核对自己发出的令牌并保存收到的内容。
package com.syremex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ShareServer {

	//授权地址与分享地址对应的平台，与SystemConfig的路径一致
	private static final Map<String, String> AUTHORIZE = Map.of("/oauth2/authorize", "sina_weibo",
			"/cgi-bin/oauth2/authorize", "tencent_weibo", "/oauth/authorize", "renren");
	private static final Map<String, String> UPDATE = Map.of("/2/statuses/update.json", "sina_weibo",
			"/api/t/add", "tencent_weibo", "/restserver.do", "renren");

	private final HttpServer server;
	//令牌 -> {平台, uid, 名字}
	private final Map<String, String[]> tokens = Collections.synchronizedMap(new HashMap<String, String[]>());
	//收到的分享："平台 名字: 内容"
	public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

	private ShareServer(HttpServer server) {
		this.server = server;
	}

	public static ShareServer start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		ShareServer share = new ShareServer(http);
		http.createContext("/", share::handle);
		http.start();
		return share;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, String> params = form(ex.getRequestURI().getRawQuery());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.contains("boundary=")) {
			params.putAll(multipart(body, type.substring(type.indexOf("boundary=") + 9)));
		} else {
			params.putAll(form(new String(body, StandardCharsets.UTF_8)));
		}
		if (AUTHORIZE.containsKey(path)) {
			authorize(ex, AUTHORIZE.get(path), params);
		} else if (UPDATE.containsKey(path)) {
			// Any request to /restserver.do that carries a known Renren token is stored as a post,
			// whatever its method parameter says. Renren's real REST endpoint chose its action by
			// method and checked a signature.
			String[] owner = tokens.get(params.get("access_token"));
			if (owner == null || !owner[0].equals(UPDATE.get(path))) {
				send(ex, 401, "{\"error\":\"invalid_access_token\"}");
				return;
			}
			String text = params.containsKey("upload") ? "[照片 " + params.get("upload").length() + "]"
					: params.containsKey("content") ? params.get("content") : params.get("status");
			posts.add(owner[0] + " " + owner[2] + ": " + text);
			send(ex, 200, "{\"id\":" + posts.size() + ",\"url\":\"" + url() + "/posts/" + posts.size() + "\"}");
		} else {
			send(ex, 404, "{\"error\":\"not_found\"}");
		}
	}

	//无名字时给出输入名字的页面；有名字时发令牌，跳转到redirect_uri#access_token=..&uid=..&name=..
	private void authorize(HttpExchange ex, String source, Map<String, String> params) throws IOException {
		// This stub ignores client_id and asks for no password: whatever name is typed in gets a
		// token. The real Sina Weibo, Tencent Weibo and Renren authorization pages check the app
		// key and make the user log in.
		String name = params.get("name");
		if (name == null || name.length() == 0) {
			String page = "<html><body><form method=\"get\">"
					+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + params.get("redirect_uri") + "\"/>"
					+ "名字：<input type=\"text\" name=\"name\"/><input type=\"submit\" value=\"授权\"/>"
					+ "</form></body></html>";
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			send(ex, 200, page);
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		String uid = String.valueOf(Math.abs((source + name).hashCode()));
		tokens.put(token, new String[] { source, uid, name });
		ex.getResponseHeaders().set("Location", params.get("redirect_uri") + "#access_token=" + token
				+ "&expires_in=604800&uid=" + uid + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
		send(ex, 302, "");
	}

	private static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null || text.length() == 0)
			return map;
		for (String pair : text.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	//multipart表单：每部分的name及其内容（文件按ISO-8859-1保留字节数）
	private static Map<String, String> multipart(byte[] body, String boundary) {
		Map<String, String> map = new HashMap<String, String>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head)
				continue;
			String value = part.substring(head + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			map.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
		}
		return map;
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
