package com.solrevex.operator.bigdata.runner;

import com.solrevex.operator.bigdata.runner.helpers.MahoutDistanceMeasureEnum;
import com.solrevex.operator.bigdata.runner.helpers.UtilRunner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public abstract class BaseClustererRunner extends BaseRunner {
	protected Configuration config;
	protected org.apache.hadoop.fs.Path fsInputPath;
	protected org.apache.hadoop.fs.Path fsOutputPath;

	protected int maxRuns = 10;
	protected double t1 = 0.7;
	protected double t2 = 0.1;
	protected int k;
	protected boolean runClustering;
	protected int idIndex = 0;

	/**
	 * @return the idIndex
	 */
	public int getIdIndex() {
		return idIndex;
	}

	/**
	 * @param idIndex
	 *            the idIndex to set
	 */
	public void setIdIndex(int idIndex) {
		this.idIndex = idIndex;
	}

	/**
	 * @return the runClustering
	 */
	public boolean isRunClustering() {
		return runClustering;
	}

	/**
	 * @param runClustering
	 *            the runClustering to set
	 */
	public void setRunClustering(boolean runClustering) {
		this.runClustering = runClustering;
	}

	protected boolean initializeWithCanopy = false;

	/**
	 * @return the initializeWithCanopy
	 */
	public boolean isInitializeWithCanopy() {
		return initializeWithCanopy;
	}

	/**
	 * @param initializeWithCanopy
	 *            the initializeWithCanopy to set
	 */
	public void setInitializeWithCanopy(boolean initializeWithCanopy) {
		this.initializeWithCanopy = initializeWithCanopy;
	}

	/**
	 * @return the k
	 */
	public int getK() {
		return k;
	}

	/**
	 * @param k
	 *            the k to set
	 */
	public void setK(int k) {
		this.k = k;
	}

	/**
	 * @return the distanceMeasure
	 */
	public MahoutDistanceMeasureEnum getDistanceMeasure() {
		return distanceMeasure;
	}

	/**
	 * @param distanceMeasure
	 *            the distanceMeasure to set
	 */
	public void setDistanceMeasure(MahoutDistanceMeasureEnum distanceMeasure) {
		this.distanceMeasure = distanceMeasure;
	}

	/**
	 * @return the maxRuns
	 */
	public int getMaxRuns() {
		return maxRuns;
	}

	/**
	 * @param maxRuns
	 *            the maxRuns to set
	 */
	public void setMaxRuns(int maxRuns) {
		this.maxRuns = maxRuns;
	}

	/**
	 * @return the t1
	 */
	public double getT1() {
		return t1;
	}

	/**
	 * @param t1
	 *            the t1 to set
	 */
	public void setT1(double t1) {
		this.t1 = t1;
	}

	/**
	 * @return the t2
	 */
	public double getT2() {
		return t2;
	}

	/**
	 * @param t2
	 *            the t2 to set
	 */
	public void setT2(double t2) {
		this.t2 = t2;
	}

	protected MahoutDistanceMeasureEnum distanceMeasure = MahoutDistanceMeasureEnum.Euclidean;

	protected final String DIRECTORY_CONTAINING_CONVERTED_INPUT = "data";

	protected void setupConfig() {

		this.config = new Configuration();
		String fs_default_name = "hdfs://" + this.host + ":" + this.hdfsPort;
		String mapred_job_tracker = this.host + ":" + this.mapredPort;
		this.config.set("fs.default.name", fs_default_name);
		this.config.set("mapred.job.tracker", mapred_job_tracker);
		this.fsInputPath = new org.apache.hadoop.fs.Path(UtilRunner
				.concatPaths(fs_default_name, this.inputPath));
		this.fsOutputPath = new org.apache.hadoop.fs.Path(UtilRunner
				.concatPaths(fs_default_name, this.outputPath));

		this.config.addResource(new Path("/conf/core-site.xml"));
		this.config.addResource(new Path("/conf/hdfs-site.xml"));
	}
}
