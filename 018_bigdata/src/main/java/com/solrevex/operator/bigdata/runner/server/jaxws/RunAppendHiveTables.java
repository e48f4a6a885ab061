package com.solrevex.operator.bigdata.runner.server.jaxws;

import com.solrevex.operator.bigdata.runner.AppendHiveTablesRunner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "runAppendHiveTables", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "runAppendHiveTables", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
public class RunAppendHiveTables {

	@XmlElement(name = "arg0", namespace = "")
	private AppendHiveTablesRunner runner;

	/**
	 * Gets the value of the arg0 property.
	 * 
	 * @return possible object is {@link AppendHiveTablesRunner }
	 * 
	 */
	public AppendHiveTablesRunner getArg0() {
		return runner;
	}

	/**
	 * Sets the value of the arg0 property.
	 * 
	 * @param value
	 *            allowed object is {@link AppendHiveTablesRunner }
	 * 
	 */
	public void setArg0(AppendHiveTablesRunner value) {
		this.runner = value;
	}

}
