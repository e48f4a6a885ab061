/*
 * Wires the text processing extension into the host application. A static check runs when this
 * class is initialized, before any of its methods. initPlugin registers the mail connection
 * handler, the JSON handlers for Document and WordList, and their resolver entries.
 * initPluginTests registers two test asserters that compare WordList and Document objects field by
 * field through JUnit and stop at the first mismatch, with messages built on the caller's prefix.
 * initGui registers the GUI-side pieces: DocumentWriter for result-warning prevention, a template,
 * and the mail connection GUI keyed by the handler's type.
 */
package com.solrevex.extension.text;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.extension.text.connection.mail.RetrieveMailConnectionHandler;
import com.solrevex.extension.text.connection.mail.gui.RetrieveMailConnectionGUI;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResultWarningPreventionRegistry;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.Token;
import com.solrevex.operator.text.WordList;
import com.solrevex.operator.text.WordListEntry;
import com.solrevex.operator.text.io.DocumentWriter;
import com.solrevex.repository.versioned.JsonStorableIOObjectResolver;
import com.solrevex.template.TemplateManager;
import com.solrevex.test_utils.Asserter;
import com.solrevex.test_utils.RapidAssert;
import com.solrevex.tools.Ontology;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Set;

import org.junit.Assert;

/**
 * Initialization of the text processing extension.
 */
public class PluginInitTextProcessing {

	/**
	 * Absolute tolerance for the floating-point comparisons below. Values near 1 that differ by a
	 * few double ulps (about 2.2e-16 each) pass, while 1.0 against 1.0 + 1e-14 fails.
	 */
	private static final double DELTA = 1e-15;

	static {
		// Runs once, during class initialization. JarVerifier.verify receives the runtime class of
		// the registered license manager together with the host, professional-extension and this
		// extension's classes.
		try {
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitProfessional.class, PluginInitTextProcessing.class);
		} catch (final GeneralSecurityException e) {
			// Rethrowing unchecked makes class initialization fail with
			// ExceptionInInitializerError, so any later call to initPlugin, initPluginTests or
			// initGui gets NoClassDefFoundError instead of running.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each registration passes a singleton INSTANCE, so the mail handler registered here is the
	 * same object whose getType later keys the connection GUI in initGui.
	 */
	public static void initPlugin() {
		// connection handler registration
		ConnectionHandlerRegistry.getInstance().registerHandler(RetrieveMailConnectionHandler.INSTANCE);

		// IOObject handler registration
		DocumentHandler.INSTANCE.registerForSaaS();
		// registerForSaaS is inherited from JsonStorableIOObjectHandler; the two handlers differ
		// only in entry type, suffix (rmdoc or rmwordlist) and object class.
		WordListHandler.INSTANCE.registerForSaaS();

		// json storable IOObject resolver registration
		JsonStorableIOObjectResolver.INSTANCE.register(Document.class);
		// The classes given to the resolver are the same ones the two handlers return from
		// getIOOClass.
		JsonStorableIOObjectResolver.INSTANCE.register(WordList.class);
	}

	/**
	 * The registry selects each asserter by the class from its getAssertable. Its public
	 * assertEquals casts both arguments, so an object of another type fails with
	 * ClassCastException rather than an assertion error.
	 */
	public static void initPluginTests() {
		// Asserts for WordList
		RapidAssert.ASSERTER_REGISTRY.registerAsserter(new Asserter() {

			// Class frequencies are checked only for indices 0 to expectedNumberOfClasses - 1; the
			// caller has already asserted that both lists have this class count. The double
			// frequencies use DELTA, and document frequency has no tolerance.
			private void assertEquals(String message, WordListEntry expected, WordListEntry actual,
									  int expectedNumberOfClasses) {
				Assert.assertEquals(message + " Words are not equal)", expected.getWord(), actual.getWord());
				Assert.assertEquals(message + " WordAttributeNames are not equal)", expected.getWordAttributeName(),
						actual.getWordAttributeName());
				Assert.assertEquals(message + " TotalFrequencies are not equal)", expected.getTotalFrequency(),
						actual.getTotalFrequency(), DELTA);
				Assert.assertEquals(message + " DocumentFrequencies are not equal)", expected.getDocumentFrequency(),
						actual.getDocumentFrequency());
				Assert.assertEquals(message + " CurrentDocumentFrequencies are not equal)", expected
								.getCurrentDocumentFrequency(), actual.getCurrentDocumentFrequency(),
						DELTA);
				for (int i = 0; i < expectedNumberOfClasses; ++i) {
					Assert.assertEquals(message + " ClassFrequencies for class " + i + " are not equal)", expected
									.getClassFrequency(i),
							actual.getClassFrequency(i), DELTA);
				}
			}

			// Aggregates (class count, document count, size) are asserted before the per-entry
			// loop, so a mismatch there is reported first. The class count read here bounds the
			// class-frequency loop for every entry.
			@Override
			public void assertEquals(final String message, final Object expected, final Object actual) {
				final WordList expectedWordList = (WordList) expected;
				final WordList actualWordList = (WordList) actual;
				String message1 = message;
				message1 += "WordLists are not equal";
				int expectedNumberOfClasses = expectedWordList.getNumberOfClasses();
				int actualNumberOfClasses = actualWordList.getNumberOfClasses();
				Assert.assertEquals(message1 + " (Number of classes not equal)", expectedNumberOfClasses,
						actualNumberOfClasses);
				int expectedNumberOfDocuments = expectedWordList.getNumberOfDocuments();
				int actualNumberOfDocuments = actualWordList.getNumberOfDocuments();
				Assert.assertEquals(message1 + " (Number of documents not equal)", expectedNumberOfDocuments,
						actualNumberOfDocuments);
				int expectedWordListSize = expectedWordList.size();
				Assert.assertEquals(message1 + " (WordList sizes are not equal)", expectedWordListSize,
						actualWordList.size());
				// Compare ranks
				for (int i = 1; i < expectedWordListSize; ++i) {
					Assert.assertEquals(message1 + " (Frequencies of rank " + i + " are not equal)", expectedWordList
							.getFrequencyOfRank(i), actualWordList.getFrequencyOfRank(i));

				}
				Assert.assertEquals(message1 + " (Label to indices maps are not equal)",
						expectedWordList.getLabelIndicesMap(), actualWordList.getLabelIndicesMap());
				List<WordListEntry> expectedWordListEntries = expectedWordList.getEntries();
				List<WordListEntry> actualWordListEntries = actualWordList.getEntries();
				// Entries are paired by position, so the order must match and not only the
				// contents. For example, the third expected entry is compared with
				// actualWordListEntries.get(2).
				int idx = 0;
				for (WordListEntry entry : expectedWordListEntries) {
					assertEquals(message1 + " (WordListEntry: ", entry, actualWordListEntries.get(idx),
							expectedNumberOfClasses);
					++idx;
				}
			}

			@Override
			public Class<?> getAssertable() {
				return WordList.class;
			}
		});

		// Asserter for Document
		RapidAssert.ASSERTER_REGISTRY.registerAsserter(new Asserter() {

			@Override
			public Class<?> getAssertable() {
				return Document.class;
			}

			// The float weights widen to double for the DELTA comparison, which makes it nearly
			// exact: 0.5f against 0.5000001f fails.
			private void assertEquals(String message, Token expected, Token actual) {
				String expectedTokenString = expected.getToken();
				String actualTokenString = actual.getToken();
				Assert.assertEquals(message + " strings are not equal)", expectedTokenString, actualTokenString);
				float expectedWeight = expected.getWeight();
				float actualWeight = actual.getWeight();
				Assert.assertEquals(message + " weights are not equal)", expectedWeight, actualWeight, DELTA);
			}

			@Override
			public void assertEquals(final String message, final Object expected, final Object actual) {
				// Compares token sequences, then display and token texts, then label data, then
				// metadata keys, types and values, stopping at the first failing assertion.
				final Document expectedDocument = (Document) expected;
				final Document actualDocument = (Document) actual;

				String message1 = message;
				message1 += "Documents are not equal";

				// Asserts for token sequence
				List<Token> expectedTokenSequence = expectedDocument.getTokenSequence();
				List<Token> actualTokenSequence = actualDocument.getTokenSequence();
				// The length is asserted before the loop, so get(i) on the actual list stays in
				// range. With sizes 3 and 4, the length assertion fails before any token is read.
				int size = expectedTokenSequence.size();
				Assert.assertEquals(message1 + " (token sequence length is not equal)", size,
						actualTokenSequence.size());
				for (int i = 0; i < size; ++i) {
					Token expectedToken = expectedTokenSequence.get(i);
					Token actualToken = actualTokenSequence.get(i);

					// The prefix leaves a parenthesis open, and the helper's message closes it
					// with the part that names strings or weights.
					String tokenMessage = message1 + " (Tokens at index " + i + " are not equal:";
					assertEquals(tokenMessage, expectedToken, actualToken);
				}
				Assert.assertEquals(message1 + " (getDisplayText() is not equal)", expectedDocument.getDisplayText(),
						actualDocument.getDisplayText());
				Assert.assertEquals(message1 + " (getTokenText() is not equal)", expectedDocument.getTokenText(),
						actualDocument.getTokenText());

				// Asserts for meta data
				String metaDataString = message1 + " (Meta data not equal:";
				boolean expectedIsLabeled = expectedDocument.isLabeled();
				boolean actualIsLabeled = actualDocument.isLabeled();
				// Because the labeled flags are asserted equal first, label type and values are
				// read only when both documents are labeled.
				Assert.assertEquals(metaDataString + " is labeled is not equal", expectedIsLabeled, actualIsLabeled);
				if (expectedIsLabeled) {
					// Only compare if labeled
					int expectedLabelType = expectedDocument.getLabelType();
					int actualLabelType = actualDocument.getLabelType();
					Assert.assertEquals(metaDataString + " label type is not equal)", expectedLabelType,
							actualLabelType);
					// Numerical labels are compared within DELTA and nominal labels with string
					// equality. Any other label type gets only the type check.
					if (expectedLabelType == Ontology.NUMERICAL) {
						double expectedNumericalLabel = expectedDocument.getNumericalLabel();
						double actualNumericalLabel = actualDocument.getNumericalLabel();
						Assert.assertEquals(metaDataString + " numerical label is not equal)",
								expectedNumericalLabel, actualNumericalLabel, DELTA);
					}
					// The label types are already asserted equal at this point, so testing the
					// actual type selects the same branch as testing the expected type.
					if (actualLabelType == Ontology.NOMINAL) {
						String expectedNominalLabel = expectedDocument.getNominalLabel();
						String actualNominalLabel = actualDocument.getNominalLabel();
						Assert.assertEquals(metaDataString + " nominal label is not equal)", expectedNominalLabel,
								actualNominalLabel);
					}
				}
				// Sizes get their own message before full set equality. For {a, b} against {a, c},
				// the sizes match and the set assertion reports the difference.
				Set<String> expectedMetaDataKeys = expectedDocument.getMetaDataKeys();
				Set<String> actualMetaDataKeys = actualDocument.getMetaDataKeys();
				int expectedMetaDataKeySize = expectedMetaDataKeys.size();
				int actualMetaDataKeySize = actualMetaDataKeys.size();
				Assert.assertEquals(metaDataString + " meta data key size is not equal)", expectedMetaDataKeySize,
						actualMetaDataKeySize);
				Assert.assertEquals(metaDataString + " meta data keys are not equal)", expectedMetaDataKeys,
						actualMetaDataKeys);

				// Because the key sets are asserted equal, every key from the expected document
				// also exists in the actual one. For each key, the type is checked before the
				// value, and values are compared with equals.
				for (String key : expectedMetaDataKeys) {
					int expectedMetaDataType = expectedDocument.getMetaDataType(key);
					int actualMetaDataType = actualDocument.getMetaDataType(key);
					Assert.assertEquals(metaDataString + " meta data type for key " + key + " is not equal)",
							expectedMetaDataType, actualMetaDataType);

					Object expectedMetaDataValue = expectedDocument.getMetaDataValue(key);
					Object actualMetaDataValue = actualDocument.getMetaDataValue(key);
					Assert.assertEquals(metaDataString + " meta data value for key " + key + " is not equal)",
							expectedMetaDataValue, actualMetaDataValue);
				}
			}
		});
	}

	/**
	 * The mail connection GUI is registered under the type string that the connection handler from
	 * initPlugin reports through getType, which links the two registrations.
	 */
	public static void initGui(MainFrame mainframe) {
		// Result view prevention
		ResultWarningPreventionRegistry.addOperatorClass(DocumentWriter.class);

		// Add template
		TemplateManager.INSTANCE.registerTemplate("sentiment_analysis");

		// Connection GUI
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(RetrieveMailConnectionGUI::new,
				RetrieveMailConnectionHandler.INSTANCE.getType());

	}
}
