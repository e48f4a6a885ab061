package com.solrevex.extension.socialmedia;

import java.io.IOException;

import twitter.standin.TwitterStandIn;

/**
 * Starts the Twitter stand-in once per test JVM on 127.0.0.1 and points twitter4j at it through its own
 * settings (system properties), before the plug-in's shared twitter4j factory is built.
 */
final class TwitterStandInFixture {

	static final String SCREEN_NAME = "standin_user";

	private static TwitterStandIn server;
	private static int port;

	private TwitterStandInFixture() {
	}

	static synchronized TwitterStandIn server() throws IOException {
		if (server == null) {
			server = new TwitterStandIn("YOUR_TWITTER_CONSUMER_KEY", 1001L, SCREEN_NAME).start(0);
			port = Integer.parseInt(server.getBaseURL().replaceAll(".*:(\\d+)/$", "$1"));
			server.twitter4jProperties().forEach(System::setProperty);
		}
		return server;
	}

	/** Runs the action while the service cannot be reached, then serves again at the same address. */
	static synchronized void whileDown(Runnable action) throws IOException {
		server().stop();
		try {
			action.run();
		} finally {
			server = new TwitterStandIn("YOUR_TWITTER_CONSUMER_KEY", 1001L, SCREEN_NAME).start(port);
		}
	}
}
