package com.solrevex.operator.web.io.crud.connection;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;

import java.util.Arrays;

/**
 * The handler of the connections of the CRUD operators (type "web:crud"). A connection holds, in group
 * "basic", the URL every request URL must start with ("url"), a placeholder ("placeholder") and the
 * secret that replaces it in headers, form values and bodies ("secret"). All three may stay empty.
 */
public enum CrudConnectionHandler implements ConnectionHandler {

	INSTANCE;

	public static final String TYPE = "web:crud";

	public static final String GROUP = "basic";

	/**
	 * Pairs of connection keys: the value under the first is replaced in requests by the value under
	 * the second.
	 */
	public static final String[][] REPLACEMENTS = { { GROUP + ".placeholder", GROUP + ".secret" } };

	@Override
	public ConnectionInformation createNewConnectionInformation(String name) {
		ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder(name, TYPE);
		builder.withKeys(GROUP, Arrays.asList(ParameterUtility.getCPBuilder("url").build(),
				ParameterUtility.getCPBuilder("placeholder").build(),
				ParameterUtility.getCPBuilder("secret", true).build()));
		return new ConnectionInformationBuilder(builder.build()).build();
	}

	@Override
	public void initialize() {
		// nothing to do
	}

	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getParameterKey() {
		return "connection";
	}

	/** Every value may be empty, so any connection is valid. */
	@Override
	public ValidationResult validate(ConnectionInformation connection) {
		return connection == null ? ValidationResult.nullable() : ValidationResult.success("validation.success");
	}

	/** There is no server behind the connection itself; its URL is reached only by the operators' requests. */
	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		return TestResult.nullable();
	}
}
