// Stand-in for the SolreVex host core (not in this repository, served by no registry): an object a report can hold.
package com.solrevex.report;

public interface Reportable {
}
