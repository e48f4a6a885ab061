/*
 * Copies a file from an HDFS cluster into a local directory, optionally deleting the remote copy,
 * and passes whatever object arrived on its input port on to its output. doWork reads the master
 * address and ports from the MastersNode for this operator, validates the remote path, and hands
 * all settings to a ReadFromHDFSRunner. The pass-through object is delivered only after the runner
 * returns without throwing.
 */
package com.solrevex.operator.bigdata.io;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.bigdata.configuration.MastersNode;
import com.solrevex.operator.bigdata.runner.ReadFromHDFSRunner;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;

public class ReadFromHDFS extends Operator {

	public static final String PARAMETER_REMOTE_FILE = "remote_file";
	
	public static final String PARAMETER_LOCAL_DIR = "local_dir";
	
	public static final String PARAMETER_DELETE_SOURCE = "delete_source";
	
	
	private InputPort input = getInputPorts().createPort("through");

	private OutputPort output = getOutputPorts().createPort("through");
	
	public ReadFromHDFS(OperatorDescription op) {
		super(op);

	}
	

	@Override
	public void doWork() throws OperatorException {
		MastersNode mn = MastersNode.GetMastersNode(this);
		String host = mn.getParameterAsString("master_address");
		String hdfsPort = mn.getParameterAsString("hdfs_port");
		String mapredPort = mn.getParameterAsString("mapred_port");
		
		String localDir = getParameterAsString(ReadFromHDFS.PARAMETER_LOCAL_DIR);

		String remotePath = getParameterAsString(ReadFromHDFS.PARAMETER_REMOTE_FILE);
		// This check must come before charAt(0) below, which would throw on an empty string.
		if(remotePath == null || remotePath.isEmpty()){
			throw new OperatorException("Remote file must be specified");
		}
		// Backslashes become slashes, so "\logs\a.txt" becomes "/logs/a.txt" and passes, while
		// "logs\a.txt" is rejected.
		remotePath = remotePath.replace('\\', '/');
		if(remotePath.charAt(0) != '/'){
			throw new OperatorException("Remote file must start with /");
		}
		
		try {
			ReadFromHDFSRunner runner= new ReadFromHDFSRunner();
			runner.setHost(host);
			runner.setHdfsPort(hdfsPort);
			runner.setMapredPort(mapredPort);
			runner.setInputPath(remotePath);
			runner.setOutputPath(localDir);
			// Defaults to false, so the remote file stays unless the option is set.
			runner.setDelSource(getParameterAsBoolean(ReadFromHDFS.PARAMETER_DELETE_SOURCE));
			runner.run();
		} catch (Exception e) {
			// Failures print their stack trace to standard error and are rethrown with only the
			// message.
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
		// null is delivered when nothing is connected to the input.
		output.deliver(input.getDataOrNull());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_REMOTE_FILE, "The full path for the remote file.",true));
		types.add(new ParameterTypeFile(PARAMETER_LOCAL_DIR,"Local directory where you want to put the remote file.", "fil", false));
		types.add(new ParameterTypeBoolean(PARAMETER_DELETE_SOURCE,"Delete the remote source file after the copy.",false, false));
		return types;
		
	}
}
