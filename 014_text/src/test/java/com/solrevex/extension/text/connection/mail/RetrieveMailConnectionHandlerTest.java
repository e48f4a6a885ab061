/*
 * Starts one GreenMail server for the whole class, with IMAP and POP3 on free ports and one user.
 * It then drives RetrieveMailConnectionHandler's test and validate on connections built by
 * connection(). connection() fills the mail group's parameters by key. test() wraps a connection
 * in an execution context whose cancel check does nothing, so each handler test runs to its end.
 */
package com.solrevex.extension.text.connection.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;

/** The mail connection's validation and test, against a GreenMail IMAP and POP3 server on 127.0.0.1. */
class RetrieveMailConnectionHandlerTest {

	private static GreenMail server;

	@BeforeAll
	static void startServer() {
		// dynamicPort picks free ports; the ports actually used are read back through
		// getImap().getPort() and getPop3().getPort().
		server = new GreenMail(new ServerSetup[] { ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.POP3.dynamicPort() });
		server.start();
		// The connections log in with the name ann, not the mail address, and the password secret.
		server.setUser("ann@example.org", "ann", "secret");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private static ConnectionInformation connection(String method, int port, String password, String security) {
		// Starts from a new connection of the handler's own kind, so the mail parameters exist
		// before values are written into them.
		ConnectionInformation connection = RetrieveMailConnectionHandler.INSTANCE.createNewConnectionInformation("mail");
		// The keys lack the group prefix; mail. is added as each value is written.
		Map<String, String> values = Map.of("method", method, "host", "127.0.0.1", "port", String.valueOf(port),
				"user", "ann", "passwd", password, "security", security);
		values.forEach((key, value) -> connection.getConfiguration().getParameter("mail." + key).setValue(value));
		return connection;
	}

	private static TestResult test(ConnectionInformation connection) {
		return RetrieveMailConnectionHandler.INSTANCE.test(new TestExecutionContext<ConnectionInformation>() {

			@Override
			public ConnectionInformation getSubject() {
				return connection;
			}

			@Override
			public void checkCancelled() {
			}
		});
	}

	@Test
	void connectsByImapAndPop3() {
		// The same user and password succeed over both protocols when each uses its own port.
		TestResult imap = test(connection("imap", server.getImap().getPort(), "secret", "None"));
		assertEquals(TestResult.ResultType.SUCCESS, imap.getType(), imap.toString());
		TestResult pop3 = test(connection("pop3", server.getPop3().getPort(), "secret", "None"));
		assertEquals(TestResult.ResultType.SUCCESS, pop3.getType(), pop3.toString());
	}

	@Test
	void testFailuresGetTheirMessageKeys() throws Exception {
		TestResult wrongPassword = test(connection("imap", server.getImap().getPort(), "wrong", "None"));
		assertEquals(TestResult.ResultType.FAILURE, wrongPassword.getType());
		assertEquals("test.mail.authentication_failed", wrongPassword.getMessageKey());

		int closedPort;
		// Binds a free port and closes the socket at once, leaving a port on which nothing
		// listens.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		TestResult unreachable = test(connection("imap", closedPort, "secret", "None"));
		assertEquals("test.mail.message_error", unreachable.getMessageKey());

		// An unknown security value fails with the same message key as an unreachable server.
		TestResult badSecurity = test(connection("imap", server.getImap().getPort(), "secret", "Carrier pigeon"));
		assertEquals("test.mail.message_error", badSecurity.getMessageKey());
		// A context whose subject is null gives a result of type NONE, not FAILURE.
		assertEquals(TestResult.ResultType.NONE, test(null).getType());
	}

	@Test
	void validationReportsEachBadFieldOnce() {
		ConnectionInformation fresh = RetrieveMailConnectionHandler.INSTANCE.createNewConnectionInformation("new");
		// A fresh connection lacks host, port, user and password; each is reported once, in this
		// order, and the missing port gets validation.value_missing.
		ValidationResult empty = RetrieveMailConnectionHandler.INSTANCE.validate(fresh);
		assertEquals(ValidationResult.ResultType.FAILURE, empty.getType());
		assertEquals("[mail.host, mail.port, mail.user, mail.passwd]", empty.getParameterErrorMap().keySet().toString());
		assertEquals("validation.value_missing", empty.getParameterErrorMap().get("mail.port"));

		// Port 0 is a number and passes validation.
		ValidationResult badPort = RetrieveMailConnectionHandler.INSTANCE.validate(connection("imap", 0, "secret", "None"));
		assertEquals(ValidationResult.ResultType.SUCCESS, badPort.getType());
		ConnectionInformation letters = connection("imap", 0, "secret", "None");
		// Letters in the port give validation.mail.invalid_port, and that is the only error
		// reported.
		letters.getConfiguration().getParameter("mail.port").setValue("99a");
		assertEquals(Map.of("mail.port", "validation.mail.invalid_port"),
				RetrieveMailConnectionHandler.INSTANCE.validate(letters).getParameterErrorMap());
	}
}
