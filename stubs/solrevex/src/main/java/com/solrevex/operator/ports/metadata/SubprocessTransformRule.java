// Stand-in for the SolreVex host core (not in this repository, served by no registry): runs the meta data rules of a subprocess.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ExecutionUnit;

public class SubprocessTransformRule implements MDTransformationRule {

	private final ExecutionUnit subprocess;

	public SubprocessTransformRule(ExecutionUnit subprocess) {
		this.subprocess = subprocess;
	}

	@Override
	public void transformMD() {
		subprocess.transformMetaData();
	}
}
