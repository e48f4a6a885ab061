/*
 * Wraps the WriteToHiveDatabaseRunner sent as the only argument of a runWriteToHiveDatabase
 * request, letting JAXB map the runner to and from the XML message body.
 */
package com.solrevex.operator.bigdata.runner.server.jaxws;

import com.solrevex.operator.bigdata.runner.WriteToHiveDatabaseRunner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "runWriteToHiveDatabase", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "runWriteToHiveDatabase", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
public class RunWriteToHiveDatabase
{
	/**
	 * JAXB binds this field directly rather than through the accessors; it maps to an arg0 element
	 * with an empty namespace under the namespaced root element.
	 */
	@XmlElement(name = "arg0", namespace = "")
	private WriteToHiveDatabaseRunner arg0;

	public WriteToHiveDatabaseRunner getArg0()
	{
		return this.arg0;
	}

	public void setArg0(WriteToHiveDatabaseRunner newArg0)
	{
		this.arg0 = newArg0;
	}
}
