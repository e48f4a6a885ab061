/*
 * Test helper that writes input files and a process XML into a directory and runs the process
 * through Process. The read and connect builders return XML fragments that tests concatenate into
 * the process body. object and value read results back out of an example set by attribute name.
 * Plugins are loaded at the start of every run, before any file is written.
 */
package com.solrevex.operator.ie;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ObjectAttribute;
import com.solrevex.operator.IOContainer;

/** Runs process files the way the launcher does, on data written for the test. */
final class Jobs {

	/**
	 * Four bracketed trees, one per line, used as the training treebank for a grammar.
	 */
	static final String TREES = "(ROOT (S (NP (NNP John)) (VP (VBZ sees) (NP (DT the) (NN cat))) (. .)))\n"
			+ "(ROOT (S (NP (NNP Mary)) (VP (VBZ likes) (NP (DT a) (NN dog))) (. .)))\n"
			+ "(ROOT (S (NP (DT The) (NN cat)) (VP (VBZ sees) (NP (NNP Mary))) (. .)))\n"
			+ "(ROOT (S (NP (NNP John)) (VP (VBZ works) (PP (IN in) (NP (NNP Paris)))) (. .)))\n";

	/** Relation trees; the label says whether E2 is where E1 works or lives. */
	static final String RELATIONS = "tree;relation\n"
			+ "(ROOT (S (NP (E1-NNP John)) (VP (VBZ works) (PP (IN in) (NP (E2-NNP Paris)))) (. .)));located\n"
			+ "(ROOT (S (NP (E1-NNP John)) (VP (VBZ sees) (NP (DT the) (E2-NN cat))) (. .)));other\n"
			+ "(ROOT (S (NP (E1-NNP Mary)) (VP (VBZ lives) (PP (IN in) (NP (E2-NNP London)))) (. .)));located\n"
			+ "(ROOT (S (NP (E1-NNP Mary)) (VP (VBZ likes) (NP (DT a) (E2-NN dog))) (. .)));other\n"
			+ "(ROOT (S (NP (E1-NNP Anna)) (VP (VBZ works) (PP (IN in) (NP (E2-NNP Rome)))) (. .)));located\n"
			+ "(ROOT (S (NP (E1-NNP Paul)) (VP (VBZ sees) (NP (DT a) (E2-NN dog))) (. .)));other\n";

	private Jobs() {
	}

	/** Writes the files (name, content, name, content ...) and the process beside them, then runs it. */
	static IOContainer run(Path dir, String process, String... files) throws Exception {
		SolreVex.loadPlugins(null);
		// files alternates names and contents: index 0 is a name, 1 its content, and so on. An odd
		// count makes files[i + 1] throw.
		for (int i = 0; i < files.length; i += 2) {
			Files.writeString(dir.resolve(files[i]), files[i + 1]);
		}
		File file = dir.resolve("process.xml").toFile();
		// The fragment is wrapped in one process element, so the caller passes only operator and
		// connect elements.
		Files.writeString(file.toPath(), "<process>" + process + "</process>");
		return new Process(file).run();
	}

	static String read(String csv, String separator, String label) {
		// A null label leaves out the label_attribute parameter, so the read set gets no label.
		return "<operator name='Read' class='read_csv'><parameter key='csv_file' value='" + csv + "'/>"
				+ "<parameter key='column_separator' value='" + separator + "'/>"
				+ (label == null ? "" : "<parameter key='label_attribute' value='" + label + "'/>") + "</operator>";
	}

	static String connect(String from, String fromPort, String to, String toPort) {
		// A null target omits to_op, which connects to a port of the process itself, such as
		// "result 1".
		return "<connect from_op='" + from + "' from_port='" + fromPort + "'" + (to == null ? "" : " to_op='" + to + "'")
				+ " to_port='" + toPort + "'/>";
	}

	/** The object the example holds in the object attribute. */
	static Object object(Example example, String attribute) {
		Attribute a = example.getAttributes().get(attribute);
		// The example's numeric value is an index into the attribute's object mapping. The
		// attribute must be an ObjectAttribute, or the cast throws.
		return ((ObjectAttribute<?>) a).getMapping().mapObjectIndex((int) example.getValue(a));
	}

	static String value(ExampleSet set, int row, String attribute) {
		return set.getExample(row).getValueAsString(set.getAttributes().get(attribute));
	}
}
