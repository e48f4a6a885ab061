/*
 * Maps fixed job keys to shell command templates and substitutes the Hadoop and Mahout install
 * directories into them on each lookup.
 */
package com.solrevex.operator.bigdata.runner;

import java.util.HashMap;
import java.util.Map;

/**
 * Given key obtains a script to execute.  keys are in format Tool.jobType, for ex "mahout.kmeans"
 *
 * 
 */
public class Scripts {
	private static Map<String,String> scriptMap = new HashMap<String,String>();
	
	/**
	 * An unknown key makes the map return null, and replace then throws NullPointerException;
	 * "hadoop.listjob" becomes "/home/hadoop-user/hadoop/bin/hadoop job -list ".
	 */
	public static String getScript(String key) {
		String script = scriptMap.get(key);
		script = script.replace("$HADOOP_HOME", hadoopHome);
		script = script.replace("$MAHOUT_HOME", mahoutHome);
		return script;
	}
	
	private static String hadoopHome="/home/hadoop-user/hadoop";
	private static String mahoutHome="/home/hadoop-user/mahout-0.7";
	static {
		String cmd;
		cmd="exec $HADOOP_HOME/bin/hadoop jar $MAHOUT_HOME/examples/target/mahout-examples-0.7-job.jar org.apache.mahout.driver.MahoutDriver org.apache.mahout.clustering.syntheticcontrol.kmeans.Job";
		scriptMap.put("mahout.kmeans",cmd);
		cmd = "$MAHOUT_HOME/examples/bin/cluster-syntheticcontrol.sh 2";
		scriptMap.put("mahout.kmeans.cluster-syntheticcontrol",cmd);
		// The trailing space lets a job id be appended as a separate argument.
		scriptMap.put("hadoop.killjob","$HADOOP_HOME/bin/hadoop job -kill ");
		scriptMap.put("hadoop.listjob","$HADOOP_HOME/bin/hadoop job -list ");
	}

}
