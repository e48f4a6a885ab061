// Stand-in for the Zapier webhook service (not reachable from here): an HTTPS server on 127.0.0.1 that takes
// the POSTs of a webhook URL, keeps each body with its X-Hook-Test header, and answers with the status set
// (200, as Zapier does, unless a test sets another).
package com.solrevex.stubs.cloud;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ZapierStandIn implements AutoCloseable {

	/** One request received: its path, body and whether it was a hook test. */
	public static class Hook {
		public final String path;
		public final String body;
		public final boolean test;

		Hook(String path, String body, boolean test) {
			this.path = path;
			this.body = body;
			this.test = test;
		}
	}

	private final HttpsServer server;
	private final List<Hook> hooks = new CopyOnWriteArrayList<>();
	private volatile int status = 200;

	public ZapierStandIn(File keyStoreFile) throws Exception {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(StandInTls.serverContext(keyStoreFile)));
		server.createContext("/hooks/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		try (InputStream in = exchange.getRequestBody()) {
			hooks.add(new Hook(exchange.getRequestURI().getPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8),
					"true".equals(exchange.getRequestHeaders().getFirst("X-Hook-Test"))));
		}
		byte[] answer = "{\"status\": \"success\"}".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** The webhook address for a hook id, e.g. https://127.0.0.1:PORT/hooks/catch/1/abc/. */
	public String url(String hookId) {
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/hooks/catch/" + hookId + "/";
	}

	public List<Hook> getHooks() {
		return hooks;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
