/*
 * Samples this JVM's process CPU time and heap use on a single scheduled thread and appends each
 * sample as a semicolon-separated row to a CSV file, tagged with the name of the operator the
 * process is running at that moment. start empties the file, writes the header and schedules run;
 * stop shuts the scheduler down and closes the writer, so start must come first for any row to be
 * written. getCpuUsage keeps the previous wall-clock and CPU-time readings in fields, so each
 * value covers only the span since the prior sample.
 */
package com.solrevex.operator.performance;

import com.solrevex.operator.ResultObjectAdapter;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import java.lang.management.ManagementFactory;

public class ComputingPerformance extends ResultObjectAdapter implements Runnable {

	private static final long serialVersionUID = 1342200442890323919L;

	/**
	 * Zero marks that no sample has been taken yet; getCpuUsage uses it to tell the first call
	 * apart.
	 */
	private long lastSystemTime = 0;

	private long lastProcessCpuTime = 0;

	private final com.solrevex.Process process;

	private ScheduledExecutorService service;

	private final File file;

	private final int interval;

	private BufferedWriter out;

	public ComputingPerformance(com.solrevex.Process process, File file, int interval) {
		this.process = process;
		this.file = file;
		this.interval = interval;
	}

	public void start() {
		try {
			// An existing file is deleted and recreated, so every start begins with an empty file
			// and a fresh header.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			String header = "time;cpu;memory;operator\n";
			FileWriter fstream = new FileWriter(file, false);
			out = new BufferedWriter(fstream);
			out.write(header);
			out.flush();
		} catch (IOException e) {
			System.err.println("Can not open file - no performance will be measured");
			return;
		}
		// The first sample runs one second after start, then every interval seconds; that first
		// row always reports CPU 0, because getCpuUsage only records its baseline on its first
		// call.
		service = Executors.newScheduledThreadPool(1);
		service.scheduleAtFixedRate(this, 1, interval, TimeUnit.SECONDS);
	}

	public void stop() {
		if (service != null) {
			service.shutdown();
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				System.err.println("Can not close file for performance measurement");
			}
		}
	}

	@SuppressWarnings("restriction")
	private com.sun.management.OperatingSystemMXBean getSunOperatingSystemMXBean() {
		return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	}

	/**
	 * Get the CPU time used by this process relative to the elapsed time
	 * since the last call
	 * 
	 * @return CPU usage as a fraction (1.0 equals one fully used core)
	 */
	public double getCpuUsage() {
		if (lastSystemTime == 0) {
			// first time this method is called we simply initialise variables
			// and return
			lastSystemTime = System.nanoTime();
			lastProcessCpuTime = getSunOperatingSystemMXBean().getProcessCpuTime();
			return 0;
		}
		long systemTime = System.nanoTime();
		long processCpuTime = 0;
		processCpuTime = getSunOperatingSystemMXBean().getProcessCpuTime();
		// CPU nanoseconds divided by wall nanoseconds, so 1.5e9 ns of CPU over 1.0e9 ns elapsed
		// gives 1.5, meaning one and a half cores busy.
		double cpuUsage = (double) (processCpuTime - lastProcessCpuTime) / (systemTime - lastSystemTime);
		// set variables for next call to this method
		lastSystemTime = systemTime;
		lastProcessCpuTime = processCpuTime;
		return cpuUsage;
	}

	/**
	 * Get the memory used in Mega Byte
	 * 
	 * @return memory
	 */
	public long getMemoryUsage() {
		// Divides by 1,000,000, not 1,048,576, so the value is in decimal megabytes, truncated.
		return java.lang.management.ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / 1000000;
	}

	@Override
	public void run() {
		String operator = "unknown";
		if (process != null) {
			operator = process.getCurrentOperator().getName();
		}
		// CPU is scaled to percent and truncated, so a usage of 1.5 is written as 150 and 0.999 as
		// 99.
		String line = System.currentTimeMillis() + ";" + (int) (getCpuUsage() * 100) + ";" + getMemoryUsage() + ";"
				+ operator + "\n";
		try {
			out.write(line);
			out.flush();
		} catch (IOException e) {
			System.err.println("Can not write to file for performance measurement");
		}
	}

}
