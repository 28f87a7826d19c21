/*
 * Stands in for MediaFire's REST API, which can't be reached here; it is not the real service.
 * A small server on 127.0.0.1 that keeps accounts, their folders and their files in memory and
 * answers the calls MediaFireFileSystem makes, each account its own tree.
 */
package mediafire;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MediaFireServer {
	/** Thrown by a call to answer with result "Error". */
	static class ApiError extends Exception {
		ApiError(String message) {
			super(message);
		}
	}

	static class Account {
		String password;
		long storageLimit;
		Node root = new Node();
	}

	/** A folder (data null) or a file. */
	static class Node {
		String key;
		String name;
		String created;
		Node parent;
		Account owner;
		byte[] data;
		LinkedHashMap<String, Node> children = new LinkedHashMap<String, Node>();
	}

	private final String appId;
	private final String appKey;
	private final int chunkSize;
	private final HttpServer server;
	private final HashMap<String, Account> accounts = new HashMap<String, Account>();
	private final HashMap<String, Account> sessions = new HashMap<String, Account>();
	private final HashMap<String, Node> nodes = new HashMap<String, Node>();
	private int lastKey = 0;

	public MediaFireServer(String appId, String appKey) throws IOException {
		this(appId, appKey, 100);
	}

	public MediaFireServer(String appId, String appKey, int chunkSize) throws IOException {
		this.appId = appId;
		this.appKey = appKey;
		this.chunkSize = chunkSize;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/api/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				handleApi(exchange);
			}
		});
		server.createContext("/download/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				handleDownload(exchange);
			}
		});
		server.start();
	}

	/** The address to give MediaFireFileSystem as the system property mediafire.api. */
	public String getApiUrl() {
		return getBaseUrl() + "/api";
	}

	public synchronized void addAccount(String email, String password, long storageLimit) {
		Account account = new Account();
		account.password = password;
		account.storageLimit = storageLimit;
		account.root.owner = account;
		accounts.put(email, account);
	}

	public void stop() {
		server.stop(0);
	}

	private String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handleApi(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring("/api".length());
		Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, Object> response;
		try {
			synchronized (this) {
				if (call.equals("/upload/simple.php")) {
					response = upload(params, exchange.getRequestHeaders().getFirst("x-filesize"), body);
				} else {
					params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
					response = call(call, params);
				}
			}
			response.put("result", "Success");
		} catch (ApiError | NumberFormatException e) {
			response = new HashMap<String, Object>();
			response.put("result", "Error");
			response.put("message", e.getMessage());
		}
		send(exchange, 200, JSONValue.toJSONString(map("response", response)).getBytes(StandardCharsets.UTF_8));
	}

	private Map<String, Object> call(String call, Map<String, String> p) throws ApiError {
		if (call.equals("/user/get_session_token.php")) {
			Account account = accounts.get(p.get("email"));
			String raw = p.get("email") + p.get("password") + appId + appKey;
			if (account == null || !account.password.equals(p.get("password"))
					|| !appId.equals(p.get("application_id")) || !sha(raw.getBytes(StandardCharsets.UTF_8), "SHA-1").equals(p.get("signature"))) {
				throw new ApiError("The credentials you entered are invalid");
			}
			return map("session_token", newSession(account));
		}
		Account account = session(p);
		if (call.equals("/user/renew_session_token.php")) {
			sessions.remove(p.get("session_token"));
			return map("session_token", newSession(account));
		} else if (call.equals("/user/get_info.php")) {
			return map("user_info", map("storage_limit", "" + account.storageLimit,
					"used_storage_size", "" + used(account.root)));
		} else if (call.equals("/folder/get_content.php")) {
			return map("folder_content", getContent(folder(account, p.get("folder_key")), p));
		} else if (call.equals("/folder/create.php")) {
			return map("folder_key", add(folder(account, p.get("parent_key")), name(p.get("foldername")), null).key);
		} else if (call.equals("/folder/delete.php")) {
			remove(subfolder(account, p.get("folder_key")));
		} else if (call.equals("/file/delete.php")) {
			remove(file(account, p.get("quick_key")));
		} else if (call.equals("/folder/update.php")) {
			subfolder(account, p.get("folder_key")).name = name(p.get("foldername"));
		} else if (call.equals("/file/update.php")) {
			file(account, p.get("quick_key")).name = name(p.get("filename"));
		} else if (call.equals("/folder/copy.php")) {
			Node copy = copy(subfolder(account, p.get("folder_key_src")), target(account, p, "folder_key_dst"));
			return map("new_folderkeys", Arrays.asList(copy.key));
		} else if (call.equals("/file/copy.php")) {
			Node copy = copy(file(account, p.get("quick_key")), folder(account, p.get("folder_key")));
			return map("new_quickkeys", Arrays.asList(copy.key));
		} else if (call.equals("/folder/move.php")) {
			move(subfolder(account, p.get("folder_key_src")), target(account, p, "folder_key_dst"));
		} else if (call.equals("/file/move.php")) {
			move(file(account, p.get("quick_key")), folder(account, p.get("folder_key")));
		} else if (call.equals("/file/get_links.php")) {
			Node file = file(account, p.get("quick_key"));
			return map("links", Arrays.asList(map("quickkey", file.key,
					"direct_download", getBaseUrl() + "/download/" + file.key)));
		} else {
			throw new ApiError("Unknown API call");
		}
		return new HashMap<String, Object>();
	}

	private Map<String, Object> getContent(Node folder, Map<String, String> p) throws ApiError {
		boolean folders = "folders".equals(p.get("content_type"));
		if (!folders && !"files".equals(p.get("content_type"))) {
			throw new ApiError("content_type must be folders or files");
		}
		int chunk = p.get("chunk") == null ? 1 : Integer.parseInt(p.get("chunk"));
		List<Object> items = new ArrayList<Object>();
		for (Node n : folder.children.values()) {
			if ((n.data == null) == folders) {
				if (folders) {
					items.add(map("folderkey", n.key, "name", n.name, "created", n.created));
				} else {
					items.add(map("quickkey", n.key, "filename", n.name, "created", n.created,
							"size", "" + n.data.length, "hash", sha(n.data, "SHA-256")));
				}
			}
		}
		int from = Math.min(items.size(), (chunk - 1) * chunkSize);
		int to = Math.min(items.size(), from + chunkSize);
		return map("chunk_size", "" + chunkSize, "content_type", p.get("content_type"),
				"chunk_number", "" + chunk, folders ? "folders" : "files", new ArrayList<Object>(items.subList(from, to)));
	}

	private Map<String, Object> upload(Map<String, String> p, String fileSize, byte[] body) throws ApiError {
		Account account = session(p);
		if (fileSize == null || Long.parseLong(fileSize) != body.length) {
			throw new ApiError("x-filesize does not match the data sent");
		}
		Node folder = folder(account, p.get("uploadkey"));
		String name = name(p.get("filename"));
		Node old = null;
		if ("replace".equals(p.get("action_on_duplicate"))) {
			for (Node n : folder.children.values()) {
				if (n.data != null && n.name.equals(name)) {
					old = n;
				}
			}
		}
		long freed = (old == null) ? 0 : old.data.length;
		if (used(account.root) - freed + body.length > account.storageLimit) {
			throw new ApiError("Not enough storage space");
		}
		Node file = (old == null) ? add(folder, name, body) : old;
		file.data = body;
		return map("doupload", map("result", "0", "key", file.key));
	}

	private void handleDownload(HttpExchange exchange) throws IOException {
		Node file;
		synchronized (this) {
			file = nodes.get(exchange.getRequestURI().getPath().substring("/download/".length()));
		}
		if (file == null || file.data == null) {
			send(exchange, 404, new byte[0]);
			return;
		}
		byte[] data = file.data;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from >= data.length) {
				send(exchange, 416, new byte[0]);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			send(exchange, 206, Arrays.copyOfRange(data, from, data.length));
		} else {
			send(exchange, 200, data);
		}
	}

	/**
	 * Tokens never expire in this stub, unlike MediaFire's session tokens, which stop working
	 * after a limited time. Any expiry in the tests is therefore decided by the client alone.
	 */
	private String newSession(Account account) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, account);
		return token;
	}

	/** The account whose session token the call carries. */
	private Account session(Map<String, String> p) throws ApiError {
		Account account = sessions.get(p.get("session_token"));
		if (account == null) {
			throw new ApiError("Session token is missing or invalid");
		}
		return account;
	}

	/** The folder with this key, the root for none. */
	private Node folder(Account account, String key) throws ApiError {
		return key == null ? account.root : subfolder(account, key);
	}

	/** The destination folder of a folder copy or move, the root for none. */
	private Node target(Account account, Map<String, String> p, String name) throws ApiError {
		Node dst = folder(account, p.get(name));
		for (Node n = dst; n != null; n = n.parent) {
			if (n.key != null && n.key.equals(p.get("folder_key_src"))) {
				throw new ApiError("A folder can't go into itself");
			}
		}
		return dst;
	}

	private Node subfolder(Account account, String key) throws ApiError {
		Node n = nodes.get(key);
		if (n == null || n.owner != account || n.data != null) {
			throw new ApiError("Unknown or invalid folder key");
		}
		return n;
	}

	private Node file(Account account, String key) throws ApiError {
		Node n = nodes.get(key);
		if (n == null || n.owner != account || n.data == null) {
			throw new ApiError("Unknown or invalid quick key");
		}
		return n;
	}

	private static String name(String name) throws ApiError {
		if (name == null || name.length() == 0 || name.contains("/")) {
			throw new ApiError("Invalid name");
		}
		return name;
	}

	private Node add(Node folder, String name, byte[] data) {
		Node n = new Node();
		// Keys here are "fo" or "qk" followed by a running number, unlike MediaFire's folder keys
		// and quick keys, which are random-looking alphanumeric strings.
		n.key = (data == null ? "fo" : "qk") + (++lastKey);
		n.name = name;
		n.data = data;
		n.owner = folder.owner;
		n.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		n.parent = folder;
		folder.children.put(n.key, n);
		nodes.put(n.key, n);
		return n;
	}

	private Node copy(Node src, Node folder) {
		Node n = add(folder, src.name, src.data);
		for (Node child : new ArrayList<Node>(src.children.values())) {
			copy(child, n);
		}
		return n;
	}

	private void move(Node n, Node folder) {
		n.parent.children.remove(n.key);
		n.parent = folder;
		folder.children.put(n.key, n);
	}

	private void remove(Node n) {
		n.parent.children.remove(n.key);
		forget(n);
	}

	private void forget(Node n) {
		nodes.remove(n.key);
		for (Node child : n.children.values()) {
			forget(child);
		}
	}

	private static long used(Node folder) {
		long size = 0;
		for (Node n : folder.children.values()) {
			size += (n.data != null) ? n.data.length : used(n);
		}
		return size;
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put((String) pairs[i], pairs[i + 1]);
		}
		return m;
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> m = new HashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				m.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	private static String sha(byte[] data, String algorithm) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
