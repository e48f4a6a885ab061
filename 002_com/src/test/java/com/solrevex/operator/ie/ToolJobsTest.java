/*
 * Tests tools used outside operator processes: the annotation text viewer, the CRF feature set and
 * the Chinese treebank tokenizer's command-line entry point. The tokens helper builds an in-memory
 * example set with nominal w_0, w_-1 and tag columns and an integer batch, with tag as label,
 * which FeatureSet reads sentence by sentence. The tokenizer test swaps System.out for a buffer
 * and restores it in a finally block, so later output goes to the console again even if main
 * throws.
 */
package com.solrevex.operator.ie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.learner.sequence.crf.tools.Feature;
import com.solrevex.operator.learner.sequence.crf.tools.FeatureSet;
import com.solrevex.operator.visualization.Annotation;
import com.solrevex.operator.visualization.TextViewer;
import com.solrevex.tools.Ontology;

import edu.stanford.nlp.trees.international.pennchinese.CHTBTokenizer;

class ToolJobsTest {

	@Test
	void theAnnotationViewerMarksTheSelectedExamples() throws Exception {
		// The offsets 0, 5 and 10 with lengths 5, 5 and 4 cover "John ", "sees " and "Mary" of the
		// text written below, so a selection from 10 to 14 falls in example 2.
		TextViewer viewer = new TextViewer(Arrays.asList("none", "PER", "LOC"), Arrays.asList(0, 5, 10), Arrays.asList(5, 5, 4));
		viewer.outputStream.write("John sees Mary".getBytes(StandardCharsets.ISO_8859_1));
		// The text is written to the viewer's stream and finished before the pane is read.
		viewer.outputStream.finish();
		JTextPane text = (JTextPane) viewer.getViewport().getView();
		text.select(10, 14);
		// annotate(1) gives the selection class 1, PER in the class list; the annotation records
		// that class, the selection start 10 and example number 2.
		viewer.annotate(1);
		Annotation annotation = viewer.outputStream.getAnnotations().get(0);
		assertEquals(1, annotation.getAnnotationClass());
		assertEquals(10, annotation.getOffsetStart());
		assertEquals(2, annotation.getBeginExampleNumber());
		assertEquals("John sees Mary", text.getText());
		// stepping up from PER gives LOC
		text.select(10, 14);
		viewer.annotate(true);
		assertEquals(2, viewer.outputStream.getAnnotations().get(0).getAnnotationClass());
	}

	/** Tokens with their tag, the word and the word before (w_0, w_-1), one sentence per batch. */
	private static ExampleSet tokens(String[][] rows) {
		// Each nominal value is stored as the index its string gets in the attribute's mapping;
		// batch is stored as the parsed number.
		Attribute w0 = AttributeFactory.createAttribute("w_0", Ontology.NOMINAL);
		Attribute w1 = AttributeFactory.createAttribute("w_-1", Ontology.NOMINAL);
		Attribute tag = AttributeFactory.createAttribute("tag", Ontology.NOMINAL);
		Attribute batch = AttributeFactory.createAttribute("batch", Ontology.INTEGER);
		MemoryExampleTable table = new MemoryExampleTable(w0, w1, tag, batch);
		for (String[] row : rows) {
			table.addDataRow(new DoubleArrayDataRow(new double[] { w0.getMapping().mapString(row[0]),
					w1.getMapping().mapString(row[1]), tag.getMapping().mapString(row[2]), Double.parseDouble(row[3]) }));
		}
		// tag becomes the label and batch the batch role; w_0 and w_-1 stay regular attributes.
		Map<Attribute, String> roles = new HashMap<>();
		roles.put(tag, "label");
		roles.put(batch, "batch");
		return table.createExampleSet(roles);
	}

	@Test
	void crfFeaturesComeFromEveryAttributeOfASentence() {
		// Three tokens in two sentences: batch 1 holds John runs, batch 2 holds Mary.
		ExampleSet set = tokens(new String[][] { { "John", "<s>", "B_PER", "1" }, { "runs", "John", "O", "1" },
				{ "Mary", "<s>", "B_PER", "2" } });
		// The set is split into sentences by its batch attribute, and reset is called before the
		// features are iterated.
		FeatureSet features = new FeatureSet(set, "batch");
		features.reset();
		int withPrevious = 0;
		while (features.hasNext()) {
			Feature feature = features.next();
			// No feature label may contain an underscore, though the tags are written as B_PER;
			// the mapping below is looked up with B-PER.
			assertTrue(!feature.getLabel().contains("_"), feature.toString());
			withPrevious += feature.getPrevLabel() != null ? 1 : 0;
		}
		// "runs" after "John" in the same sentence: both attributes give a transition feature
		assertEquals(2, withPrevious);
		Example[] sentence = { set.getExample(0), set.getExample(1) };
		int o = features.getMapping().getLabelInt("O");
		int per = features.getMapping().getLabelInt("B-PER");
		// each attribute adds the weight 0.1 of its O-after-B-PER feature; the transition matrix
		// leaves out the state copies (no previous label), the label vector adds them
		assertEquals(0, per);
		// Two attributes at 0.1 each make 0.2 in the transition matrix; their two state copies
		// raise it to 0.4 in the label vector.
		assertEquals(Math.exp(0.2), features.getMatrix(sentence[1], sentence[0], sentence, 1).get(per, o), 1e-12);
		assertEquals(Math.exp(0.4), features.getMatrix1D(sentence[1], sentence[0], sentence, 1).get(o), 1e-12);
	}

	@Test
	void theChineseTreebankTokenizerPrintsOneTokenALine(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("ctb.txt");
		// The file holds one sentence in an S element: a bracketed tree with two words.
		Files.writeString(file, "<S ID=1>\n( (IP (NP (NN 中国)) (VP (VV 发展))) )\n</S>\n");
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.out is replaced by a UTF-8 buffer so that the tokens the tokenizer prints can be
		// read back.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			// main takes the file path and its encoding.
			CHTBTokenizer.main(new String[] { file.toString(), "UTF-8" });
		} finally {
			System.setOut(out);
		}
		// trim drops the final line break, and \R splits on any line break; the output is expected
		// to begin with the tree's opening bracket and hold exactly 19 lines.
		String[] lines = bytes.toString("UTF-8").trim().split("\\R");
		assertEquals("(", lines[0]);
		assertTrue(Arrays.asList(lines).contains("中国"));
		assertEquals(19, lines.length);
	}
}
