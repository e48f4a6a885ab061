package com.solrevex.operator.web.io.crud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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

/** The part's processes, run as the launcher runs them, against the stand-in server of stubs/crud-server. */
class CrudOperatorsTest {

	private java.lang.Process server;
	private String base;

	@BeforeAll
	static void loadPlugins() {
		SolreVex.loadPlugins(null);
	}

	@BeforeEach
	void startServer() throws Exception {
		server = new ProcessBuilder("python3", "../stubs/crud-server/crud_server.py", "0").start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
		base = "http://" + line.substring("listening on ".length());
	}

	@AfterEach
	void stopServer() {
		server.destroy();
	}

	/** Reads the process file and sets "operator.parameter=value" settings (with PORT the server's address). */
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

	private Path connection(Path dir, String url) throws Exception {
		Path file = dir.resolve("connection.properties");
		Files.writeString(file, "type=web:crud\nbasic.url=" + url.replace("http://127.0.0.1:8765", base)
				+ "\nbasic.placeholder=%SECRET%\nbasic.secret=s3cret-token\n");
		return file;
	}

	@Test
	void getsWithTheConnectionSecretInjected(@TempDir Path dir) throws Exception {
		Document response = run("process.xml", "Get.request_url=http://127.0.0.1:8765/items/1",
				"Get.connection=" + connection(dir, "http://127.0.0.1:8765/items"));
		assertEquals("{\"name\": \"pencil\", \"colour\": \"red\"}", response.getText());
		assertEquals(200, response.getMetaDataValue("Response-Code"));
		assertEquals(3, response.getMetaDataType("Response-Code"));
		assertEquals("GET", response.getMetaDataValue("HTTP-Method"));
		assertEquals("Bearer s3cret-token", response.getMetaDataValue("x-received-authorization"));
	}

	@Test
	void postsPutsPatchesAndDeletes() throws Exception {
		String post = run("process-post.xml", "Post.request_url=http://127.0.0.1:8765/items").getText();
		assertTrue(post.contains("\"id\": 2") && post.contains("application/json; charset=utf-8"), post);
		String put = run("process-put.xml", "Put.request_url=http://127.0.0.1:8765/items/1").getText();
		assertTrue(put.contains("\"body\": \"name=pen&colour=blue\""), put);
		String patch = run("process-patch.xml", "Patch.request_url=http://127.0.0.1:8765/items/1").getText();
		assertTrue(patch.contains("<item><colour>green</colour></item>") && patch.contains("application/xml"), patch);
		Document delete = run("process-delete.xml", "Delete.request_url=http://127.0.0.1:8765/items/1");
		assertTrue(delete.getText().contains("\"method\": \"DELETE\", \"id\": 1, \"content_type\": null"));
	}

	@Test
	void binaryResponseAndBinaryUpload() throws Exception {
		Operator put = OperatorService.createOperator("put_crud_operator");
		put.setParameter("request_url", base + "/items/1");
		put.setParameter("request_body_type", "binary");
		put.getInputPorts().getPortByName("request").receive(new BufferedFileObject(new byte[] { 0, 1, 2, (byte) 255 }));
		put.execute();
		Operator get = OperatorService.createOperator("get_crud_operator");
		get.setParameter("request_url", base + "/items/1");
		get.setParameter("response_body_type", "binary");
		get.execute();
		BufferedFileObject file = get.getOutputPorts().getPortByName("response").getDataOrNull();
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, file.getBuffer());
	}

	@Test
	void bodyPlaceholdersAreReplacedAndUrlsOutsideTheConnectionRefused(@TempDir Path dir) throws Exception {
		Path connection = connection(dir, "http://127.0.0.1:8765/items");
		String post = run("process-post.xml", "Post.request_url=http://127.0.0.1:8765/items",
				"Post.request_json={\"key\": \"%SECRET%\"}", "Post.inject_connection_secret=true",
				"Post.connection=" + connection).getText();
		assertTrue(post.contains("{\\\"key\\\": \\\"s3cret-token\\\"}"), post);
		UserError mismatch = assertThrows(UserError.class, process("process-post.xml",
				"Post.request_url=http://127.0.0.1:8765/other", "Post.inject_connection_secret=true",
				"Post.connection=" + connection)::run);
		assertEquals("web.crud.url_mismatch", mismatch.getErrorKey());
	}

	@Test
	void endpointErrorsFailOrComeBackAsDocuments() throws Exception {
		UserError error = assertThrows(UserError.class,
				process("process-delete.xml", "Delete.request_url=http://127.0.0.1:8765/items/9")::run);
		assertEquals("web.crud.error_response", error.getErrorKey());
		Document notFound = run("process-delete.xml", "Delete.request_url=http://127.0.0.1:8765/items/9",
				"Delete.fail_on_endpoint_error=false");
		assertEquals(404, notFound.getMetaDataValue("Response-Code"));
		assertTrue(notFound.getText().contains("no item"));
	}

	@Test
	void emptyOrUnreachableUrlIsAnError() throws Exception {
		UndefinedParameterError empty = assertThrows(UndefinedParameterError.class,
				process("process.xml", "Get.request_url=", "Get.inject_connection_secret=false")::run);
		assertEquals("request_url", empty.getKey());
		server.destroy();
		server.waitFor();
		UserError unreachable = assertThrows(UserError.class,
				process("process-delete.xml", "Delete.request_url=http://127.0.0.1:8765/items/1")::run);
		assertEquals("web.crud.io_error", unreachable.getErrorKey());
	}

	/** A process saved with the old response type "json" reads it as "text". */
	@Test
	void oldResponseTypeJsonIsReadAsText(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("old.xml");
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
			int inject = keys.indexOf("inject_connection_secret");
			List<String> contentTypes = keys.stream().filter(k -> k.endsWith("_content-type")).collect(Collectors.toList());
			assertTrue(contentTypes.size() >= 2, key + ": " + keys);
			assertEquals(contentTypes, keys.subList(inject - contentTypes.size(), inject), key + ": " + keys);
		}
	}
}
