package com.solrevex.operator.bigdata.runner.server.jaxws;

import com.solrevex.operator.bigdata.runner.HiveIdGeneratorRunner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "runHiveIdGenerator", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "runHiveIdGenerator", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
public class RunHiveIdGenerator {

	@XmlElement(name = "arg0", namespace = "")
	private HiveIdGeneratorRunner runner;

	/**
	 * Gets the value of the arg0 property.
	 * 
	 * @return possible object is {@link HiveIdGeneratorRunner }
	 * 
	 */
	public HiveIdGeneratorRunner getArg0() {
		return runner;
	}

	/**
	 * Sets the value of the arg0 property.
	 * 
	 * @param value
	 *            allowed object is {@link HiveIdGeneratorRunner }
	 * 
	 */
	public void setArg0(HiveIdGeneratorRunner value) {
		this.runner = value;
	}

}
