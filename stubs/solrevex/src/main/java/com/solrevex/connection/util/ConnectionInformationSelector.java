// Stand-in for the SolreVex host core (not in this repository, served by no registry): where an operator gets its connection from: the
// input port "connection" when connected, else the repository location in its connection parameter. It hands
// the connection on at the output port "connection". A connection entry of the stand-in's repository is a
// properties file: "type=<connection type>" and "group.name=value" lines; its name is the file's name.
package com.solrevex.connection.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;

public class ConnectionInformationSelector {

	/** The parameter key when no handler of the type is registered. */
	public static final String DEFAULT_PARAMETER_KEY = "connection";

	private final Operator operator;
	private final String connectionType;
	private final InputPort input;
	private final OutputPort output;

	public ConnectionInformationSelector(Operator operator, String connectionType) {
		this.operator = operator;
		this.connectionType = connectionType;
		this.input = operator.getInputPorts().createPort("connection", ConnectionInformationContainerIOObject.class);
		this.output = operator.getOutputPorts().createPort("connection");
	}

	/** The port is needed when no connection location is set. */
	protected boolean portMandatory() {
		return !operator.isParameterSet(getParameterKey());
	}

	/** An error when a needed connection is missing, else null. */
	public ProcessSetupError checkConnectionTypeMatch(Operator operator) {
		if (portMandatory() && !isConnectionSpecified()) {
			return new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, input, "connection.missing", connectionType);
		}
		return null;
	}

	public InputPort getInput() {
		return input;
	}

	public OutputPort getOutput() {
		return output;
	}

	public boolean isConnectionSpecified() {
		return input.isConnected() || operator.isParameterSet(getParameterKey());
	}

	public void makeDefaultPortTransformation() {
		operator.getTransformer().addPassThroughRule(input, output);
	}

	/** A rule that reports (as a warning) what the operator's selector finds wrong. */
	public static MDTransformationRule makeConnectionCheckTransformation(Operator operator) {
		return () -> {
			if (operator instanceof ConnectionSelectionProvider
					&& ((ConnectionSelectionProvider) operator).getConnectionSelector() != null) {
				ProcessSetupError error = ((ConnectionSelectionProvider) operator).getConnectionSelector()
						.checkConnectionTypeMatch(operator);
				if (error != null) {
					LogService.getRoot().warning(operator.getName() + ": " + error.getMessage());
				}
			}
		};
	}

	/** The key of the registered handler of the type, else "connection". */
	public String getParameterKey() {
		ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler(connectionType);
		return handler != null ? handler.getParameterKey() : DEFAULT_PARAMETER_KEY;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public ConnectionInformation getConnection() throws UserError {
		if (input.isConnected()) {
			return input.getData(ConnectionInformationContainerIOObject.class).getConnectionInformation();
		}
		RepositoryLocation location = operator.getParameterAsRepositoryLocation(getParameterKey());
		Entry entry;
		try {
			entry = location.locateEntry();
		} catch (RepositoryException e) {
			throw new UserError(operator, e, "connection.not_found", location);
		}
		if (!(entry instanceof BlobEntry)) {
			throw new UserError(operator, "connection.not_found", location);
		}
		Properties properties = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(entry.getFile()), StandardCharsets.UTF_8)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UserError(operator, e, "connection.not_found", location);
		}
		String type = properties.getProperty("type");
		if (!connectionType.equals(type)) {
			throw new UserError(operator, "connection.wrong_type", location, type, connectionType);
		}
		if (!ConnectionHandlerRegistry.getInstance().isTypeKnown(type)) {
			throw new UserError(operator, "connection.unknown_type", type);
		}
		Map<String, List<ConfigurationParameter>> groups = new LinkedHashMap<>();
		for (String key : new TreeSet<>(properties.stringPropertyNames())) {
			int dot = key.indexOf('.');
			if (dot > 0) {
				groups.computeIfAbsent(key.substring(0, dot), g -> new ArrayList<>()).add(
						ParameterUtility.getCPBuilder(key.substring(dot + 1)).withValue(properties.getProperty(key)).build());
			}
		}
		String name = entry.getName().replaceFirst("\\.[^.]*$", "");
		ConnectionConfigurationBuilder builder = new ConnectionConfigurationBuilder(name, type);
		groups.forEach(builder::withKeys);
		return new ConnectionInformationBuilder(builder.build()).build();
	}

	public void passDataThrough() {
		output.deliver(input.getDataOrNull());
	}
}
