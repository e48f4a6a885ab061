// Stand-in for the SolreVex host core (not in this repository, served by no registry): a statistic an attribute keeps of its values.
package com.solrevex.example;

import java.io.Serializable;

public interface Statistics extends Serializable, Cloneable {

	String COUNT = "count";

	String UNKNOWN = "unknown";

	void startCounting(Attribute attribute);

	void count(double value, double weight);

	boolean handleStatistics(String statisticsName);

	double getStatistics(Attribute attribute, String statisticsName, String statisticsParameter);
}
