package com.solrevex.operator.text.wordnet;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.text.Document;

/**
 * Base of the operators that work on a document with a WordNet dictionary: ports "document" and
 * "dictionary" in and out. The subclass turns the input document into the output document and hands
 * the dictionary on through {@link #getDictionaryOutput()}.
 */
public abstract class AbstractWordnetOperator extends Operator {

	private final InputPort documentInput = getInputPorts().createPort("document", Document.class);
	private final InputPort dictionaryInput = getInputPorts().createPort("dictionary", WordnetDictionary.class);
	private final OutputPort documentOutput = getOutputPorts().createPort("document");
	private final OutputPort dictionaryOutput = getOutputPorts().createPort("dictionary");

	public AbstractWordnetOperator(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(documentInput, documentOutput);
		getTransformer().addPassThroughRule(dictionaryInput, dictionaryOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		documentOutput.deliver(doWork(documentInput.getData(Document.class)));
	}

	/** Returns the document made from the input document. */
	protected abstract Document doWork(Document document) throws OperatorException;

	/** The dictionary at the dictionary input. */
	protected WordnetDictionary getWordnetDicitonary() throws UserError {
		return dictionaryInput.getData(WordnetDictionary.class);
	}

	protected OutputPort getDictionaryOutput() {
		return dictionaryOutput;
	}
}
