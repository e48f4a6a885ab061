package com.solrevex.operator.tools;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

import java.io.File;
import java.util.List;

/**
 * An example set writer that can append to a file that is already there (parameter "append").
 */
public abstract class AppendingExampleSetWriter extends AbstractExampleSetWriter {

	public static final String PARAMETER_APPEND = "append";

	public AppendingExampleSetWriter(OperatorDescription description) {
		super(description);
	}

	/** True when appending is asked for and the file exists. */
	protected boolean shouldAppend(File file) {
		return getParameterAsBoolean(PARAMETER_APPEND) && file.exists();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_APPEND, "Appends to the file when it exists.", false));
		return types;
	}
}
