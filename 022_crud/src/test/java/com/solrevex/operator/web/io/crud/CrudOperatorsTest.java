package com.solrevex.operator.web.io.crud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.OperatorService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The part's processes, run as the launcher runs them, against a MockWebServer on 127.0.0.1. */
class CrudOperatorsTest {

	/**
	 * Set up anew before each test and shut down after it, so queued responses and recorded
	 * requests never leak between tests.
	 */
	private MockWebServer server;
	private String base;

	@BeforeAll
	static void loadPlugins() {
		SolreVex.loadPlugins(null);
	}

	@BeforeEach
	void startServer() throws Exception {
		server = new MockWebServer();
		// Port 0 lets the system pick a free port, and base is built from whatever port was
		// chosen.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		base = "http://127.0.0.1:" + server.getPort();
	}

	@AfterEach
	void stopServer() throws Exception {
		server.shutdown();
	}

	private static MockResponse answer(int code, String body) {
		return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
	}

	/** Reads the process file and sets "operator.parameter=value" settings (with the server's address). */
	private Process process(String file, String... settings) throws Exception {
		Process process = new Process(new File(file));
		for (String setting : settings) {
			String[] parts = setting.replace("http://127.0.0.1:8765", base).split("[.=]", 3);
			for (Operator operator : process.getAllOperators()) {
				if (operator.getName().equals(parts[0])) {
					operator.setParameter(parts[1], parts[2]);
				}
			}
		}
		return process;
	}

	private Document run(String file, String... settings) throws Exception {
		return (Document) process(file, settings).run().getElementAt(0);
	}

	/**
	 * Writes a connection of type web:crud whose placeholder %SECRET% stands for s3cret-token. Its
	 * URL gets the same address rewrite as the settings.
	 */
	private Path connection(Path dir, String url) throws Exception {
		Path file = dir.resolve("connection.properties");
		Files.writeString(file, "type=web:crud\nbasic.url=" + url.replace("http://127.0.0.1:8765", base)
				+ "\nbasic.placeholder=%SECRET%\nbasic.secret=s3cret-token\n");
		return file;
	}

	@Test
	void getsWithTheConnectionSecretInjected(@TempDir Path dir) throws Exception {
		// MockWebServer hands out queued responses in order, one per incoming request.
		server.enqueue(answer(200, "{\"name\": \"pencil\", \"colour\": \"red\"}").setHeader("X-Item", "1"));
		Document response = run("process.xml", "Get.request_url=http://127.0.0.1:8765/items/1",
				"Get.connection=" + connection(dir, "http://127.0.0.1:8765/items"));
		RecordedRequest request = server.takeRequest();
		assertEquals("GET /items/1", request.getMethod() + " " + request.getPath());
		// The secret arrives in the Authorization header, so the placeholder was replaced before
		// the request was sent.
		assertEquals("Bearer s3cret-token", request.getHeader("Authorization"));
		assertEquals("{\"name\": \"pencil\", \"colour\": \"red\"}", response.getText());
		assertEquals(200, response.getMetaDataValue("Response-Code"));
		assertEquals(3, response.getMetaDataType("Response-Code"));
		assertEquals("GET", response.getMetaDataValue("HTTP-Method"));
		// Response headers are stored as metadata under their lower-case names; the server sent
		// X-Item, and the metadata key is x-item.
		assertEquals("1", response.getMetaDataValue("x-item"));
	}

	@Test
	void postsPutsPatchesAndDeletes() throws Exception {
		server.enqueue(answer(201, "{\"id\": 2}"));
		assertEquals(201, run("process-post.xml", "Post.request_url=http://127.0.0.1:8765/items")
				.getMetaDataValue("Response-Code"));
		RecordedRequest post = server.takeRequest();
		assertEquals("POST", post.getMethod());
		// Each body type sets its own Content-Type: JSON with a charset, form-encoded for PUT, and
		// XML for PATCH.
		assertEquals("application/json; charset=utf-8", post.getHeader("Content-Type"));
		assertEquals("{\"name\": \"eraser\"}", post.getBody().readUtf8());

		server.enqueue(answer(200, "{}"));
		run("process-put.xml", "Put.request_url=http://127.0.0.1:8765/items/1");
		RecordedRequest put = server.takeRequest();
		assertEquals("PUT", put.getMethod());
		assertEquals("application/x-www-form-urlencoded", put.getHeader("Content-Type"));
		assertEquals("name=pen&colour=blue", put.getBody().readUtf8());

		server.enqueue(answer(200, "{}"));
		run("process-patch.xml", "Patch.request_url=http://127.0.0.1:8765/items/1");
		RecordedRequest patch = server.takeRequest();
		assertEquals("PATCH", patch.getMethod());
		// Only the prefix is checked, so a charset parameter after the XML type is allowed.
		assertTrue(patch.getHeader("Content-Type").startsWith("application/xml"), patch.getHeader("Content-Type"));
		assertEquals("<item><colour>green</colour></item>", patch.getBody().readUtf8());

		server.enqueue(answer(200, "{}"));
		run("process-delete.xml", "Delete.request_url=http://127.0.0.1:8765/items/1");
		RecordedRequest delete = server.takeRequest();
		assertEquals("DELETE /items/1", delete.getMethod() + " " + delete.getPath());
		// A DELETE carries neither a Content-Type header nor any body bytes.
		assertNull(delete.getHeader("Content-Type"));
		assertEquals(0, delete.getBodySize());
	}

	@Test
	void binaryResponseAndBinaryUpload() throws Exception {
		// The array includes 0 and 255 (stored as -1), so any text conversion would alter the
		// bytes and fail the array comparison.
		byte[] bytes = { 0, 1, 2, (byte) 255 };
		server.enqueue(answer(200, "{}"));
		// The operator is created and executed on its own, without a process; the input is put
		// straight onto its "request" port before execute().
		Operator put = OperatorService.createOperator("put_crud_operator");
		put.setParameter("request_url", base + "/items/1");
		put.setParameter("request_body_type", "binary");
		put.getInputPorts().getPortByName("request").receive(new BufferedFileObject(bytes));
		put.execute();
		assertArrayEquals(bytes, server.takeRequest().getBody().readByteArray());

		server.enqueue(new MockResponse().setHeader("Content-Type", "application/octet-stream")
				.setBody(new Buffer().write(bytes)));
		Operator get = OperatorService.createOperator("get_crud_operator");
		get.setParameter("request_url", base + "/items/1");
		get.setParameter("response_body_type", "binary");
		get.execute();
		// getDataOrNull returns null rather than throwing if the port holds nothing, in which case
		// the next line would fail with a NullPointerException.
		BufferedFileObject file = get.getOutputPorts().getPortByName("response").getDataOrNull();
		assertArrayEquals(bytes, file.getBuffer());
	}

	@Test
	void bodyPlaceholdersAreReplacedAndUrlsOutsideTheConnectionRefused(@TempDir Path dir) throws Exception {
		Path connection = connection(dir, "http://127.0.0.1:8765/items");
		server.enqueue(answer(201, "{}"));
		run("process-post.xml", "Post.request_url=http://127.0.0.1:8765/items",
				"Post.request_json={\"key\": \"%SECRET%\"}", "Post.inject_connection_secret=true",
				"Post.connection=" + connection);
		assertEquals("{\"key\": \"s3cret-token\"}", server.takeRequest().getBody().readUtf8());
		// Same connection, but the request URL lies outside the connection's URL /items, so the
		// run must fail.
		UserError mismatch = assertThrows(UserError.class, process("process-post.xml",
				"Post.request_url=http://127.0.0.1:8765/other", "Post.inject_connection_secret=true",
				"Post.connection=" + connection)::run);
		assertEquals("web.crud.url_mismatch", mismatch.getErrorKey());
		// Only the first POST reached the server; the refused one was stopped before it was sent.
		assertEquals(1, server.getRequestCount());
	}

	@Test
	void endpointErrorsFailOrComeBackAsDocuments() throws Exception {
		// Each run consumes one queued response, so the 404 is queued again for the second run.
		server.enqueue(answer(404, "{\"error\": \"no item /items/9\"}"));
		UserError error = assertThrows(UserError.class,
				process("process-delete.xml", "Delete.request_url=http://127.0.0.1:8765/items/9")::run);
		assertEquals("web.crud.error_response", error.getErrorKey());
		server.enqueue(answer(404, "{\"error\": \"no item /items/9\"}"));
		Document notFound = run("process-delete.xml", "Delete.request_url=http://127.0.0.1:8765/items/9",
				"Delete.fail_on_endpoint_error=false");
		assertEquals(404, notFound.getMetaDataValue("Response-Code"));
		assertTrue(notFound.getText().contains("no item"));
	}

	@Test
	void emptyOrUnreachableUrlIsAnError() throws Exception {
		// An empty request_url fails as an undefined parameter, and the error names the key
		// "request_url".
		UndefinedParameterError empty = assertThrows(UndefinedParameterError.class,
				process("process.xml", "Get.request_url=", "Get.inject_connection_secret=false")::run);
		assertEquals("request_url", empty.getKey());
		// With the server shut down, the connection attempt fails and the operator reports
		// web.crud.io_error.
		server.shutdown();
		UserError unreachable = assertThrows(UserError.class,
				process("process-delete.xml", "Delete.request_url=http://127.0.0.1:8765/items/1")::run);
		assertEquals("web.crud.io_error", unreachable.getErrorKey());
	}

	/** A process saved with the old response type "json" reads it as "text". */
	@Test
	void oldResponseTypeJsonIsReadAsText(@TempDir Path dir) throws Exception {
		server.enqueue(answer(200, "{\"name\": \"pencil\"}"));
		Path file = dir.resolve("old.xml");
		// A minimal process saved with the old value "json" for response_body_type, whose
		// "response" port is connected to the process's first result.
		Files.writeString(file, "<process><operator name=\"Get\" class=\"get_crud_operator\">"
				+ "<parameter key=\"request_url\" value=\"" + base + "/items/1\"/>"
				+ "<parameter key=\"response_body_type\" value=\"json\"/></operator>"
				+ "<connect from_op=\"Get\" from_port=\"response\" to_port=\"result 1\"/></process>");
		assertTrue(new Process(file.toFile()).run().getElementAt(0) instanceof Document);
	}

	/** The content types stand just before inject_connection_secret, with one response type or two. */
	@Test
	void contentTypesStandBeforeTheConnectionParameters() throws Exception {
		for (String key : new String[] { "post_crud_operator", "delete_crud_operator" }) {
			List<String> keys = OperatorService.createOperator(key).getParameterTypes().stream()
					.map(ParameterType::getKey).collect(Collectors.toList());
			// The content-type keys are found by their "_content-type" suffix. They must form the
			// block that ends right before inject_connection_secret.
			int inject = keys.indexOf("inject_connection_secret");
			List<String> contentTypes = keys.stream().filter(k -> k.endsWith("_content-type")).collect(Collectors.toList());
			assertTrue(contentTypes.size() >= 2, key + ": " + keys);
			// For example, with keys [..., a_content-type, b_content-type,
			// inject_connection_secret], inject is the index of the last key and size 2 selects
			// subList(inject - 2, inject), which must equal both content-type keys in order.
			assertEquals(contentTypes, keys.subList(inject - contentTypes.size(), inject), key + ": " + keys);
		}
	}
}
