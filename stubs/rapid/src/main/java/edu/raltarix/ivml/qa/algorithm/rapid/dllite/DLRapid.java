// Stand-in for the Rapid query rewriter (not in this repository, served by no registry): makes the DL-Lite engine.
package edu.raltarix.ivml.qa.algorithm.rapid.dllite;

import edu.raltarix.ivml.qa.algorithm.Engine;

public class DLRapid {

	public static Engine createFastUnfoldRapid() {
		return new Engine();
	}
}
