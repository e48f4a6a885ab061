/*
 * Installs an R package by writing a generated script to a temporary file and running it with the
 * Rscript configured under "solrevex.r_scripting.path". The script's exit code is turned into a
 * localized SUCCESS or FAILURE result. installDataTable is the public entry: it installs, clears
 * RSetupTester's cached findings and, when not headless, shows the outcome in a dialog.
 */
package com.solrevex.operator.scripting.r;

import com.solrevex.SolreVex;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;
import com.solrevex.tools.I18N;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Installs the R package data.table with the configured Rscript: the script ends with
 * PACKAGE_INSTALLATION_FAILED when the package still cannot be loaded and with
 * PACKAGE_INSTALLATION_WRONG_VERSION when it is older than RSetupTester.DATA_TABLE_VERSION.
 */
public final class RPackageInstaller {

	/**
	 * This is the only instance, since the constructor is private.
	 */
	public static final RPackageInstaller INSTANCE = new RPackageInstaller();

	/** The CRAN mirror the package is taken from. */
	public static final String CRAN = "https://cloud.r-project.org";

	/**
	 * Arguments: %1$s package name, %2$s repository, %3$d exit code when require fails, %4$s
	 * minimum version, %5$d exit code when the version is lower. A script that passes both checks
	 * ends normally with exit code 0.
	 */
	private static final String INSTALL_SCRIPT = "install.packages(\"%1$s\", repos=\"%2$s\")%n"
			+ "if (!suppressWarnings(require(%1$s))) {%n q(\"no\", status=%3$d, FALSE)%n}%n"
			+ "if (packageVersion(\"%1$s\") < as.package_version(\"%4$s\")) {%n q(\"no\", status=%5$d, FALSE)%n}";

	private RPackageInstaller() {
	}

	/** Installs data.table, resets the tester's results and, with a window, shows the outcome. */
	public ActionResult installDataTable() {
		ActionResult result = install(RSetupTester.DATA_TABLE_NAME, RSetupTester.DATA_TABLE_VERSION);
		// The cache is cleared whatever the outcome, since an attempted installation can change
		// what the next test finds.
		RSetupTester.INSTANCE.resetCache();
		if (!SolreVex.getExecutionMode().isHeadless()) {
			SwingTools.showMessageDialog(result.getResult() == ActionResult.Result.SUCCESS ? "r_scripting.test.success"
					: "r_scripting.test.failure", result.getMessage());
		}
		return result;
	}

	ActionResult install(String packageName, String minimumVersion) {
		String script = String.format(INSTALL_SCRIPT, packageName, CRAN,
				RTestExitCode.PACKAGE_INSTALLATION_FAILED.getExitCode(), minimumVersion,
				RTestExitCode.PACKAGE_INSTALLATION_WRONG_VERSION.getExitCode());
		String rPath = ParameterService.getParameterValue("solrevex.r_scripting.path");
		// Without a configured Rscript nothing runs, and the failure message needs no argument.
		if (rPath == null) {
			return new SimpleActionResult(I18N.getGUIMessage("setup.action.r_scripting.Rscript.failure"), ActionResult.Result.FAILURE);
		}
		Path file = null;
		try {
			file = Files.createTempFile("install_", ".r");
			Files.writeString(file, script);
			// Output and errors are merged and discarded, so only the exit code matters and no
			// unread pipe can block the process.
			Process process = new ProcessBuilder(rPath, file.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (!process.waitFor(30, TimeUnit.MINUTES)) {
				process.destroyForcibly();
			}
			// A process that is still alive just after destroyForcibly counts as -1 and falls into
			// the generic failure.
			int code = process.isAlive() ? -1 : process.exitValue();
			if (code == 0) {
				return new SimpleActionResult(I18N.getGUIMessage("setup.action.r_scripting.install.success", packageName),
						ActionResult.Result.SUCCESS);
			}
			// Only the wrong-version code gets its own message. Any other nonzero code, including
			// -1 and PACKAGE_INSTALLATION_FAILED, gets the generic installation failure, and both
			// messages take the minimum version.
			String key = code == RTestExitCode.PACKAGE_INSTALLATION_WRONG_VERSION.getExitCode()
					? "setup.action.r_scripting.datatable_version.failure" : "setup.action.r_scripting.install.failure";
			return new SimpleActionResult(I18N.getGUIMessage(key, minimumVersion), ActionResult.Result.FAILURE);
		} catch (IOException e) {
			return new SimpleActionResult(I18N.getGUIMessage("setup.action.r_scripting.install.failure", minimumVersion),
					ActionResult.Result.FAILURE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new SimpleActionResult(I18N.getGUIMessage("setup.action.r_scripting.install.failure", minimumVersion),
					ActionResult.Result.FAILURE);
		} finally {
			// The temporary script is removed in every outcome, and a failed delete is ignored.
			if (file != null) {
				file.toFile().delete();
			}
		}
	}
}
