package com.solrevex.operator.bigdata.runner.helpers;

/**
 * Allow call-backs to SSH commands
 *
 */
public interface SSHOutputEvent {
	public void onOutput(String output) throws Exception;
}
