package com.solrevex.operator.tools;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.io.Encoding;

import java.util.List;

/**
 * The base of operators that write an object of one class: it takes the object from the port
 * "input", writes it and hands it on at "through". A writer that supportsEncoding() gets the
 * "encoding" parameter that Encoding.getEncoding reads.
 */
public abstract class AbstractWriter<T extends IOObject> extends Operator {

	private final InputPort inputPort = getInputPorts().createPort("input");
	private final OutputPort throughPort = getOutputPorts().createPort("through");
	private final Class<T> savedClass;

	public AbstractWriter(OperatorDescription description, Class<T> savedClass) {
		super(description);
		this.savedClass = savedClass;
		getTransformer().addPassThroughRule(inputPort, throughPort);
	}

	/** Writes the object; returns what is handed on. */
	public abstract T write(T object) throws OperatorException;

	protected boolean supportsEncoding() {
		return false;
	}

	@Override
	public void doWork() throws OperatorException {
		throughPort.deliver(write(inputPort.getData(savedClass)));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		if (supportsEncoding()) {
			types.add(new ParameterTypeString(Encoding.PARAMETER_ENCODING,
					"The character encoding of the written file; the platform's when not set.", true));
		}
		return types;
	}
}
