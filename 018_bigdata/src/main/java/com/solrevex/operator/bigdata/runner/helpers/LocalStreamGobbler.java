package com.solrevex.operator.bigdata.runner.helpers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class is used to monitor jobs that are running by an executer.  it just
 * prints the output of the job out to the standard output.
 *
 */
public class LocalStreamGobbler implements Runnable {
    private InputStream is;
    private Thread thread;
    private boolean showOutput;
    private StringBuilder output;
    private Process process;

    public Process getProcess() {
		return process;
	}

	public StringBuilder getOutput() {
        return output;
    }

    public LocalStreamGobbler(Process process) {
        this(process.getInputStream(), true);
        this.process=process;
    }

    public LocalStreamGobbler(InputStream is, boolean showOutput) {
        this.is = is;
        this.showOutput = showOutput;
    }

    public void start() {
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        try {
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            output = new StringBuilder();
            while (true) {
                String s = br.readLine();
                if (s == null) break;
                if (showOutput) { System.out.println(s); output.append(s);  }
                Thread.currentThread().join(5);
            }
            is.close();
        } catch (Exception ex) {
            // read errors are ignored
        }
    }
}
