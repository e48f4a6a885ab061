package com.solrevex.operator.bigdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.bigdata.example.HiveExampleSet;

/** The jobs, each from a process file inside a masters_node, against the stand-in cluster and the runner web service. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BigDataTest {

	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		SolreVex.loadPlugins(null);
		Services.start();
		dir = Files.createDirectories(new File("target/bigdata-test").toPath().toAbsolutePath());
		StringBuilder points = new StringBuilder();
		double[][] centres = { { 0, 0 }, { 100, 100 }, { 200, 0 } };
		for (int i = 0; i < 12; i++) {
			double[] c = centres[i % 3];
			points.append(c[0] + (i % 2) - 0.5).append(' ').append(c[1] + (i % 4) / 2.0 - 0.75).append('\n');
		}
		Files.writeString(dir.resolve("points.txt"), points);
	}

	@AfterAll
	static void stop() {
		Services.stop();
	}

	/** Runs operators inside a masters_node pointed at 127.0.0.1; inner connections to "out 1" are the result. */
	static IOContainer run(String inner, String... parameters) throws Exception {
		String node = "<operator name='M' class='masters_node'><parameter key='master_address' value='127.0.0.1'/>";
		for (int i = 0; i < parameters.length; i += 2) {
			node += "<parameter key='" + parameters[i] + "' value='" + parameters[i + 1] + "'/>";
		}
		File file = dir.resolve("p.xml").toFile();
		Files.writeString(file.toPath(), "<process>" + node + "<process>" + inner + "</process></operator>"
				+ "<connect from_op='M' from_port='out 1' to_port='result 1'/></process>");
		return new Process(file).run();
	}

	static String op(String name, String key, String... parameters) {
		StringBuilder text = new StringBuilder("<operator name='" + name + "' class='" + key + "'>");
		for (int i = 0; i < parameters.length; i += 2) {
			text.append("<parameter key='").append(parameters[i]).append("' value='").append(parameters[i + 1]).append("'/>");
		}
		return text.append("</operator>").toString();
	}

	static String connect(String from, String fromPort, String to, String toPort) {
		return "<connect " + (from == null ? "" : "from_op='" + from + "' ") + "from_port='" + fromPort + "' "
				+ (to == null ? "" : "to_op='" + to + "' ") + "to_port='" + toPort + "'/>";
	}

	@Test
	@Order(1)
	void writeToHdfsAndReadBack() throws Exception {
		Path back = dir.resolve("back");
		run(op("W", "write_to_hdfs", "local_file", dir.resolve("points.txt").toString(), "remote_file", "/data/points")
				+ op("R", "read_from_hdfs", "remote_file", "/data/points/points.txt", "local_dir", back.toString()));
		assertEquals(Files.readString(dir.resolve("points.txt")), Files.readString(back));
	}

	@Test
	@Order(2)
	void fileWriterLoadsATableAndReadsItBack() throws Exception {
		IOContainer result = run(op("F", "open_file", "filename", dir.resolve("points.txt").toString())
				+ op("H", "hive_database_file_writer", "table_name", "points")
				+ connect("F", "file", "H", "file") + connect("H", "example", null, "out 1"));
		HiveExampleSet set = (HiveExampleSet) result.getElementAt(0);
		assertEquals(12, set.size());
		assertEquals("points", set.getHdfsFileName());
		assertEquals(2, set.getAttributes().size());
	}
}
