// Stand-in for the SolreVex host core (not in this repository, served by no registry): the names of attribute statistics, as
// ExampleSet.getStatistics reads them, and a statistic an attribute keeps of its values.
package com.solrevex.example;

import java.io.Serializable;

public interface Statistics extends Serializable, Cloneable {

	String UNKNOWN = "unknown";
	String MINIMUM = "minimum";
	String MAXIMUM = "maximum";
	String AVERAGE = "average";
	String SUM = "sum";
	String COUNT = "count";

	void startCounting(Attribute attribute);

	void count(double value, double weight);

	boolean handleStatistics(String statisticsName);

	double getStatistics(Attribute attribute, String statisticsName, String statisticsParameter);
}
