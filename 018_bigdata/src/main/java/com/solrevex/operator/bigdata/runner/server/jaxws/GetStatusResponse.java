package com.solrevex.operator.bigdata.runner.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getStatusResponse", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStatusResponse", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
public class GetStatusResponse {

	@XmlElement(name = "return", namespace = "")
	private String result;

	/**
	 * Gets the value of the return property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getReturn() {
		return result;
	}

	/**
	 * Sets the value of the return property.
	 * 
	 * @param result
	 *            allowed object is {@link String }
	 * 
	 */
	public void setReturn(String result) {
		this.result = result;
	}

}
