// Stand-in for the SolreVex host core (not in this repository, served by no registry): an operator that makes one example set and delivers it at its port "output"; the meta data rule
// declares what getGeneratedMetaData() tells before the run.
package com.solrevex.operator.io;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

public abstract class AbstractExampleSource extends Operator {

	private final OutputPort outputPort = getOutputPorts().createPort("output");

	public AbstractExampleSource(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				try {
					outputPort.deliverMD(getGeneratedMetaData());
				} catch (OperatorException e) {
					outputPort.deliverMD(new MetaData(ExampleSet.class));
				}
			}
		});
	}

	public abstract ExampleSet createExampleSet() throws OperatorException;

	/** Whether the meta data once made may be kept; the stand-in makes it anew on every check anyway. */
	protected boolean isMetaDataCacheable() {
		return true;
	}

	public MetaData getGeneratedMetaData() throws OperatorException {
		return new MetaData(ExampleSet.class);
	}

	@Override
	public void doWork() throws OperatorException {
		outputPort.deliver(createExampleSet());
	}
}
