// Stand-in for a web service with a CRUD interface (any REST endpoint; none can be reached from here, served by no
// registry), on the JDK's HttpServer at 127.0.0.1: keeps items in memory under /items/<id>, starting with item 1 =
// {"name": "pencil", "colour": "red"}.
//   GET /items (ids) and GET /items/<id> (the stored body, with its content type); POST /items (stores the body as a
//   new item, 201); PUT /items/<id> (replaces); PATCH /items/<id> (merges the members of JSON objects, else
//   replaces); DELETE /items/<id> (removes). Writes answer with JSON telling the method, id, content type, body and
//   request headers. An unknown item gives 404. Every answer carries the request's Authorization header back as
//   X-Received-Authorization.
//   usage: java stubs/crud-server/CrudServer.java [PORT]   (0 or none: a free port; prints "listening on 127.0.0.1:PORT")
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CrudServer {

	/** An item: its body and the content type it was sent with (null when none). */
	record Item(byte[] body, String contentType) {
	}

	private static final Set<String> SKIPPED_HEADERS = Set.of("host", "connection", "user-agent", "accept-encoding",
			"content-length");

	private static final Map<Integer, Item> ITEMS = new ConcurrentSkipListMap<>();
	private static final AtomicInteger NEXT_ID = new AtomicInteger(2);

	public static void main(String[] args) throws IOException {
		ITEMS.put(1, new Item("{\"name\": \"pencil\", \"colour\": \"red\"}".getBytes(StandardCharsets.UTF_8),
				"application/json"));
		HttpServer server = HttpServer.create(
				new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
		server.createContext("/", CrudServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String method = exchange.getRequestMethod();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			Integer id = itemId(exchange.getRequestURI().getPath());
			if (method.equals("GET") && Integer.valueOf(0).equals(id)) {
				answer(exchange, 200, ITEMS.keySet().toString().getBytes(StandardCharsets.UTF_8), "application/json");
			} else if (method.equals("GET") && ITEMS.containsKey(id)) {
				Item item = ITEMS.get(id);
				answer(exchange, 200, item.body(),
						item.contentType() == null ? "application/octet-stream" : item.contentType());
			} else if (method.equals("POST")) {
				if (!Integer.valueOf(0).equals(id)) {
					error(exchange, "POST goes to /items");
					return;
				}
				int newId = NEXT_ID.getAndIncrement();
				ITEMS.put(newId, new Item(body, contentType));
				report(exchange, 201, newId, body);
			} else if (!ITEMS.containsKey(id)) {
				error(exchange, "no item " + exchange.getRequestURI());
			} else if (method.equals("PUT") || method.equals("PATCH")) {
				byte[] stored = method.equals("PATCH") ? merge(ITEMS.get(id).body(), body) : body;
				ITEMS.put(id, new Item(stored, contentType));
				report(exchange, 200, id, body);
			} else if (method.equals("DELETE")) {
				ITEMS.remove(id);
				report(exchange, 200, id, body);
			} else {
				error(exchange, "no item " + exchange.getRequestURI());
			}
		}
	}

	/** 0 for /items, the number for /items/<number>, else null. */
	private static Integer itemId(String path) {
		String[] parts = path.replaceAll("^/+|/+$", "").split("/");
		if (!parts[0].equals("items") || parts.length > 2) {
			return null;
		}
		if (parts.length == 1) {
			return 0;
		}
		return parts[1].matches("[0-9]+") ? Integer.valueOf(parts[1]) : null;
	}

	private static void error(HttpExchange exchange, String message) throws IOException {
		answer(exchange, 404, ("{\"error\": " + quote(message) + "}").getBytes(StandardCharsets.UTF_8),
				"application/json");
	}

	/** The account of a write: method, id, content type, body and the request's headers. */
	private static void report(HttpExchange exchange, int code, int id, byte[] body) throws IOException {
		Map<String, String> headers = new TreeMap<>();
		exchange.getRequestHeaders().forEach((key, values) -> {
			if (!SKIPPED_HEADERS.contains(key.toLowerCase())) {
				headers.put(key.toLowerCase(), String.join(", ", values));
			}
		});
		List<String> headerMembers = new ArrayList<>();
		headers.forEach((key, value) -> headerMembers.add(quote(key) + ": " + quote(value)));
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String json = "{\"method\": " + quote(exchange.getRequestMethod()) + ", \"id\": " + id + ", \"content_type\": "
				+ (contentType == null ? "null" : quote(contentType)) + ", \"body\": "
				+ quote(new String(body, StandardCharsets.UTF_8)) + ", \"headers\": {" + String.join(", ", headerMembers)
				+ "}}";
		answer(exchange, code, json.getBytes(StandardCharsets.UTF_8), "application/json");
	}

	private static void answer(HttpExchange exchange, int code, byte[] data, String contentType) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && !authorization.isEmpty()) {
			exchange.getResponseHeaders().set("X-Received-Authorization", authorization);
		}
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		exchange.getResponseBody().write(data);
	}

	/** A JSON string: quotes, backslashes and control characters escaped, other non-ASCII as \\u escapes. */
	private static String quote(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				quoted.append('\\').append(c);
			} else if (c == '\n') {
				quoted.append("\\n");
			} else if (c < 0x20 || c > 0x7e) {
				quoted.append(String.format("\\u%04x", (int) c));
			} else {
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}

	/** The members of the new JSON object over those of the old one; when either is no object, the new body. */
	private static byte[] merge(byte[] old, byte[] patch) {
		Map<String, String> oldMembers = members(new String(old, StandardCharsets.UTF_8));
		Map<String, String> newMembers = members(new String(patch, StandardCharsets.UTF_8));
		if (oldMembers == null || newMembers == null) {
			return patch;
		}
		oldMembers.putAll(newMembers);
		List<String> members = new ArrayList<>();
		oldMembers.forEach((key, value) -> members.add(key + ": " + value));
		return ("{" + String.join(", ", members) + "}").getBytes(StandardCharsets.UTF_8);
	}

	/** The members of a JSON object as quoted key -> value text, in order; null when the text is no object. */
	private static Map<String, String> members(String text) {
		text = text.strip();
		if (!text.startsWith("{") || !text.endsWith("}")) {
			return null;
		}
		Map<String, String> members = new LinkedHashMap<>();
		int depth = 0;
		int start = 1;
		boolean inString = false;
		for (int i = 1; i < text.length(); i++) {
			char c = text.charAt(i);
			if (inString) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{' || c == '[') {
				depth++;
			} else if (c == '}' || c == ']') {
				depth--;
			}
			if (!inString && (depth < 0 || depth == 0 && c == ',')) {
				String member = text.substring(start, i).strip();
				int colon = member.startsWith("\"") ? member.indexOf("\":", 1) : -1;
				if (colon < 0) {
					return member.isEmpty() && depth < 0 ? members : null;
				}
				members.put(member.substring(0, colon + 1), member.substring(colon + 2).strip());
				start = i + 1;
			}
		}
		return members;
	}
}
