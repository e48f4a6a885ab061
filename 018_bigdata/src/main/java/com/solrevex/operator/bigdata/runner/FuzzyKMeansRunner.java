/*
 * Runs Mahout fuzzy k-means on HDFS data, or hands the runner to the remote service when useRemote
 * is set. Locally, it clears the output path, converts the input to vectors under output/data and
 * builds initial clusters. It then runs the fuzzy k-means job from those clusters and loads the
 * resulting clusters back. initializeWithCanopy chooses where the initial clusters come from: a
 * canopy pass using t1 and t2, or k vectors picked at random from the input.
 */
package com.solrevex.operator.bigdata.runner;

import com.solrevex.operator.bigdata.runner.helpers.DisplayClustering;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.mahout.clustering.canopy.CanopyDriver;
import org.apache.mahout.clustering.conversion.InputDriver;
import org.apache.mahout.clustering.fuzzykmeans.FuzzyKMeansDriver;
import org.apache.mahout.clustering.kmeans.RandomSeedGenerator;
import org.apache.mahout.common.HadoopUtil;
import org.apache.mahout.common.distance.DistanceMeasure;

public class FuzzyKMeansRunner extends BaseClustererRunner {
	/**
	 * @return the fuzzyness
	 */
	public float getFuzzyness() {
		return fuzzyness;
	}

	/**
	 * @param fuzzyness
	 *            the fuzzyness to set
	 */
	public void setFuzzyness(float fuzzyness) {
		this.fuzzyness = fuzzyness;
	}

	/**
	 * @return the convergenceDelta
	 */
	public double getConvergenceDelta() {
		return convergenceDelta;
	}

	/**
	 * @param convergenceDelta
	 *            the convergenceDelta to set
	 */
	public void setConvergenceDelta(double convergenceDelta) {
		this.convergenceDelta = convergenceDelta;
	}

	/**
	 * These are passed to the fuzzy k-means job as its convergence delta and fuzziness factor; the
	 * defaults 0.5 and 2.0 apply unless the setters change them.
	 */
	private double convergenceDelta = 0.5;
	private float fuzzyness = 2.0f;

	public static void main(String[] args) throws Exception {
		FuzzyKMeansRunner runner = new FuzzyKMeansRunner();
		runner.setHost(args.length > 0 ? args[0] : "192.168.13.131");
		runner.setHdfsPort("9000");
		runner.setMapredPort("9001");
		runner.setInputPath("/user/hadoop-user/testdata");
		runner.setOutputPath("/user/hadoop-user/output");
		runner.setK(5);
		runner.setMaxRuns(10);
		System.out.println(runner.run());
	}

	public Object run() throws Exception {
		if (this.useRemote) {
			return this.getWsService().runFuzzyKMeans(this);
		} else {

			this.setupConfig();
			HadoopUtil.delete(config, this.fsOutputPath);

			// initial clusters come either from canopy clustering or from k random seeds
			if (this.initializeWithCanopy) {
				this.run(this.config, this.fsInputPath, this.fsOutputPath,
						this.distanceMeasure.getDistanceObject(), this.t1, this.t2,
						this.maxRuns, this.fuzzyness, this.convergenceDelta);
			} else {
				// The two private run overloads take convergenceDelta and maxRuns in different
				// positions, so the arguments must follow the order of the overload being called.
				this.run(this.config, this.fsInputPath, this.fsOutputPath,
						this.distanceMeasure.getDistanceObject(), this.k,
						this.convergenceDelta, this.maxRuns, this.fuzzyness);
			}
			// The last argument is 0 after a canopy start and k after random seeding.
			return DisplayClustering.loadClustersWritable(this.config,
					this.fsOutputPath, this.runClustering, this.idIndex,
					this.initializeWithCanopy ? 0 : this.k);
		}
	}

	private void run(Configuration conf, Path input, Path output,
			DistanceMeasure measure, int k, double convergenceDelta,
			int maxIterations, float fuzziness) throws Exception {
		Path directoryContainingConvertedInput = new Path(output,
				this.DIRECTORY_CONTAINING_CONVERTED_INPUT);
		InputDriver.runJob(input, directoryContainingConvertedInput,
				"org.apache.mahout.math.RandomAccessSparseVector");
		// the seeds stay out of clusters-0, where the fuzzy k-means driver writes its prior clusters
		Path clusters = new Path(output, "random-seeds");
		// buildRandom picks k input vectors as seeds and returns the path it wrote. That returned
		// path, not the one passed in, is what the driver reads.
		clusters = RandomSeedGenerator.buildRandom(conf,
				directoryContainingConvertedInput, clusters, k, measure);

		// Here runClustering decides whether points are also assigned to clusters after the
		// iterations.
		FuzzyKMeansDriver.run(directoryContainingConvertedInput,
				clusters, output, measure,
				convergenceDelta, maxIterations, fuzziness, this.runClustering,
				true, 0.0, false);
	}

	private void run(Configuration conf, Path input, Path output,
			DistanceMeasure measure, double t1, double t2, int maxIterations,
			float fuzziness, double convergenceDelta) throws Exception {

		Path directoryContainingConvertedInput = new Path(output,
				this.DIRECTORY_CONTAINING_CONVERTED_INPUT);
		InputDriver.runJob(input, directoryContainingConvertedInput,
				"org.apache.mahout.math.RandomAccessSparseVector");
		Path canopyOutput = new Path(output, "canopies");

		// This canopy pass only produces starting centers, so its clustering flag is false. Its
		// results go to output/canopies, apart from the fuzzy output.
		CanopyDriver.run(conf, directoryContainingConvertedInput, canopyOutput,
				measure, t1, t2, false, 0.0, false);

		// Fuzzy k-means starts from the canopies' final clusters directory. Unlike the random-seed
		// branch, it always clusters the points, whatever runClustering says.
		FuzzyKMeansDriver.run(directoryContainingConvertedInput, new Path(
				canopyOutput, "clusters-0-final"), output, measure,
				convergenceDelta, maxIterations, fuzziness, true, true, 0.0,
				false);
	}
}
