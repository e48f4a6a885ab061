/*
 * Response wrapper for runAppendHiveTables, carrying the boolean returned by the runner.
 */
package com.solrevex.operator.bigdata.runner.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "runAppendHiveTablesResponse", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "runAppendHiveTablesResponse", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
public class RunAppendHiveTablesResponse {

	/**
	 * The unqualified "return" element follows the default JAX-WS naming for an operation's
	 * result, which clients built from the contract expect.
	 */
	@XmlElement(name = "return", namespace = "")
	private boolean result;

	public boolean isReturn() {
		return result;
	}

	public void setReturn(boolean result) {
		this.result = result;
	}
}
