/*
 * Appends each received chunk to the public output string; a null chunk sets it to null.
 */
package com.solrevex.operator.bigdata.runner.helpers;

/**
 * Implementation of call-back
 *
 */
public class SSHOutputListenerImpl implements SSHOutputEvent {
		 public String output="";
		 @Override
		 public void onOutput(String output) {
			 if (output==null) { this.output=null; }
			 else this.output+=output;
			 
		 }
	}
