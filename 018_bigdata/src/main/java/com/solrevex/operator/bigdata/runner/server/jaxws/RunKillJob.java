package com.solrevex.operator.bigdata.runner.server.jaxws;

import com.solrevex.operator.bigdata.runner.KillJobRunner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "runKillJob", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "runKillJob", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
public class RunKillJob {

	@XmlElement(name = "arg0", namespace = "")
	private KillJobRunner runner;

	/**
	 * Gets the value of the arg0 property.
	 * 
	 * @return possible object is {@link KillJobRunner }
	 * 
	 */
	public KillJobRunner getArg0() {
		return runner;
	}

	/**
	 * Sets the value of the arg0 property.
	 * 
	 * @param value
	 *            allowed object is {@link KillJobRunner }
	 * 
	 */
	public void setArg0(KillJobRunner value) {
		this.runner = value;
	}

}
