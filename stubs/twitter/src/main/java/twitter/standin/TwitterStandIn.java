// Stand-in for the Twitter web service (not to be had here): a small HTTP server on 127.0.0.1 with the
// endpoints the social media plug-in reaches: the OAuth 1.0a PIN sign-in (oauth/request_token,
// oauth/authorize, oauth/access_token) and account/verify_credentials of REST API 1.1. It knows one
// registered app (consumer key) and one account; tokens it issued are checked, signatures are not.
// twitter4j is pointed at it through its own settings (system properties twitter4j.restBaseURL,
// twitter4j.oauth.requestTokenURL, ...authorizationURL, ...accessTokenURL; see twitter4jProperties()).
//   usage: java twitter.standin.TwitterStandIn [PORT]      (prints the settings, runs until stopped)
package twitter.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TwitterStandIn {

	private static final Pattern OAUTH_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final String consumerKey;
	private final long userId;
	private final String screenName;
	private final SecureRandom random = new SecureRandom();
	/** request token -> its secret, and the PIN once the user has approved it */
	private final Map<String, String> requestTokens = new ConcurrentHashMap<>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<>();
	/** access token -> its secret */
	private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	private HttpServer server;

	public TwitterStandIn(String consumerKey, long userId, String screenName) {
		this.consumerKey = consumerKey;
		this.userId = userId;
		this.screenName = screenName;
	}

	public static void main(String[] args) throws IOException {
		TwitterStandIn standIn = new TwitterStandIn("YOUR_TWITTER_CONSUMER_KEY", 1001L, "standin_user");
		standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		standIn.twitter4jProperties().forEach((key, value) -> System.out.println("-D" + key + "=" + value));
	}

	/** Listens on 127.0.0.1 at the port (0: any free one). */
	public TwitterStandIn start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/oauth/request_token", this::requestToken);
		server.createContext("/oauth/authorize", this::authorize);
		server.createContext("/oauth/access_token", this::accessToken);
		server.createContext("/1.1/account/verify_credentials.json", this::verifyCredentials);
		server.createContext("/", exchange -> error(exchange, 404, 34, "Sorry, that page does not exist."));
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public String getBaseURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The twitter4j settings that point a client at this server. */
	public Map<String, String> twitter4jProperties() {
		Map<String, String> properties = new LinkedHashMap<>();
		properties.put("twitter4j.restBaseURL", getBaseURL() + "1.1/");
		properties.put("twitter4j.oauth.requestTokenURL", getBaseURL() + "oauth/request_token");
		properties.put("twitter4j.oauth.authorizationURL", getBaseURL() + "oauth/authorize");
		properties.put("twitter4j.oauth.accessTokenURL", getBaseURL() + "oauth/access_token");
		return properties;
	}

	/** An access token for the account, as if its owner had signed in before: "token|secret". */
	public String issueAccessToken() {
		String token = userId + "-" + newSecret();
		String secret = newSecret();
		accessTokens.put(token, secret);
		return token + "|" + secret;
	}

	private void requestToken(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = oauthParameters(exchange);
		if (!consumerKey.equals(oauth.get("oauth_consumer_key"))) {
			error(exchange, 401, 32, "Could not authenticate you.");
			return;
		}
		String token = newSecret();
		String secret = newSecret();
		requestTokens.put(token, secret);
		send(exchange, 200, "application/x-www-form-urlencoded",
				"oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
	}

	/** The page the user opens to grant access; granting shows the PIN to enter in the application. */
	private void authorize(HttpExchange exchange) throws IOException {
		String token = query(exchange).get("oauth_token");
		if (token == null || !requestTokens.containsKey(token)) {
			send(exchange, 400, "text/plain", "This page is no longer valid.");
			return;
		}
		String pin = String.format("%07d", random.nextInt(10_000_000));
		verifiers.put(token, pin);
		send(exchange, 200, "text/plain", "You granted access to @" + screenName + ". PIN: " + pin);
	}

	private void accessToken(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = oauthParameters(exchange);
		// the verifier (PIN) comes in the form body
		oauth.putAll(decodeForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String requestToken = oauth.get("oauth_token");
		String pin = requestToken == null ? null : verifiers.get(requestToken);
		if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || pin == null
				|| !pin.equals(oauth.get("oauth_verifier"))) {
			send(exchange, 401, "text/plain", "Invalid request token.");
			return;
		}
		requestTokens.remove(requestToken);
		verifiers.remove(requestToken);
		String[] issued = issueAccessToken().split("\\|");
		send(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + issued[0] + "&oauth_token_secret="
				+ issued[1] + "&user_id=" + userId + "&screen_name=" + screenName);
	}

	private void verifyCredentials(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = oauthParameters(exchange);
		if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || !accessTokens.containsKey(oauth.get("oauth_token"))) {
			error(exchange, 401, 89, "Invalid or expired token.");
			return;
		}
		send(exchange, 200, "application/json", "{\"id\":" + userId + ",\"id_str\":\"" + userId + "\",\"name\":\""
				+ screenName + "\",\"screen_name\":\"" + screenName + "\"}");
	}

	private static Map<String, String> oauthParameters(HttpExchange exchange) {
		Map<String, String> parameters = new LinkedHashMap<>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			Matcher matcher = OAUTH_PARAMETER.matcher(header);
			while (matcher.find()) {
				parameters.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		return decodeForm(exchange.getRequestURI().getRawQuery());
	}

	private static Map<String, String> decodeForm(String query) {
		Map<String, String> parameters = new LinkedHashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return parameters;
	}

	private String newSecret() {
		StringBuilder secret = new StringBuilder();
		for (int i = 0; i < 24; i++) {
			secret.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
		}
		return secret.toString();
	}

	private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
		send(exchange, status, "application/json", "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}");
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
