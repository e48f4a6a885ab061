/*
 * Starts the test cluster and a runner web service in a child JVM, at most once per test JVM, and
 * stops both when the JVM exits. start is synchronized and guarded by the started flag, so
 * repeated calls return at once.
 */
package com.solrevex.operator.bigdata;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import standin.cluster.LocalCluster;

/** Starts once per test JVM: the stand-in cluster (HDFS 9000, job tracker 9001, HiveServer1 10000) and the runner web service (9999, its own JVM). */
final class Services {

	private static boolean started;
	private static LocalCluster cluster;
	private static Process service;

	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		File dir = new File("target/cluster");
		if (dir.exists()) {
			try (Stream<Path> files = Files.walk(dir.toPath())) {
				// Reverse path order visits children before their parents, so every directory is
				// already empty when it is deleted.
				files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
		cluster = new LocalCluster().start(dir);
		service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.solrevex.operator.bigdata.runner.server.MouseServicePublisher", "127.0.0.1", "9999").inheritIO().start();
		// Polls the WSDL up to 120 times, sleeping 500 ms only after a failed connection; a
		// non-200 reply retries at once, and start goes on even if the service never answered.
		for (int i = 0; i < 120; i++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9999/ws/hello?wsdl").openConnection();
				if (c.getResponseCode() == 200) {
					break;
				}
			} catch (Exception e) {
				Thread.sleep(500);
			}
		}
		started = true;
		Runtime.getRuntime().addShutdownHook(new Thread(Services::stop));
	}

	static synchronized void stop() {
		if (service != null) {
			service.destroy();
		}
		if (cluster != null) {
			cluster.stop();
		}
	}
}
