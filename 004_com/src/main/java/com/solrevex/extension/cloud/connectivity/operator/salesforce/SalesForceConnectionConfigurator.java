/*
 * Describes the Salesforce connection type: its type id, the class it configures, and the four
 * settings that SalesForceConnection reads when it logs in. Username, password, security token and
 * URL are all declared as required. The password and the token use the password parameter type,
 * and the URL has a default login endpoint.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.LinkedList;
import java.util.List;

public class SalesForceConnectionConfigurator extends AbstractConfigurator<SalesForceConnection> {

	/**
	 * Also returned by SalesForceConnection.getTypeId, so both sides of the configuration refer to
	 * the same type.
	 */
	public static final String TYPE_ID = "cloud-salesforce";

	/**
	 * These keys are protected so SalesForceConnection in this package can read the values through
	 * getParameter.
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
	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> types = new LinkedList<ParameterType>();

		types.add(new ParameterTypeString(PARAMETER_USERNAME, "The username to connect to Salesforce.", false));

		ParameterType type = new ParameterTypePassword(PARAMETER_PASSWORD,
				"The password to connect to Salesforce.");
		type.setOptional(false);
		types.add(type);

		type = new ParameterTypePassword(PARAMETER_SECURITY_TOKEN,
				"The security token for the credentials to connect to Salesforce.");
		type.setOptional(false);
		types.add(type);

		// The default endpoint is used as both auth and service endpoint for the initial login
		// call.
		type = new ParameterTypeString(PARAMETER_URL, "The url of the Salesforce server.","https://login.salesforce.com/services/Soap/u/29.0");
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
