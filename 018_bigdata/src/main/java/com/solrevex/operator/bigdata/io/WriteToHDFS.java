/*
 * Uploads a local file to a path on an HDFS cluster and passes whatever object arrived on its
 * input port to its output unchanged. doWork reads the master address and ports from the
 * MastersNode for this operator. It checks that the local file exists and that the remote path
 * starts with a slash, then runs a WriteToHDFSRunner with these settings.
 */
package com.solrevex.operator.bigdata.io;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.bigdata.configuration.MastersNode;
import com.solrevex.operator.bigdata.runner.WriteToHDFSRunner;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;

import java.io.File;
import java.util.List;

public class WriteToHDFS extends Operator {

	public static final String PARAMETER_LOCAL_FILE = "local_file";
	
	public static final String PARAMETER_REMOTE_FILE = "remote_file";

	private InputPort input = getInputPorts().createPort("through");

	private OutputPort output = getOutputPorts().createPort("through");
	
	public WriteToHDFS(OperatorDescription op) {
		super(op);


	}
	

	@Override
	public void doWork() throws OperatorException {
		MastersNode mn = MastersNode.GetMastersNode(this);
		String host = mn.getParameterAsString("master_address");
		String hdfsPort = mn.getParameterAsString("hdfs_port");
		String mapredPort = mn.getParameterAsString("mapred_port");
		String localFile = getParameterAsString(WriteToHDFS.PARAMETER_LOCAL_FILE);
		// The existence check runs before any runner is created, so a wrong local path fails
		// without cluster work.
		if(!new File(localFile).exists()){
			throw new OperatorException("File " + localFile + " does not exist.");
		}

		String remotePath = getParameterAsString(WriteToHDFS.PARAMETER_REMOTE_FILE);
		// A null path becomes "" and fails the check below; "\tmp\x.csv" turns into "/tmp/x.csv"
		// and passes.
		remotePath = remotePath == null ? "" : remotePath.replace('\\', '/');
		if(!remotePath.startsWith("/")){
			throw new OperatorException("Remote file must start with /");
		}
		
		try {
			WriteToHDFSRunner runner= new WriteToHDFSRunner();
			runner.setHost(host);
			runner.setHdfsPort(hdfsPort);
			runner.setMapredPort(mapredPort);
			runner.setInputPath(localFile);
			runner.setOutputPath(remotePath);
			runner.run();
		} catch (Exception e) {
			// Failures print their stack trace to standard error and are rethrown with only the
			// message.
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
		// Reached only after a successful upload; null is delivered if nothing is connected to the
		// input.
		output.deliver(input.getDataOrNull());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeFile(PARAMETER_LOCAL_FILE,"Filename for the source file you want to send to HDFS cluster.","fil",false));
		types.add(new ParameterTypeString(PARAMETER_REMOTE_FILE, "The full path for the remote file.",true));
		return types;
		
	}
}
