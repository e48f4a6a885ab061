/*
 * Base for operators that produce example sets from Twitter. It adds a required connection
 * parameter and resolves it, through the configuration manager, to a TwitterConnection whose
 * stored token becomes a twitter4j client. getTwitter maps each way that resolution can fail to
 * its own user error key.
 */
package com.solrevex.operator.web.services.twitter;

import com.solrevex.PluginInitSocialMedia;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractExampleSource;
import com.solrevex.extension.socialmedia.operator.web.services.twitter.oauth.TwitterConnection;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.List;

import twitter4j.Twitter;

/**
 * This abstract class provides the getTwitter() method to get the reference to the {@link Twitter}.
 * 
 *
 */
public abstract class AbstractTwitterOperator extends AbstractExampleSource {

	public static final String PARAMETER_CONNECTION = "connection";

	public static final String ATTRIBUTE_TEXT = "Text";

	static {
		// Runs once when the class is loaded, before any subclass operator is built.
		PluginInitSocialMedia.verifyInstallation();
	}

	public AbstractTwitterOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// The type id given here must equal the one the connection type registers,
		// TwitterConfigurator.TYPE_ID.
		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.twitter.connection.message"), "twitter");
		type.setOptional(false);
		type.setExpert(false);
		types.add(type);

		return types;
	}

	/**
	 * This method gets Twitter reference by using the access token of the configured
	 * {@link TwitterConnection}
	 * 
	 * @return Twitter object which is used to make all the Twitter API calls
	 * @throws UserError
	 */
	protected Twitter getTwitter() throws UserError {
		TwitterConnection connection = null;
		// Checked first, so an unset parameter gets its own error rather than a failed lookup.
		if (!isParameterSet(PARAMETER_CONNECTION)) {
			throw new UserError(this, "twitter.missing_connection");
		}
		String connectionName = "";
		try {
			connectionName = getParameterAsString(PARAMETER_CONNECTION);
			// The repository accessor is passed only when the operator belongs to a process;
			// otherwise null is passed.
			connection = (TwitterConnection) ConfigurationManager.getInstance().lookup("twitter", connectionName, getProcess() != null ? getProcess().getRepositoryAccessor() : null);
		} catch (ConfigurationException e) {
			throw new UserError(this, e, "twitter.unknown_connection", connectionName);
		} catch (UndefinedParameterError e) {
			throw new UserError(this, e, "twitter.connection_parameter_unknown");
		}

		// Catches a lookup that returns nothing without throwing.
		if (connection == null) {
			throw new UserError(this, "twitter.build_connection");
		}

		try {
			// An unset or malformed stored token raises IllegalArgumentException in getTwitterApi,
			// which is reported as an API connection error.
			return connection.getTwitterApi();
		} catch (IllegalArgumentException e) {
			throw new UserError(this, e, "twitter.api_connection");
		}
	}

}
