// Stand-in for the SolreVex host core (not in this repository, served by no registry): something that can be put in a report.
package com.solrevex.report;

public interface Reportable {
}
