package com.solrevex.operator.bigdata.runner.server.jaxws;

import com.solrevex.operator.bigdata.runner.KMeansRunner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "runKMeansRunner", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "runKMeansRunner", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
public class RunKMeansRunner {

	@XmlElement(name = "arg0", namespace = "")
	private KMeansRunner runner;

	/**
	 * Gets the value of the arg0 property.
	 * 
	 * @return possible object is {@link KMeansRunner }
	 * 
	 */
	public KMeansRunner getArg0() {
		return runner;
	}

	/**
	 * Sets the value of the arg0 property.
	 * 
	 * @param value
	 *            allowed object is {@link KMeansRunner }
	 * 
	 */
	public void setArg0(KMeansRunner value) {
		this.runner = value;
	}

}
