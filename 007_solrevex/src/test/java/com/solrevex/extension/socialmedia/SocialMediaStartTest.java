/*
 * Checks that the social media plug-ins and their Twitter operators fail to start, whether loaded
 * as plug-ins or run from process files. loadPlugins first loads the operators' base class on its
 * own and keeps its error. It then loads all plug-ins with System.err captured, and the tests
 * match against both results. stderrOf captures output, and causedBySecurityRefusal searches a
 * cause chain.
 */
package com.solrevex.extension.socialmedia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.solrevex.SolreVex;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;

/** Both plug-in generations and every operator, started the way users start them: the installation check refuses. */
class SocialMediaStartTest {

	/**
	 * Package prefix to which the tests append simple class names.
	 */
	private static final String OPERATORS = "com.solrevex.extension.socialmedia.operator.web.services.twitter.";

	private static Throwable operatorBaseError;
	private static String pluginLoadErrors;

	@BeforeAll
	static void loadPlugins() {
		// first the operators' base on its own: its static block runs the installation check
		operatorBaseError = assertThrows(LinkageError.class, () -> Class.forName(OPERATORS + "AbstractTwitterOperator"));
		// Loading reports refusals on System.err, so the output is kept for matching.
		pluginLoadErrors = stderrOf(() -> SolreVex.loadPlugins(null));
	}

	@Test
	void bothInitClassesAreRefusedByTheInstallationCheck() {
		for (String plugin : new String[] { "social_media", "social_media_old" }) {
			// The (?s) flag lets .* cross lines, while [^\n]* keeps the reason on the same line as
			// that plug-in's not-loaded message.
			assertTrue(pluginLoadErrors.matches("(?s).*Plug-in '" + plugin
					+ "' not loaded: [^\\n]*The jars of 4 classes carry no valid signature.*"), pluginLoadErrors);
		}
		// initPlugin never ran, so the Twitter connection type is not registered
		assertThrows(ConfigurationException.class, () -> ConfigurationManager.getInstance().lookup("twitter", "my_twitter", null));
		assertTrue(causedBySecurityRefusal(operatorBaseError), operatorBaseError::toString);
	}

	@ParameterizedTest
	@CsvSource({ "process.xml, search_twitter_operator, SearchTwitterOperator",
			"process-user-statuses.xml, get_twitter_user_statuses_operator, GetTwitterUserStatusesOperator",
			"process-user-details.xml, get_twitter_user_details_operator, GetTwitterUserDetailsOperator",
			"process-relations.xml, get_twitter_relations_operator, GetTwitterRelationsOperator" })
	void operatorJobEndsInTheRefusal(String processFile, String key, String className) {
		String[] result = new String[1];
		// The array carries run's return value out of the lambda; 1 is expected, with the unknown
		// operator key named in the errors.
		String errors = stderrOf(() -> result[0] = String.valueOf(SolreVex.run(new File(processFile), false)));
		assertEquals("1", result[0]);
		assertTrue(errors.contains("Unknown operator key '" + key + "'"), errors);
		assertNull(OperatorService.getOperatorDescription(key));
		// the operator class cannot be loaded: its base's installation check refused
		assertThrows(LinkageError.class, () -> Class.forName(OPERATORS + className));
	}

	static boolean causedBySecurityRefusal(Throwable error) {
		// Walks the cause chain, matching either a GeneralSecurityException or a message that
		// names one. String.valueOf turns a null message into the text null.
		for (Throwable t = error; t != null; t = t.getCause()) {
			if (t instanceof GeneralSecurityException || String.valueOf(t.getMessage()).contains("GeneralSecurityException")) {
				return true;
			}
		}
		return false;
	}

	static String stderrOf(Runnable action) {
		PrintStream original = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush keeps the captured text complete, and the finally block restores the original
		// stream even if the action throws.
		System.setErr(new PrintStream(captured, true));
		try {
			action.run();
		} finally {
			System.setErr(original);
		}
		// The bytes are decoded with the platform's default charset.
		return captured.toString();
	}
}
