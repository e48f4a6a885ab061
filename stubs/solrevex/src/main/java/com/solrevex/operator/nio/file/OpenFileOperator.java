// Stand-in for the SolreVex host core (not in this repository, served by no registry): the core operator that opens a file on this machine and hands it on (key open_file: parameter
// filename, output port "file").
package com.solrevex.operator.nio.file;

import java.io.File;
import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;

public class OpenFileOperator extends Operator {

	public static final String PARAMETER_FILENAME = "filename";

	private final OutputPort output = getOutputPorts().createPort("file");

	public OpenFileOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		File file = getParameterAsFile(PARAMETER_FILENAME);
		if (!file.isFile()) {
			throw new UserError(this, 301, file, "no such file");
		}
		output.deliver(new SimpleFileObject(file));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeFile(PARAMETER_FILENAME, "The file to open.", null, false));
		return types;
	}
}
