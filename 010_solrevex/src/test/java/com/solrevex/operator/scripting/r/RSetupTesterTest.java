/*
 * Tests RSetupTester and RPackageInstaller against an Rscript found on the machine and against a
 * generated shell script posing as Rscript. After each test, the path parameter and the tester's
 * cache are reset so that no finding carries over to the next test.
 */
package com.solrevex.operator.scripting.r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.gui.properties.celleditors.value.ScriptingPathValueCellEditor;
import com.solrevex.parameter.ParameterTypeScriptingPath;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.actions.ActionResult;

/** The plug-in's start is refused by its licence check; the tests of the setup tester begin behind it, with R from Debian. */
class RSetupTesterTest {

	private static final String PATH = "solrevex.r_scripting.path";

	@TempDir
	Path dir;

	@AfterEach
	void reset() {
		// Both resets are needed because the tester keeps results of earlier checks apart from the
		// parameter.
		ParameterService.setParameterValue(PATH, null);
		RSetupTester.INSTANCE.resetCache();
	}

	/** An "Rscript" that answers --version and ends every script with the exit code of its kind. */
	private String fakeRscript(int requireExit, int versionExit) throws Exception {
		// The script answers --version with a line and exit code 0. A script containing
		// packageVersion or install.packages exits with versionExit, and any other exits with
		// requireExit. The install script contains both words, so installation always exits with
		// versionExit. Each call overwrites the same file, and running it needs /bin/sh.
		Path script = dir.resolve("Rscript");
		Files.writeString(script, "#!/bin/sh\n[ \"$1\" = --version ] && { echo 'fake Rscript 0.1'; exit 0; }\n"
				+ "grep -q packageVersion \"$1\" && exit " + versionExit + "\ngrep -q install.packages \"$1\" && exit "
				+ versionExit + "\nexit " + requireExit + "\n");
		script.toFile().setExecutable(true);
		return script.toString();
	}

	@Test
	void theLicenceCheckRefusesThePluginsStart() {
		SolreVex.loadPlugins(null);
		// Initializing the class fails with a LinkageError, and the path parameter type is never
		// registered.
		assertThrows(LinkageError.class, () -> Class.forName("com.solrevex.PluginInitRScripting"));
		assertNull(ParameterService.getParameterType(PATH));
	}

	@Test
	void findsRAndASufficientDataTable() {
		// This needs a real Rscript with a sufficient data.table installed where autodetection
		// looks.
		RSetupTester.INSTANCE.autodetectPath();
		String rPath = ParameterService.getParameterValue(PATH);
		assertTrue(rPath.endsWith("Rscript"), rPath);
		assertTrue(RSetupTester.INSTANCE.wasRFound());
		assertTrue(RSetupTester.INSTANCE.wasDatatableFound());
		assertTrue(RSetupTester.INSTANCE.wasDataTableVersionSufficient());
		assertFalse(RSetupTester.INSTANCE.dataTableNotFound());
		ActionResult result = RSetupTester.INSTANCE.scriptingSetupTest(rPath);
		assertEquals(ActionResult.Result.SUCCESS, result.getResult(), result.getMessage());
		assertTrue(result.getMessage().startsWith("<html>") && result.getMessage().contains("R"), result.getMessage());
		// No help action is offered when nothing is missing.
		assertNull(RSetupTester.INSTANCE.showActionLink());
	}

	@Test
	void aPathWithoutRscriptOrARThatFailsIsAFailure() {
		// python3 is an executable but not R. The dir/Rscript path does not exist in this test,
		// because no fake has been written.
		ParameterService.setParameterValue(PATH, "/usr/bin/python3");
		assertFalse(RSetupTester.INSTANCE.wasRFound());
		assertEquals(ActionResult.Result.FAILURE, RSetupTester.INSTANCE.scriptingSetupTest("/usr/bin/python3").getResult());
		assertEquals(ActionResult.Result.FAILURE, RSetupTester.INSTANCE.scriptingSetupTest(dir.resolve("Rscript").toString()).getResult());
	}

	@Test
	void aMissingDataTableOffersItsInstallation() throws Exception {
		// Scripts without packageVersion exit 77, which the tester is expected to report as
		// data.table not installed, while --version still succeeds.
		String rPath = fakeRscript(77, 0);
		ActionResult result = RSetupTester.INSTANCE.scriptingSetupTest(rPath);
		assertEquals(ActionResult.Result.FAILURE, result.getResult());
		assertTrue(result.getMessage().contains("fake Rscript") && result.getMessage().contains("not installed")
				&& result.getMessage().endsWith("</font></html>"), result.getMessage());
		// A missing package offers an installation action.
		assertNotNull(RSetupTester.INSTANCE.showActionLink());
		ParameterService.setParameterValue(PATH, rPath);
		assertTrue(RSetupTester.INSTANCE.dataTableNotFound());
	}

	@Test
	void anOldDataTableIsReportedAndItsInstallationEndsWithWrongVersion() throws Exception {
		// Version checks exit with PACKAGE_TEST_FAILED, which the tester reports as a data.table
		// older than 1.9.4.
		String rPath = fakeRscript(0, RTestExitCode.PACKAGE_TEST_FAILED.getExitCode());
		ActionResult result = RSetupTester.INSTANCE.scriptingSetupTest(rPath);
		assertEquals(ActionResult.Result.FAILURE, result.getResult());
		assertTrue(result.getMessage().contains("older than version 1.9.4"), result.getMessage());
		// Unlike a missing package, an old version offers no action link.
		assertNull(RSetupTester.INSTANCE.showActionLink());
		// The install script now exits with PACKAGE_INSTALLATION_WRONG_VERSION, which install maps
		// to the version message.
		ParameterService.setParameterValue(PATH, fakeRscript(0, RTestExitCode.PACKAGE_INSTALLATION_WRONG_VERSION.getExitCode()));
		ActionResult install = RPackageInstaller.INSTANCE.installDataTable();
		assertEquals(ActionResult.Result.FAILURE, install.getResult());
		assertTrue(install.getMessage().contains("older than version 1.9.4"), install.getMessage());
	}

	@Test
	void theCellEditorHoldsThePathToTest() {
		ScriptingPathValueCellEditor editor = new ScriptingPathValueCellEditor(
				new ParameterTypeScriptingPath(PATH, "", "Rscript", RSetupTester.INSTANCE));
		// The table is null; the value is for row 0, column 1.
		editor.getTableCellEditorComponent(null, "/usr/bin/Rscript", false, 0, 1);
		assertEquals("/usr/bin/Rscript", editor.getCellEditorValue());
	}
}
