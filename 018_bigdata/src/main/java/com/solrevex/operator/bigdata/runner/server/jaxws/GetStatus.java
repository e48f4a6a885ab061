/*
 * Empty request wrapper for getStatus. Its element name and namespace must match the operation so
 * the runtime can bind an incoming call to it.
 */
package com.solrevex.operator.bigdata.runner.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getStatus", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getStatus", namespace = "http://server.runner.bigdata.operator.solrevex.com/")
public class GetStatus {
}
