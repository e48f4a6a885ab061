// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of the loops over files. The smallest flow that runs a subclass's iterate(): for each file the
// subclass hands to doWorkForSingleIterationStep, its file object goes to the inner port "file object", the
// subprocess runs, and what reaches its inner sinks "output N" is collected on the outer port "output N".
package com.solrevex.operator.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;

public abstract class AbstractFileIterator extends OperatorChain {

	public static final String PARAMETER_FILTER = "filter";
	public static final String PARAMETER_ITERATE_OVER_SUBDIRS = "iterate_over_subdirs";
	public static final String PARAMETER_ITERATE_OVER_FILES = "iterate_over_files";
	public static final String PARAMETER_RECURSIVE = "recursive";

	private final OutputPort fileInnerSource = getSubprocess(0).getInnerSources().createPort("file object");
	private final PortPairExtender outputExtender = new PortPairExtender("output", getSubprocess(0).getInnerSinks(),
			getOutputPorts());
	private List<List<IOObject>> collected;

	public AbstractFileIterator(OperatorDescription description) {
		super(description, "Nested Process");
		outputExtender.start();
	}

	@Override
	public void doWork() throws OperatorException {
		String filterText = getParameterAsString(PARAMETER_FILTER);
		Pattern filter = null;
		if (filterText != null && !filterText.isEmpty()) {
			try {
				filter = Pattern.compile(filterText);
			} catch (PatternSyntaxException e) {
				throw new UserError(this, 206, filterText, e.getMessage());
			}
		}
		collected = new ArrayList<>();
		for (int i = 0; i < outputExtender.getInputPorts().size(); i++) {
			collected.add(new ArrayList<>());
		}
		iterate(null, filter, getParameterAsBoolean(PARAMETER_ITERATE_OVER_SUBDIRS),
				getParameterAsBoolean(PARAMETER_ITERATE_OVER_FILES), getParameterAsBoolean(PARAMETER_RECURSIVE));
		for (int i = 0; i < collected.size(); i++) {
			outputExtender.getOutputPorts().get(i).deliver(new IOObjectCollection<>(collected.get(i)));
		}
	}

	/** Walks the files below the parent (null: the start folder) and hands each to doWorkForSingleIterationStep. */
	protected abstract void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles,
			boolean recursive) throws OperatorException;

	/** Whether the file name matches the filter; every file does without one. */
	protected boolean matchesFilter(Pattern filter, String fileName, String fullPath, String parentPath) {
		return filter == null || filter.matcher(fileName).matches();
	}

	/** Runs the subprocess once on the file. */
	protected void doWorkForSingleIterationStep(String fileName, String fullPath, String parentPath, FileObject fileObject)
			throws OperatorException {
		checkForStop();
		fileInnerSource.deliver(fileObject);
		getSubprocess(0).execute();
		List<IOObject> results = outputExtender.getData();
		for (int i = 0; i < results.size() && i < collected.size(); i++) {
			collected.get(i).add(results.get(i));
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_FILTER, "A regular expression the file names must match.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_ITERATE_OVER_SUBDIRS, "Whether folders are iterated over.", false));
		types.add(new ParameterTypeBoolean(PARAMETER_ITERATE_OVER_FILES, "Whether files are iterated over.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_RECURSIVE, "Whether sub-folders are entered.", false));
		return types;
	}
}
