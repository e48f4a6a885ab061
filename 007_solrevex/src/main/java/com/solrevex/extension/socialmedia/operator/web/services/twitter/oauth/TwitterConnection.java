/*
 * Holds one configured Twitter connection. Its stored access_token parameter is turned into a
 * twitter4j client through TwitterOAuth.getTwitterApi. The test action uses that client to fetch
 * the account's screen name, reporting success with the name or failure with the error text.
 */
package com.solrevex.extension.socialmedia.operator.web.services.twitter.oauth;

import com.solrevex.tools.I18N;
import com.solrevex.tools.config.AbstractConfigurable;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * This class creates a Twitter Connection type to configure a TwitterConnection object.
 *
 */
public class TwitterConnection extends AbstractConfigurable {

	private TestConfigurableAction testAction = new TestConfigurableAction() {

		@Override
		public ActionResult doWork() {
			String screenName = "";
			try {
				Twitter twitter = getTwitterApi();
				// Makes a live API request, so a stored token that the service no longer accepts
				// shows up here as a TwitterException.
				screenName = twitter.getScreenName();
			} catch (IllegalStateException | IllegalArgumentException e) {
				// IllegalArgumentException arrives from getTwitterApi when the stored token is
				// unset or lacks its separator.
				return new SimpleActionResult(e.getMessage(), ActionResult.Result.FAILURE);
			} catch (TwitterException e) {
				return new SimpleActionResult(e.getErrorMessage(), ActionResult.Result.FAILURE);
			}
			return new SimpleActionResult(I18N.getGUIMessage("gui.parameter.twitter.api_connection_success.message",
					screenName), ActionResult.Result.SUCCESS);
		}

	};

	@Override
	public String getTypeId() {
		return TwitterConfigurator.TYPE_ID;
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}

	/**
	 * Creates Twitter API connection
	 *
	 * @return twitter API connection
	 */
	public Twitter getTwitterApi() {
		String accessToken = getParameter(TwitterConfigurator.PARAMETER_ACCESS_TOKEN);
		return TwitterOAuth.getTwitterApi(accessToken);
	}
}
