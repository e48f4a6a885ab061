/*
 * Starts one DropboxStandIn for the whole class and seeds it with two files and two named
 * connections. It then drives the plug-in's reader, writer, connection test action, remote file
 * view and OAuth flow against it. Each test gets a fresh operator from CloudTestSupport.operator,
 * and the local helper sets that operator's connection and file. Files are never reset between
 * tests, so anything a test writes (the writer's files under /out) stays for the rest.
 */
package com.solrevex.cloud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.io.remote.RemoteFile;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.dropbox.DropboxConnection;
import com.solrevex.operator.dropbox.DropboxFileSystemView;
import com.solrevex.operator.dropbox.DropboxOAuth;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.stubs.cloud.DropboxStandIn;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.actions.ActionResult;

/** The Dropbox operators of the first generation against the Dropbox stand-in (the API hosts lead to 127.0.0.1). */
class DropboxTest {

	private static DropboxStandIn dropbox;

	@BeforeAll
	static void start() throws Exception {
		// the app key and secret the plug-in's OAuth flow sends
		dropbox = new DropboxStandIn(CloudTestSupport.KEY_STORE, "YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		dropbox.putFile("/reports/q1.csv", "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8));
		dropbox.putFile("/reports/2024/jan.csv", "x\n".getBytes(StandardCharsets.UTF_8));
		// "box" holds a token the server issued for user Ann; "revoked" holds one it never issued,
		// which the test action must reject.
		CloudTestSupport.connection("cloud-dropbox", "box", Map.of("access_token", dropbox.addUser("Ann")));
		CloudTestSupport.connection("cloud-dropbox", "revoked", Map.of("access_token", "no-such-token"));
	}

	@AfterAll
	static void stop() throws Exception {
		dropbox.close();
	}

	/**
	 * The tests pass paths both with and without a leading slash ("reports/q1.csv",
	 * "/reports/none.csv"), and both reach the same Dropbox folder.
	 */
	private static Operator operator(String key, String file) throws Exception {
		Operator operator = CloudTestSupport.operator(key);
		operator.setParameter("connection", "box");
		operator.setParameter("file", file);
		return operator;
	}

	@Test
	void readerDeliversTheFile() throws Exception {
		Operator reader = operator("dropbox_reader", "reports/q1.csv");
		reader.doWork();
		BufferedFileObject file = reader.getOutputPorts().getPortByName("file").getDataOrNull();
		// The reader puts the whole file into a BufferedFileObject on its "file" port, and the 8
		// bytes a,b\n1,2\n come back unchanged.
		assertEquals("a,b\n1,2\n", new String(file.getBuffer(), StandardCharsets.UTF_8));
	}

	@Test
	void readerRefusesAMissingFile() throws Exception {
		UserError error = assertThrows(UserError.class, operator("dropbox_reader", "/reports/none.csv")::doWork);
		assertEquals("cloud.dropbox.file_not_found", error.getErrorKey());
	}

	@Test
	void writerAddsBesideAnExistingFileUnlessToldToOverwrite() throws Exception {
		// With /out/result.txt already holding one byte and overwrite unset, the writer keeps that
		// byte and stores its input beside it as "result (1).txt".
		dropbox.putFile("/out/result.txt", new byte[] { 1 });
		Operator writer = operator("dropbox_writer", "out/result.txt");
		BufferedFileObject file = new BufferedFileObject("new".getBytes(StandardCharsets.UTF_8));
		writer.getInputPorts().getPortByName("file").receive(file);
		writer.doWork();
		assertArrayEquals(new byte[] { 1 }, dropbox.getFile("/out/result.txt"));
		assertArrayEquals(file.getBuffer(), dropbox.getFile("/out/result (1).txt"));

		// With overwrite on, the same input replaces the original, and the writer passes the very
		// object it received, not a copy, on to its output port.
		writer.setParameter("overwrite", "true");
		writer.doWork();
		assertArrayEquals(file.getBuffer(), dropbox.getFile("/out/result.txt"));
		assertTrue(file == writer.getOutputPorts().getPortByName("file").getDataOrNull());
	}

	@Test
	void testActionChecksTheAccessToken() throws Exception {
		DropboxConnection good = ConfigurationManager.getInstance().lookup("cloud-dropbox", "box", null);
		DropboxConnection revoked = ConfigurationManager.getInstance().lookup("cloud-dropbox", "revoked", null);
		// Both results come from running the connection's test action against the server, so only
		// the token the server issued passes.
		assertEquals(ActionResult.Result.SUCCESS, good.getTestAction().doWork().getResult());
		assertEquals(ActionResult.Result.FAILURE, revoked.getTestAction().doWork().getResult());
	}

	@Test
	void remoteViewListsFoldersAndFiles() throws Exception {
		Operator reader = operator("dropbox_reader", "");
		DropboxFileSystemView view = (DropboxFileSystemView) ((ParameterTypeRemoteFile) reader.getParameterType("file"))
				.getFileSystemView();
		view.checkFileSystemAvailability();
		// Remote paths put /Dropbox in front of the account's own path: /Dropbox/reports lists
		// what was put under /reports, folder 2024 first, then q1.csv with its 8 bytes.
		RemoteFile[] files = view.getRemoteFiles(new RemoteFile("/Dropbox/reports"));
		assertEquals(List.of("/Dropbox/reports/2024", "/Dropbox/reports/q1.csv"),
				Arrays.stream(files).map(RemoteFile::getPath).collect(Collectors.toList()));
		assertTrue(files[0].isDirectory());
		assertEquals(8, files[1].length());
	}

	@Test
	void oauthTradesTheUsersCodeForAToken() throws Exception {
		DropboxOAuth oauth = new DropboxOAuth();
		assertTrue(oauth.startOAuth().startsWith("https://www.dropbox.com/1/oauth2/authorize"));
		// endOAuth returns null on success and something non-null for a code the server never
		// issued; after success getToken holds a token that works as a new connection.
		assertTrue(oauth.endOAuth("wrong") != null);
		assertNull(oauth.endOAuth(dropbox.issueCode("Bo")));
		CloudTestSupport.connection("cloud-dropbox", "bo", Map.of("access_token", oauth.getToken()));
		DropboxConnection bo = ConfigurationManager.getInstance().lookup("cloud-dropbox", "bo", null);
		assertEquals("Bo", bo.createClient().getAccountInfo().displayName);
	}
}
