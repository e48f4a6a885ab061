/*
 * Runs the example_set_writer_extended operator in small processes that read a three-row CSV, then
 * checks the written data file, the attribute description and the error for a path that can't be
 * written. Every test goes through run. It writes the CSV and a process file into the per-test
 * temporary directory, wires the reader into the writer and returns the process results. The
 * description therefore sits at index 0 and the passed-through set at index 1.
 */
package com.solrevex.operator.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.UserError;

class ExampleSetWriterExtendedTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void plugins() {
		// Loads the plugins once for the whole class, before any process file naming these
		// operators is parsed.
		SolreVex.loadPlugins(null);
	}

	private IOContainer run(String writerParameters) throws Exception {
		// The cls column becomes the label. The first row holds a non-ASCII name, so the encoding
		// used for the written files shows in the output.
		Files.writeString(dir.resolve("d.csv"), "name,size,cls\nZoë,1.5,a\nBo,2.5,b\nCy,0,a\n");
		File file = dir.resolve("p.xml").toFile();
		// Relative names such as d.csv and d.dat resolve against the directory of this process
		// file, as the later reads from dir show.
		Files.writeString(file.toPath(), "<process><operator name='R' class='read_csv'><parameter key='csv_file' value='d.csv'/>"
				+ "<parameter key='label_attribute' value='cls'/></operator>"
				+ "<operator name='W' class='example_set_writer_extended'>" + writerParameters + "</operator>"
				+ "<connect from_op='R' from_port='output' to_op='W' to_port='input'/>"
				+ "<connect from_op='W' from_port='aml' to_port='result 1'/>"
				+ "<connect from_op='W' from_port='through' to_port='result 2'/></process>");
		return new Process(file).run();
	}

	@Test
	void writesTheDataAndTheAttributeDescriptionWithItsStatistics() throws Exception {
		Path aml = dir.resolve("d.aml");
		IOContainer results = run("<parameter key='example_set_file' value='d.dat'/><parameter key='write' value='true'/>"
				+ "<parameter key='attribute_description_file' value='" + aml + "'/><parameter key='encoding' value='UTF-8'/>");
		// Nominal values are written in quotes and reals with a decimal point, so the 0 from the
		// CSV comes out as 0.0.
		assertEquals(List.of("\"Zoë\" 1.5 \"a\"", "\"Bo\" 2.5 \"b\"", "\"Cy\" 0.0 \"a\""),
				Files.readAllLines(dir.resolve("d.dat"), StandardCharsets.UTF_8));
		String text = results.getElementAt(0).toString();
		// the file holds the description with statistics, in the declared encoding
		assertEquals(text, Files.readString(aml, StandardCharsets.UTF_8));
		assertTrue(text.contains("encoding=\"UTF-8\"") && text.contains("examplescount=\"3\""), text);
		assertTrue(text.contains("<value valuecount=\"2\">a</value>"), text);
		// Sizes 1.5, 2.5 and 0 give the mean 4/3. The squared deviations sum to 19/6, and dividing
		// by n - 1 = 2 gives 19/12, the expected variance.
		assertTrue(text.contains("average=\"1.3333333333333333\"") && text.contains("variance=\"1.5833333333333335\""), text);
		assertTrue(text.contains("<value valuecount=\"1\">Zoë</value>"), text);
	}

	@Test
	void sparseZippedDataIsAppendedWhenAsked() throws Exception {
		String parameters = "<parameter key='example_set_file' value='s.dat'/><parameter key='write' value='true'/>"
				+ "<parameter key='zipped' value='true'/><parameter key='append' value='true'/>"
				+ "<parameter key='format' value='sparse_yx'/>";
		// The second run finds s.dat.gz already present and appends to it, so the file holds the
		// three rows of each run.
		run(parameters);
		run(parameters);
		// With zipped set, .gz is added to the configured file name.
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(dir.resolve("s.dat.gz").toFile()))) {
			String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R");
			assertEquals(6, lines.length);
			// the first nominal value has index 0 and so counts as zero
			assertEquals("\"a\" 2:1.5", lines[0]);
			// In sparse_yx the label comes first, followed by 1-based index:value pairs for
			// non-zero attributes only. Cy's size of 0 is dropped, and Cy's mapping index is
			// non-zero, so the name stays at index 1.
			assertEquals("\"a\" 1:\"Cy\"", lines[5]);
		}
	}

	@Test
	void nothingIsWrittenUnlessAskedButTheDescriptionComesOut() throws Exception {
		// Without write set, the data file is never created, yet the description still reaches
		// result 1.
		IOContainer results = run("<parameter key='example_set_file' value='n.dat'/>");
		assertTrue(results.getElementAt(0).toString().contains("<attributeset"));
		assertTrue(Files.notExists(dir.resolve("n.dat")));
	}

	@Test
	void anUnwritableDataFileIsAUserError() throws Exception {
		// A plain file named blocker means blocker/x.dat has no directory to live in, and the
		// writer must report this as user error 303.
		Files.writeString(dir.resolve("blocker"), "");
		UserError error = assertThrows(UserError.class, () -> run(
				"<parameter key='example_set_file' value='blocker/x.dat'/><parameter key='write' value='true'/>"));
		assertEquals(303, error.getCode());
	}
}
