package com.solrevex.operator.bigdata.helpers;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.bigdata.configuration.MastersNode;
import com.solrevex.operator.bigdata.example.HiveExampleSet;
import com.solrevex.operator.bigdata.io.HiveDatabaseDataReader;
import com.solrevex.operator.bigdata.runner.BaseClustererRunner;
import com.solrevex.operator.bigdata.runner.BaseHiveSqlRunner;
import com.solrevex.operator.bigdata.runner.BaseRunner;
import com.solrevex.operator.bigdata.runner.HiveSqlRunner;
import com.solrevex.operator.bigdata.runner.helpers.ClusteringResult;
import com.solrevex.operator.bigdata.runner.helpers.Clusterz;
import com.solrevex.operator.bigdata.runner.helpers.MahoutDistanceMeasureEnum;
import com.solrevex.operator.clustering.CentroidClusterModel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.math.similarity.DistanceMeasure;
import com.solrevex.tools.math.similarity.divergences.MahalanobisDistance;
import com.solrevex.tools.math.similarity.divergences.SquaredEuclideanDistance;
import com.solrevex.tools.math.similarity.nominal.RogersTanimotoNominalSimilarity;
import com.solrevex.tools.math.similarity.numerical.ChebychevNumericalDistance;
import com.solrevex.tools.math.similarity.numerical.CosineSimilarity;
import com.solrevex.tools.math.similarity.numerical.EuclideanDistance;
import com.solrevex.tools.math.similarity.numerical.ManhattanDistance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a helper class for the whole bigdata module used for converting data formats, generating
 * names and other utilities.
 */
public class Util {

	/** Macro names **/
	public static final String MACRO_LAST_HIVE_TABLENAME = "last_hive_tablename";
	public static final String MACRO_LAST_HIVE_TABLENAME_GENERATED = "last_hive_tablename_generated";
	public static final String MACRO_LAST_JOB_ID = "last_job_id";
	public static final String MACRO_LAST_OUTPUT = "last_output";

	/**
	 * Maps a solrevex distanceMeasure to a mahout distanceMeasure. If no corresponding class
	 * could be found, null is returned.
	 */
	public static MahoutDistanceMeasureEnum getMahoutDistanceMeasure(DistanceMeasure measure) {
		// The checks use instanceof, so a subclass of one of these measures maps to the same
		// Mahout measure.
		if (measure instanceof EuclideanDistance) {
			return MahoutDistanceMeasureEnum.Euclidean;
		}

		if (measure instanceof ManhattanDistance) {
			return MahoutDistanceMeasureEnum.Manhattan;
		}
		if (measure instanceof CosineSimilarity) {
			return MahoutDistanceMeasureEnum.Cosine;
		}
		if (measure instanceof ChebychevNumericalDistance) {
			return MahoutDistanceMeasureEnum.Chebyshev;
		}
		if (measure instanceof MahalanobisDistance) {
			return MahoutDistanceMeasureEnum.Mahalanobis;
		}
		if (measure instanceof SquaredEuclideanDistance) {
			return MahoutDistanceMeasureEnum.Squared_Euclidean;
		}
		if (measure instanceof RogersTanimotoNominalSimilarity) {
			return MahoutDistanceMeasureEnum.Tanimoto;
		}

		// Callers must handle null for any measure not listed above.
		return null;
	}

	/**
	 * Maps a mahout distanceMeasure to a solrevex distanceMeasure. If no corresponding class
	 * could be found, null is returned.
	 */
	public static DistanceMeasure getDistanceMeasure(MahoutDistanceMeasureEnum measure) {
		if (MahoutDistanceMeasureEnum.Euclidean.equals(measure)) {
			return new EuclideanDistance();
		}
		if (MahoutDistanceMeasureEnum.Manhattan.equals(measure)) {
			return new ManhattanDistance();
		}
		if (MahoutDistanceMeasureEnum.Cosine.equals(measure)) {
			return new CosineSimilarity();
		}
		if (MahoutDistanceMeasureEnum.Chebyshev.equals(measure)) {
			return new ChebychevNumericalDistance();
		}
		if (MahoutDistanceMeasureEnum.Mahalanobis.equals(measure)) {
			return new MahalanobisDistance();
		}
		if (MahoutDistanceMeasureEnum.Squared_Euclidean.equals(measure)) {
			return new SquaredEuclideanDistance();
		}
		if (MahoutDistanceMeasureEnum.Tanimoto.equals(measure)) {
			return new RogersTanimotoNominalSimilarity();
		}

		// Also returns null when measure is null, since equals(null) is false for every enum
		// constant.
		return null;
	}

	/**
	 * Generates a CentroidClusterModel from the clusterResult returned from hadoop runner
	 */
	public static CentroidClusterModel convertToClusterModel(ExampleSet input, ClusteringResult clustersResult, DistanceMeasure measure, BaseClustererRunner clusterer)
			throws Exception {
		// create the cluster model
		ArrayList<Clusterz> lastCluster = clustersResult.getClusters();
		Attributes attributes = input.getAttributes();
		ArrayList<String> attributeNames = new ArrayList<String>(attributes.size());
		for (Attribute attribute : attributes) {
			attributeNames.add(attribute.getName());
		}
		boolean keepExamples = false;
		boolean createCluster = false;
		// The model has one cluster per returned centroid. Examples are neither kept nor assigned
		// to clusters here.
		CentroidClusterModel clusterModel = new CentroidClusterModel(input, lastCluster.size(), attributeNames, measure, keepExamples, createCluster);

		int i = 0;
		for (Clusterz c : lastCluster) {
			double[] centroid = getAsDoubleArray(input, c.getCenter());
			// Cluster indices follow the order of clustersResult, so the centroid at position i
			// becomes cluster i.
			clusterModel.assignExample(i++, centroid);
		}

		clusterModel.finishAssign();

		if (clusterer.isRunClustering()) {
			i = 0;
			for (Clusterz c : lastCluster) {
				long tot = c.getNumObservations();
				// The ids are counters starting at 1 within each cluster, not ids read from the
				// input. A cluster with 3 observations gets ids 1, 2 and 3, and every cluster
				// starts again at 1.
				for (int t = 1; t <= tot; t++) {
					clusterModel.getCluster(i).getExampleIds().add(t);
				}
				i++;
			}
		}

		return clusterModel;
	}

	/**
	 * Converts an arraylist<double> to double[], leaving out the id attribute's slot.
	 */
	public static double[] getAsDoubleArray(ExampleSet input, ArrayList center) throws Exception {
		int idIndex = -1;
		if (input.getAttributes().getId() != null) {
			idIndex = input.getAttributes().getId().getTableIndex();
		}

		// The centroid holds one value per table column; the id column's value is skipped.
		int size = idIndex != -1 && idIndex < center.size() ? center.size() - 1 : center.size();

		double[] values = new double[size];
		for (int i = 0, j = 0; i < center.size(); i++) {
			if (i != idIndex) {
				// Each centroid entry is cast from Object to Double, so a non-Double element makes
				// this throw ClassCastException.
				values[j++] = (double) center.get(i);
			}
		}

		return values;
	}

	/**
	 * Generates a random temporary filename in TEMP directory
	 */
	public static String generateTempFileName() {
		// The lookup order is TEMP, then TMP, then the JVM's java.io.tmpdir.
		String temp = System.getenv("TEMP");
		if (temp == null)
			temp = System.getenv("TMP");
		if (temp == null)
			temp = System.getProperty("java.io.tmpdir");

		// Math.random() is in [0, 1), so the suffix is a non-negative long below 10^18, with up to
		// 18 digits.
		String file = "tmp_" + (long) (Math.random() * 1000000000000000000.0);

		return Util.concatPaths(temp, file);
	}

	public static Map<Integer, String> mapHiveTypes = new HashMap<Integer, String>();

	static {
		mapHiveTypes.put(Ontology.NOMINAL, "SMALLINT");
		mapHiveTypes.put(Ontology.INTEGER, "INT");
		mapHiveTypes.put(Ontology.DATE, "TIMESTAMP");
		mapHiveTypes.put(Ontology.DATE_TIME, "TIMESTAMP");
		mapHiveTypes.put(Ontology.NOMINAL, "STRING");
		mapHiveTypes.put(Ontology.BINOMINAL, "STRING");
		mapHiveTypes.put(Ontology.POLYNOMINAL, "STRING");
		mapHiveTypes.put(Ontology.NUMERICAL, "FLOAT");
		mapHiveTypes.put(Ontology.REAL, "DOUBLE");
		mapHiveTypes.put(Ontology.STRING, "STRING");
		mapHiveTypes.put(Ontology.TIME, "TIMESTAMP");
	}

	/**
	 * Maps to the corresponding hive data type based on the Attribute role.
	 */
	public static String getHiveDatabaseType(AttributeRole role) {
		// Returns null for any value type that has no entry in mapHiveTypes.
		return mapHiveTypes.get(role.getAttribute().getValueType());
	}

	/**
	 * Return the full path in hdfs for the tablename in Hive Example Set. If its set to default
	 * database do not append hive default database.
	 */
	public static String getTablePath(HiveExampleSet input, MastersNode mn) throws UndefinedParameterError{
		String inputTable = input.getHdfsFileName();
		String defaultHiveDatabase = mn.getParameterAsString(MastersNode.PARAMETER_HIVE_DEFAULT_DATABASE);
		String defaultHiveWarehousePath = mn.getParameterAsString(MastersNode.PARAMETER_HIVE_WAREHOUSE_PATH);
		
		// The comparison ignores case, so "DEFAULT" also drops the database segment. With
		// warehouse "/user/hive/warehouse", database "default" and table "t1", the result is
		// "/user/hive/warehouse/t1". With database "sales", it is "/user/hive/warehouse/sales/t1".
		if(defaultHiveDatabase.toLowerCase().equals("default"))
			defaultHiveDatabase = "";
		
		return concatPaths(concatPaths(defaultHiveWarehousePath, defaultHiveDatabase), inputTable);		
	}
	
	/**
	 * Concats two paths (or any string actually, like concating a path + postfix) and adds / when
	 * needed. E.g. path1 = "/usr"; path2="local"; return "/usr/local" path1 = "/usr/"; path2="local";
	 * return "/usr/local" path1 = "/usr"; path2="/local"; return "/usr/local"
	 */
	public static String concatPaths(String path1, String path2) {
		// Exactly one "/" joins the two parts, whichever side carries it. An empty path2 yields
		// path1 plus "/". A null argument throws NullPointerException.
		if (path1.endsWith("/") && !path2.startsWith("/"))
			return path1 + path2;
		else if (!path1.endsWith("/") && path2.startsWith("/"))
			return path1 + path2;
		else if (path1.endsWith("/") && path2.startsWith("/"))
			return path1 + path2.substring(1);
		else
			return path1 + "/" + path2;
	}

	public static HiveSqlRunner getSqlRunner(Operator op) throws Exception {
		return (HiveSqlRunner) getRunner(op, new HiveSqlRunner());
	}

	/**
	 * A helper method for returning a BaseHiveSqlRunner based on given operator enclosing masters
	 * node.
	 */
	public static BaseRunner getRunner(Operator op, BaseHiveSqlRunner runner) throws Exception {

		MastersNode mn = MastersNode.GetMastersNode(op);

		String host = mn.getParameterAsString(MastersNode.PARAMETER_MASTERS_ADDRESS);
		// The integer port parameter is read back as its string form.
		String hivePort = mn.getParameterAsString(MastersNode.PARAMETER_HIVE_PORT);
		String hiveDatabase = mn.getParameterAsString(MastersNode.PARAMETER_HIVE_DEFAULT_DATABASE);

		runner.setHost(host);
		runner.setHivePort(hivePort);
		runner.setHiveDatabase(hiveDatabase);
		runner.setUsername("");
		runner.setPassword("");

		return runner;
	}

	/**
	 * Executes a HiveDatabaseDataReader to generate a HiveExampleSet based on a sql query on the Hive
	 * table given in resultTable.
	 */
	public static HiveExampleSet createHiveExampleSet(Operator operator, String resultTable) throws OperatorException, UserError {
		HiveDatabaseDataReader hiveDataReader = new HiveDatabaseDataReader(operator.getOperatorDescription());
		// resultTable is placed into the query text as given, so it must already be a valid Hive
		// table reference.
		hiveDataReader.setParameter("query", "select * from " + resultTable);
		hiveDataReader.setParameter("define_query", String.valueOf(0));
		hiveDataReader.setInternalEnclosingProcess(MastersNode.GetMastersNode(operator));
		hiveDataReader.doWork();
		// The macro is set only after doWork returns. If the read throws,
		// last_hive_tablename_generated keeps its previous value.
		operator.getProcess().getMacroHandler().addMacro(Util.MACRO_LAST_HIVE_TABLENAME_GENERATED, resultTable);
		return hiveDataReader.getOutputPorts().getPortByName("output").getData(HiveExampleSet.class);
	}
}
