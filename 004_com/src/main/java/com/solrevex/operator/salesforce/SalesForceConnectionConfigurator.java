/*
 * Registers the configurable type "cloud-salesforce", binds it to SalesForceConnection and defines
 * the four settings that the connection reads when it logs in. The connection uses the URL as both
 * its login and service endpoint. It sends the password with the security token appended as one
 * credential. It then switches to the server URL and session returned by the login.
 */
package com.solrevex.operator.salesforce;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.LinkedList;
import java.util.List;

public class SalesForceConnectionConfigurator extends AbstractConfigurator<SalesForceConnection> {
	
	/**
	 * SalesForceConnection.getTypeId returns this same constant, so configurator and configurable
	 * always report one id.
	 */
	public static final String TYPE_ID = "cloud-salesforce";
	
	/**
	 * These keys are protected so that SalesForceConnection, in the same package, can read the
	 * stored values under them.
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
		// The password and the token are both mandatory, because the login concatenates them into
		// one credential string.
		ParameterType type = new ParameterTypePassword(PARAMETER_PASSWORD, "The password to connect to Salesforce.");
		type.setOptional(false);
		types.add(type);
		type = new ParameterTypePassword(PARAMETER_SECURITY_TOKEN, "The security token for the credentials to connect to Salesforce.");
		type.setOptional(false);
		types.add(type);
		// The default points at a SOAP login endpoint. The session is then moved to whatever
		// server URL the login returns.
		type = new ParameterTypeString(PARAMETER_URL, "The url of the Salesforce server.",  "https://login.salesforce.com/services/Soap/u/29.0");  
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
