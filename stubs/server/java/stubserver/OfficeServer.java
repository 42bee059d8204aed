/*
 * Stand-in for the office server that the app talks to (the real one can't be had here).
 * JDK HttpServer on loopback; one router on the app/func/action/task query parameters of /m.php.
 * State lives in memory, seeded from seed.json beside this folder; every reply is computed from it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OfficeServer {
	public static final String SESSION_COOKIE = "OASESSID";

	/** One call's parameters (query and form or multipart body) and its logged-in user. */
	public static class Request {
		public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		public final Map<String, String> fileNames = new HashMap<String, String>();
		public JSONObject user;		// null without a session
		public HttpExchange exchange;

		public String get(String name) {
			List<String> v = params.get(name);
			return v == null || v.isEmpty() ? "" : v.get(0);
		}

		public List<String> all(String name) {
			List<String> v = params.get(name);
			return v == null ? new ArrayList<String>() : v;
		}

		public int getInt(String name, int def) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public int uid() {
			return user.optInt("uid");
		}
	}

	/** An endpoint: returns a JSONObject, a JSONArray or an HTML String. */
	public interface Api {
		Object handle(Request r) throws Exception;
	}

	private static class Route {
		final boolean needsLogin;
		final Api api;

		Route(boolean needsLogin, Api api) {
			this.needsLogin = needsLogin;
			this.api = api;
		}
	}

	public final JSONObject state;
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<String, Integer> sessions = new ConcurrentHashMap<String, Integer>();
	private final Map<String, byte[]> staticFiles = new ConcurrentHashMap<String, byte[]>();
	private HttpServer http;
	private int nextId = 1000;

	public OfficeServer(JSONObject seed) {
		this.state = seed;
		LoginApi.register(this);
		ModulesApi.register(this);
		AddressApi.register(this);
		NewsApi.register(this);
		WorkflowApi.register(this);
		CustomerApi.register(this);
		UploadApi.register(this);
		MailApi.register(this);
		SelectorApi.register(this);
		SignApi.register(this);
	}

	/** Reads the seed file, stubs/server/seed.json unless the property stubserver.seed names another. */
	public static JSONObject readSeed() throws Exception {
		File f = new File(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
		return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	/** Starts a server seeded from the seed file on a loopback port (0 picks a free one). */
	public static OfficeServer start(int port) throws Exception {
		OfficeServer s = new OfficeServer(readSeed());
		s.listen(port);
		return s;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		OfficeServer s = start(port);
		System.out.println("Office stand-in server on http://127.0.0.1:" + s.port() + "/  (Ctrl+C stops it)");
	}

	public void listen(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Registers an endpoint under "app/func/action/task". */
	public void route(String key, boolean needsLogin, Api api) {
		routes.put(key, new Route(needsLogin, api));
	}

	/** Serves bytes at a path of the host (uploaded files, the app download); no session needed. */
	public void putFile(String path, byte[] data) {
		staticFiles.put(path, data);
	}

	public synchronized int newId() {
		return nextId++;
	}

	public JSONArray array(String key) {
		JSONArray a = state.optJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			try {
				state.put(key, a);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return a;
	}

	/** The element of a state array whose field has the given value, or null. */
	public JSONObject find(String key, String field, Object value) {
		JSONArray a = array(key);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null && String.valueOf(value).equals(o.optString(field))) {
				return o;
			}
		}
		return null;
	}

	public JSONObject user(int uid) {
		return find("users", "uid", uid);
	}

	public String openSession(int uid) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, uid);
		return sid;
	}

	public void closeSession(Request r) {
		String sid = sessionId(r.exchange);
		if (sid != null) {
			sessions.remove(sid);
		}
	}

	private static String sessionId(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers == null) return null;
		for (String h : headers) {
			for (String part : h.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && !kv[1].isEmpty()) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (!path.endsWith("/m.php")) {
				byte[] data = staticFiles.get(path);
				if (data == null) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "application/octet-stream", data);
				}
				return;
			}
			Request r = new Request();
			r.exchange = ex;
			parseQuery(ex.getRequestURI().getRawQuery(), r);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				Multipart.parse(body, type, r);
			} else if (body.length > 0) {
				parseQuery(new String(body, StandardCharsets.UTF_8), r);
			}
			String key = r.get("app") + "/" + r.get("func") + "/" + r.get("action") + "/" + r.get("task");
			Route route = routes.get(key);
			if (route == null) {
				send(ex, 404, "text/plain", ("no endpoint " + key).getBytes(StandardCharsets.UTF_8));
				return;
			}
			String sid = sessionId(ex);
			Integer uid = sid == null ? null : sessions.get(sid);
			r.user = uid == null ? null : user(uid);
			Object reply;
			if (route.needsLogin && r.user == null) {
				reply = new JSONObject().put("isLogin", false);
			} else {
				synchronized (this) {
					reply = route.api.handle(r);
				}
			}
			if (reply instanceof String) {
				send(ex, 200, "text/html; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=utf-8", String.valueOf(reply).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void parseQuery(String q, Request r) throws IOException {
		if (q == null || q.isEmpty()) return;
		for (String pair : q.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			String k = URLDecoder.decode(kv[0], "UTF-8");
			String v = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
			List<String> list = r.params.get(k);
			if (list == null) {
				list = new ArrayList<String>();
				r.params.put(k, list);
			}
			list.add(v);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
