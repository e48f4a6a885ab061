/*
 * Carries the boolean result of a runKillJob2 call as the XML response body, bound by JAXB through
 * its field.
 */
package com.solrevex.operator.bigdata.runner.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "runKillJob2Response", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "runKillJob2Response", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
public class RunKillJob2Response
{
	/**
	 * Maps to an unqualified element named return; the Java name needs the underscore because
	 * return is a keyword, and an unset result marshals as false.
	 */
	@XmlElement(name = "return", namespace = "")
	private boolean _return;

	public boolean isReturn()
	{
		return this._return;
	}

	public void setReturn(boolean b)
	{
		this._return = b;
	}
}
