/*
 * Runs whole processes through Jobs and checks what the information-extraction operators leave on
 * the examples. The tests cover parsing with a grammar trained once before all tests, pruning and
 * viewing, relation trees turned into kernel structures, and their array form. They also cover
 * counting mentions between entities and turning HTML pages into annotated trees. Each test writes
 * its CSV input into its own temporary directory and reads results back through Jobs.object and
 * Jobs.value.
 */
package com.solrevex.operator.ie;

import static com.solrevex.operator.ie.Jobs.connect;
import static com.solrevex.operator.ie.Jobs.object;
import static com.solrevex.operator.ie.Jobs.read;
import static com.solrevex.operator.ie.Jobs.run;
import static com.solrevex.operator.ie.Jobs.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.struct.tree.KTreeNode;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.treekernel.kernel.tools.FTKTreeKernelStructure;
import com.solrevex.operator.learner.treekernel.kernel.tools.TreeKernelStructure;
import com.solrevex.operator.struct.tree.html.HTMLTreeNode;
import com.solrevex.operator.visualization.ParseTreeVisualizer;

import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.trees.Tree;

class ParseTreeJobsTest {

	/**
	 * A static temporary directory shared by all tests. It holds the training trees and the
	 * serialized grammar, and the grammar field keeps that file's path for parse().
	 */
	@TempDir
	static Path grammarDir;

	static String grammar;

	/** A tiny grammar, trained by the parser's own trainer from four hand-written trees. */
	@BeforeAll
	static void trainGrammar() throws Exception {
		Path trees = Files.createDirectories(grammarDir.resolve("trees"));
		Files.writeString(trees.resolve("t.mrg"), Jobs.TREES);
		grammar = grammarDir.resolve("tiny.ser.gz").toString();
		// Trains a lexicalized parser on the four trees of Jobs.TREES and serializes it to the
		// grammar path; this must finish before any test calls parse().
		LexicalizedParser.main(new String[] { "-train", trees.toString(), "-saveToSerializedFile", grammar });
	}

	/**
	 * Builds the parse operator with needParsing true and the trained grammar as its model file.
	 */
	private static String parse(String sentenceAttribute) {
		return "<operator name='Parse' class='ParseTreePreprocessing'><parameter key='valueAttribute' value='"
				+ sentenceAttribute + "'/><parameter key='needParsing' value='true'/>"
				+ "<parameter key='modelfile' value='" + grammar + "'/></operator>";
	}

	@Test
	void sentencesAreParsedPrunedAndHandedToTheViewer(@TempDir Path dir) throws Exception {
		// " and the cat" is 12 characters, and 40 copies give 480, so with the prefix and final "
		// ." the sentence passes 400 characters.
		String longSentence = "John sees the cat" + " and the cat".repeat(40) + " .";
		IOContainer results = run(dir, read("s.csv", ",", null) + parse("sentence")
				+ "<operator name='Prune' class='ParseTreePruning'/>"
				+ "<operator name='View' class='parse_tree_visualizer_operator'>"
				+ "<parameter key='sentence-attribute' value='sentence'/><parameter key='parsetree-attribute' value='parsePruned'/></operator>"
				+ connect("Read", "output", "Parse", "example set input")
				+ connect("Parse", "example set output", "Prune", "example set input")
				+ connect("Prune", "example set output", "View", "example set input")
				+ connect("View", "example set output", null, "result 1")
				+ connect("View", "parsetree visualization output", null, "result 2"),
				"s.csv", "sentence\nMary likes the cat .\n" + longSentence + "\n");
		// Process outputs come back in port order: "result 1" is element 0 and "result 2" is
		// element 1.
		ExampleSet set = (ExampleSet) results.getElementAt(0);
		// the sentence over 400 characters gets no tree and is left out
		assertEquals(1, set.size());
		Tree tree = (Tree) object(set.getExample(0), "structID");
		assertEquals("(ROOT (S (NP (NNP Mary)) (VP (VBZ likes) (NP (DT the) (NN cat))) (. .)))", tree.toString());
		// The id attribute is expected as the row index, a colon, a space and the tree's text.
		assertEquals("0: " + tree, value(set, 0, "id"));
		// without entity marks the minimal complete tree is the whole tree
		assertEquals(tree.toString(), value(set, 0, "parsePruned"));
		assertInstanceOf(ParseTreeVisualizer.class, results.getElementAt(1));
	}

	@Test
	void aMissingParserModelFailsTheRun(@TempDir Path dir) {
		// The model path names a file that is never written, so the run must end in an
		// OperatorException whose message mentions the parser model.
		OperatorException error = assertThrows(OperatorException.class, () -> run(dir, read("s.csv", ",", null)
				+ "<operator name='Parse' class='ParseTreePreprocessing'><parameter key='valueAttribute' value='sentence'/>"
				+ "<parameter key='needParsing' value='true'/><parameter key='modelfile' value='"
				+ dir.resolve("missing.ser.gz") + "'/></operator>" + connect("Read", "output", "Parse", "example set input")
				+ connect("Parse", "example set output", null, "result 1"), "s.csv", "sentence\nMary likes the cat .\n"));
		assertTrue(error.getMessage().contains("parser model"), error.getMessage());
	}

	/**
	 * Reads Jobs.RELATIONS with ';' as separator and relation as label. It then runs
	 * ParseTreePreprocessing_ with the given tree type and FTK flag, followed by the caller's own
	 * operators and connections.
	 */
	private static IOContainer preprocess(Path dir, String type, boolean ftk, String after) throws Exception {
		return run(dir, read("r.csv", ";", "relation")
				+ "<operator name='Trees' class='ParseTreePreprocessing_'><parameter key='valueAttribute' value='tree'/>"
				+ "<parameter key='parseTreeType' value='" + type + "'/><parameter key='FTK' value='" + ftk + "'/></operator>"
				+ after + connect("Read", "output", "Trees", "example set input"), "r.csv", Jobs.RELATIONS);
	}

	@Test
	void markedTreesArePrunedIntoKernelStructures(@TempDir Path dir) throws Exception {
		ExampleSet set = (ExampleSet) preprocess(dir, "PT", false,
				connect("Trees", "example set output", null, "result 1")).getElementAt(0);
		assertEquals(6, set.size());
		// With type PT, id is expected to hold the S subtree without ROOT and without the final (.
		// .).
		assertEquals("(S (NP (E1-NNP John)) (VP (VBZ works) (PP (IN in) (NP (E2-NNP Paris)))))", value(set, 0, "id"));
		TreeKernelStructure structure = (TreeKernelStructure) object(set.getExample(0), "structID");
		assertEquals("[[S[NP VP]]", structure.getProduction());
		// a node over preterminals only has depth below 1; the tree kernels test for it
		KTreeNode np = structure.getChild(0);
		// Depth below counts edges down to the deepest leaf. E1-NNP to John is 1, and NP to E1-NNP
		// to John is 2. S to VP to PP to NP to E2-NNP to Paris is 5.
		assertEquals(1, np.getChild(0).getDepthBelow());
		assertEquals(2, np.getDepthBelow());
		assertEquals(5, structure.getDepthBelow());
	}

	@Test
	void ftkStructuresAreConvertedToTheirArrayForm(@TempDir Path dir) throws Exception {
		// With FTK set, MCT trees are expected to become FTKTreeKernelStructure, and
		// convert_tree2_arrays is expected to give each one an ArrayTree.
		ExampleSet set = (ExampleSet) preprocess(dir, "MCT", true,
				"<operator name='Arrays' class='convert_tree2_arrays'/>"
						+ connect("Trees", "example set output", "Arrays", "example set input")
						+ connect("Arrays", "example set output", null, "result 1")).getElementAt(0);
		// Row 1 is the "John sees the cat" relation, whose root should print the same as its id.
		FTKTreeKernelStructure structure = (FTKTreeKernelStructure) object(set.getExample(1), "structID");
		assertNotNull(structure.getArrayTree());
		assertEquals(value(set, 1, "id"), structure.getRoot().toString());
		// pre-order: S, NP, E1-NNP, John ...
		assertEquals("E1-NNP", structure.getArrayTree().getLabel(2));
	}

	@Test
	void mentionsBetweenTheEntitiesAreCounted(@TempDir Path dir) throws Exception {
		// Only mentions whose label starts with the prefix GPE-, given under list key 1, are
		// counted.
		ExampleSet set = (ExampleSet) run(dir, read("m.csv", ";", null)
				+ "<operator name='Trees' class='ParseTreePreprocessing'><parameter key='valueAttribute' value='tree'/></operator>"
				+ "<operator name='Nofmb' class='nof_mb_processing'><parameter key='operatorName' value='between'/>"
				+ "<list key='mention types'><parameter key='1' value='GPE-'/></list></operator>"
				+ connect("Read", "output", "Trees", "example set input")
				+ connect("Trees", "example set output", "Nofmb", "example set input")
				+ connect("Nofmb", "example set output", null, "result 1"), "m.csv",
				"tree\n(S (NP (E1-NNP John)) (VP (VBD met) (NP (GPE-NNP Mary)) (PP (IN in) (NP (E2-NNP Paris)))))\n"
						+ "(S (NP (E1-NNP John) (GPE-NNP Paul) (CC and) (E2-NNP Rome)) (VP (VBD left)))\n"
						+ "(S (NP (GPE-NNP Paul) (E1-NNP Anna)) (VP (VBZ lives) (PP (IN in) (NP (E2-NNP Berlin)))))\n")
				.getElementAt(0);
		// In row 0, Mary (GPE-NNP) lies between E1 John and E2 Paris. In row 1, Paul lies between
		// John and Rome, so each row counts one mention.
		assertEquals("1", value(set, 0, "between"));
		assertEquals("1", value(set, 1, "between"));
		// a mention before E1 is not between
		assertEquals("0", value(set, 2, "between"));
	}

	@Test
	void htmlPagesBecomeTreesAnnotatedWithFrequentWords(@TempDir Path dir) throws Exception {
		// Three pages, one per row, run through html_tree_processing with its default parameters.
		ExampleSet set = (ExampleSet) run(dir, read("p.csv", ";", null)
				+ "<operator name='Html' class='html_tree_processing'/>"
				+ connect("Read", "output", "Html", "example set input")
				+ connect("Html", "example set output", null, "result 1"), "p.csv",
				"query\n<p>Cheap flights</p><p>Rome</p>\n<p>cheap rome</p>\n<h1>Cheap Rome hotels</h1>\n").getElementAt(0);
		// Row 2 is the h1 page; its root is labelled "start" and the h1 element is the first child
		// of the root's first child.
		HTMLTreeNode root = (HTMLTreeNode) object(set.getExample(2), "structIDnew");
		assertEquals("start", root.getLabel());
		HTMLTreeNode h1 = (HTMLTreeNode) root.getChild(0).getChild(0);
		// The element text is expected in lower case, so it counts as the same words as the other
		// pages.
		assertEquals("cheap rome hotels", h1.getText());
		// "cheap" and "rome" are seen three times, "hotels" once
		assertEquals(2, h1.getWvCapacity());
		assertEquals(2, h1.getWordVector().length);
		// structID and structIDnew are expected to hold the very same root object, so the test
		// compares them by identity.
		assertTrue(root == object(set.getExample(2), "structID"));
	}
}
