// Stand-in for the Dropbox Core API v1 (retired, not reachable from here): an HTTPS server for the hosts
// api.dropbox.com, api-content.dropbox.com and www.dropbox.com, which the client library fixes on port 443.
// The JVM leads those names to 127.0.0.1 (-Djdk.net.hosts.file) and trusts this server's certificate
// (a trusted-certs.jks ahead of the library's own on the class path). It keeps files in memory and answers
// account/info, metadata (with listing), files (download, metadata in the x-dropbox-metadata header),
// files_put (add renames "a.txt" to "a (1).txt", overwrite replaces) and oauth2/token for the codes it
// issued. Header names are written in lower case, as the client reads them.
package com.solrevex.stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.net.ssl.SSLServerSocket;

public class DropboxStandIn implements AutoCloseable {

	private final ServerSocket server;
	private final Thread acceptor;
	private final String appKey;
	private final String appSecret;
	private final Map<String, String> tokens = new LinkedHashMap<>();
	private final Map<String, String> codes = new LinkedHashMap<>();
	private final TreeMap<String, byte[]> files = new TreeMap<>();
	private final Map<String, Long> modified = new LinkedHashMap<>();
	private int revision;

	/** Listens on 127.0.0.1:443 (which needs the right to bind it). */
	public DropboxStandIn(File keyStoreFile, String appKey, String appSecret) throws Exception {
		this.appKey = appKey;
		this.appSecret = appSecret;
		SSLServerSocket socket = (SSLServerSocket) StandInTls.serverContext(keyStoreFile).getServerSocketFactory()
				.createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
		server = socket;
		acceptor = new Thread(this::accept, "dropbox-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** An access token for a user of the given name. */
	public synchronized String addUser(String displayName) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, displayName);
		return token;
	}

	/** The code the authorize page shows a user who allowed access; it can be traded for a token once. */
	public synchronized String issueCode(String displayName) {
		String code = UUID.randomUUID().toString().substring(0, 8);
		codes.put(code, displayName);
		return code;
	}

	public synchronized void putFile(String path, byte[] content) {
		files.put(path, content);
		modified.put(path, System.currentTimeMillis());
		revision++;
	}

	public synchronized byte[] getFile(String path) {
		return files.get(path);
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				handle(socket.getInputStream(), socket.getOutputStream());
			} catch (IOException e) {
				// a client that left early; the next one is served
			}
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				bytes.write(c);
			}
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private void handle(InputStream in, OutputStream out) throws IOException {
		String[] request = line(in).split(" ");
		if (request.length < 2) {
			return;
		}
		Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String header = line(in); !header.isEmpty(); header = line(in)) {
			int colon = header.indexOf(':');
			headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
		}
		byte[] body;
		if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (int size = Integer.parseInt(line(in).trim(), 16); size > 0; size = Integer.parseInt(line(in).trim(), 16)) {
				all.write(in.readNBytes(size));
				line(in);
			}
			line(in);
			body = all.toByteArray();
		} else {
			body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
		}
		String target = request[1];
		String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
		String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
		Response response;
		synchronized (this) {
			response = answer(request[0], URLDecoder.decode(path, StandardCharsets.UTF_8), query, headers, body);
		}
		// Every status goes out with the reason phrase X, whereas an HTTP server normally sends
		// the phrase that belongs to the code, such as OK or Not Found.
		StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(" X\r\n");
		head.append("content-type: ").append(response.contentType).append("\r\n");
		if (response.metadata != null) {
			head.append("x-dropbox-metadata: ").append(response.metadata).append("\r\n");
		}
		head.append("content-length: ").append(response.body.length).append("\r\nconnection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		out.write(response.body);
		out.flush();
	}

	private static class Response {
		int status = 200;
		String contentType = "application/json";
		String metadata;
		byte[] body;

		Response(int status, String json) {
			this.status = status;
			this.body = json.getBytes(StandardCharsets.UTF_8);
		}
	}

	private Response answer(String method, String path, String query, Map<String, String> headers, byte[] body) {
		if (method.equals("POST") && path.equals("/1/oauth2/token")) {
			String basic = "Basic " + java.util.Base64.getEncoder()
					.encodeToString((appKey + ":" + appSecret).getBytes(StandardCharsets.UTF_8));
			String code = parameter(new String(body, StandardCharsets.UTF_8) + "&" + query, "code");
			String user = codes.remove(code);
			// A client passes this check with just a client_id in the query, without the app
			// secret, and grant_type and redirect_uri are never checked. The real OAuth 2 token
			// endpoint requires the client's secret as well. The code has already been removed
			// above, so it is used up even when this check fails.
			if (!basic.equals(headers.get("Authorization")) && parameter(query, "client_id") == null) {
				return new Response(400, "{\"error\": \"invalid_client\", \"error_description\": \"Invalid client credentials.\"}");
			}
			if (user == null) {
				return new Response(400, "{\"error\": \"invalid_grant\", \"error_description\": \"code doesn't exist or has expired\"}");
			}
			return new Response(200, "{\"access_token\": \"" + addUser(user) + "\", \"token_type\": \"bearer\", \"uid\": \"1\"}");
		}
		String authorization = headers.getOrDefault("Authorization", "");
		String user = tokens.get(authorization.replaceFirst("^Bearer ", ""));
		if (user == null) {
			return new Response(401, "{\"error\": \"The given OAuth 2 access token doesn't exist or has expired.\"}");
		}
		if (method.equals("GET") && path.equals("/1/account/info")) {
			long used = files.values().stream().mapToLong(f -> f.length).sum();
			// Quota, country and referral link are fixed, and uid is always 1 (as in the token
			// answer). The live service reports each account's own values. normal is the size of
			// all stored files, the same for every user.
			return new Response(200, "{\"referral_link\": \"https://db.tt/standin\", \"display_name\": \"" + user
					+ "\", \"uid\": 1, \"country\": \"DE\", \"quota_info\": {\"shared\": 0, \"quota\": 2147483648, \"normal\": "
					+ used + "}}");
		}
		if (method.equals("GET") && path.startsWith("/1/metadata/auto")) {
			String folder = path.substring("/1/metadata/auto".length());
			folder = folder.isEmpty() ? "/" : folder;
			if (files.containsKey(folder)) {
				return new Response(200, fileJson(folder));
			}
			String prefix = folder.endsWith("/") ? folder : folder + "/";
			TreeSet<String> children = new TreeSet<>();
			for (String file : files.keySet()) {
				if (file.startsWith(prefix)) {
					String rest = file.substring(prefix.length());
					children.add(prefix + (rest.contains("/") ? rest.substring(0, rest.indexOf('/')) + "/" : rest));
				}
			}
			if (children.isEmpty() && !folder.equals("/")) {
				return new Response(404, "{\"error\": \"Path '" + folder + "' not found\"}");
			}
			StringBuilder json = new StringBuilder("{\"hash\": \"h").append(revision).append("\", \"thumb_exists\": false, \"bytes\": 0,"
					+ " \"path\": \"").append(folder).append("\", \"is_dir\": true, \"icon\": \"folder\", \"root\": \"dropbox\", \"size\": \"0 bytes\", \"contents\": [");
			String separator = "";
			for (String child : children) {
				json.append(separator).append(child.endsWith("/") ? "{\"bytes\": 0, \"path\": \"" + child.substring(0, child.length() - 1)
						+ "\", \"is_dir\": true, \"icon\": \"folder\", \"root\": \"dropbox\", \"size\": \"0 bytes\", \"thumb_exists\": false}"
						: fileJson(child));
				separator = ", ";
			}
			return new Response(200, json.append("]}").toString());
		}
		if (method.equals("GET") && path.startsWith("/1/files/auto")) {
			String file = path.substring("/1/files/auto".length());
			if (!files.containsKey(file)) {
				return new Response(404, "{\"error\": \"File not found\"}");
			}
			Response response = new Response(200, "");
			response.body = files.get(file);
			response.contentType = "application/octet-stream";
			response.metadata = fileJson(file);
			return response;
		}
		if ((method.equals("PUT") || method.equals("POST")) && path.startsWith("/1/files_put/auto")) {
			String file = path.substring("/1/files_put/auto".length());
			if (!"true".equals(parameter(query, "overwrite"))) {
				int dot = file.lastIndexOf('.') > file.lastIndexOf('/') ? file.lastIndexOf('.') : file.length();
				for (int n = 1; files.containsKey(file); n++) {
					file = file.substring(0, dot).replaceFirst(" \\(\\d+\\)$", "") + " (" + n + ")" + file.substring(dot);
					dot = file.lastIndexOf('.') > file.lastIndexOf('/') ? file.lastIndexOf('.') : file.length();
				}
			}
			putFile(file, body);
			return new Response(200, fileJson(file));
		}
		return new Response(400, "{\"error\": \"Unknown method " + method + " " + path + "\"}");
	}

	private String fileJson(String path) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = format.format(new Date(modified.get(path)));
		int size = files.get(path).length;
		// mime_type is text/plain for every file, and rev and revision come from one counter
		// shared by all files, so two files read at the same moment show the same rev. The live
		// API gives each file its own revision and a type taken from its name.
		return "{\"size\": \"" + size + " bytes\", \"rev\": \"" + Integer.toHexString(revision + 0x100) + "\", \"thumb_exists\": false,"
				+ " \"bytes\": " + size + ", \"modified\": \"" + date + "\", \"client_mtime\": \"" + date + "\", \"path\": \"" + path
				+ "\", \"is_dir\": false, \"icon\": \"page_white\", \"root\": \"dropbox\", \"mime_type\": \"text/plain\", \"revision\": "
				+ revision + "}";
	}

	private static String parameter(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
