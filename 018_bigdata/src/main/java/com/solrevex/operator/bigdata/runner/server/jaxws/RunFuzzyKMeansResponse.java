package com.solrevex.operator.bigdata.runner.server.jaxws;

import com.solrevex.operator.bigdata.runner.helpers.ClusteringResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "runFuzzyKMeansResponse", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "runFuzzyKMeansResponse", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
public class RunFuzzyKMeansResponse {

	@XmlElement(name = "return", namespace = "")
	private ClusteringResult result;

	/**
	 * Gets the value of the return property.
	 * 
	 * @return possible object is {@link ClusteringResult }
	 * 
	 */
	public ClusteringResult getReturn() {
		return result;
	}

	/**
	 * Sets the value of the return property.
	 * 
	 * @param value
	 *            allowed object is {@link ClusteringResult }
	 * 
	 */
	public void setReturn(ClusteringResult value) {
		this.result = value;
	}

}
