/*
 * Kills a job through a KillJobRunner aimed at the master host and mapred port read from the
 * MastersNode configuration, then forwards whatever arrived on the through ports unchanged. The
 * constructor starts the pass-through port pair and registers its transformer rule. doWork builds
 * and runs the runner. getParameterTypes declares the job id and kill-all flag that doWork reads.
 */
package com.solrevex.operator.bigdata.utilityoperator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.bigdata.configuration.MastersNode;
import com.solrevex.operator.bigdata.runner.KillJobRunner;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;

public class KillJob extends Operator {

    public KillJob(OperatorDescription description) {
        super(description);
        dummyPorts.start();
        getTransformer().addRule(dummyPorts.makePassThroughRule());
    }
    /**
     * Field initializers run before the constructor body, so this extender already exists when the
     * constructor above starts it, even though it is declared below.
     */
    private PortPairExtender dummyPorts = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());
    public static final String PARAMETER_JOB_ID = "job_id";
    public static final String PARAMETER_KILL_ALL = "kill_all";

    @Override
    public void doWork() throws OperatorException {
        MastersNode mn = MastersNode.GetMastersNode(this);
        String host = mn.getParameterAsString("master_address");
        String port = mn.getParameterAsString("mapred_port");
        String jobId = getParameterAsString(this.PARAMETER_JOB_ID);
        boolean killAll = getParameterAsBoolean(this.PARAMETER_KILL_ALL);

        try {
            KillJobRunner runner = new KillJobRunner();
            runner.setHost(host);
            runner.setMapredPort(port);
            runner.setKillAll(killAll);
            runner.setJobId(jobId);
            runner.run();
            // Reached only when run returns normally, so inputs are forwarded only after the kill
            // call succeeds; any exception goes to the catch, and only its message is carried into
            // the OperatorException.
            dummyPorts.passDataThrough();
        } catch (Exception e) {
            e.printStackTrace();
            throw new OperatorException(e.getMessage());
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // The default is the expression ${last_job_started} rather than a literal id, and the
        // parameter is optional.
        ParameterType type = new ParameterTypeString(PARAMETER_JOB_ID,
                "The job id to be killed.", "${last_job_started}", true);
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_KILL_ALL,
                "Kill all running jobs.", false, false);
        types.add(type);

        return types;
    }
}
