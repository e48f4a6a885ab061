/*
 * Declares a connection configuration type whose configurations resolve to SalesForceConnection
 * objects and are found under the "cloud-salesforce" type id. It offers four required settings:
 * username, password, security token and server URL. Only the URL has a default, a SOAP login
 * endpoint.
 */
package com.solrevex.operator.salesforce;

import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.Configurator;

import java.util.LinkedList;
import java.util.List;

/**
 * A configurator for SalesForce connections.
 */
public class SalesForceConnectionConfigurator extends Configurator<SalesForceConnection> {

	/**
	 * The reader and the remover pass this id to ConfigurationManager.lookup and to
	 * ParameterTypeConfigurable, so it must match here and there.
	 */
	public static final String TYPE_ID = "cloud-salesforce";

	/**
	 * Parameter keys under which the connection settings are stored; they are protected so code in
	 * this package can read them back by the same keys.
	 */
	protected static final String PARAMETER_USERNAME = "username";
	protected static final String PARAMETER_PASSWORD = "password";
	protected static final String PARAMETER_SECURITY_TOKEN = "security_token";
	protected static final String PARAMETER_URL = "url";

	@Override
	public Class<SalesForceConnection> getConfigurableClass() {
		return SalesForceConnection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();
		types.add(new ParameterTypeString(PARAMETER_USERNAME, "The username to connect to Salesforce.", false));
		// Password and token use the password parameter type, which does not set them required by
		// itself, so each is made required afterwards.
		ParameterType type = new ParameterTypePassword(PARAMETER_PASSWORD, "The password to connect to Salesforce.");
		type.setOptional(false);
		types.add(type);
		type = new ParameterTypePassword(PARAMETER_SECURITY_TOKEN,
				"The security token for the credentials to connect to Salesforce.");
		type.setOptional(false);
		types.add(type);
		type = new ParameterTypeString(PARAMETER_URL, "The url of the Salesforce server.",
				"https://login.salesforce.com/services/Soap/u/29.0");
		type.setOptional(false);
		types.add(type);
		return types;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.salesforce";
	}

}
