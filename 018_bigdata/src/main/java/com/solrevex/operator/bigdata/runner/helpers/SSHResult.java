/*
 * Wraps a running SSH session and turns its stdout or stderr into text, either returned whole by
 * the Get*AsString methods or read on a background thread. Each line read is passed, with a
 * trailing newline, to the matching listener list, and that list ignores duplicate registrations.
 */
package com.solrevex.operator.bigdata.runner.helpers;

import com.trilead.ssh2.Session;
import com.trilead.ssh2.StreamGobbler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Handle the results of executing SSH commands
 * 
 */
public class SSHResult {
	private Session sess;
	private InputStream stdout;
	private InputStream stderr;
	private List<SSHOutputEvent> outputErrorListeners = new ArrayList<SSHOutputEvent>();
	private List<SSHOutputEvent> outputListeners = new ArrayList<SSHOutputEvent>();
	
	public void addListener(SSHOutputEvent outputListener) {
		if (!this.outputListeners.contains(outputListener))
		  this.outputListeners.add(outputListener);
	}
	
	public void addErrorListener(SSHOutputEvent outputListener) {
		if (!this.outputErrorListeners.contains(outputListener))
		  this.outputErrorListeners.add(outputListener);
	}
	
	public void removeListener(SSHOutputEvent listener) {
		this.outputErrorListeners.remove(listener);
		this.outputListeners.remove(listener);
	}

	public SSHResult(Session sess) {
		this.sess = sess;
	}

	public Session getSess() {
		return sess;
	}

	public void setSess(Session sess) {
		this.sess = sess;
	}

	public InputStream getStdout() {
		return stdout;
	}

	public void setStdout(InputStream stdout) {
		this.stdout = stdout;
	}

	public InputStream getStderr() {
		return stderr;
	}

	public void setStderr(InputStream stderr) {
		this.stderr = stderr;
	}

	/**
	 * Sets sess to null after closing it, so later stream reads and GetExitStatus throw
	 * NullPointerException.
	 */
	public void closeSession() {
		if (sess!=null) sess.close();
		sess=null;
    }

	public String GetStderrAsString() throws Exception {
		// Each call wraps the session stream in a fresh StreamGobbler and reads to the end of the
		// stream, so it blocks until the remote side closes stderr.
		stderr = new StreamGobbler(sess.getStderr());
		return getStreamAsString(stderr, true);
	}
	
	public String GetStdoutAsString() throws Exception {
		stdout = new StreamGobbler(sess.getStdout());
		return getStreamAsString(stdout, false);
	}
	
	public void GetAssyncStderrAsString(SSHOutputEvent listener) throws Exception {
		// Registered before the thread starts, so the listener sees the first line.
		this.addErrorListener(listener);
		startAssync(listener, true);
	}
	
	public void getAssyncStdoutAsString(SSHOutputEvent listener) throws Exception {
		this.addListener(listener);
		startAssync(listener, false);
	}
	
	private void startAssync(SSHOutputEvent listener, 
		final boolean isError) throws Exception {
		final SSHOutputEvent lsn = listener;
		// The collected string is discarded, so output reaches callers only through listeners, and
		// a read failure is reported as one "Exception:" line to this listener alone.
		Thread t = new Thread(new Runnable() {
			public void run() {
				
				try {
					if (!isError) GetStdoutAsString();
					else GetStderrAsString();
				} catch (Exception e) {
					try {
						lsn.onOutput("Exception:"+e.getMessage()); 
					} catch (Exception e1) { }
				}
			};
		});
		t.start();
	}
	
	private String getStreamAsString(InputStream stream, boolean error) throws Exception {
		StringBuilder sb = null;
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        sb = new StringBuilder();
		while (true) {
			String line = br.readLine();
			if (line == null)  break;      
			sb.append(line+ (line==null?"":"\n"));
			
			// A listener that throws stops the read loop, and the exception propagates to the
			// caller.
			if(!error) { for (SSHOutputEvent event : outputListeners) { event.onOutput(line+"\n"); } } 
			if (error) { for (SSHOutputEvent event : outputErrorListeners) { event.onOutput(line+"\n"); } }
			try { 
				Thread.currentThread().join(10);
			} catch (InterruptedException e) { 
				e.printStackTrace(); 
			}
		}
		// Empty output yields null rather than an empty string.
		return (sb == null || sb.length() == 0 ? null : sb.toString());
	}

	/**
	 * Reads the exit status from the session, which must not have been closed through
	 * closeSession.
	 */
	public Integer GetExitStatus() {
		return sess.getExitStatus();
	}

}
