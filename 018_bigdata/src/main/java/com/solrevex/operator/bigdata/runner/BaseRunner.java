package com.solrevex.operator.bigdata.runner;

import com.solrevex.operator.bigdata.runner.client.Client;
import com.solrevex.operator.bigdata.runner.server.MouseService;

/**
 * Base of every runner: the connection settings of the cluster (a JAXB bean, so these properties
 * are what travels to the runner web service) and the switch that sends the remote-capable runners
 * to that service instead of running them in this JVM.
 */
public abstract class BaseRunner {

	/** when set, remote-capable runners call the runner web service (see Client) */
	protected static boolean useRemote = false;

	protected String host;
	protected String hdfsPort;
	protected String mapredPort;
	protected String inputPath;
	protected String outputPath;
	protected String username;
	protected String password;

	public BaseRunner() {
	}

	public static void setUseRemote(boolean remote) {
		useRemote = remote;
	}

	public static boolean isUseRemote() {
		return useRemote;
	}

	/** the proxy of the runner web service named by hadoop-mouse.properties */
	protected MouseService getWsService() throws Exception {
		return Client.getService();
	}

	public abstract Object run() throws Exception;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHdfsPort() {
		return hdfsPort;
	}

	public void setHdfsPort(String hdfsPort) {
		this.hdfsPort = hdfsPort;
	}

	public String getMapredPort() {
		return mapredPort;
	}

	public void setMapredPort(String mapredPort) {
		this.mapredPort = mapredPort;
	}

	public String getInputPath() {
		return inputPath;
	}

	public void setInputPath(String inputPath) {
		this.inputPath = inputPath;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
