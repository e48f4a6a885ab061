package com.solrevex.operator.scripting.r;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.scripting.AbstractSetupTester;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.SystemInfoUtilities;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Path;

/**
 * Class which checks if R and the R-package data.table are available on the system.
 */
public final class RSetupTester extends AbstractSetupTester {

    /**
     * Package name of data.table.
     */
    public static final String DATA_TABLE_NAME = "data.table";

    /**
     * Minimum version of data.table needed by SolreVex code for the R-Extension.
     */
    public static final String DATA_TABLE_VERSION = "1.9.4";

    /**
     * R code for checking if a package is installed.
     */
    public static final String PACKAGE_TEST = "packageFound <- require(%s)%nif(!packageFound){%nq(\"no\",status=%d,FALSE)}";

    /**
     * R code snippet for checking if the version of a package is sufficient.
     */
    public static final String PACKAGE_VERSION_TEST = "if( packageVersion(\"%s\") < as.package_version(\"%s\")) {%n q(\"no\",status=%d,FALSE)%n}";

    /**
     * The name of the Rscript executable
     */
    public static final String RSCRIPT_NAME = "Rscript";

    /**
     * {@link String} representation of the flag to get the Rscript version.
     */
    private static final String VERSION = "--version";

    private static final String[] LINUX_MAC_FOLDERS = { "/usr/bin", "/usr/local/bin" };

    private static final String LINUX_MAC_RSCRIPT_GLOB = RSCRIPT_NAME + "*";

    /**
     * Searched in this order, so an R folder under "C:/Program Files/R" wins over one directly
     * under "C:/".
     */
    private static final String[] WINDOWS_PATH_PREFIXES = { "C:/Program Files/R", "C:/R", "C:/Program Files", "C:/" };

    private static final String[] WINDOWS_FOLDER_GLOBS = { "R*" };

    private static final String WINDOWS_DEFAULT_RSCRIPT_PATH = "C:/R/Rscript.exe";

    /**
     * Resolved inside each folder matching WINDOWS_FOLDER_GLOBS, giving bin\Rscript.exe on
     * Windows.
     */
    private static final String WINDOWS_FILE_NAME = "bin" + File.separatorChar + RSCRIPT_NAME + ".exe";

    private static final String RSCRIPT_EXE = RSCRIPT_NAME + ".exe";

    private static final String R_FILE_EXTENSION = ".r";

    /**
     * Like the other test flags, only a positive result is cached, so a failed test is re-run on
     * the next query.
     */
    private boolean rscriptFound = false;

    private boolean dataTableFound = false;

    private boolean dataTableVersionSufficient = false;

    /**
     * Set only by scriptingSetupTest and read by showActionLink; resetCache leaves it unchanged.
     */
    private boolean showInstallationLink = true;

    /**
     * Starts true and is only re-tested while true, so only a "found" result is cached; a missing
     * package is checked again on every call.
     */
    private boolean dataTableNotFound = true;

    /** The instance */
    public static final RSetupTester INSTANCE = new RSetupTester();

    /**
     * Private constructor, use {@link #INSTANCE}.
     */
    private RSetupTester() {
    }

    /**
     * Resets the cached test results so that the tests are performed again when needed.
     */
    public void resetCache() {
        // Restores the initial values, so the next query of each test runs it again.
        this.rscriptFound = false;
        this.dataTableFound = false;
        this.dataTableNotFound = true;
        this.dataTableVersionSufficient = false;
    }

    /**
     * Determines if the R executable was found. Performs the test if not yet done.
     *
     * @return {@code true} if R was found
     */
    public boolean wasRFound() {
        if (!rscriptFound) {
            rscriptFound = scriptingPathTest();
        }
        return rscriptFound;
    }

    /**
     * Determines if the data.table package was found. Performs the test if not yet done.
     *
     * @return {@code true} if data.table was found
     */
    public boolean wasDatatableFound() {
        if (!dataTableFound) {
            dataTableFound = isPackageInstalled(DATA_TABLE_NAME);
        }
        return dataTableFound;
    }

    /**
     * Determines if the data.table version is sufficient as required in {@link #DATA_TABLE_VERSION}.
     * Performs the test if not yet done.
     *
     * @return {@code true} if data.table version is sufficient
     */
    public boolean wasDataTableVersionSufficient() {
        if (!dataTableVersionSufficient) {
            dataTableVersionSufficient = checkDataTableVersion();
        }
        return dataTableVersionSufficient;
    }

    /**
     * Determines if the data.table version is sufficient as required in {@link #DATA_TABLE_VERSION}
     *
     * @return {@code true} if the data.table has sufficient version number
     */
    private boolean checkDataTableVersion() {
        // Example: yields a script that quits with status 77 when packageVersion("data.table") <
        // 1.9.4; %n becomes the platform line separator.
        String script = String.format(PACKAGE_VERSION_TEST, DATA_TABLE_NAME, DATA_TABLE_VERSION, RTestExitCode.PACKAGE_TEST_FAILED.getExitCode());
        String rPath = ParameterService.getParameterValue("solrevex.r_scripting.path");
        return checkScriptForSuccess(script, rPath, R_FILE_EXTENSION);
    }

    /**
     * Determines if R was found on this computer. Has the same result as
     * {@link #wasRFound()} but performs the test again.
     *
     * @return {@code true} if and only if R was found on this computer
     */
    public boolean isRInstalled() {
        // Clears the cached package result so the package test runs again against the R that is
        // found now.
        dataTableFound = false;
        rscriptFound = scriptingPathTest();
        return rscriptFound;
    }

    /**
     * Determines if data.table was not found. If the test was performed before, we return the cached result.
     * If not, the test is done.
     *
     * @return {@code true} if data.table was not found
     */
    public boolean dataTableNotFound() {
        if (dataTableNotFound) {
            String rPath = ParameterService.getParameterValue("solrevex.r_scripting.path");
            dataTableNotFound = packageNotFound(DATA_TABLE_NAME, rPath);
        }
        return dataTableNotFound;
    }

    /**
     * Determines if the given package is installed
     *
     * @param packageName
     *            the package we want to find
     * @return {@code true} if the package is installed
     */
    private boolean isPackageInstalled(final String packageName) {
        // Example: require(data.table), then q("no", status=77, FALSE) if it returned FALSE.
        final String test = String.format(PACKAGE_TEST, packageName, RTestExitCode.PACKAGE_TEST_FAILED.getExitCode());
        String rPath = ParameterService.getParameterValue("solrevex.r_scripting.path");
        return checkScriptForSuccess(test, rPath, R_FILE_EXTENSION);
    }

    /**
     * Tests if the scripting path points to a location that contains the name of the Rscript executable.
     *
     * @return {@code true} if a location for a valid Rscript executable was found.
     */
    private boolean scriptingPathTest() {
        String rPath = ParameterService.getParameterValue("solrevex.r_scripting.path");
        // The configured path must contain "Rscript"; otherwise no process is started and R counts
        // as not found.
        if (!rPath.contains(RSCRIPT_NAME)) {
            return false;
        }

        // A Windows path is quoted only when it neither starts nor ends with a quote, so paths
        // with spaces such as "C:/Program Files/R/..." stay one argument.
        if (SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS && !rPath.startsWith("\"") && !rPath.endsWith("\"")) {
            rPath = "\"" + rPath + "\"";
        }
        ProcessBuilder processBuilder = new ProcessBuilder(rPath, VERSION);

        return processTestFast(processBuilder);
    }

    /**
     * Determines if a package was not found.
     *
     * @param packageName
     *            the package we want to find
     * @param rPath
     *            the path to an Rscript
     * @return {@code true} if the package is not installed
     */
    private boolean packageNotFound(String packageName, String rPath) {
        String test = String.format(PACKAGE_TEST, packageName, RTestExitCode.PACKAGE_TEST_FAILED.getExitCode());
        // Comparing against 77 separates a missing package from other ways the script can fail.
        return checkScriptForExitCode(test, rPath, RTestExitCode.PACKAGE_TEST_FAILED.getExitCode(), R_FILE_EXTENSION);
    }

    /**
     * Determines if a data.table version is not sufficient for the needs of SolreVex Studio's R code.
     *
     * @param rPath
     *            Path to an rscript
     * @return {@code true} if data.table is not new enough
     */
    private boolean dataTableVersionNotSufficient(String rPath) {
        String script = String.format(PACKAGE_VERSION_TEST, DATA_TABLE_NAME, DATA_TABLE_VERSION, RTestExitCode.PACKAGE_TEST_FAILED.getExitCode());
        return checkScriptForExitCode(script, rPath, RTestExitCode.PACKAGE_TEST_FAILED.getExitCode(), R_FILE_EXTENSION);
    }

    /**
     * Tests if the a given path points to the Rscript executable and that it can be found and used. Appends an error message to
     * the resulting {@link ActionResult} and marks it as failed if the package 'data.table' is missing or has version < 1.9.4.
     *
     * @return a {@link ActionResult} which displays if the test was a {@link ActionResult.Result#SUCCESS} or
     *         {@link ActionResult.Result#FAILURE}.
     */
    @Override
    public ActionResult scriptingSetupTest(String path) {
        if (!path.contains(RSCRIPT_NAME)) {
            showInstallationLink = false;
            return new SimpleActionResult(I18N.getGUIMessage("setup.action.r_scripting.Rscript.failure"), ActionResult.Result.FAILURE);
        }

        if (SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS && !path.startsWith("\"") && !path.endsWith("\"")) {
            path = "\"" + path + "\"";
        }
        ProcessBuilder processBuilder = new ProcessBuilder(path, VERSION);
        ActionResult result = processTest(processBuilder);

        // Cleared first, so the install link appears only when R ran and data.table was missing.
        showInstallationLink = false;
        if (result.getResult() == ActionResult.Result.SUCCESS) {
            boolean datatableNotFound = packageNotFound(DATA_TABLE_NAME, path);
            showInstallationLink = datatableNotFound;

            if (datatableNotFound) {
                // Relies on the success message containing "</html>": the red line is inserted
                // before that tag and the tag is closed again.
                String message = result.getMessage().substring(0, result.getMessage().indexOf("</html>")) + "<br/>" + "<font color = \"red\">"
                        + I18N.getGUIMessage("setup.action.r_scripting.datatable.failure", DATA_TABLE_VERSION) + "</font></html>";

                result = new SimpleActionResult(message, ActionResult.Result.FAILURE);
            } else if (dataTableVersionNotSufficient(path)) {
                String message = result.getMessage().substring(0, result.getMessage().indexOf("</html>")) + "<br/>" + "<font color = \"red\">"
                        + I18N.getGUIMessage("setup.action.r_scripting.datatable_version.failure", DATA_TABLE_VERSION) + "</font></html>";

                result = new SimpleActionResult(message, ActionResult.Result.FAILURE);
            }
        }

        return result;
    }

    /**
     * Returns a resource action that triggers the installation of data.table, or {@code null} if data.table is already installed.
     *
     * @return the resource action, or {@code null}
     */
    @Override
    public ResourceAction showActionLink() {
        if (showInstallationLink) {
            // Offered only after the last setup test found R without data.table.
            return new ResourceAction("r_scripting.install_datatable") {

                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    RPackageInstaller.INSTANCE.installDataTable();
                }

            };
        } else {
            return null;
        }
    }

    /**
     * Autodetects R's path.
     */
    @Override
    public void autodetectPath() {
        // Search order: the PATH first, then the OS-specific folders, then a fixed default.
        Path rPath = checkOnPath(RSCRIPT_EXE, RSCRIPT_NAME, null);
        if (rPath == null) {
            if (SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS) {
                rPath = checkPossibleWindowsFolders(WINDOWS_PATH_PREFIXES, WINDOWS_FOLDER_GLOBS, WINDOWS_FILE_NAME);
            } else {
                rPath = checkPossibleLinuxMacFolders(LINUX_MAC_FOLDERS, LINUX_MAC_RSCRIPT_GLOB);
            }
        }

        String pathString;
        if (rPath != null) {
            pathString = rPath.toAbsolutePath().toString();
        } else {
            if (SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS) {
                // Fallback when nothing was found; it still contains "Rscript", so
                // scriptingPathTest gets past its name check.
                pathString = WINDOWS_DEFAULT_RSCRIPT_PATH;
            } else {
                // A bare name is left for the system to resolve through the PATH when the process
                // is started.
                pathString = RSCRIPT_NAME;
            }
        }
        // The setting is overwritten even when only the fallback was chosen.
        ParameterService.setParameterValue("solrevex.r_scripting.path", pathString);
    }
}
