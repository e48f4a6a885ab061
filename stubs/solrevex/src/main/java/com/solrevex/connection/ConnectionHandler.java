// Stand-in for the SolreVex host core (not in this repository, served by no registry): the handler of one connection type: makes, validates and tests its connections.
package com.solrevex.connection;

import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;

public interface ConnectionHandler {

	ConnectionInformation createNewConnectionInformation(String name);

	void initialize();

	boolean isInitialized();

	String getType();

	String getParameterKey();

	ValidationResult validate(ConnectionInformation connection);

	TestResult test(TestExecutionContext<ConnectionInformation> testContext);
}
