package com.solrevex.operator.bigdata.runner.helpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.apache.mahout.clustering.Cluster;
import org.apache.mahout.math.Vector;

public class UtilRunner {

	/**
	 * Returns the last segment of a path, starting with its leading slash
	 * 
	 * @param path
	 * @return
	 */
	public static String getFilename(String path) {
		path = path.replace('\\', '/');
		String result = path;
		int pos = path.lastIndexOf('/');
		if (pos != -1) {
			result = path.substring(pos);
		}
		return result;
	}

	/**
	 * tries to parse given string to find out right Hive data type
	 * 
	 * @param string
	 * @return
	 */
	public static String determineHiveTypeInString(String string) {
		Object javaType = determineJavaTypeInString(string);
		if (javaType instanceof Float) {
			return "FLOAT";
		} else if (javaType instanceof Double) {
			return "DOUBLE";
		} else if (javaType instanceof Integer) {
			return "INT";
		} else if (javaType instanceof Long) {
			return "BIGINT";
		} else if (javaType instanceof Boolean) {
			return "BOOLEAN";
		} else if (javaType instanceof Date) {
			return "TIMESTAMP";
		}

		return "STRING";
	}

	/**
	 * Returns an empty prefix if the given text is "select " (ignoring case), otherwise
	 * "select * from "
	 * 
	 * @param sql
	 * @return
	 */
	public static String getSelectStatement(String sql) {
		if ("select ".equals(sql.toLowerCase())) {
			return "";
		} else {
			return "select * from ";
		}
	}

	public static Object determineJavaTypeInString(String string) {
		try {
			return Integer.parseInt(string);
		} catch (Exception e) {
		}

		try {
			return Long.parseLong(string);
		} catch (Exception e) {
		}

		try {
			float f = Float.parseFloat(string);
			if (new BigDecimal(string).compareTo(new BigDecimal(Float.toString(f))) == 0) {
				return f;
			}
		} catch (Exception e) {
		}

		try {
			return Double.parseDouble(string);
		} catch (Exception e) {
		}

		if ("true".equalsIgnoreCase(string) || "false".equalsIgnoreCase(string)) {
			return Boolean.parseBoolean(string);
		}

		try {
			return new Date(Date.parse(string));
		} catch (Exception e) {
		}
		return string;
	}

	/**
	 * if path1 ends with / and path2 starts with / then remove one / if path1 ends with / or path2
	 * starts with / just concatenate two strings if path1 doesn't end with / and path2 doesn't
	 * start with / then concatenate and add / between two strings
	 * 
	 * @param path1
	 * @param path2
	 * @return
	 */
	public static String concatPaths(String path1, String path2) {
		if (path1.endsWith("/") && !path2.startsWith("/")) {
			return path1 + path2;
		} else if (!path1.endsWith("/") && path2.startsWith("/")) {
			return path1 + path2;
		} else if (path1.endsWith("/") && path2.startsWith("/")) {
			return path1 + path2.substring(1);
		} else {
			return path1 + "/" + path2;
		}
	}

	public static ArrayList<Clusterz> convert(ArrayList<ArrayList<Cluster>> clustersList) {
		if (clustersList == null || clustersList.size() == 0) {
			return new ArrayList<Clusterz>();
		}
		ArrayList<Cluster> clusters = clustersList.get(clustersList.size() - 1);
		ArrayList<Clusterz> result = new ArrayList<Clusterz>();
		for (Cluster c : clusters) {
			result.add(convert(c));
		}
		return result;
	}

	public static Clusterz convert(Cluster cluster) {
		Clusterz clusterz = new Clusterz();
		clusterz.setCenter(convert(cluster.getCenter()));
		clusterz.setRadius(convert(cluster.getRadius()));
		clusterz.setId(cluster.getId());
		clusterz.setNumObservations(cluster.getNumObservations());
		clusterz.setTotalObservations(cluster.getTotalObservations());
		return clusterz;
	}

	public static ArrayList<Double> convert(Vector vect) {
		ArrayList<Double> result = new ArrayList<Double>();
		vect.all();
		for (int i = 0; i < vect.size(); i++) {
			result.add(vect.get(i));
		}
		return result;
	}

}
