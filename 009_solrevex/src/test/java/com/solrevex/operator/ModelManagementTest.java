/*
 * Runs a process built from XML in a temporary folder. Models trained on a.csv and b.csv with
 * default_model are collected and passed to model_management, whose inner process applies each one
 * to t.csv and measures its performance. The operator stores every model and performance under the
 * folder parameter, records them in a history table and outputs the best model with its
 * performance. The test expects the model from a.csv (two of three labels yes) to reach 0.75 on
 * t.csv, where three of four labels are yes, and the one from b.csv to reach 0.25.
 */
package com.solrevex.operator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryLocation;

class ModelManagementTest {

	@TempDir
	Path dir;

	/**
	 * Plug-ins are loaded once before any process is parsed, so that the operator keys in the XML
	 * can be resolved.
	 */
	@BeforeAll
	static void plugins() {
		SolreVex.loadPlugins(null);
	}

	/**
	 * Each call rewrites the CSV files and p.xml in the same test folder, so two runs within one
	 * test write into the same repository folder.
	 */
	private IOContainer run(String managementParameters) throws Exception {
		Files.writeString(dir.resolve("a.csv"), "x,y\n1,yes\n2,yes\n3,no\n");
		Files.writeString(dir.resolve("b.csv"), "x,y\n1,no\n2,no\n3,yes\n");
		Files.writeString(dir.resolve("t.csv"), "x,y\n1,yes\n2,no\n3,yes\n4,yes\n");
		String read = "<operator name='%s' class='read_csv'><parameter key='csv_file' value='%s'/>"
				+ "<parameter key='label_attribute' value='y'/></operator>";
		File file = dir.resolve("p.xml").toFile();
		// Inside M, the model and test data feed apply_model, and its labelled data feeds
		// performance. The inner sinks "performance" and "model" become M's outputs, which are
		// connected to result 1 and result 2.
		Files.writeString(file.toPath(), "<process>" + String.format(read, "A", "a.csv") + "<operator name='Yes' class='default_model'/>"
				+ String.format(read, "B", "b.csv") + "<operator name='No' class='default_model'/>"
				+ "<operator name='C' class='collect'/>" + String.format(read, "T", "t.csv")
				+ "<operator name='M' class='model_management'>" + managementParameters
				+ "<process><operator name='Ap' class='apply_model'/><operator name='Pe' class='performance'/>"
				+ "<connect from_port='model' to_op='Ap' to_port='model'/>"
				+ "<connect from_port='test data' to_op='Ap' to_port='unlabelled data'/>"
				+ "<connect from_op='Ap' from_port='labelled data' to_op='Pe' to_port='labelled data'/>"
				+ "<connect from_op='Pe' from_port='performance' to_port='performance'/>"
				+ "<connect from_op='Ap' from_port='model' to_port='model'/></process></operator>"
				+ "<connect from_op='A' from_port='output' to_op='Yes' to_port='training set'/>"
				+ "<connect from_op='B' from_port='output' to_op='No' to_port='training set'/>"
				+ "<connect from_op='Yes' from_port='model' to_op='C' to_port='input 1'/>"
				+ "<connect from_op='No' from_port='model' to_op='C' to_port='input 2'/>"
				+ "<connect from_op='C' from_port='collection' to_op='M' to_port='model collection'/>"
				+ "<connect from_op='T' from_port='output' to_op='M' to_port='test data'/>"
				+ "<connect from_op='M' from_port='model' to_port='result 1'/>"
				+ "<connect from_op='M' from_port='performance' to_port='result 2'/></process>");
		// The returned container follows the result ports, so element 0 is the delivered model and
		// element 1 its performance.
		return new Process(file).run();
	}

	/**
	 * The location is resolved below the test folder, and the entry found there is expected to
	 * hold a stored object.
	 */
	private IOObject stored(String location) throws Exception {
		return ((IOObjectEntry) RepositoryLocation.getRepositoryLocation(dir.resolve(location).toString(), null).locateEntry())
				.retrieveData(null);
	}

	@Test
	void storesEachModelWithItsPerformanceAndDeliversTheBest() throws Exception {
		IOContainer results = run("<parameter key='folder' value='repo'/>");
		// The model from "Yes" wins because 0.75 is greater than 0.25; getSource names the
		// operator that built it.
		assertEquals("Yes", results.getElementAt(0).getSource());
		assertEquals(0.75, ((PerformanceVector) results.getElementAt(1)).getMainCriterion().getAverage());
		// the stored model is the one annotated in the run
		IOObject model = stored("repo/model/1_No");
		assertEquals("0.25", model.getAnnotations().get("Average accuracy"));
		assertTrue(model.getAnnotations().get("Path for performance").endsWith("repo/performance/1_No"));
		PerformanceVector performance = (PerformanceVector) stored("repo/performance/0_Yes");
		// Model and performance point to each other through their annotations.
		assertTrue(performance.getAnnotations().get("Path for Model").endsWith("repo/model/0_Yes"));
	}

	@Test
	void theHistoryTableGrowsWithEveryModelAndRun() throws Exception {
		run("<parameter key='folder' value='repo'/>");
		run("<parameter key='folder' value='repo'/>");
		ExampleSet history = (ExampleSet) stored("repo/PerformanceHistory/PerformanceRecords");
		// Two models in each of two runs make four rows. The test expects row 0 to hold 1_No and
		// row 3 to hold 0.75, the score of a Yes model.
		assertEquals(4, history.size());
		assertEquals("1_No", history.getExample(0).getNominalValue(history.getAttributes().get("Model Name")));
		assertEquals(0.75, history.getExample(3).getValue(history.getAttributes().get("Value")));
	}

	@Test
	void aDateFormatAddsAFolderLevel() throws Exception {
		run("<parameter key='folder' value='repo'/><parameter key='date_format' value='yyyy'/>");
		String year = new SimpleDateFormat("yyyy").format(new Date());
		assertEquals("0.75", stored("repo/model/" + year + "/0_Yes").getAnnotations().get("Average accuracy"));
	}

	@Test
	void anUnreadableHistoryIsAUserErrorAndIsNotOverwritten() throws Exception {
		// The folder repository is expected to keep the history entry as a file with the .ioo
		// extension.
		Path records = dir.resolve("repo/PerformanceHistory/PerformanceRecords.ioo");
		Files.createDirectories(records.getParent());
		Files.writeString(records, "not a table");
		UserError error = assertThrows(UserError.class, () -> run("<parameter key='folder' value='repo'/>"));
		assertEquals(904, error.getCode());
		// The operator fails without replacing the unreadable file.
		assertEquals("not a table", Files.readString(records));
	}

	@Test
	void aFolderThatCannotBeWrittenIsAUserError() throws Exception {
		// An empty file named "blocked" occupies the path where the folder would be created.
		Files.writeString(dir.resolve("blocked"), "");
		UserError error = assertThrows(UserError.class, () -> run("<parameter key='folder' value='blocked'/>"));
		assertEquals(904, error.getCode());
	}
}
