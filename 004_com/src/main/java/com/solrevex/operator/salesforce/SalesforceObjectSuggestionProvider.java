package com.solrevex.operator.salesforce;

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
 * Suggestion provider for Salesforce operators that queries Salesforce for the list of available objects. Relies on
 * the operator having a parameter named "connection" which selects the Salesforce connection.
 *
 */
public class SalesforceObjectSuggestionProvider implements SuggestionProvider<String> {

	/**
	 * Operator whose "connection" parameter picks the connection. Parameters are read from it, not
	 * from the operator passed to getSuggestions.
	 */
	private Operator operator;

	public SalesforceObjectSuggestionProvider(Operator operator) {
		this.operator = operator;
	}

	/**
	 * Returns the global object names of the selected connection. The list is empty when the
	 * parameter is unset or when lookup, connecting or querying fails.
	 */
	@Override
	public List<String> getSuggestions(Operator currentOperator, ProgressListener progressListener) {
		SalesForceConnection connection = null;
		try {
			connection = (SalesForceConnection) ConfigurationManager.getInstance().lookup("cloud-salesforce",
					operator.getParameters().getParameter("connection"), operator.getProcess().getRepositoryAccessor());
			// Connects only when not yet connected, so an open session is reused.
			if (!connection.isConnected()) {
				connection.createConnection();
			}
		} catch (ConfigurationException | UndefinedParameterError | ConnectionException e1) {
			// no connection available, suggestions stay empty
		}
		if (connection == null) {
			return Collections.emptyList();
		}
		try {
			return connection
					.getGlobalObjectNames();
		} catch (ConnectionException e) {
			return Collections.emptyList();
		}
	}

	@Override
	public ResourceAction getAction() {
		return null;
	}

}
