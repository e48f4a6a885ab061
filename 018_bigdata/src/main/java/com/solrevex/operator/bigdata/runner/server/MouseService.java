/*
 * Declares the SOAP contract of the runner web service: each operation takes one runner object
 * read from the request and returns either a boolean outcome or a ClusteringResult.
 * MouseServiceImpl implements it, and MouseServicePublisher exposes it over HTTP.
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

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Document/literal style with default wrapping means each operation's request and response travel
 * as wrapper elements named after the method, and the beans in the jaxws package mirror them.
 */
@WebService
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL)
public interface MouseService {
	/**
	 * Takes no input, so its request wrapper has no elements.
	 */
	@WebMethod
	public String getStatus();

	@WebMethod
	public boolean runKillJob(KillJobRunner runner) throws Exception;

	@WebMethod
	public ClusteringResult runKMeansRunner(KMeansRunner runner) throws Exception;

	@WebMethod
	public ClusteringResult runCanopyRunner(CanopyRunner runner) throws Exception;

	@WebMethod
	public boolean runWriteToHDFS(WriteToHDFSRunner runner) throws Exception;

	@WebMethod
	public ClusteringResult runFuzzyKMeans(FuzzyKMeansRunner runner) throws Exception;

	@WebMethod
	public boolean runHiveIdGenerator(HiveIdGeneratorRunner runner) throws Exception;

	@WebMethod
	public boolean runMergeHiveTables(MergeHiveTablesRunner runner) throws Exception;

	@WebMethod
	public boolean runWriteToHiveDatabase(WriteToHiveDatabaseRunner runner) throws Exception;

	@WebMethod
	public boolean runAppendHiveTables(AppendHiveTablesRunner runner) throws Exception;

}
