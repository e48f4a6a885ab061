/*
 * Runs the WordNet plugin's process files end to end and checks the tokens and metadata they
 * produce. The plugins are loaded once for the whole class. Each test then reads a process file
 * from the working directory and can override parameters through "operator.parameter=value"
 * strings before the run. Most checks read the first result element as a Document and list its
 * token texts. The last test works on a dictionary object directly and drives its end-of-process
 * listeners by hand.
 */
package com.solrevex.operator.text.wordnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.ProcessListener;
import com.solrevex.SolreVex;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.Token;

/** The part's processes, run as the launcher runs them, on WordNet 3.0 unpacked into target/wordnet. */
class WordnetOperatorsTest {

	@BeforeAll
	static void loadPlugins() {
		// Runs once, before any process file is read, so that every test sees the operators the
		// plugins provide.
		SolreVex.loadPlugins(null);
	}

	/** Reads the process file and sets "operator.parameter=value" settings before the run. */
	private static Process process(String file, String... settings) throws Exception {
		Process process = new Process(new File(file));
		for (String setting : settings) {
			// The limit of 3 splits only at the first '.' and the first '='. For example,
			// "Dictionary.directory=no-such-dir" gives ["Dictionary", "directory", "no-such-dir"],
			// and "Related.prefix=" keeps a trailing empty value, ["Related", "prefix", ""], which
			// sets the prefix to nothing.
			String[] parts = setting.split("[.=]", 3);
			for (Operator operator : process.getAllOperators()) {
				// Every operator with that name gets the value. A setting whose name matches no
				// operator is silently ignored, so a mistyped name leaves the process unchanged.
				if (operator.getName().equals(parts[0])) {
					operator.setParameter(parts[1], parts[2]);
				}
			}
		}
		return process;
	}

	private static List<String> tokens(IOContainer results) {
		return ((Document) results.getElementAt(0)).getTokenSequence().stream().map(Token::getToken)
				.collect(Collectors.toList());
	}

	@Test
	void stemsFromADirectory() throws Exception {
		List<String> stems = tokens(process("process.xml").run());
		// containsAll ignores order and repeats, so the size check is what pins the total number
		// of stems.
		assertEquals(5, stems.size());
		assertTrue(stems.containsAll(List.of("goose", "be", "across", "field")), stems.toString());
	}

	@Test
	void stemsFromARepositoryFolder() throws Exception {
		// The dictionary loaded from a repository folder must give the same stems in the same
		// order as the one loaded from a directory.
		assertEquals(tokens(process("process.xml").run()), tokens(process("process-repository.xml").run()));
	}

	@Test
	void stemmingKeepsUnmatchedTokensAndAmbiguousStemsWhenAsked() throws Exception {
		List<String> stems = tokens(process("process.xml", "Stem.keep_unmatched_tokens=true",
				"Stem.allow_ambiguity=true").run());
		// With unmatched tokens kept, "The" passes through unchanged. With ambiguity allowed, both
		// "running" and "run" appear in the output.
		assertEquals("The", stems.get(0));
		assertTrue(stems.containsAll(List.of("running", "run")), stems.toString());
	}

	@Test
	void addsSynonymsHypernymsAndHyponyms() throws Exception {
		List<String> synonyms = tokens(process("process-synonyms.xml").run());
		assertEquals("dog", synonyms.get(0));
		assertTrue(synonyms.contains("syn:domestic_dog"));
		assertTrue(tokens(process("process-hypernyms.xml").run()).contains("hyper:canine"));
		assertTrue(tokens(process("process-hyponyms.xml").run()).contains("hypo:puppy"));
	}

	@Test
	void relatedWordsFollowPrefixOriginalAndPartOfSpeechSettings() throws Exception {
		List<String> verbsOnly = tokens(process("process-hypernyms.xml", "Related.keep_original_tokens=false",
				"Related.prefix=", "Related.work_on_type_noun=false", "Related.work_on_type_verb=true").run());
		// Dropping the original tokens and the prefix, and turning noun lookups off, leaves only
		// the verb relations. The result is compared as an exact ordered list.
		assertEquals(List.of("pursue", "follow"), verbsOnly);
	}

	@Test
	void sentimentIsTheMeanOfTheWordScoresAboveTheThreshold() throws Exception {
		IOContainer results = process("process-sentiment.xml").run();
		// happy 0.75, awful (adjective and adverb) -0.625 each, storm (noun and verb) -0.125 each; child 0 is below
		assertEquals(-0.15, (Double) ((Document) results.getElementAt(0)).getMetaDataValue("sentiment"), 1e-9);
		assertEquals(4, ((Document) results.getElementAt(0)).getMetaDataType("sentiment"));
		// The process also delivers the dictionary it used as its second result.
		assertTrue(results.getElementAt(1) instanceof WordnetDictionary);
	}

	@Test
	void sentimentOfAMeaningWithoutScoreIsAnError() throws Exception {
		UserError error = assertThrows(UserError.class, process("process-sentiment.xml", "Text.text=table")::run);
		assertEquals("wordnet.wrong_version", error.getErrorKey());
	}

	@Test
	void missingDictionaryIsAnError() throws Exception {
		UserError directory = assertThrows(UserError.class,
				process("process.xml", "Dictionary.directory=no-such-dir")::run);
		assertEquals(321, directory.getCode());
		UserError folder = assertThrows(UserError.class,
				process("process-repository.xml", "Dictionary.repository_folder=no-such-folder")::run);
		assertEquals(321, folder.getCode());
	}

	/** A copy (serialized and read back) opens its own files and closes when the process ends. */
	@Test
	void copiedDictionaryWorksAndClosesWithTheProcess() throws Exception {
		WordnetDictionary original = new WordnetDictionary(new File("target/wordnet"));
		WordnetDictionary copy = (WordnetDictionary) original.copy();
		// Identity comparison: copy() must return a new object, not the original.
		assertFalse(copy == original);
		Process process = new Process();
		// Repeated calls for one process return the same instance, so the files are opened once
		// per process.
		assertSame(copy.getDictionary(process), copy.getDictionary(process));
		assertTrue(copy.getDictionary(process).getIndexWord("dog", edu.mit.jwi.item.POS.NOUN) != null);
		// Ends the process by hand by calling every listener registered on the root operator.
		for (ProcessListener listener : process.getRootOperator().getProcessListeners()) {
			listener.processEnded(process);
		}
		// After the close, a request for another process must still yield a dictionary.
		assertFalse(copy.getDictionary(new Process()) == null);
		// The listener must have removed itself from the root operator when the process ended.
		assertTrue(process.getRootOperator().getProcessListeners().isEmpty());
	}
}
