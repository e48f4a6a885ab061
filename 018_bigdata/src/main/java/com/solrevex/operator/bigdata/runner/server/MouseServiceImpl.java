/*
 * Implements each operation by calling run() on the runner unmarshalled from the request and
 * casting its result to the declared return type. No fields are kept, so one instance serves every
 * call.
 */
package com.solrevex.operator.bigdata.runner.server;

import com.solrevex.operator.bigdata.runner.AppendHiveTablesRunner;
import com.solrevex.operator.bigdata.runner.CanopyRunner;
import com.solrevex.operator.bigdata.runner.FuzzyKMeansRunner;
import com.solrevex.operator.bigdata.runner.HiveIdGeneratorRunner;
import com.solrevex.operator.bigdata.runner.KMeansRunner;
import com.solrevex.operator.bigdata.runner.KillJobRunner;
import com.solrevex.operator.bigdata.runner.MergeHiveTablesRunner;
import com.solrevex.operator.bigdata.runner.WriteToHDFSRunner;
import com.solrevex.operator.bigdata.runner.WriteToHiveDatabaseRunner;
import com.solrevex.operator.bigdata.runner.helpers.ClusteringResult;

import javax.jws.WebService;

/**
 * endpointInterface makes the runtime take the operation and binding annotations from
 * MouseService, so the contract is changed there, not here.
 */
@WebService(endpointInterface = "com.solrevex.operator.bigdata.runner.server.MouseService")
public class MouseServiceImpl implements MouseService {

	@Override
	public String getStatus() {
		// A constant reply that works as a liveness check and needs no runner.
		return "OK";
	}

	@Override
	public boolean runKillJob(KillJobRunner runner) throws Exception {
		// Unboxing means a null result from run() throws NullPointerException, and a non-Boolean
		// result throws ClassCastException. Both, like exceptions from run() itself, propagate out
		// of the call.
		return (Boolean) runner.run();
	}

	@Override
	public ClusteringResult runKMeansRunner(KMeansRunner runner) throws Exception {
		// The fully qualified name is the same ClusteringResult that is imported; a runner
		// returning another type fails with ClassCastException.
		return (com.solrevex.operator.bigdata.runner.helpers.ClusteringResult) runner.run();
	}

	@Override
	public ClusteringResult runCanopyRunner(CanopyRunner runner) throws Exception {
		return (com.solrevex.operator.bigdata.runner.helpers.ClusteringResult) runner.run();
	}

	@Override
	public boolean runWriteToHDFS(WriteToHDFSRunner runner) throws Exception {
		return (Boolean) runner.run();
	}

	@Override
	public ClusteringResult runFuzzyKMeans(FuzzyKMeansRunner runner) throws Exception {
		return (com.solrevex.operator.bigdata.runner.helpers.ClusteringResult) runner.run();
	}

	@Override
	public boolean runHiveIdGenerator(HiveIdGeneratorRunner runner) throws Exception {
		return (Boolean) runner.run();
	}

	@Override
	public boolean runMergeHiveTables(MergeHiveTablesRunner runner) throws Exception {
		return (Boolean) runner.run();
	}

	@Override
	public boolean runWriteToHiveDatabase(WriteToHiveDatabaseRunner runner) throws Exception {
		return (Boolean) runner.run();
	}

	@Override
	public boolean runAppendHiveTables(AppendHiveTablesRunner runner) throws Exception {
		return (Boolean) runner.run();
	}
}
