/*
 * Base for operators that build example sets from Twitter: it adds a required "connection"
 * parameter and resolves it to a twitter4j client. Loading the class runs the installation check,
 * so a failed verification throws during class initialization and no subclass can then be used.
 */
package com.solrevex.operator.web.services.twitter;

import com.solrevex.PluginInitSocialMedia;
import com.solrevex.license.annotation.LicenseConstraint;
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
 * Abstract class for twitter operators
 * 
 * 
 */
@LicenseConstraint(productId = "rapidminer-[^\\-]+", constraintId = "connectors", value = "BIZZ_APP_READERS")

public abstract class AbstractTwitterOperator extends AbstractExampleSource {

	static {
        PluginInitSocialMedia.verifyInstallation();
	}
	public static final String PARAMETER_CONNECTION = "connection";
	
	public static final String ATTRIBUTE_TEXT = "Text";

	public AbstractTwitterOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The parameter selects a configurable of type "twitter", the same type that getTwitter
		// looks up.
		ParameterType type = new ParameterTypeConfigurable(PARAMETER_CONNECTION, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.twitter.connection.message"), "twitter");
		type.setOptional(false);
		type.setExpert(false);
		types.add(type);
		return types;
	}
	
	/**
	 * Resolves the named connection and returns its API client. Each failure becomes a UserError
	 * with its own key: parameter not set, unknown name, unreadable parameter, no connection
	 * object, or an IllegalArgumentException while building the client.
	 */
	protected Twitter getTwitter() throws UserError {
		TwitterConnection connection = null;
		if (!isParameterSet(PARAMETER_CONNECTION)) {
			throw new UserError(this, "twitter.missing_connection");
		} else {
			String connectionName = "";
			try {
				connectionName = getParameterAsString(PARAMETER_CONNECTION);
				// The repository accessor is passed only when the operator belongs to a process;
				// otherwise null is passed.
				connection = (TwitterConnection) ConfigurationManager.getInstance().lookup("twitter",
						connectionName, getProcess() != null ? getProcess().getRepositoryAccessor() : null);
			} catch (ConfigurationException e) {
				throw new UserError(this, e, "twitter.unknown_connection", connectionName);
			} catch (UndefinedParameterError e) {
				throw new UserError(this, e, "twitter.connection_parameter_unknown");
			}
		}
		if (connection == null) {
			throw new UserError(this, "twitter.build_connection");
		}
		try {
			return connection.getTwitterApi();
		}catch (IllegalArgumentException e) {
			throw new UserError(this, e, "twitter.api_connection");
		}
	}
}
