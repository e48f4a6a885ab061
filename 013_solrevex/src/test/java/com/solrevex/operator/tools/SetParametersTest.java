/*
 * Runs small processes, written as XML into a temporary directory, to check the operators that set
 * global settings and other operators' parameters. It also calls the parameter selection helpers
 * and the cell editors directly. The plug-ins and the test operator type are registered once
 * before all tests. Each test then builds its processes through process(), which writes them to
 * p.xml in that test's directory and loads them from there.
 */
package com.solrevex.operator.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.parameter.ParameterChangeListener;

class SetParametersTest {

	/** A target with a boolean and a category parameter, for the checks of set_operator_parameters. */
	public static class Target extends Operator {

		public Target(OperatorDescription description) {
			super(description);
		}

		@Override
		public List<ParameterType> getParameterTypes() {
			List<ParameterType> types = super.getParameterTypes();
			types.add(new ParameterTypeBoolean("flag", "", false));
			// Index 0 (Linear) is the default, so an accepted value Radial reads back as index 1
			// through getParameterAsInt.
			types.add(new ParameterTypeCategory("kind", "", new String[] { "Linear", "Radial" }, 0));
			return types;
		}
	}

	/**
	 * A fresh directory for each test; the first test relies on read_csv finding the relative name
	 * Data.csv next to p.xml.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void plugins() {
		SolreVex.loadPlugins(null);
		// Registered under the key test_target so the XML of the range test can name this class as
		// an operator.
		OperatorService.registerOperator(new OperatorDescription("test_target", Target.class));
	}

	/**
	 * Wraps the operator XML in a process element, writes it to p.xml and loads it; a second call
	 * in the same test overwrites the file.
	 */
	private Process process(String operators) throws Exception {
		File file = dir.resolve("p.xml").toFile();
		Files.writeString(file.toPath(), "<process>" + operators + "</process>");
		return new Process(file);
	}

	@Test
	void setParametersHoldForTheRunAndKeepTheirCase() throws Exception {
		// A header a and two rows, so reading through the changed file name gives size 2; x.csv,
		// named in the XML, is never created.
		Files.writeString(dir.resolve("Data.csv"), "a\n1\n2\n");
		// The value the setting holds before the run; it must be back after the run.
		ParameterService.setParameterValue("test.setting", "before");
		List<String> seen = new ArrayList<>();
		// Records each change of test.setting in the order it arrives.
		ParameterService.registerParameterChangeListener(new ParameterChangeListener() {
			public void informParameterChanged(String key, String value) {
				if (key.equals("test.setting")) {
					seen.add(value);
				}
			}

			public void informParameterSaved() {
			}
		});
		// G sets the global setting, S points R's csv_file at Data.csv instead of x.csv, and R's
		// output goes to the first result port.
		IOContainer results = process("<operator name='G' class='set_solrevex_parameters'><list key='parameter_to_change'>"
				+ "<parameter key='test.setting' value='MixedCase'/></list></operator>"
				+ "<operator name='S' class='set_operator_parameters'><list key='parameter_to_set'>"
				+ "<parameter key='R.parameter.csv_file' value='Data.csv'/></list></operator>"
				+ "<operator name='R' class='read_csv'><parameter key='csv_file' value='x.csv'/></operator>"
				+ "<connect from_op='R' from_port='output' to_port='result 1'/>").run();
		assertEquals(2, ((ExampleSet) results.getElementAt(0)).size());
		// Exactly two changes are seen: G's value in its own case, then before again, so the
		// setting is put back after the run.
		assertEquals(List.of("MixedCase", "before"), seen);
		assertEquals("before", ParameterService.getParameterValue("test.setting"));
	}

	@Test
	void booleanAndCategoryValuesOutsideTheirRangeAreSkipped() throws Exception {
		// T gets a flag that is no boolean and a kind outside Linear and Radial; U gets TRUE in
		// capitals and the valid Radial.
		Process process = process("<operator name='S' class='set_operator_parameters'><list key='parameter_to_set'>"
				+ "<parameter key='T.parameter.flag' value='maybe'/><parameter key='T.parameter.kind' value='Cubic'/>"
				+ "<parameter key='U.parameter.flag' value='TRUE'/><parameter key='U.parameter.kind' value='Radial'/>"
				+ "</list></operator><operator name='T' class='test_target'/><operator name='U' class='test_target'/>");
		process.run();
		// Rejected values are not written at all, so T's raw values stay unset rather than being
		// set to something else.
		assertNull(process.getOperator("T").getParameters().getValue("flag"));
		assertNull(process.getOperator("T").getParameters().getValue("kind"));
		// The accepted boolean keeps the case it was given in.
		assertEquals("TRUE", process.getOperator("U").getParameters().getValue("flag"));
		assertEquals(1, process.getOperator("U").getParameterAsInt("kind"));
	}

	@Test
	void restoringWithoutARunChangesNothing() throws Exception {
		// Created outside any process, so processFinished runs without a prior run; the test
		// passes as long as nothing is thrown.
		SetSolrevexParameters operator = OperatorService.createOperator(SetSolrevexParameters.class);
		operator.processFinished();
	}

	@Test
	void operatorReferencesAreEscapedAndFollowRenaming() {
		ParameterTypeParameter.OperatorParameterSelection selection = new ParameterTypeParameter.OperatorParameterSelection(
				"a.b\\c", true, "x.y");
		String text = ParameterTypeParameter.transformOperatorValueSelection2String(selection);
		// Each dot inside a name becomes \. and each backslash becomes \\, and the parts are
		// joined by .value., so a.b\c and x.y give a\.b\\c.value.x\.y.
		assertEquals("a\\.b\\\\c.value.x\\.y", text);
		ParameterTypeParameter.OperatorParameterSelection back = ParameterTypeParameter.transformString2OperatorValueSelection(text);
		assertEquals("a.b\\c", back.getOperator());
		assertEquals("x.y", back.getValueName());
		assertNull(back.getParameterName());
		// A string with only two unescaped parts gives null instead of a selection.
		assertNull(ParameterTypeParameter.transformString2OperatorValueSelection("only.two"));
		ParameterTypeParameter type = new ParameterTypeParameter("k", "");
		// Only references whose operator part equals the old name change, so Other.parameter.p
		// stays as it is.
		assertEquals("New.parameter.p", type.notifyOperatorRenaming("Old", "New", "Old.parameter.p"));
		assertEquals("Other.parameter.p", type.notifyOperatorRenaming("Old", "New", "Other.parameter.p"));
		// For the internal type the whole value is the name, so a becomes b.
		assertEquals("b", new ParameterTypeParameterInternal("k", "").notifyOperatorRenaming("a", "b", "a"));
	}

	@Test
	void cellEditorsOfferTheKnownNames() throws Exception {
		// Set in reverse alphabetical order; the internal editor's value before any choice is
		// aa.first, the alphabetically first key, not the one set last.
		ParameterService.setParameterValue("zz.last", "1");
		ParameterService.setParameterValue("aa.first", "1");
		OperatorInternalParameterValueCellEditor internal = new OperatorInternalParameterValueCellEditor(
				new ParameterTypeParameterInternal("k", ""));
		internal.setOperator(null);
		assertEquals("aa.first", internal.getCellEditorValue());
		Process process = process("<operator name='S' class='set_operator_parameters'/>"
				+ "<operator name='R' class='read_csv'/>");
		OperatorParameterValueCellEditor editor = new OperatorParameterValueCellEditor(new ParameterTypeParameter("k", ""));
		// With S, the editor reaches R of the same process; a reference to R's parameter is read
		// back unchanged.
		editor.setOperator(process.getOperator("S"));
		editor.setValue("R.parameter.date_format");
		assertEquals("R.parameter.date_format", editor.getCellEditorValue());
	}
}
