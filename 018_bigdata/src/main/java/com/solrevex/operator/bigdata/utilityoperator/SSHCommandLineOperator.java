/*
 * Runs one command line over SSH on port 22 of the master host, using credentials from the
 * MastersNode configuration, and fails the operator when a stdout or stderr line matches a
 * configured pattern. doWork stores the logging flags in fields, executes the command, registers
 * this object as the stdout listener and an inner ErrorEventListener for stderr, then requests
 * both streams. The listeners log each line, test it against its pattern and record a match in
 * hasError and errorMessage. doWork checks that flag after the stream reads and passes the through
 * ports' data on only when no match was recorded.
 */
package com.solrevex.operator.bigdata.utilityoperator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.bigdata.configuration.MastersNode;
import com.solrevex.operator.bigdata.runner.SSHRunner;
import com.solrevex.operator.bigdata.runner.helpers.SSHOutputEvent;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.tools.XMLException;

import java.util.List;

public class SSHCommandLineOperator extends Operator implements SSHOutputEvent {

    public static final String PARAMETER_COMMAND = "command";
    public static final String PARAMETER_LOG_STDOUT = "log_stdout";
    public static final String PARAMETER_LOG_STDERR = "log_stderr";
    public static final String PARAMETER_EXCEPTION_WHEN_STDOUT_CONTAINS = "exception_when_stdout_contains";
    public static final String PARAMETER_EXCEPTION_WHEN_STDERR_CONTAINS = "exception_when_stderr_contains";

    public SSHCommandLineOperator() throws ClassNotFoundException, XMLException {
        super(new OperatorDescription(null, null, null, null, null)); // constructor with an empty operator description
    }
    /**
     * Declared after the first constructor but initialized before either constructor body runs, so
     * the second constructor can start it.
     */
    private PortPairExtender dummyPorts = new DummyPortPairExtender("through", this.getInputPorts(), this.getOutputPorts());

    public SSHCommandLineOperator(OperatorDescription description) {
        super(description);
        dummyPorts.start();
        getTransformer().addRule(dummyPorts.makePassThroughRule());
    }
    /**
     * Copied from parameters at the start of doWork, before any listener is registered, and read
     * by both listeners to decide whether to log.
     */
    private boolean logOut, logErr;
    /**
     * Reset at the start of each doWork and set by either listener on a match, so a result from an
     * earlier run cannot fail a later one.
     */
    private boolean hasError;
    private String errorMessage;

    @Override
    public void doWork() throws OperatorException {
        String cmd = getParameterAsString(PARAMETER_COMMAND);
        logOut = getParameterAsBoolean(PARAMETER_LOG_STDOUT);
        logErr = getParameterAsBoolean(PARAMETER_LOG_STDERR);

        MastersNode mn = MastersNode.GetMastersNode(this);
        String host = mn.getParameterAsString("master_address");
        String username = mn.getParameterAsString("masters_username");
        String pwd = mn.getParameterAsString("masters_pwd");

        SSHRunner ssh = null;
        hasError = false;
        try {
            ssh = new SSHRunner(host, username, pwd, 22);
            ssh.execute(cmd);
            this.checkForStop();

            // Listeners are attached after execute and before the stream getters below are called;
            // the returned strings are not kept.
            ssh.getResult().addErrorListener(new ErrorEventListener());

            ssh.getResult().addListener(this);
            ssh.getResult().GetStdoutAsString();
            ssh.getResult().GetStderrAsString();
            this.checkForStop();
        } catch (Exception e) {
            throw new OperatorException(e.getMessage());
        }
        // Checked outside the try, so a match recorded by a listener fails the operator even if
        // the exception that listener threw never reaches the catch.
        if (hasError) {
            throw new OperatorException(errorMessage);
        }
        dummyPorts.passDataThrough();
    }

    private class ErrorEventListener implements SSHOutputEvent {

        private String output = "";

        public String getOutput() {
            return this.output;
        }

        @Override
        public void onOutput(String output) throws Exception {

            // Only one trailing newline is removed, for example "done\n" becomes "done" and
            // "a\n\n" becomes "a\n".
            if (output != null && output.endsWith("\n")) {
                output = output.substring(0, output.length() - 1);
            }
            if (logErr) {
                logError(output);
            }
            // Empty lines are still logged when logging is on, but they are never tested against
            // the pattern.
            if (output == null || output.length() == 0) {
                return;
            }
            // The pattern is read again for every line instead of once per run.
            String toFind = getParameterAsString(PARAMETER_EXCEPTION_WHEN_STDERR_CONTAINS);
            if (SSHRunner.containsPattern(toFind, output)) {
                hasError = true;
                // The stderr message includes the offending line, while the stdout message below
                // names only the pattern.
                errorMessage = "Exception: Pattern '" + toFind + "' was found in stderr: " + output;
                throw new OperatorException(errorMessage);
            }
        }
    }

    @Override
    public void onOutput(String output) throws Exception {
        if (output != null && output.endsWith("\n")) {
            output = output.substring(0, output.length() - 1);
        }
        if (logOut) {
            logNote(output);
        }
        if (output == null || output.length() == 0) {
            return;
        }
        String toFind = getParameterAsString(PARAMETER_EXCEPTION_WHEN_STDOUT_CONTAINS);

        if (SSHRunner.containsPattern(toFind, output)) {
            hasError = true;
            errorMessage = "Exception: Pattern '" + toFind + "' was found in stdout.";
            throw new OperatorException(errorMessage);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterType type = new ParameterTypeText(PARAMETER_COMMAND,
                "Command line to execute in the SSH host.", TextType.JAVA, false);
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_LOG_STDOUT,
                "If set to true, the stdout stream of the command is redirected to the logfile.", true);
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_LOG_STDERR,
                "If set to true, the stderr stream of the command is redirected to the logfile.", true);
        types.add(type);

        type = new ParameterTypeRegexp(PARAMETER_EXCEPTION_WHEN_STDOUT_CONTAINS,
                "Throws an exception if the stdout contains the specified regex.", "");
        types.add(type);

        type = new ParameterTypeRegexp(PARAMETER_EXCEPTION_WHEN_STDERR_CONTAINS,
                "Throws an exception if the stderr contains the specified regex.", ".*");
        types.add(type);

        return types;
    }
}
