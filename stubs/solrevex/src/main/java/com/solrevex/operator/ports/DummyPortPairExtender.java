// Stand-in for the SolreVex host core (not in this repository, served by no registry): port pairs that hand their data through unchanged.
package com.solrevex.operator.ports;

public class DummyPortPairExtender extends PortPairExtender {

	public DummyPortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		super(name, inPorts, outPorts);
	}
}
