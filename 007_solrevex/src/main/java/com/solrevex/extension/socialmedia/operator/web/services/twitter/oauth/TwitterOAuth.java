/*
 * Runs the two-step OAuth flow for Twitter and converts between the resulting access token and the
 * single string stored in a connection. startOAuth must run before endOAuth, because it fills the
 * twitter and requestToken fields that endOAuth uses to trade the user's code for an access token.
 * getToken then joins that token with its secret. The static getTwitterApi splits that string
 * again for an existing connection, and both paths draw clients from the one shared factory.
 */
package com.solrevex.extension.socialmedia.operator.web.services.twitter.oauth;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.parameter.OAuthMechanism;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.util.logging.Level;
import java.util.logging.Logger;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * This class is for authenticating the twitter user using OAuth.
 *
 */
public class TwitterOAuth implements OAuthMechanism {

	private static final String TWITTER_APP_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_APP_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	private static final String TOKEN_SEPARATOR = "|";

	private static final Logger LOGGER = LogService.getRoot();

	/**
	 * Shared by every instance and by the static getTwitterApi, so extended tweet mode is set for
	 * every client handed out.
	 */
	private static TwitterFactory twitterFactory = new TwitterFactory(new ConfigurationBuilder().setTweetModeExtended(true).build());

	private Twitter twitter;
	private RequestToken requestToken;
	private AccessToken accessToken;

	@Override
	public String startOAuth() {
		twitter = twitterFactory.getInstance();
		twitter.setOAuthConsumer(TWITTER_APP_CONSUMER_KEY, TWITTER_APP_CONSUMER_SECRET);
		String authUrl = null;
		try {
			requestToken = twitter.getOAuthRequestToken();
			// authUrl stays null if either request fails, so the caller gets null after the error
			// dialog has been shown.
			authUrl = requestToken.getAuthorizationURL();
		} catch (TwitterException e) {
			LOGGER.log(Level.WARNING, "Could not get request token.", e);
			SwingTools.showSimpleErrorMessage("twitter.service_not_available", e);
		} catch (IllegalStateException e) {
			LOGGER.log(Level.WARNING, "Could not get request token.", e);
			SwingTools.showSimpleErrorMessage("twitter.token_available", e);
		}
		return authUrl;
	}

	@Override
	public String endOAuth(String code) {
		if (code != null) {
			try {
				accessToken = twitter.getOAuthAccessToken(requestToken, code);
			} catch (TwitterException e) {
				if (401 == e.getStatusCode()) {
					return I18N.getErrorMessage("twitter.error.access_token");
				} else {
					return e.getErrorMessage();
				}
			}
		} else {
			return I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.error.oauth_dialog.empty_code.message");
		}
		return null;
	}

	@Override
	public boolean isOAuth2() {
		return true;
	}

	@Override
	public String getToken() {
		if (accessToken == null) {
			return null;
		} else {
			// Joined as token|secret: for example, token abc and secret xyz give abc|xyz, the form
			// getTwitterApi splits apart again.
			return accessToken.getToken() + TOKEN_SEPARATOR + accessToken.getTokenSecret();
		}
	}

	public static Twitter getTwitterApi(String accessToken) {
		if (accessToken == null || accessToken.isEmpty()) {
			throw new IllegalArgumentException("Twitter API access token is not set.");
		}

		// Splits at the first separator, so a secret that itself contains the separator stays
		// whole in tokenSecret.
		int index = accessToken.indexOf(TOKEN_SEPARATOR);
		if (index == -1) {
			throw new IllegalArgumentException("Twitter API access token has incorrect format");
		}

		String token = accessToken.substring(0, index);
		String tokenSecret = accessToken.substring(index + 1);

		Twitter twitter = twitterFactory.getInstance();
		twitter.setOAuthConsumer(TWITTER_APP_CONSUMER_KEY, TWITTER_APP_CONSUMER_SECRET);
		twitter.setOAuthAccessToken(new AccessToken(token, tokenSecret));
		return twitter;
	}
}
