// Stand-in for the SolreVex host core (not in this repository, served by no registry): a port pair extender whose pairs only hand their data through.
package com.solrevex.operator.ports;

public class DummyPortPairExtender extends PortPairExtender {

	public DummyPortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		super(name, inPorts, outPorts);
	}
}
