package com.solrevex.extension.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import com.solrevex.operator.text.Token;
import com.solrevex.operator.text.io.DocumentWriter;
import com.solrevex.tools.OperatorService;

class TextPluginTest {

	/** The start: the licence check refuses the plug-in, so its operators are not registered. */
	@Test
	void pluginStartIsRefusedByTheLicenceCheck() {
		SolreVex.loadPlugins(null);
		assertNull(OperatorService.getOperatorDescription("document_writer"));
		assertEquals(1, SolreVex.run(new File("process.xml"), false));
		// the class failed its initialization (the GeneralSecurityException) while loading
		assertThrows(NoClassDefFoundError.class, () -> Class.forName(PluginInitTextProcessing.class.getName()));
	}

	/** Behind the check: the writer writes the document's text and hands the document on. */
	@Test
	void documentWriterWritesTheText(@TempDir Path dir) throws Exception {
		DocumentWriter writer = (DocumentWriter) new OperatorDescription("document_writer", DocumentWriter.class)
				.createOperatorInstance();
		File file = dir.resolve("out/doc.txt").toFile();
		writer.setParameter(DocumentWriter.PARAMETER_FILE, file.getPath());
		Document document = new Document(Arrays.asList(new Token("one", 1f), new Token(" two", 1f)), null);
		writer.getInputPorts().getPortByName("document").receive(document);
		writer.execute();
		assertEquals("one two", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals(document, writer.getOutputPorts().getPortByName("document").getDataOrNull());
	}

	@Test
	void documentWriterNeedsADocumentAndAFile() throws Exception {
		DocumentWriter writer = (DocumentWriter) new OperatorDescription("document_writer", DocumentWriter.class)
				.createOperatorInstance();
		assertThrows(UserError.class, writer::execute);
		writer.getInputPorts().getPortByName("document").receive(new Document("x"));
		assertThrows(UserError.class, writer::execute);
	}

	/** A document made from another keeps its label and meta data; text and token text differ in separators. */
	@Test
	void derivedDocumentKeepsLabelAndMetaData() {
		Document original = new Document("a b");
		original.setLabel("spam");
		original.addMetaData("URL", "http://x", 1);
		Document derived = new Document(Arrays.asList(new Token("a", 1f), new Token("b", 1f)), original);
		assertTrue(derived.isLabeled());
		assertEquals(1, derived.getLabelType());
		assertEquals("spam", derived.getNominalLabel());
		assertEquals("http://x", derived.getMetaDataValue("URL"));
		assertEquals(1, derived.getMetaDataType("URL"));
		assertEquals("ab", derived.getText());
		assertEquals("a b", derived.getTokenText());
		assertFalse(new Document("x").isLabeled());
	}
}
