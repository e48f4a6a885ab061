package com.solrevex.operator.web.services.twitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.solrevex.SolreVex;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.tools.OperatorService;

/** The older generation started the way users start it: the installation check refuses the plug-in and its operator. */
class OldSocialMediaStartTest {

	private static final String OPERATOR = "com.solrevex.operator.web.services.twitter.GetTwitterRelationsOperator";

	@Test
	void relationsJobEndsInTheRefusal() throws Exception {
		PrintStream original = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		int result;
		try {
			result = SolreVex.run(new File("process.xml"), false);
		} finally {
			System.setErr(original);
		}
		String errors = captured.toString();
		assertEquals(1, result);
		assertTrue(errors.startsWith("Plug-in 'social_media_old' not loaded: The jars of 4 classes carry no valid signature."),
				errors);
		assertTrue(errors.contains("Unknown operator key 'get_twitter_relations_operator_old'"), errors);
		assertNull(OperatorService.getOperatorDescription("get_twitter_relations_operator_old"));
		// the operator cannot be loaded (its base runs the installation check), and were it loaded, its
		// licence constraint would still be checked when it runs
		assertThrows(LinkageError.class, () -> Class.forName(OPERATOR));
		assertNotNull(Class.forName(OPERATOR, false, getClass().getClassLoader()).getAnnotation(LicenseConstraint.class));
	}
}
