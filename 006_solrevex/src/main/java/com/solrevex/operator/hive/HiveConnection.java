/*
 * Holds one stored Hive connection entry. The getters read values saved under HiveConfigurator's
 * keys, and getUrl turns them into a hive2 JDBC URL, either direct or through a Knox gateway.
 * TestHiveAction checks the entry by handing this object to HiveHandler.getConnectedHiveHandler
 * and listing databases with a bounded wait. The type id returned here is the one HiveConfigurator
 * declares, which pairs the entry with that form.
 */
package com.solrevex.operator.hive;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.solrevex.extension.hive.HiveHandler;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.AbstractConfigurable;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Connection entry object.
 *
 */
public class HiveConnection extends AbstractConfigurable {

	private static Logger log = LogService.getRoot();

	/**
	 * Reports its outcome as a SimpleActionResult with a localized, length-capped message instead
	 * of throwing for the handled connection errors.
	 */
	private final class TestHiveAction extends TestConfigurableAction {

		@Override
		public ActionResult doWork() {
			log.fine("HiveConnection test started");
			ActionResult.Result result = null;
			String message = null;

			// Starts as FAILURE. Only a non-empty database list below turns it into SUCCESS, so
			// every caught exception path keeps FAILURE.
			result = ActionResult.Result.FAILURE;

			// The connect-and-list work runs on its own thread so that the wait below can be
			// bounded by the metadata timeout.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			try {
				Future<List<String>> test = executor.submit(new Callable<List<String>>() {

					@Override
					public List<String> call() throws ClassNotFoundException, SQLException, OperatorException {
						// Null fills the slot that HiveExampleSource fills with itself, since a
						// test has no operator.
						HiveHandler hive = HiveHandler.getConnectedHiveHandler(null, HiveConnection.this);
						return hive.getDatabases();
					}
				});

				// Blocks for at most HiveHandler.getMetadataTimeout() seconds. Beyond that, a
				// TimeoutException leads to the timeout message.
				List<String> databases = test.get(HiveHandler.getMetadataTimeout(), TimeUnit.SECONDS);

				// A reachable server with no visible databases still counts as a failure, matching
				// the empty-database error HiveExampleSource raises.
				if (databases.isEmpty()) {
					message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.nodata.label");
				} else {
					message = I18N.getGUIMessage("configurable.action.hive.test_connection.success.label");
					result = ActionResult.Result.SUCCESS;
				}
			} catch (ExecutionException e) {
				// The worker's checked exceptions arrive wrapped, and their cause picks the
				// message key.
				Throwable cause = e.getCause();
				if (cause instanceof ClassNotFoundException) {
					message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.classnotfound.label",
							"org.apache.hive.jdbc.HiveDriver");
				} else if (cause instanceof SQLException) {
					message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.sql.label",
							e.getLocalizedMessage());
				} else if (cause instanceof UserError) {
					// A UserError that wraps an SQLException is reported with the SQL wording and
					// the inner exception's text.
					if (cause.getCause() != null && cause.getCause() instanceof SQLException) {
						message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.sql.label",
								cause.getCause().getLocalizedMessage());
					} else {
						message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.general.label",
								cause.getLocalizedMessage());
					}
				} else {
					message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.general.label",
							e.getLocalizedMessage());
				}
			} catch (InterruptedException e) {
				message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.interrupted.label",
						e.getLocalizedMessage());
			} catch (TimeoutException e) {
				message = I18N.getGUIMessage("configurable.action.hive.test_connection.error.timeout.label",
						e.getLocalizedMessage());
			} finally {
				// shutdownNow also interrupts a worker that is still blocked after a timeout or
				// interruption.
				executor.shutdownNow();
			}
			if (ActionResult.Result.SUCCESS.equals(result)) {
				log.fine("HiveConnection test SUCCESSFUL");
			} else {
				// remove all JDBC elements from message - could include credentials
				message = message.replaceAll("jdbc:\\S*", "");
				log.warning("HiveConnection test FAILED: " + message);
			}
			// Caps the message at 300 characters plus an ellipsis, after the JDBC text has been
			// stripped. For example, a 350-character message becomes its first 300 characters
			// followed by "...".
			if (message.length() > 300) {
				message = message.substring(0, 300) + "...";
			}

			return new SimpleActionResult(message, result);
		}
	}

	@Override
	public String getTypeId() {
		return HiveConfigurator.TYPE_ID;
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return new TestHiveAction();
	}

	public String getHost() {
		return getParameter(HiveConfigurator.PARAMETER_HIVE_HOST);
	}

	public String getPort() {
		return getParameter(HiveConfigurator.PARAMETER_HIVE_PORT);
	}

	public String getUsername() {
		return getParameter(HiveConfigurator.PARAMETER_HIVE_USERNAME);
	}

	public String getPassword() {
		return getParameter(HiveConfigurator.PARAMETER_HIVE_PASSWORD);
	}

	public String getPostfix() {
		return getParameter(HiveConfigurator.PARAMETER_JDBC_POSTFIX);
	}

	/**
	 * Derives the url string for db connection.
	 */
	public String getUrl() {
		String host = getParameter(HiveConfigurator.PARAMETER_HIVE_HOST);
		String port = getParameter(HiveConfigurator.PARAMETER_HIVE_PORT);
		String postfix = "";
		// Boolean.valueOf gives false for null or any text other than "true" (case ignored), so an
		// unset flag means a direct connection.
		if (Boolean.valueOf(getParameter(HiveConfigurator.PARAMETER_USE_KNOX))) {
			host = getParameter(HiveConfigurator.PARAMETER_KNOX_HOST);
			port = getParameter(HiveConfigurator.PARAMETER_KNOX_PORT);
			// A HashMap, so the order of the joined key=value pairs is not fixed. The URL gets,
			// for example, ssl=true;transportMode=http;httpPath=/gateway/default/hive in some
			// order.
			Map<String, String> postfixes = new HashMap<>();

			String trustStore = getParameter(HiveConfigurator.PARAMETER_TRUSTSTORE);
			String trustStorePass = getParameter(HiveConfigurator.PARAMETER_TRUSTSTORE_PASSWORD);
			String gatewayPath = getParameter(HiveConfigurator.PARAMETER_KNOX_GATEWAY_PATH);

			// The truststore pair is added only when a file is set. Backslashes in the path become
			// forward slashes, and a missing password becomes an empty value.
			if (!Strings.isNullOrEmpty(trustStore)) {
				postfixes.put("sslTrustStore", trustStore.replace("\\", "/"));
				postfixes.put("trustStorePassword", Strings.nullToEmpty(trustStorePass));
			}
			postfixes.put("ssl", "true");
			postfixes.put("transportMode", "http");
			postfixes.put("httpPath", gatewayPath);
			postfix = postfix + Joiner.on(";").withKeyValueSeparator("=").join(postfixes);
		}

		// The "/;" is always present. Without Knox the URL therefore ends in ";" and a user
		// postfix is appended directly; with Knox a ";" is inserted first.
		String url = "jdbc:hive2://" + host + ":" + port + "/;" + postfix;
		String postfixParam = getParameter(HiveConfigurator.PARAMETER_JDBC_POSTFIX);
		if (!Strings.isNullOrEmpty(postfixParam)) {
			// Exactly one leading semicolon is dropped, so ";a=b" after a Knox string still yields
			// a single ";" between the parts.
			if (postfixParam.startsWith(";")) {
				postfixParam = postfixParam.substring(1, postfixParam.length());
			}
			if (!url.endsWith(";")) {
				url = url + ";";
			}
			url = url + postfixParam;
		}
		return url;
	}

	@Override
	public String toString() {
		return getName();
	}
}
