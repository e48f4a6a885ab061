package com.solrevex.operator.bigdata.runner.server.jaxws;

import com.solrevex.operator.bigdata.runner.CanopyRunner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "runCanopyRunner", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "runCanopyRunner", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
public class RunCanopyRunner {

	@XmlElement(name = "arg0", namespace = "")
	private CanopyRunner runner;

	/**
	 * Gets the value of the arg0 property.
	 * 
	 * @return possible object is {@link CanopyRunner }
	 * 
	 */
	public CanopyRunner getArg0() {
		return runner;
	}

	/**
	 * Sets the value of the arg0 property.
	 * 
	 * @param value
	 *            allowed object is {@link CanopyRunner }
	 * 
	 */
	public void setArg0(CanopyRunner value) {
		this.runner = value;
	}

}
