// Stand-in for the SolreVex host core (not in this repository, served by no registry): an operator chain with one subprocess.
package com.solrevex.operator;

public class SimpleOperatorChain extends OperatorChain {

	public SimpleOperatorChain(OperatorDescription description, String subprocessName) {
		super(description, subprocessName);
	}
}
