/*
 * Runs one remote command over SSH with password login and blocks until the session reports a
 * finishing condition or interrupt() is called. Listeners registered here are copied onto each new
 * SSHResult. run() itself never reads the output streams, so listeners receive lines only once a
 * reader is started on the result from getResult().
 */
package com.solrevex.operator.bigdata.runner;

import com.solrevex.operator.bigdata.runner.helpers.SSHHelper;
import com.solrevex.operator.bigdata.runner.helpers.SSHOutputEvent;
import com.solrevex.operator.bigdata.runner.helpers.SSHResult;
import com.trilead.ssh2.ChannelCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs SSH commands
 *
 */
public class SSHRunner extends BaseRunner {
	private String username;
	private String password;
	private int port;
	private String cmd;
	private boolean finished=false;
	private List<SSHOutputEvent> outputErrorListeners = new ArrayList<SSHOutputEvent>();
	private List<SSHOutputEvent> outputListeners = new ArrayList<SSHOutputEvent>();
	private SSHResult result;

	public SSHRunner(String host, String username, String password, int port) {
		this.host=host;
		this.password = password;
		this.port = port;
		this.username = username;
	}

	public void addListener(SSHOutputEvent outputListener) {
		this.outputListeners.add(outputListener);
	}

	public void addErrorListener(SSHOutputEvent outputListener) {
		this.outputErrorListeners.add(outputListener);
	}

	/**
	 * Removes the listener from both the stdout and stderr lists; a result that was already
	 * created keeps its own registrations.
	 */
	public void removeListener(SSHOutputEvent listener) {
		this.outputErrorListeners.remove(listener);
		this.outputListeners.remove(listener);
	}

	/**
	 * run() resets this flag when it starts, so an interrupt before run() has no effect; during
	 * run() the loop exits once the current 100 ms wait returns.
	 */
	public void interrupt() {
		finished=true;
	}

	public SSHResult getResult() {
		return this.result;
	}

	private class DummyEventListener implements SSHOutputEvent {

		@Override
		public void onOutput(String output) throws Exception{
			
		}
	};

	public void execute(String cmd) throws Exception{
		this.cmd=cmd;
		run();
	}

	public Object run() throws Exception{
		finished=false;
		SSHHelper ssh = null;
		ssh = new SSHHelper(host, username, password, port);
		
		result = ssh.exec(cmd);
		result.addListener(new DummyEventListener());
		for (SSHOutputEvent e : outputListeners) { result.addListener(e); }
		for (SSHOutputEvent e : outputErrorListeners) { result.addErrorListener(e); }
		
		try {
			while (!finished) {
				// Polls every 100 ms; the loop ends once the returned condition mask exceeds 10.
				int cond = result.getSess().waitForCondition(ChannelCondition.EXIT_STATUS, 100);
				finished= cond>10;
			}
		} catch (Exception e) { e.printStackTrace(); throw e; }

		return null;
	}

	/**
	 * Returns false for a null or empty pattern; MULTILINE lets ^ and $ match at each line, so
	 * "^done$" is found in "a\ndone\n".
	 */
	public static boolean containsPattern(String toSearch, String buffer) {
		if (toSearch == null || toSearch.length() == 0)
			return false;
		Pattern p = Pattern.compile(toSearch, Pattern.MULTILINE);
		Matcher m = p.matcher(buffer);
		return m.find();
	}

}
