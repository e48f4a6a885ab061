package com.solrevex.operator.scripting.r;

/**
 * Enum representing the designated exit codes of a failing R script.
 */
public enum RTestExitCode {

    /**
     * PACKAGE_TEST_FAILED is the status both test scripts pass to q(), so a missing package and a
     * too-old version give the same exit code.
     */
    PACKAGE_TEST_FAILED(77), PACKAGE_INSTALLATION_FAILED(71), PACKAGE_INSTALLATION_WRONG_VERSION(72);

    private int exitCode;

    /**
     * Instantiates an exit code enum entry.
     * 
     * @param exitCode
     *            the exit of the R script
     */
    RTestExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    /**
     * Returns the exit code.
     * 
     * @return the exit code
     */
    public int getExitCode() {
        return this.exitCode;
    }

}
