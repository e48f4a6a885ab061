/*
 * MastersNode is an operator chain with one subprocess. When it runs, it feeds its inputs into
 * that subprocess, executes it, and forwards the subprocess results to its outputs. It also holds
 * the Hadoop and Hive connection parameters that enclosed operators read after finding it with
 * GetMastersNode. Creating one calls the static BaseRunner.setUseRemote(true).
 */
package com.solrevex.operator.bigdata.configuration;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.bigdata.runner.BaseRunner;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;

/**
 * The Masters Node is the enclosing Operator for all Hadoop Operators. It holds the connection
 * settings used by the enclosed operators.
 */
public class MastersNode extends OperatorChain {

	/**
	 * Field initializers run after the super constructor has created subprocess 0, so
	 * getSubprocess(0) is valid here.
	 */
	protected PortPairExtender inputExtender = new PortPairExtender("in", getInputPorts(), getSubprocess(0).getInnerSources());

	protected PortPairExtender outputExtender = new PortPairExtender("out", getSubprocess(0).getInnerSinks(), getOutputPorts());

	public static final String PARAMETER_MASTERS_ADDRESS = "master_address";
	public static final String PARAMETER_MAPRED_PORT = "mapred_port";
	public static final String PARAMETER_HDFS_PORT = "hdfs_port";
	public static final String PARAMETER_HIVE_PORT = "hive_port";
	public static final String PARAMETER_MASTERS_USERNAME = "masters_username";
	public static final String PARAMETER_MASTERS_PWD = "masters_pwd";
	public static final String PARAMETER_HIVE_DEFAULT_DATABASE = "hive_default_database";
	public static final String PARAMETER_HIVE_WAREHOUSE_PATH = "hive_warehouse_path";

	public MastersNode(OperatorDescription description) {
		this(description, "Masters Node");
	}

	protected MastersNode(OperatorDescription description, String subProcessName) {
		super(description, new String[] { subProcessName });

		// The extenders must be started before their pass-through rules are built below.
		inputExtender.start();
		outputExtender.start();

		// Metadata rules are added in data-flow order: outer inputs, then the subprocess
		// transform, then inner sinks to the outer outputs.
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputExtender.makePassThroughRule());

		// all hadoop runners are switched to remote execution
		BaseRunner.setUseRemote(true);
	}

	@Override
	public void doWork() throws OperatorException {
		// Clearing the inner sinks first keeps a previous run's results from being passed out
		// again if the subprocess leaves a sink empty.
		clearAllInnerSinks();
		inputExtender.passDataThrough();
		super.doWork();
		outputExtender.passDataThrough();
	}

	/**
	 * static convenience method for getting the enclosing master node
	 * 
	 * @param op the operator to start the search from
	 * @return the nearest enclosing MastersNode
	 * @throws OperatorException if no MastersNode encloses the operator
	 */
	public static MastersNode GetMastersNode(Operator op) throws OperatorException {
		Operator node = op;

		// The search starts above op, so a MastersNode passed in as op is not itself returned. For
		// op inside chain X inside MastersNode M, node moves to X, whose parent is M, and the loop
		// stops.
		while (node.getParent() != null && !(node.getParent() instanceof MastersNode)) {
			node = node.getParent();
		}

		// If the loop stopped because it reached the root, the parent is null and the error below
		// is thrown.
		if (node.getParent() != null && node.getParent() instanceof MastersNode)
			return ((MastersNode) node.getParent());

		throw new OperatorException("Error: No MastersNode operator enclosing the current operator");
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The connection parameters are appended after the parameters the superclass defines.
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeString(PARAMETER_MASTERS_ADDRESS, "The network address for the masters hadoop node.", "localhost", false));
		// All three ports accept values from 1 to 99999.
		types.add(new ParameterTypeInt(PARAMETER_MAPRED_PORT, "The port for mapreduce port in masters address.", 1, 99999, 9001, false));
		types.add(new ParameterTypeInt(PARAMETER_HDFS_PORT, "The port for hdfs in masters address.", 1, 99999, 9000, false));
		types.add(new ParameterTypeInt(PARAMETER_HIVE_PORT, "The port for hive in masters address.", 1, 99999, 10000, false));

		types.add(new ParameterTypeString(PARAMETER_HIVE_DEFAULT_DATABASE, "The default database name in hive engine.", "default", false));
		types.add(new ParameterTypeString(PARAMETER_HIVE_WAREHOUSE_PATH, "The hive warehouse path in hdfs.", "/user/hive/warehouse", false));

		types.add(new ParameterTypeString(PARAMETER_MASTERS_USERNAME, "Masters node username.", "hadoop-user", false));
		types.add(new ParameterTypeString(PARAMETER_MASTERS_PWD, "Masters node password.", "hadoop", false));

		return types;
	}
}
