/*
 * Test driver that fetches a JAX-WS proxy for the runner service, prints its status, and asks it
 * to run a kill-job runner for the given host and map-reduce port, which default to localhost and
 * 9001.
 */
package com.solrevex.operator.bigdata.runner.client;

import com.solrevex.operator.bigdata.runner.BaseRunner;
import com.solrevex.operator.bigdata.runner.KillJobRunner;
import com.solrevex.operator.bigdata.runner.MouseProperties;
import com.solrevex.operator.bigdata.runner.server.MouseService;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/**
 * Test client to access runner web service using JAX-WS
 *
 */
public class Client {
	    public static void main(String[] args) throws Exception {

	        MouseService server=getService();
	       
	        KillJobRunner runner = new KillJobRunner();
	        runner.setHost(args.length > 0 ? args[0] : "localhost");
	        runner.setMapredPort(args.length > 1 ? args[1] : "9001");
	        System.out.println(server.getStatus());
	        BaseRunner.setUseRemote(true);
	    	System.out.println( server.runKillJob(runner));
	    	
	    }
	    
	    public static MouseService getService() throws MalformedURLException {
	        // Host and port come from MouseProperties and fall back to localhost and 9999.
	        String host = MouseProperties.getInstance().get("host", "localhost");
        	String port = MouseProperties.getInstance().get("port", "9999");
	        URL url = new URL("http://"+host+":"+port+"/ws/hello?wsdl");
	        // The namespace and service name must match what the service publishes in its WSDL, or
	        // Service.create fails.
	        QName qname = new QName("http://server.runner.bigdata.operator.solrevex.com/",
	                                "MouseServiceImplService");
	 
	        Service service = Service.create(url, qname);
	        return service.getPort(MouseService.class);
	    }

	 
}
