/*
 * Clusters a Hive-backed example set through a Mahout runner and turns the result into a cluster
 * model. doWork reads the input port and this operator's parameters, plus host and port values
 * from the MastersNode, and copies them into the runner that the subclass supplies through
 * getRunner. It then hands that runner to the subclass's runClusterer and converts the returned
 * ClusteringResult into a CentroidClusterModel. Subclasses set the useK, useCanopyInitializer and
 * useMaxRuns flags in their constructors. Those flags decide both which parameters
 * getParameterTypes declares and which of them doWork reads, so the two methods must stay in step.
 */
package com.solrevex.operator.bigdata.clustering;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.bigdata.configuration.MastersNode;
import com.solrevex.operator.bigdata.example.HiveExampleSet;
import com.solrevex.operator.bigdata.helpers.PrintStreamGlobber;
import com.solrevex.operator.bigdata.helpers.Util;
import com.solrevex.operator.bigdata.runner.BaseClustererRunner;
import com.solrevex.operator.bigdata.runner.helpers.ClusteringResult;
import com.solrevex.operator.bigdata.runner.helpers.MahoutDistanceMeasureEnum;
import com.solrevex.operator.clustering.CentroidClusterModel;
import com.solrevex.operator.clustering.ClusterModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.math.similarity.DistanceMeasure;

import java.io.PrintStream;
import java.util.List;

/**
 * General Mahout based Clusterer which realizes standard input and output data flow.
 * Algorithm specific parameters and logic need to be implemented in concrete Clusterer.
 * 
 */
public abstract class BaseClusterer extends Operator {	


	/**
	 * Parameter keys shared by doWork and getParameterTypes; a value is looked up by this exact
	 * string, so a key declared in one place must match the key read in the other.
	 */
	public static final String PARAMETER_K = "k";

	public static final String PARAMETER_ADD_CLUSTER_ATTRIBUTE = "add_cluster_attribute";

	public static final String PARAMETER_DISTANCE_MEASURE = "distance_measure";

	public static final String PARAMETER_OUTPUT_PATH = "output_path";

	public static final String PARAMETER_INTIALIZE_CLUSTERS_WITH_CANOPY = "initialize_canopy";

	public static final String PARAMETER_THRESHOLD_1 = "threshold_1";

	public static final String PARAMETER_THRESHOLD_2 = "threshold_2";

	public static final String PARAMETER_JOB_PROPERTIES_FILE = "job_properties_file";

	public static final String PARAMETER_MAX_RUNS = "max_runs";

	/** indicates whether the k parameter should be used or not */
	protected boolean useK = true;

	/** indicates whether the canopy initializer option should be used */
	protected boolean useCanopyInitializer = true;

	/** indicates whether the max runs parameter should be used */
	protected boolean useMaxRuns = true;

	/**
	 * Ports are created during field initialization, so they already exist when the constructor
	 * attaches preconditions and metadata rules to them.
	 */
	protected InputPort exampleSetInput = getInputPorts().createPort("example set");

	protected OutputPort modelOutput = getOutputPorts().createPort("cluster model");

	protected OutputPort clusteredExampleSetOutput = getOutputPorts().createPort(
			"clustered set");

	protected OutputPort originalExampleSetOutput = getOutputPorts().createPort(
			"originsl set");

	/**
	 * Requires example-set metadata on the input, declares model metadata of
	 * getClusterModelClass() on the model port, and passes the input metadata to the original-set
	 * port; getClusterModelClass is called here, before any subclass constructor body has run.
	 */
	public BaseClusterer(OperatorDescription description) {
		super(description);
		exampleSetInput.addPrecondition(new SimplePrecondition(exampleSetInput,
				new ExampleSetMetaData()));

		getTransformer().addRule(
				new GenerateNewMDRule(modelOutput, new MetaData(getClusterModelClass())));
		getTransformer().addRule(
				new ExampleSetPassThroughRule(exampleSetInput, originalExampleSetOutput, SetRelation.EQUAL) {

					@Override
					public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) {
						// Returned unchanged, because the original-set port delivers the very
						// input object it received.
						return metaData;
					}
				});
	}

	/**
	 * Override for clusterer-specific type of cluster model.
	 * @return Cluster model class
	 */
	public Class<? extends ClusterModel> getClusterModelClass() {
		return ClusterModel.class;
	}

	/**
	 * Receives a runner that doWork has already filled with every common setting; an
	 * implementation adds its own algorithm settings, runs the job and returns the result.
	 */
	protected abstract ClusteringResult runClusterer(BaseClustererRunner clusterRunner) throws Exception;

	/**
	 * Called once per doWork, so each execution configures a newly returned runner.
	 */
	protected abstract BaseClustererRunner getRunner();

	@Override
	public void doWork() throws OperatorException {
		// System.setOut and System.setErr replace the streams for the whole JVM, so the originals
		// are kept here and restored in finally, even when the job throws.
		PrintStream origStdout = System.out;
		PrintStream origStderr = System.err;
		try {
			ExampleSet input = null;
			input = exampleSetInput.getData(ExampleSet.class);

			DistanceMeasure measure = null;
			String strDistance = getParameterAsString(PARAMETER_DISTANCE_MEASURE);
			// valueOf throws IllegalArgumentException when the chosen name matches no constant;
			// the catch below rethrows that as an OperatorException.
			MahoutDistanceMeasureEnum mahoutDistanceMeasure= MahoutDistanceMeasureEnum.valueOf(strDistance);
			if (mahoutDistanceMeasure == null)
				throw new OperatorException("Distance measure " +measure.toString()+" not supported by Mahout.");
			else
				measure = Util.getDistanceMeasure(mahoutDistanceMeasure);

			// Rejects any non-Hive input before the cast that builds inputPath.
			if (!(input instanceof HiveExampleSet) && input!=null)
				throw new OperatorException("Only HiveExampleSets are accepted as input.");


			// Supplies the master_address, hdfs_port and mapred_port values read below, and is
			// also passed to Util.getTablePath to locate the Hive table.
			MastersNode mn = MastersNode.GetMastersNode(this);

			if (!(input instanceof HiveExampleSet) && input!=null)
				throw new OperatorException("Only HiveExampleSets are accepted as input.");

			String inputPath = Util.getTablePath((HiveExampleSet) input, mn);

			String host = mn.getParameterAsString("master_address");
			String hdfsPort = mn.getParameterAsString("hdfs_port");
			String mapredPort = mn.getParameterAsString("mapred_port");

			// When a subclass disables k, the runner receives 0; when it disables max runs,
			// maxRuns below likewise stays 0.
			int k = 0;
			if (useK)
				k = getParameterAsInt(PARAMETER_K);

			// Both thresholds are always read, because getParameterTypes always declares them,
			// even when the canopy option is hidden.
			double t1 = getParameterAsDouble(PARAMETER_THRESHOLD_1);
			double t2 = getParameterAsDouble(PARAMETER_THRESHOLD_2);
			int maxRuns = 0;
			if (useMaxRuns)
				maxRuns = getParameterAsInt(PARAMETER_MAX_RUNS);

			boolean addClusterAttributes = getParameterAsBoolean(PARAMETER_ADD_CLUSTER_ATTRIBUTE);
			// The cluster attribute needs an Id attribute to map rows back, so this check fails
			// before any cluster job is started.
			if (addClusterAttributes && input.getAttributes().getId()==null)
				throw new OperatorException("Not possible to generate a clustered exampleset without an Id. Use GenerateId Operator.");
			String output = getParameterAsString(PARAMETER_OUTPUT_PATH);

			// Canopy initialization stays false unless both flags are set. FuzzyKMeans has useK
			// false, so its value is never read here, and its own runClusterer sets it instead.
			boolean initializeWithCanopy = false;
			if (useCanopyInitializer && useK)
				initializeWithCanopy = getParameterAsBoolean(PARAMETER_INTIALIZE_CLUSTERS_WITH_CANOPY);


			// Every common setting is applied here, before runClusterer, so a subclass can
			// overwrite any of them, as FuzzyKMeans does with the canopy flag.
			BaseClustererRunner clusterRunner = getRunner();
			clusterRunner.setHost(host);
			clusterRunner.setHdfsPort(hdfsPort);
			clusterRunner.setMapredPort(mapredPort);
			clusterRunner.setInitializeWithCanopy(initializeWithCanopy);
			clusterRunner.setInputPath(inputPath);
			clusterRunner.setOutputPath(output);
			clusterRunner.setMaxRuns(maxRuns);
			clusterRunner.setRunClustering(addClusterAttributes);
			clusterRunner.setK(k);
			clusterRunner.setT1(t1);
			clusterRunner.setT2(t2);
			clusterRunner.setDistanceMeasure(mahoutDistanceMeasure);

			// Both streams are wrapped with a reference to this operator only for the duration of
			// the job; the third argument is true only for the error stream.
			System.setOut(new PrintStreamGlobber(System.out, this, false));
			System.setErr(new PrintStreamGlobber(System.err, this, true));

			ClusteringResult clustersResult= runClusterer(clusterRunner);

			// The input set, the chosen distance measure and the configured runner are passed
			// along with the result to build a model with centroids.
			CentroidClusterModel clusterModel = Util.convertToClusterModel(input,clustersResult,measure,clusterRunner);
			modelOutput.deliver(clusterModel);
			// The clustered set is produced only when the flag is on, while the original set is
			// delivered on every successful run.
			if (getParameterAsBoolean(PARAMETER_ADD_CLUSTER_ATTRIBUTE)) {
				clusteredExampleSetOutput.deliver(clusterModel.apply(input));
			}
			originalExampleSetOutput.deliver(input);

			// The macro last_output is set only after all outputs are delivered, so it holds the
			// output path of the last successful run.
			getProcess().getMacroHandler().addMacro("last_output", output);
		} catch (Exception e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage(), e);
		}finally{
			System.setOut(origStdout);
			System.setErr(origStderr);
		}
	}

	/**
	 * Subclasses insert their own parameters at fixed list positions, so adding or reordering
	 * entries here moves where those parameters appear.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// k must be at least 3 and defaults to 3.
		if (useK)
			types.add(new ParameterTypeInt(PARAMETER_K,
					"The number of clusters which should be detected.", 3, Integer.MAX_VALUE, 3, false));

		if (useCanopyInitializer && useK){
			ParameterTypeBoolean initializeWithCanopy = new ParameterTypeBoolean(PARAMETER_INTIALIZE_CLUSTERS_WITH_CANOPY,
					"Uses Canopy to initialize clusters (the k parameter will be ignored).", false, false);
			types.add(initializeWithCanopy);
		}
		ParameterTypeDouble t1 = new ParameterTypeDouble(PARAMETER_THRESHOLD_1,
				"The threshold 1 for Canopy initial cluster generation (t2<t1).", 0, Double.MAX_VALUE, 1.5, false);
		// When the canopy option exists, both thresholds are shown only while it is enabled.
		// Without it, as in FuzzyKMeans, they carry no condition and are always shown.
		if (useCanopyInitializer && useK)
			t1.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_INTIALIZE_CLUSTERS_WITH_CANOPY, true, true));
		types.add(t1);
		ParameterTypeDouble t2 = new ParameterTypeDouble(PARAMETER_THRESHOLD_2,
				"The threshold 2 for Canopy initial cluster generation (t2<t1).", 0, Double.MAX_VALUE, 0.3, false);
		if (useCanopyInitializer && useK)
			t2.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_INTIALIZE_CLUSTERS_WITH_CANOPY, true, true));
		types.add(t2);

		// At least one run is required, and the default is 10.
		if (useMaxRuns)
			types.add(new ParameterTypeInt(PARAMETER_MAX_RUNS,
					"The maximal number of runs of k-Means with random initialization that are performed.", 1, Integer.MAX_VALUE, 10, false));


		// Enabled by default, so by default doWork requires an Id attribute on the input.
		ParameterType type = new ParameterTypeBoolean(PARAMETER_ADD_CLUSTER_ATTRIBUTE, "If enabled, a cluster id is generated as new special attribute directly in this operator, otherwise this operator does not add an id attribute. In the latter case you have to use the Apply Model operator to generate the cluster attribute.", true, false);
		types.add(type);

		// The category defaults to its first name; doWork reads it back as a string and resolves
		// it with valueOf.
		ParameterType distanceMeasure = new ParameterTypeCategory(PARAMETER_DISTANCE_MEASURE, "The distance measure", MahoutDistanceMeasureEnum.getNames(),0,false);
		types.add(distanceMeasure);

		types.add(new ParameterTypeString(PARAMETER_OUTPUT_PATH, "The output path.","output",false));

		types.add(new ParameterTypeFile(PARAMETER_JOB_PROPERTIES_FILE, "File with properties to be set to job configuration.","fil",true));

		return types;
	}
}
