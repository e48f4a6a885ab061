/*
 * Takes a Document from its input port and writes the document's token text, joined with no
 * separators, as UTF-8 to the file named by the file parameter. It then delivers the same
 * document, unchanged, on its output port. The pass-through rule added in the constructor lets the
 * output's meta data follow the input's.
 */
package com.solrevex.operator.text.io;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Writes the text of a document into a file (UTF-8) and hands the document on.
 */
public class DocumentWriter extends Operator {

	public static final String PARAMETER_FILE = "file";

	private final InputPort documentInput = getInputPorts().createPort("document", Document.class);
	private final OutputPort documentOutput = getOutputPorts().createPort("document");

	public DocumentWriter(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(documentInput, documentOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		Document document = documentInput.getData(Document.class);
		File file = getParameterAsFile(PARAMETER_FILE, true);
		try {
			// Files.write creates the file or truncates an existing one, so earlier contents are
			// replaced.
			Files.write(file.toPath(), document.getText().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// An I/O failure becomes a UserError with code 303, carrying the file and the cause's
			// message.
			throw new UserError(this, e, 303, file, e.getMessage());
		}
		// Reached only after a successful write, so nothing is delivered when writing fails.
		documentOutput.deliver(document);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeFile(PARAMETER_FILE, "The file the document's text is written to.", "txt", false));
		return types;
	}
}
