/*
 * Defines the form for a Hive connection entry. getParameterTypes builds the list of parameters a
 * HiveConnection holds: direct HiveServer host and port, credentials, a free JDBC suffix, and a
 * group of Apache Knox gateway settings. Both the direct host and port and the Knox group register
 * BooleanParameterCondition instances on the Use_Apache_Knox parameter, so how the form handles
 * each group depends on that flag. The key constants are shared with HiveConnection, which reads
 * the stored values back under the same keys to assemble its JDBC URL.
 */
package com.solrevex.operator.hive;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypePassword;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates and configures all GUI parameters for a Hive connection entry.
 *
 */
public class HiveConfigurator extends AbstractConfigurator<HiveConnection> {

	/** Default configurator ID */
	public static final String TYPE_ID = "hive";

	/**
	 * Parameter keys. Each key also forms part of the description lookup key in
	 * getParameterDescription, and HiveConnection reads values under it, so renaming one changes
	 * both.
	 */
	public static final String PARAMETER_HIVE_HOST = "HiveServer_host";
	public static final String PARAMETER_HIVE_PORT = "HiveServer_port";
	public static final String PARAMETER_HIVE_USERNAME = "Hive_username";
	public static final String PARAMETER_HIVE_PASSWORD = "Hive_password";
	public static final String PARAMETER_JDBC_POSTFIX = "JDBC_postfix";

	/**
	 * HiveConnection.getUrl reads the Knox keys only when the Use_Apache_Knox value parses as
	 * true.
	 */
	public static final String PARAMETER_USE_KNOX = "Use_Apache_Knox";
	public static final String PARAMETER_KNOX_HOST = "Knox_gateway_host";
	public static final String PARAMETER_KNOX_PORT = "Knox_gateway_port";
	public static final String PARAMETER_TRUSTSTORE = "Trust_store_file";
	public static final String PARAMETER_TRUSTSTORE_PASSWORD = "Trust_store_password";
	public static final String PARAMETER_KNOX_GATEWAY_PATH = "Knox_gateway_path";

	@Override
	public Class<HiveConnection> getConfigurableClass() {
		return HiveConnection.class;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "hive.connection";
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		// The order of additions sets the order of the returned list. The gateway path is added
		// before the truststore pair, even though it is created after them.
		List<ParameterType> types = new ArrayList<>();
		ParameterType hiveHost = new ParameterTypeString(PARAMETER_HIVE_HOST, getParameterDescription(PARAMETER_HIVE_HOST), true);
		// Both ports are limited to 0..65535. The direct HiveServer port defaults to 10000 and the
		// Knox port to 8443.
		ParameterType hivePort = new ParameterTypeInt(PARAMETER_HIVE_PORT, getParameterDescription(PARAMETER_HIVE_PORT),
				0, 65535, 10000, true);
		types.add(hiveHost);
		types.add(hivePort);

		// Gateway serveradresse and port to connect to via Apache Knox
		ParameterType knoxHost = new ParameterTypeString(PARAMETER_KNOX_HOST,
				getParameterDescription(PARAMETER_KNOX_HOST), true);
		ParameterType knoxPort = new ParameterTypeInt(PARAMETER_KNOX_PORT,
				getParameterDescription(PARAMETER_KNOX_PORT), 0, 65535, 8443, true);
		types.add(knoxHost);
		types.add(knoxPort);
		// Only the direct host and port get this condition. Username, password and JDBC postfix
		// carry no condition.
		for (ParameterType parameterType : Arrays.asList(hiveHost, hivePort)) {
			parameterType.registerDependencyCondition(new BooleanParameterCondition(parameterHandler, PARAMETER_USE_KNOX, true, false));
		}

		types.add(new ParameterTypeString(PARAMETER_HIVE_USERNAME,
				getParameterDescription(PARAMETER_HIVE_USERNAME), "hive", false));
		types.add(new ParameterTypePassword(PARAMETER_HIVE_PASSWORD,
				getParameterDescription(PARAMETER_HIVE_PASSWORD)));
		types.add(new ParameterTypeString(PARAMETER_JDBC_POSTFIX,
				getParameterDescription(PARAMETER_JDBC_POSTFIX), true));

		// Apache Knox parameters
		types.add(new ParameterTypeBoolean(PARAMETER_USE_KNOX,
				getParameterDescription(PARAMETER_USE_KNOX), false));

		// Truststore and password file to validate server ssl certificate if connected to server via Knox
		ParameterType trustStore = new ParameterTypeFile(PARAMETER_TRUSTSTORE,
				getParameterDescription(PARAMETER_TRUSTSTORE), "jks", true);
		ParameterType trustStorePassword = new ParameterTypePassword(PARAMETER_TRUSTSTORE_PASSWORD,
				getParameterDescription(PARAMETER_TRUSTSTORE_PASSWORD));
		ParameterType gatewayPath = new ParameterTypeString(PARAMETER_KNOX_GATEWAY_PATH,
				getParameterDescription(PARAMETER_KNOX_GATEWAY_PATH), "/gateway/default/hive", true);
		types.add(gatewayPath);
		types.add(trustStore);
		types.add(trustStorePassword);

		List<ParameterType> knoxParameters = Arrays.asList(knoxHost, knoxPort, gatewayPath, trustStore,
				trustStorePassword);
		// A subset of the Knox group whose membership decides the third condition argument below.
		List<ParameterType> mandatoryKnoxParameters = Arrays.asList(knoxHost, knoxPort, gatewayPath);

		for (ParameterType parameterType : knoxParameters) {
			// Passes true as the third argument for the Knox host, port and gateway path, and
			// false for the truststore file and its password. Every Knox entry shares true as the
			// fourth argument, while the direct host and port above use false there.
			parameterType.registerDependencyCondition(new BooleanParameterCondition(parameterHandler, PARAMETER_USE_KNOX, mandatoryKnoxParameters.contains(parameterType), true));
		}
		return types;
	}

	/** Helper method to retrieve parameter description. */
	private static String getParameterDescription(final String key) {
		// For example, the host key yields
		// gui.configurable.hive.parameter.HiveServer_host.message.
		return I18N.getGUIMessage("gui.configurable.hive.parameter." + key + ".message");
	}
}
