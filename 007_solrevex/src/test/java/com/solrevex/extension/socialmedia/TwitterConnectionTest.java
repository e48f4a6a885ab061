/*
 * Tests the Twitter connection type and the PIN sign-in of TwitterOAuth against a TwitterStandIn
 * server on 127.0.0.1. A BeforeAll starts that server and registers the configurator. Each
 * connection test then creates a named "twitter" configurable through ConfigurationManager, looks
 * it up again and runs its test action synchronously. All tests share the one server the fixture
 * keeps; whileDown stops it and starts it again on the same port, so the tests that follow still
 * reach it.
 */
package com.solrevex.extension.socialmedia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.extension.socialmedia.operator.web.services.twitter.oauth.TwitterConfigurator;
import com.solrevex.extension.socialmedia.operator.web.services.twitter.oauth.TwitterConnection;
import com.solrevex.extension.socialmedia.operator.web.services.twitter.oauth.TwitterOAuth;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.actions.ActionResult;

/**
 * The connection type, its test action and the PIN sign-in, behind the installation check: the test does
 * what initPlugin would (register the configurator) and talks to the Twitter stand-in on 127.0.0.1.
 */
class TwitterConnectionTest {

	@BeforeAll
	static void registerConfigurator() throws IOException {
		// This must come before anything builds twitter4j objects, because the fixture points
		// twitter4j at the local server through system properties.
		TwitterStandInFixture.server();
		ConfigurationManager.getInstance().register(new TwitterConfigurator());
	}

	/**
	 * The configurable carries only the access token parameter. The lookup returns the connection
	 * built from it, and its test action's result is returned without further checks.
	 */
	private static ActionResult testConnection(String name, String accessToken) throws Exception {
		ConfigurationManager.getInstance().addConfigurable("twitter", name,
				Map.of(TwitterConfigurator.PARAMETER_ACCESS_TOKEN, accessToken));
		TwitterConnection connection = (TwitterConnection) ConfigurationManager.getInstance().lookup("twitter", name, null);
		return connection.getTestAction().doWork();
	}

	@Test
	void connectionTestNamesTheAccount() throws Exception {
		// A token issued by the server is one it will accept, and the message names the screen
		// name the fixture gave the server.
		ActionResult result = testConnection("my_twitter", TwitterStandInFixture.server().issueAccessToken());
		assertEquals(ActionResult.Result.SUCCESS, result.getResult());
		assertEquals("Connected to Twitter as @standin_user.", result.getMessage());
	}

	@Test
	void connectionTestFailsForATokenTwitterDoesNotKnow() throws Exception {
		// The value has both parts of the token|secret form, so it parses, and fails only because
		// the server never issued it.
		ActionResult result = testConnection("revoked", "1001-revoked|secret");
		assertEquals(ActionResult.Result.FAILURE, result.getResult());
		assertEquals("Invalid or expired token.", result.getMessage());
	}

	@Test
	void storedTokenWithoutTokenAndSecretIsRejected() {
		// A null, empty or separator-less value is rejected when it is parsed, before any request
		// is made.
		assertThrows(IllegalArgumentException.class, () -> TwitterOAuth.getTwitterApi(null));
		assertThrows(IllegalArgumentException.class, () -> TwitterOAuth.getTwitterApi(""));
		assertThrows(IllegalArgumentException.class, () -> TwitterOAuth.getTwitterApi("token-without-secret"));
	}

	@Test
	void pinSignInGivesATokenThatConnects() throws Exception {
		TwitterOAuth oAuth = new TwitterOAuth();
		String authorizationUrl = oAuth.startOAuth();
		// the user opens the page, grants access and is shown the PIN
		String page;
		// Reading the authorization URL plays the user's browser, and the page it returns contains
		// the PIN.
		try (InputStream in = new URL(authorizationUrl).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The regular expression keeps the digits after "PIN: ". If no match is found, replaceAll
		// returns the page unchanged, and the exchange then fails.
		String pin = page.replaceAll(".*PIN: (\\d+).*", "$1");
		assertNull(oAuth.getToken());
		// endOAuth returns null on success and a message otherwise; the token is only set after a
		// successful exchange, as the assertion before it shows.
		assertNull(oAuth.endOAuth(pin));
		assertEquals(ActionResult.Result.SUCCESS, testConnection("signed_in", oAuth.getToken()).getResult());
	}

	@Test
	void signInErrorsBecomeMessages() throws Exception {
		TwitterOAuth oAuth = new TwitterOAuth();
		oAuth.startOAuth();
		assertEquals("Please enter the code (PIN) shown after granting access.", oAuth.endOAuth(null));
		// a PIN that was never shown: Twitter answers 401
		assertEquals("The code (PIN) was not accepted: the access token could not be obtained.", oAuth.endOAuth("0000000x"));
		// Neither failed exchange leaves a token behind.
		assertNull(oAuth.getToken());
		// without the service no request token, so no URL to open
		String[] url = { "unset" };
		TwitterStandInFixture.whileDown(() -> url[0] = new TwitterOAuth().startOAuth());
		assertNull(url[0]);
	}
}
