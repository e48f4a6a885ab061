// Stand-in for the SolreVex host core (not in this repository, served by no registry): the statistic that counts missing values.
package com.solrevex.example;

public class UnknownStatistics implements Statistics {

	private static final long serialVersionUID = 1L;

	private int unknownCounter = 0;

	@Override
	public void startCounting(Attribute attribute) {
		unknownCounter = 0;
	}

	@Override
	public void count(double value, double weight) {
		if (Double.isNaN(value)) {
			unknownCounter++;
		}
	}

	@Override
	public boolean handleStatistics(String statisticsName) {
		return UNKNOWN.equals(statisticsName);
	}

	@Override
	public double getStatistics(Attribute attribute, String statisticsName, String statisticsParameter) {
		return unknownCounter;
	}
}
