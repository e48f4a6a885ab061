/*
 * Tests the tokenizer, sampling, weighting and relation candidate operators, mostly by running
 * small processes through Jobs.run on CSV content given inline, plus the sentence splitter called
 * directly. The tokenizer helper builds a tokenizer element that splits one source column into
 * rows under a new token column. The candidates helper builds the relation-candidate process for a
 * token table and returns the mention pairs from its second output. Assertions check row counts,
 * cell values read through Jobs.value, and the batch and weight special attributes the operators
 * set.
 */
package com.solrevex.operator.ie;

import static com.solrevex.operator.ie.Jobs.connect;
import static com.solrevex.operator.ie.Jobs.read;
import static com.solrevex.operator.ie.Jobs.run;
import static com.solrevex.operator.ie.Jobs.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.ie.tokenizer.tools.SentenceSplitter;

class TokenJobsTest {

	/**
	 * Every tokenizer here is given attributeName false and the source column as
	 * optionalAttribute; new token-name names the column that holds the pieces.
	 */
	private static String tokenizer(String name, String key, String source, String token) {
		return "<operator name='" + name + "' class='" + key + "'><parameter key='attributeName' value='false'/>"
				+ "<parameter key='optionalAttribute' value='" + source + "'/>"
				+ "<parameter key='new token-name' value='" + token + "'/></operator>";
	}

	@Test
	void textsAreSplitIntoSentencesAndWordsNumberedByBatchThenSampledAndWeighted(@TempDir Path dir) throws Exception {
		// The chain is reader, sentence tokenizer on text, word tokenizer on sentence, sampling
		// with size 0.5, then weighting by the batch attribute. The CSV has the header text and
		// two rows.
		ExampleSet set = (ExampleSet) run(dir, read("t.csv", ",", null)
				+ tokenizer("S", "sentence_tokenizer", "text", "sentence") + tokenizer("W", "word_tokenizer", "sentence", "word")
				+ "<operator name='Sample' class='sampling'><parameter key='sample size' value='0.5'/></operator>"
				+ "<operator name='Weight' class='count_weighting_operator'><parameter key='attribute' value='batch'/></operator>"
				+ connect("Read", "output", "S", "example set input") + connect("S", "example set output", "W", "example set input")
				+ connect("W", "example set output", "Sample", "input 1") + connect("Sample", "output 1", "Weight", "input 1")
				+ connect("Weight", "output 1", null, "result 1"),
				"t.csv", "text\nJohn sees the cat. Mary sleeps.\nThe dog barks. It is late. Go home.\n").getElementAt(0);
		// five sentences numbered from 1; the sample keeps the first two (0.5 of 5, cut)
		assertEquals(8, set.size());
		// The first sentence "John sees the cat." gives the five words John, sees, the, cat and .
		// as rows 0 to 4, so row 5 starts "Mary sleeps .", whose three words end the set at 8
		// rows.
		assertEquals("John", value(set, 0, "word"));
		assertEquals(".", value(set, 4, "word"));
		assertEquals("Mary sleeps .", value(set, 5, "sentence"));
		assertEquals("1", value(set, 0, "batch"));
		assertEquals("2", value(set, 7, "batch"));
		// The weight is the number of rows in the example's batch: 5 words in batch 1 and 3 in
		// batch 2.
		assertEquals(5.0, set.getExample(0).getValue(set.getAttributes().getWeight()));
		assertEquals(3.0, set.getExample(7).getValue(set.getAttributes().getWeight()));
	}

	/**
	 * assertTimeoutPreemptively runs the process on another thread and fails after 60 seconds, so
	 * a sampling loop that never ends fails the test instead of hanging it.
	 */
	@Test
	void stratifiedSamplingEndsWhenTheBatchNamedByANeededExampleIsSelectedAlready(@TempDir Path dir) {
		// batches numbered from 0: the examples of a lie in batch 1, which names subset 0, the batch of b
		ExampleSet set = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> (ExampleSet) run(dir, read("s.csv", ",", "kind")
				+ "<operator name='R' class='set_role'><parameter key='attribute_name' value='batch'/><parameter key='target_role' value='batch'/></operator>"
				+ "<operator name='S' class='sampling'><parameter key='sample stratified' value='true'/><parameter key='sample size' value='0.5'/></operator>"
				+ connect("Read", "output", "R", "example set input") + connect("R", "example set output", "S", "input 1")
				+ connect("S", "output 1", null, "result 1"), "s.csv", "batch,kind\n1,a\n1,a\n0,b\n2,b\n").getElementAt(0));
		int a = 0;
		for (int i = 0; i < set.size(); i++) {
			a += value(set, i, "kind").equals("a") ? 1 : 0;
		}
		// Both rows of kind a must be in the sample; it is not enough that sampling ends.
		assertEquals(2, a);
	}

	@Test
	void linesBecomeOneBatchEach(@TempDir Path dir) throws Exception {
		// The line tokenizer gives one token row per CSV line and keeps the kind column.
		ExampleSet set = (ExampleSet) run(dir, read("l.csv", ";", "kind") + tokenizer("L", "line_tokenizer", "line", "token")
				+ connect("Read", "output", "L", "example set input") + connect("L", "example set output", null, "result 1"),
				"l.csv", "line;kind\none two;a\nthree;b\n").getElementAt(0);
		assertEquals(2, set.size());
		assertEquals("three", value(set, 1, "token"));
		assertEquals("b", value(set, 1, "kind"));
		// The batch special attribute numbers the lines from 1, so the second line is batch 2.0.
		assertEquals(2.0, set.getExample(1).getValue(set.getAttributes().getSpecial("batch")));
	}

	@Test
	void theSentenceSplitterEndsSentencesBeforeCapitals() {
		// processString puts the platform line separator between sentences, so the expected text
		// is built with it.
		String separator = System.getProperty("line.separator");
		// "Dr." before a lowercase word and "p.m." before a lowercase word stay inside their
		// sentences, while "He" after "came." starts a new one. The two spaces between them are
		// replaced by the separator.
		assertEquals("Dr. smith came." + separator + "He left at 5 p.m. today!",
				new SentenceSplitter().processString("Dr. smith came.  He left at 5 p.m. today!"));
	}

	// the first sentence opens with a mention, the second with an O token
	private static final String TOKENS = "word;entity;batch\nJohn;B-PER;1\nmet;O;1\nMary;B-PER;1\nin;O;1\n"
			+ "New;B-LOC;1\nYork;I-LOC;1\n.;O;1\nThen;O;2\nAnna;B-PER;2\nleft;O;2\nEnd;O;3\n";

	@Test
	void mentionsOfASentenceArePairedAndTokensWeightedByTheirTag(@TempDir Path dir) throws Exception {
		// C reads word, entity and batch, with O marking tokens outside any mention; use iob joins
		// B- and I- tokens into one mention. Output 2 holds the mention pairs, and W weights C's
		// first output by the inverse count of each entity value.
		var results = run(dir, read("tok.csv", ";", null)
				+ "<operator name='C' class='relation_candidate_example_set'><parameter key='word att' value='word'/>"
				+ "<parameter key='entity att' value='entity'/><parameter key='entity value' value='O'/>"
				+ "<parameter key='use iob' value='true'/><parameter key='use rel' value='false'/>"
				+ "<parameter key='relation-partner att' value='entity'/><parameter key='positive label value' value='1'/></operator>"
				+ "<operator name='W' class='count_weighting_operator_table'><parameter key='attribute' value='entity'/>"
				+ "<parameter key='inverseWeighting' value='true'/></operator>"
				+ connect("Read", "output", "C", "input 1") + connect("C", "output 1", "W", "input 1")
				+ connect("C", "output 2", null, "result 1") + connect("W", "output 1", null, "result 2"), "tok.csv", TOKENS);
		ExampleSet pairs = (ExampleSet) results.getElementAt(0);
		// Sentence 1 has the mentions John, Mary and New York, joined from New and York, which
		// give the three pairs. Anna alone in batch 2 and the mention-free batch 3 add none.
		assertEquals(3, pairs.size());
		assertEquals("John", value(pairs, 1, "word"));
		assertEquals("New York", value(pairs, 1, "word2"));
		assertEquals("LOC", value(pairs, 2, "entity2"));
		ExampleSet tokens = (ExampleSet) results.getElementAt(1);
		// Row 0, John, has the tag B-PER, which 3 of the 11 token rows carry (John, Mary, Anna),
		// so the inverse weight is 1/3.
		assertEquals(1.0 / 3, tokens.getExample(0).getValue(tokens.getAttributes().getWeight()), 1e-12);
	}

	/** The relation candidates of the tokens (word;entity;batch), IOB tags joined or not. */
	private static ExampleSet candidates(Path dir, String useIob, String tokens) throws Exception {
		// use iob is passed through as given; C's output 2, the pairs, is routed to result 1.
		return (ExampleSet) run(dir, read("tok.csv", ";", null)
				+ "<operator name='C' class='relation_candidate_example_set'><parameter key='word att' value='word'/>"
				+ "<parameter key='entity att' value='entity'/><parameter key='entity value' value='O'/>"
				+ "<parameter key='use iob' value='" + useIob + "'/><parameter key='use rel' value='false'/>"
				+ "<parameter key='relation-partner att' value='entity'/><parameter key='positive label value' value='1'/></operator>"
				+ connect("Read", "output", "C", "input 1") + connect("C", "output 2", null, "result 1"), "tok.csv",
				tokens).getElementAt(0);
	}

	@Test
	void theMentionsOfTheLastSentenceArePairedToo(@TempDir Path dir) throws Exception {
		// Paris ends the only sentence, which is also the last batch, and still forms a pair with
		// Mary at index 2.
		ExampleSet pairs = candidates(dir, "true", "word;entity;batch\nJohn;B-PER;1\nmet;O;1\nMary;B-PER;1\nin;O;1\nParis;B-LOC;1\n.;O;1\n");
		assertEquals(3, pairs.size());
		assertEquals("Mary", value(pairs, 2, "word"));
		assertEquals("Paris", value(pairs, 2, "word2"));
		// without "use iob", each tagged token is a mention of its own: New, York and John give 3 pairs
		pairs = candidates(dir, "false", "word;entity;batch\nNew;B-LOC;1\nYork;I-LOC;1\nmet;O;1\nJohn;B-PER;1\n.;O;2\n");
		// With New and York separate, the three mentions pair as New–York, New–John and York–John;
		// the period in batch 2 adds none. The entity columns hold the tag without its B- or I-
		// prefix.
		assertEquals(3, pairs.size());
		assertEquals("New", value(pairs, 0, "word"));
		assertEquals("York", value(pairs, 0, "word2"));
		assertEquals("LOC", value(pairs, 2, "entity"));
		assertEquals("PER", value(pairs, 2, "entity2"));
	}

	@Test
	void theTokenizerHandsOnTheOriginalSetToo(@TempDir Path dir) throws Exception {
		// The tokenizer's original example set output is routed to result 2 and read as element 1.
		var results = run(dir, read("l.csv", ";", "kind") + tokenizer("L", "line_tokenizer", "line", "token")
				+ connect("Read", "output", "L", "example set input") + connect("L", "example set output", null, "result 1")
				+ connect("L", "original example set output", null, "result 2"), "l.csv", "line;kind\none two;a\nthree;b\n");
		ExampleSet original = (ExampleSet) results.getElementAt(1);
		assertEquals(2, original.size());
		// The original set keeps each line whole, one row per CSV line.
		assertEquals("one two", value(original, 0, "line"));
	}

	@Test
	void bothWeightingOperatorsDivideByTheNumberOfExamplesWhenRelative(@TempDir Path dir) throws Exception {
		// Both weighting operators run on the same three rows.
		for (String key : new String[] { "count_weighting_operator", "count_weighting_operator_table" }) {
			ExampleSet set = (ExampleSet) run(dir, read("w.csv", ",", null)
					+ "<operator name='W' class='" + key + "'><parameter key='attribute' value='v'/>"
					+ "<parameter key='relativeWeighting' value='true'/></operator>"
					+ connect("Read", "output", "W", "input 1") + connect("W", "output 1", null, "result 1"),
					"w.csv", "v\na\na\nb\n").getElementAt(0);
			// With relativeWeighting, the count of a (2) and of b (1) are each divided by the 3
			// rows, giving 2/3 and 1/3.
			assertEquals(2.0 / 3, set.getExample(0).getValue(set.getAttributes().getWeight()), 1e-12, key);
			assertEquals(1.0 / 3, set.getExample(2).getValue(set.getAttributes().getWeight()), 1e-12, key);
		}
	}

	@Test
	void weightingByAMissingAttributeFailsAndSamplingNeedsBatches(@TempDir Path dir) {
		// x is not a column of the data, so the run must end in an OperatorException.
		assertThrows(OperatorException.class, () -> run(dir, read("w.csv", ",", null)
				+ "<operator name='W' class='count_weighting_operator'><parameter key='attribute' value='x'/></operator>"
				+ connect("Read", "output", "W", "input 1"), "w.csv", "v\na\n"));
		// Sampling the set straight from the reader, which has no batch attribute unlike the
		// tokenizer output sampled in the first test, must fail too.
		assertThrows(OperatorException.class, () -> run(dir, read("w.csv", ",", null)
				+ "<operator name='S' class='sampling'><parameter key='sample size' value='0.5'/></operator>"
				+ connect("Read", "output", "S", "input 1"), "w.csv", "v\na\n"));
	}
}
