package com.solrevex.operator.bigdata.runner.server.jaxws;

import com.solrevex.operator.bigdata.runner.FuzzyKMeansRunner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "runFuzzyKMeans", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "runFuzzyKMeans", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
public class RunFuzzyKMeans {

	@XmlElement(name = "arg0", namespace = "")
	private FuzzyKMeansRunner runner;

	/**
	 * Gets the value of the arg0 property.
	 * 
	 * @return possible object is {@link FuzzyKMeansRunner }
	 * 
	 */
	public FuzzyKMeansRunner getArg0() {
		return runner;
	}

	/**
	 * Sets the value of the arg0 property.
	 * 
	 * @param value
	 *            allowed object is {@link FuzzyKMeansRunner }
	 * 
	 */
	public void setArg0(FuzzyKMeansRunner value) {
		this.runner = value;
	}

}
