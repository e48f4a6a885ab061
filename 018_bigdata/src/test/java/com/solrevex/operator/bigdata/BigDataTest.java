package com.solrevex.operator.bigdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.bigdata.example.HiveExampleSet;
import com.solrevex.operator.clustering.CentroidClusterModel;

/** The jobs, each from a process file inside a masters_node, against the stand-in cluster and the runner web service. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BigDataTest {

	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		SolreVex.loadPlugins(null);
		Services.start();
		// The relative directory is made absolute, so the file paths written into process XML do
		// not depend on how Process resolves them.
		dir = new File("target/bigdata-test").toPath().toAbsolutePath();
		if (Files.exists(dir)) {
			try (java.util.stream.Stream<Path> files = Files.walk(dir)) {
				// Sorting in reverse order puts each child path before its parent directory, so
				// files are deleted before the folders that hold them.
				files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
		Files.createDirectories(dir);
		StringBuilder points = new StringBuilder();
		double[][] centres = { { 0, 0 }, { 100, 100 }, { 200, 0 } };
		// Twelve points, four around each centre. The x offset is ±0.5 and the y offset is -0.75,
		// -0.25, 0.25 or 0.75. For example, i=4 takes centre (100,100), giving x = 100 + 0 - 0.5 =
		// 99.5 and y = 100 + 0 - 0.75 = 99.25. Each group's offsets average to zero, so each
		// group's mean is its centre exactly.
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
		// Parameters alternate key and value; an odd count would index past the array's end.
		for (int i = 0; i < parameters.length; i += 2) {
			node += "<parameter key='" + parameters[i] + "' value='" + parameters[i + 1] + "'/>";
		}
		File file = dir.resolve("p.xml").toFile();
		// Every call overwrites p.xml. The outer process wires M's out 1 to result 1, so element 0
		// of the returned container is whatever the inner process connected to its out 1.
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
		// A null operator leaves out from_op or to_op. The tests use this for the inner process's
		// own ports, such as in 1 and out 1.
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
		// Twelve rows, one per line of points.txt, and two attributes, one per space-separated
		// value on each line.
		HiveExampleSet set = (HiveExampleSet) result.getElementAt(0);
		assertEquals(12, set.size());
		assertEquals("points", set.getHdfsFileName());
		assertEquals(2, set.getAttributes().size());
	}

	static HiveExampleSet first(IOContainer result) {
		return (HiveExampleSet) result.getElementAt(0);
	}

	static String reader(String name, String query) {
		return op(name, "hive_database_data_reader", "query", query);
	}

	@Test
	@Order(3)
	void executeHdfsCommandCopiesTheFileToHdfs() throws Exception {
		Path back = dir.resolve("back2");
		run(op("E", "execute_hdfs_command", "local_file", dir.resolve("points.txt").toString(), "remote_file", "/data/points2")
				+ op("R", "read_from_hdfs", "remote_file", "/data/points2/points.txt", "local_dir", back.toString(), "delete_source", "true"));
		assertEquals(Files.readString(dir.resolve("points.txt")), Files.readString(back));
		// delete_source removed the remote file: a second copy finds nothing
		assertThrows(OperatorException.class, () -> run(op("R", "read_from_hdfs", "remote_file", "/data/points2/points.txt",
				"local_dir", dir.resolve("back3").toString())));
	}

	@Test
	@Order(4)
	void exampleSetWriterKeepsNominalColumns() throws Exception {
		Files.writeString(dir.resolve("people.csv"), "name,age,score\nann,31,1.5\nbob,42,2.5\ncid,23,3.5\n");
		HiveExampleSet set = first(run(op("C", "read_csv", "csv_file", dir.resolve("people.csv").toString())
				+ op("H", "hive_database_example_set_writer", "table_name", "people")
				+ connect("C", "output", "H", "example") + connect("H", "example", null, "out 1")));
		assertEquals(3, set.size());
		// Example 1 is the second CSV row, so the nominal name must read back as the text "bob"
		// and age as 42.
		assertEquals("bob", set.getExample(1).getValueAsString(set.getAttributes().get("name")));
		assertEquals(42.0, set.getExample(1).getValue(set.getAttributes().get("age")));
	}

	@Test
	@Order(5)
	void dataReaderRunsTheQuery() throws Exception {
		// Only the four points around (200,0) have x above 150 (199.5 or 200.5). The name "points"
		// comes from the reader's match on "from points".
		HiveExampleSet set = first(run(reader("R", "select * from points where v1 > 150") + connect("R", "output", null, "out 1")));
		assertEquals(4, set.size());
		assertEquals("points", set.getHdfsFileName());
	}

	@Test
	@Order(6)
	void appendTableInsertsTheInputRows() throws Exception {
		HiveExampleSet set = first(run(op("F", "open_file", "filename", dir.resolve("points.txt").toString())
				+ op("H", "hive_database_file_writer", "table_name", "acc") + reader("R", "select * from points")
				+ op("A", "hive_append_table", "output_hive_table", "acc")
				+ connect("F", "file", "H", "file") + connect("R", "output", "A", "example set")
				+ connect("A", "example set", null, "out 1")));
		// The writer loads the 12 file rows into acc, and the append adds the 12 rows read from
		// points, giving 24. The unconnected append below adds another 12, giving 36.
		assertEquals(24, set.size());
		// with nothing connected to its input, the append reads the source_table parameter
		run(op("A", "hive_append_table", "source_table", "points", "output_hive_table", "acc"));
		assertEquals(36, count("acc"));
	}

	@Test
	@Order(7)
	void idGeneratorNumbersTheRows() throws Exception {
		HiveExampleSet set = first(run(reader("R", "select * from points")
				+ op("I", "hive_id_generator", "output_hive_table", "points_id", "id_generator_function", "row_number(v1,v2)")
				+ connect("R", "output", "I", "example set") + connect("I", "example set", null, "out 1")));
		assertEquals(12, set.size());
		com.solrevex.example.Attribute id = set.getAttributes().getId();
		java.util.Set<Double> ids = new java.util.TreeSet<>();
		for (com.solrevex.example.Example example : set) {
			ids.add(example.getValue(id));
		}
		// Twelve distinct ids with 1 as the smallest, so the numbering gives each row its own
		// value starting at 1.
		assertEquals(12, ids.size());
		assertEquals(1.0, ((java.util.TreeSet<Double>) ids).first());
		// force_recreation, true by default, numbers a set that has an id already
		set = first(run(reader("R", "select * from points")
				+ op("I", "hive_id_generator", "output_hive_table", "points_id", "id_generator_function", "row_number(v1,v2)")
				+ op("J", "hive_id_generator", "output_hive_table", "points_id2", "id_column_name", "id2", "id_generator_function", "row_number(v1,v2)")
				+ connect("R", "output", "I", "example set") + connect("I", "example set", "J", "example set")
				+ connect("J", "example set", null, "out 1")));
		assertEquals("id2", set.getAttributes().getId().getName());
		assertEquals(12, set.size());
	}

	static java.util.List<String> centroids(CentroidClusterModel model) {
		java.util.List<String> text = new java.util.ArrayList<>();
		// Coordinates are rounded and the strings sorted, so the comparison does not depend on
		// cluster order. In text order "0,0" < "100,100" < "200,0", matching the expected lists.
		for (int c = 0; c < model.getNumberOfClusters(); c++) {
			double[] xy = model.getCentroidCoordinates(c);
			text.add(Math.round(xy[0]) + "," + Math.round(xy[1]));
		}
		java.util.Collections.sort(text);
		return text;
	}

	@Test
	@Order(8)
	void kMeansWithRandomSeedsFindsTheThreeClusters() throws Exception {
		// three points for k 3: the random seeds are these points, whichever way they are drawn
		Files.writeString(dir.resolve("three.txt"), "0 0\n100 100\n200 0\n");
		IOContainer result = run(op("F", "open_file", "filename", dir.resolve("three.txt").toString())
				+ op("H", "hive_database_file_writer", "table_name", "three")
				+ op("K", "k_means", "k", "3", "max_runs", "5", "add_cluster_attribute", "false")
				+ connect("F", "file", "H", "file") + connect("H", "example", "K", "example set")
				+ connect("K", "cluster model", null, "out 1"));
		assertEquals(java.util.List.of("0,0", "100,100", "200,0"), centroids((CentroidClusterModel) result.getElementAt(0)));
	}

	@Test
	@Order(9)
	void kMeansWithCanopyMarksTheClusteredSet() throws Exception {
		IOContainer result = run(reader("R", "select * from points")
				+ op("S", "hive_id_generator", "id_generator_function", "row_number(v1,v2)")
				+ op("K", "k_means", "initialize_canopy", "true", "threshold_1", "60", "threshold_2", "40", "max_runs", "5")
				+ connect("R", "output", "S", "example set") + connect("S", "example set", "K", "example set")
				+ connect("K", "clustered set", null, "out 1"));
		ExampleSet set = (ExampleSet) result.getElementAt(0);
		com.solrevex.example.Attribute cluster = set.getAttributes().getSpecial("cluster");
		java.util.Map<String, java.util.Set<String>> byCluster = new java.util.TreeMap<>();
		com.solrevex.example.Attribute x = set.getAttributes().get("v1");
		for (com.solrevex.example.Example example : set) {
			// x/100 rounded names the source group: 99.5 gives 1, 199.5 gives 2, and -0.5 gives 0.
			byCluster.computeIfAbsent(example.getValueAsString(cluster), k -> new java.util.TreeSet<>())
					.add(String.valueOf(Math.round(example.getValue(x) / 100)));
		}
		// Three clusters, each holding points of a single group, means the clustering matches the
		// three centres exactly.
		assertEquals(3, byCluster.size());
		for (java.util.Set<String> xs : byCluster.values()) {
			assertEquals(1, xs.size());
		}
	}

	@Test
	@Order(10)
	void fuzzyKMeansFindsTheThreeClusters() throws Exception {
		IOContainer result = run(reader("R", "select * from points")
				+ op("K", "fuzzy_k_means", "threshold_1", "60", "threshold_2", "40", "max_runs", "5", "add_cluster_attribute", "false")
				+ connect("R", "output", "K", "example set") + connect("K", "cluster model", null, "out 1"));
		assertEquals(java.util.List.of("0,0", "100,100", "200,0"), centroids((CentroidClusterModel) result.getElementAt(0)));
	}

	@Test
	@Order(11)
	void killJobKillsARunningJob() throws Exception {
		// The job uses HDFS on port 9000 and the job tracker on 9001. It reads /data/points from
		// the first test, has no reducers, and discards its output; its map tasks sleep, so it is
		// still running when killed.
		org.apache.hadoop.mapred.JobConf conf = new org.apache.hadoop.mapred.JobConf();
		conf.set("fs.default.name", "hdfs://127.0.0.1:9000");
		conf.set("mapred.job.tracker", "127.0.0.1:9001");
		conf.setMapperClass(SleepMapper.class);
		conf.setNumReduceTasks(0);
		conf.setOutputFormat(org.apache.hadoop.mapred.lib.NullOutputFormat.class);
		org.apache.hadoop.mapred.FileInputFormat.setInputPaths(conf, new org.apache.hadoop.fs.Path("/data/points"));
		org.apache.hadoop.mapred.RunningJob job = new org.apache.hadoop.mapred.JobClient(conf).submitJob(conf);
		run(op("J", "kill_job", "job_id", job.getID().toString()));
		// The wait ends once the kill has taken effect, and only then is the state checked.
		job.waitForCompletion();
		assertEquals(org.apache.hadoop.mapred.JobStatus.KILLED, job.getJobState());
	}

	/** A map task that waits for a minute, to have a job to kill. */
	public static class SleepMapper extends org.apache.hadoop.mapred.MapReduceBase
			implements org.apache.hadoop.mapred.Mapper<Object, Object, Object, Object> {
		@Override
		public void map(Object key, Object value, org.apache.hadoop.mapred.OutputCollector<Object, Object> out,
				org.apache.hadoop.mapred.Reporter reporter) throws java.io.IOException {
			try {
				// 60000 ms, one minute. An interrupt is rethrown as IOException because map
				// declares only that exception.
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				throw new java.io.IOException(e);
			}
		}
	}

	@Test
	@Order(12)
	void mastersNodePassesDataThroughAndNaiveBayesDoesNothing() throws Exception {
		// This process does not use run(), so M has no master_address. The inner process wires in
		// 1 straight to out 1, and naive_bayes has no connections at all.
		File file = dir.resolve("pass.xml").toFile();
		Files.writeString(file.toPath(), "<process>" + op("C", "read_csv", "csv_file", dir.resolve("people.csv").toString())
				+ "<operator name='M' class='masters_node'><process>" + op("N", "naive_bayes")
				+ connect(null, "in 1", null, "out 1") + "</process></operator>" + connect("C", "output", "M", "in 1")
				+ connect("M", "out 1", null, "result 1") + "</process>");
		ExampleSet set = (ExampleSet) new Process(file).run().getElementAt(0);
		// All three rows of people.csv come out of M unchanged in number.
		assertEquals(3, set.size());
	}

	@Test
	@Order(13)
	void runnerMainsAndClientRunAgainstThisMachine() throws Exception {
		com.solrevex.operator.bigdata.runner.client.Client.main(new String[] { "127.0.0.1", "9001" });
		Path back = dir.resolve("main-back");
		com.solrevex.operator.bigdata.runner.WriteToHDFSRunner.main(new String[] { "127.0.0.1", dir.resolve("points.txt").toString() });
		com.solrevex.operator.bigdata.runner.ReadFromHDFSRunner.main(new String[] { "127.0.0.1", back.toString() });
		// The read-back file lands inside the local directory under its own name.
		assertEquals(Files.readString(dir.resolve("points.txt")), Files.readString(back.resolve("points.txt")));
		Files.writeString(dir.resolve("triples.txt"), "1 2 3\n4 5 6\n");
		// Each of the three tables gets the two lines of triples.txt, the input for the Hive mains
		// below.
		for (String table : new String[] { "table1", "table2", "synthetic_control" }) {
			com.solrevex.operator.bigdata.runner.WriteToHiveDatabaseRunner load = new com.solrevex.operator.bigdata.runner.WriteToHiveDatabaseRunner();
			load.setHost("127.0.0.1");
			load.setHdfsPort("9000");
			load.setHivePort("10000");
			load.setHiveDatabase("default");
			load.setInputPath(dir.resolve("triples.txt").toString());
			load.setTableName(table);
			load.run();
		}
		com.solrevex.operator.bigdata.runner.HiveSqlRunner.main(new String[] { "127.0.0.1" });
		com.solrevex.operator.bigdata.runner.MergeHiveTablesRunner.main(new String[] { "127.0.0.1" });
		assertEquals(4, count("dest_table"));
		com.solrevex.operator.bigdata.runner.AppendHiveTablesRunner.main(new String[] { "127.0.0.1" });
		assertEquals(6, count("dest_table"));
		com.solrevex.operator.bigdata.runner.HiveIdGeneratorRunner.main(new String[] { "127.0.0.1" });
		// The count falls from 6 to 2, so this main rewrites dest_table rather than adding to it.
		assertEquals(2, count("dest_table"));
		org.apache.hadoop.fs.FileSystem fs = org.apache.hadoop.fs.FileSystem.get(new java.net.URI("hdfs://127.0.0.1:9000"),
				new org.apache.hadoop.conf.Configuration());
		// The points file is placed under /user/hadoop-user/testdata before the canopy and fuzzy
		// k-means mains run.
		fs.copyFromLocalFile(new org.apache.hadoop.fs.Path(dir.resolve("points.txt").toString()),
				new org.apache.hadoop.fs.Path("/user/hadoop-user/testdata/points.txt"));
		com.solrevex.operator.bigdata.runner.CanopyRunner.main(new String[] { "127.0.0.1" });
		com.solrevex.operator.bigdata.runner.FuzzyKMeansRunner.main(new String[] { "127.0.0.1" });
		// Exactly one final-clusters directory must be left under the shared output path after
		// both mains.
		assertEquals(1, fs.globStatus(new org.apache.hadoop.fs.Path("/user/hadoop-user/output/clusters-*-final")).length);
	}

	@Test
	@Order(14)
	void exampleSetWriterTakesSpecialAttributes() throws Exception {
		Files.writeString(dir.resolve("labelled.csv"), "name,age,score\nann,31,1.5\nbob,42,2.5\ncid,23,3.5\n");
		// set_role makes name the label, and the writer must still keep it as a column that reads
		// back by name.
		HiveExampleSet set = first(run(op("C", "read_csv", "csv_file", dir.resolve("labelled.csv").toString())
				+ op("S", "set_role", "attribute_name", "name", "target_role", "label")
				+ op("H", "hive_database_example_set_writer", "table_name", "labelled")
				+ connect("C", "output", "S", "example set input") + connect("S", "example set output", "H", "example")
				+ connect("H", "example", null, "out 1")));
		assertEquals(3, set.size());
		assertEquals("bob", set.getExample(1).getValueAsString(set.getAttributes().get("name")));
	}

	@Test
	@Order(15)
	void executeHdfsCommandPassesItsInputThrough() throws Exception {
		Files.writeString(dir.resolve("through.csv"), "x,y\n1,2\n");
		IOContainer result = run(op("C", "read_csv", "csv_file", dir.resolve("through.csv").toString())
				+ op("E", "execute_hdfs_command", "local_file", dir.resolve("points.txt").toString(), "remote_file", "/data/points4")
				+ connect("C", "output", "E", "through") + connect("E", "through", null, "out 1"));
		// The single row of through.csv comes back, so the HDFS command passes its input through
		// untouched.
		assertEquals(1, ((ExampleSet) result.getElementAt(0)).size());
	}

	static int count(String table) throws Exception {
		// Loading the driver class registers it with DriverManager. count opens its own connection
		// instead of the shared ConnectionFactory one.
		Class.forName("org.apache.hadoop.hive.jdbc.HiveDriver");
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:hive://127.0.0.1:10000/default", "", "");
				java.sql.ResultSet rs = c.createStatement().executeQuery("select * from " + table)) {
			int n = 0;
			// Rows are counted by walking the result set, one increment per row of "select *".
			while (rs.next()) {
				n++;
			}
			return n;
		}
	}
}
