package com.solrevex.extension.text.connection.mail;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.operator.UserError;
import com.solrevex.operator.text.tools.MailOperatorTools;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Store;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation of the {@link ConnectionHandler} used for connections to retrieve emails.
 */
public enum RetrieveMailConnectionHandler implements ConnectionHandler {
	/**
	 * Single-element enum, so INSTANCE is the only handler object.
	 */
	INSTANCE;

	/**
	 * the type of this connection handler
	 */
	private static final String TYPE = "text:mail_retrieve";

	/**
	 * the parameter key of this connection handler
	 */
	private static final String PARAMETER_KEY = "mail_account";

	/**
	 * The key for the group of config parameters comprising the mail connection
	 */
	public static final String GROUP = "mail";
	public static final String PARAMETER_MAILTYPE_SECURITY = "security";
	public static final String PARAMETER_MAILTYPE_AUTHENTICATION = "authentication";
	public static final String PARAMETER_MAIL_METHOD = "method";
	public static final String PARAMETER_MAIL_METHOD_IMAP = "imap";
	public static final String PARAMETER_MAIL_METHOD_POP3 = "pop3";
	public static final List<String> PARAMETER_MAIL_METHOD_VALUES = Collections.unmodifiableList(Arrays.asList(
			PARAMETER_MAIL_METHOD_IMAP,
			PARAMETER_MAIL_METHOD_POP3));
	public static final String PARAMETER_MAILTYPE_SERVER = "host";
	public static final String PARAMETER_MAILTYPE_PORT = "port";
	public static final String PARAMETER_MAILTYPE_USER_NAME = "user";
	public static final String PARAMETER_MAILTYPE_PASSWORD = "passwd";
	/**
	 * Every key listed here is validated in validate, in this order. A key added to the
	 * configuration but not listed here goes unchecked.
	 */
	public static final List<String> MAILTYPE_PARAMETERS = Collections.unmodifiableList(Arrays.asList(
			PARAMETER_MAIL_METHOD,
			PARAMETER_MAILTYPE_SERVER,
			PARAMETER_MAILTYPE_PORT,
			PARAMETER_MAILTYPE_USER_NAME,
			PARAMETER_MAILTYPE_PASSWORD,
			PARAMETER_MAILTYPE_SECURITY,
			PARAMETER_MAILTYPE_AUTHENTICATION));

	private static final String I18N_KEY_INVALID_PORT = "validation.mail.invalid_port";
	private static final String I18N_KEY_TEST_AUTHENTICATION_FAILED = "test.mail.authentication_failed";
	private static final String I18N_KEY_TEST_MESSAGE_ERROR = "test.mail.message_error";
	private static final String I18N_KEY_TEST_SESSION_CREATION_ERROR = "test.mail.session_creation_error";

	/**
	 * A new connection starts with method imap, security None and authentication Auto. The other
	 * values are empty, and the password is built through getCPEn.
	 */
	@Override
	public ConnectionInformation createNewConnectionInformation(final String name) {
		ConnectionConfigurationBuilder confBuilder = new ConnectionConfigurationBuilder(name, TYPE);
		confBuilder.withKeys(
				GROUP,
				Arrays.asList(
						ParameterUtility.getCPBuilder(PARAMETER_MAIL_METHOD).withValue(PARAMETER_MAIL_METHOD_IMAP).build(),
						getCP(PARAMETER_MAILTYPE_SERVER),
						getCP(PARAMETER_MAILTYPE_PORT),
						getCP(PARAMETER_MAILTYPE_USER_NAME),
						getCPEn(PARAMETER_MAILTYPE_PASSWORD),
						ParameterUtility.getCPBuilder(PARAMETER_MAILTYPE_SECURITY).withValue("None").build(),
						ParameterUtility.getCPBuilder(PARAMETER_MAILTYPE_AUTHENTICATION).withValue("Auto").build()
				)
		);
		return new ConnectionInformationBuilder(confBuilder.build()).build();
	}

	/**
	 * @param name the key
	 * @return a new parameter
	 */
	private static ConfigurationParameter getCP(final String name) {
		return ParameterUtility.getCPBuilder(name).build();
	}

	/**
	 * @param name the key
	 * @return a new parameter, built with the flag of {@code getCPBuilder(name, true)} set
	 */
	private static ConfigurationParameter getCPEn(final String name) {
		return ParameterUtility.getCPBuilder(name, true).build();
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
		return PARAMETER_KEY;
	}

	@Override
	public ValidationResult validate(final ConnectionInformation connection) {
		if (connection == null) {
			return ValidationResult.nullable();
		}

		// Insertion order keeps errors in parameter order. Keys have the form group.parameter, for
		// example mail.port.
		Map<String, String> errorMap = new LinkedHashMap<>();
		ConnectionConfiguration config = connection.getConfiguration();
		// first, test simple null/valid checks
		for (String mailParameter : MAILTYPE_PARAMETERS) {
			ParameterUtility.validateParameterValue(GROUP, mailParameter, config, errorMap::put);
		}

		// then test more complex inter-parameter dependencies
		String portKey = GROUP + "." + PARAMETER_MAILTYPE_PORT;
		// The port check is skipped when the basic check already reported this field, so each
		// field gets at most one error.
		if (!errorMap.containsKey(portKey)) {
			// key existing means we already complained about the same field
			ConfigurationParameter portParam = config.getParameter(portKey);
			// Injected ports are not checked here. Other ports must be digits only, so 993 passes
			// and an empty value or 99a fails.
			if (!portParam.isInjected() && !portParam.getValue().matches("[0-9]+")) {
				errorMap.put(portKey, I18N_KEY_INVALID_PORT);
			}
		}

		if (errorMap.isEmpty()) {
			return ValidationResult.success("validation.success");
		}

		return ValidationResult.failure("validation.failed", errorMap);
	}

	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		if (testContext == null || testContext.getSubject() == null) {
			// nothing to test
			return TestResult.nullable();
		}

		//we don't need any template
		Map<String, String> properties = ValueProviderHandlerRegistry.getInstance()
				.injectValues(testContext.getSubject(), null, false);
		// allow for early cancellation
		testContext.checkCancelled();

		Exception e;
		// Try-with-resources closes the store at once. Success only means getStore returned
		// without throwing.
		try (Store store = MailOperatorTools.getStore(properties)) {
			// if nothing is thrown, we're all set
			return TestResult.success("test.success");
		} catch (UserError userError) { //expecting these:
			// use the cause of the user error if there is one, as it is more specific
			e = userError.getCause() instanceof Exception ? (Exception) userError.getCause() : userError;
		} catch (MessagingException me) {
			e = me;
		}

		// now, we're done except for trying to create more specific error messages
		String failureKey = I18N_KEY_TEST_MESSAGE_ERROR;
		if (e instanceof AuthenticationFailedException) {
			failureKey = I18N_KEY_TEST_AUTHENTICATION_FAILED;
		} else if (e instanceof NullPointerException) {
			failureKey = I18N_KEY_TEST_SESSION_CREATION_ERROR;
		} else if (e instanceof MessagingException && ((MessagingException) e).getNextException() != null) {
			e = ((MessagingException) e).getNextException();
		}
		return TestResult.failure(failureKey, e.getMessage());
	}
}
