// Stand-in for the document-making operators of the SolreVex text extension (not in this repository, served by no
// registry): makes a document of the text given as parameter, labeled when a label is given.
package com.solrevex.operator.text.standin;

import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

public class CreateDocument extends Operator {

	private final OutputPort output = getOutputPorts().createPort("output");

	public CreateDocument(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(output, Document.class);
	}

	@Override
	public void doWork() throws OperatorException {
		Document document = new Document(getParameterAsString("text"));
		String label = getParameterAsString("label");
		if (label != null && !label.isEmpty()) {
			document.setLabel(label);
		}
		output.deliver(document);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString("text", "The text of the document.", false));
		types.add(new ParameterTypeString("label", "The nominal label of the document.", true));
		return types;
	}
}
