/*
 * Tests the text plug-in at two levels. First, loading the plug-ins leaves its operators
 * unregistered and its start class unloadable. Second, objects built directly show that
 * DocumentWriter and the JSON handlers work on their own. The writer tests create the operator
 * from an OperatorDescription and feed its input port by hand before execute, so no process is
 * involved.
 */
package com.solrevex.extension.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.JsonDocumentEntry;
import com.solrevex.operator.text.JsonWordListEntry;
import com.solrevex.operator.text.Token;
import com.solrevex.operator.text.WordList;
import com.solrevex.operator.text.io.DocumentWriter;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;
import com.solrevex.repository.versioned.JsonStorableIOObjectResolver;
import com.solrevex.tools.OperatorService;

class TextPluginTest {

	/** The start: the licence check refuses the plug-in, so its operators are not registered. */
	@Test
	void pluginStartIsRefusedByTheLicenceCheck() {
		SolreVex.loadPlugins(null);
		// No operator is known under the key document_writer after loading.
		assertNull(OperatorService.getOperatorDescription("document_writer"));
		// Running process.xml through SolreVex.run with false reports 1 here.
		assertEquals(1, SolreVex.run(new File("process.xml"), false));
		// the class failed its initialization (the GeneralSecurityException) while loading
		assertThrows(NoClassDefFoundError.class, () -> Class.forName(PluginInitTextProcessing.class.getName()));
	}

	/** Behind the check: the writer writes the document's text and hands the document on. */
	@Test
	void documentWriterWritesTheText(@TempDir Path dir) throws Exception {
		DocumentWriter writer = (DocumentWriter) new OperatorDescription("document_writer", DocumentWriter.class)
				.createOperatorInstance();
		// The out directory is not created by the test, so reading the file afterwards shows that
		// the write produced it.
		File file = dir.resolve("out/doc.txt").toFile();
		writer.setParameter(DocumentWriter.PARAMETER_FILE, file.getPath());
		// The tokens one and " two" (with a leading blank) are joined by getText without a
		// separator, which gives exactly "one two".
		Document document = new Document(Arrays.asList(new Token("one", 1f), new Token(" two", 1f)), null);
		writer.getInputPorts().getPortByName("document").receive(document);
		writer.execute();
		assertEquals("one two", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// The output port holds the document that came in.
		assertEquals(document, writer.getOutputPorts().getPortByName("document").getDataOrNull());
	}

	@Test
	void documentWriterNeedsADocumentAndAFile() throws Exception {
		DocumentWriter writer = (DocumentWriter) new OperatorDescription("document_writer", DocumentWriter.class)
				.createOperatorInstance();
		// With nothing at the input, execute fails with a UserError; with a document but no file
		// parameter set, it still fails.
		assertThrows(UserError.class, writer::execute);
		writer.getInputPorts().getPortByName("document").receive(new Document("x"));
		assertThrows(UserError.class, writer::execute);
	}

	/**
	 * Behind the check: the JSON handlers and the resolver entries as initPlugin registers them; each handler is found
	 * by its file suffix and by its result class, and names its repository entry type.
	 */
	@Test
	void documentAndWordListHandlersAreRegisteredForTheirClasses() {
		// Makes the four registrations directly; the lookups below depend on them having been
		// made.
		DocumentHandler.INSTANCE.registerForSaaS();
		WordListHandler.INSTANCE.registerForSaaS();
		JsonStorableIOObjectResolver.INSTANCE.register(Document.class);
		JsonStorableIOObjectResolver.INSTANCE.register(WordList.class);
		// Lookups by suffix and by class both return the single instance, checked with assertSame.
		assertSame(DocumentHandler.INSTANCE, JsonStorableIOObjectHandler.getHandler("rmdoc"));
		assertSame(DocumentHandler.INSTANCE, JsonStorableIOObjectHandler.getHandler(Document.class));
		assertEquals(JsonDocumentEntry.class, DocumentHandler.INSTANCE.getEntryType());
		assertSame(WordListHandler.INSTANCE, JsonStorableIOObjectHandler.getHandler("rmwordlist"));
		assertSame(WordListHandler.INSTANCE, JsonStorableIOObjectHandler.getHandler(WordList.class));
		assertEquals(JsonWordListEntry.class, WordListHandler.INSTANCE.getEntryType());
		assertTrue(JsonStorableIOObjectResolver.INSTANCE.isJsonStorable(Document.class));
		assertTrue(JsonStorableIOObjectResolver.INSTANCE.isJsonStorable(WordList.class));
	}
}
