/*
 * Publishes MouseServiceImpl as a SOAP endpoint at path /ws/hello on a configured host and port.
 */
package com.solrevex.operator.bigdata.runner.server;

import com.solrevex.operator.bigdata.runner.MouseProperties;

import javax.xml.ws.Endpoint;

public class MouseServicePublisher {

	public static void main(String[] args) {
		String host = MouseProperties.getInstance().get("host", "localhost");
		String port = MouseProperties.getInstance().get("port", "9999");
		// Arguments given as host then port override both settings; a single argument is ignored.
		if (args.length >= 2) {
			host = args[0];
			port = args[1];
		}
		Endpoint.publish("http://" + host + ":" + port + "/ws/hello", new MouseServiceImpl());
	}

}
