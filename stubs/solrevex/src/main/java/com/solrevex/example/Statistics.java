// Stand-in for the SolreVex host core (not in this repository, served by no registry): the names of attribute statistics, as ExampleSet.getStatistics reads them.
package com.solrevex.example;

public interface Statistics {

	String UNKNOWN = "unknown";
	String MINIMUM = "minimum";
	String MAXIMUM = "maximum";
	String AVERAGE = "average";
	String SUM = "sum";
}
