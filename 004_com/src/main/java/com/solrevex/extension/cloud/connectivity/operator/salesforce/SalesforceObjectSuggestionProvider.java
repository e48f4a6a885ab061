/*
 * Supplies the names offered for the object name parameter by asking the Salesforce connection
 * chosen in the owning operator's "connection" parameter for its global object names. Any failure
 * along the way yields an empty list instead of an error.
 */
package com.solrevex.extension.cloud.connectivity.operator.salesforce;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;
import com.sforce.ws.ConnectionException;

import java.util.Collections;
import java.util.List;

/**
 * Suggestion provider for Salesforce standard CRM objects. Provides all supported global Salesforce objects.
 */
public class SalesforceObjectSuggestionProvider implements SuggestionProvider<String> {

	private Operator operator;

	public SalesforceObjectSuggestionProvider(Operator operator) {
		this.operator = operator;
	}

	/**
	 * The op argument is not read; the operator passed to the constructor supplies the parameters
	 * and process.
	 */
	@Override
	public List<String> getSuggestions(Operator op, ProgressListener pl) {

		SalesForceConnection connection = null;
		try {
			connection = (SalesForceConnection) ConfigurationManager.getInstance().lookup("cloud-salesforce",
					operator.getParameters().getParameter("connection"), operator.getProcess().getRepositoryAccessor());
			// Only an unconnected configuration is connected here; if that attempt throws,
			// connection is still set and the name query below is tried anyway.
			if (!connection.isConnected()) {
				connection.createConnection();
			}
		} catch (ConfigurationException | UndefinedParameterError | ConnectionException e) {
			// no connection available, suggestions are tried below if possible
		}
		if (connection != null) {
			try {
				return connection.getGlobalObjectNames();
			} catch (ConnectionException e) {
				// fall through
			}
		}
		return Collections.emptyList();
	}

	@Override
	public ResourceAction getAction() {
		return null;
	}
}
