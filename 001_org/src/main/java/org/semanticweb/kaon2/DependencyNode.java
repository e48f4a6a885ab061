// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** An open ontology while the connection sorts out its imports: what it imports, reaches and is imported by. */
public class DependencyNode {
	public final ReasonerConfig ontology;
	public final List<ReasonerConfig> dependencies;
	public final Set<ReasonerConfig> reachable = new LinkedHashSet<ReasonerConfig>();
	public final Set<ReasonerConfig> dependents = new LinkedHashSet<ReasonerConfig>();

	public DependencyNode(ReasonerConfig ontology) {
		this.ontology = ontology;
		this.dependencies = ontology.dependencies == null ? Collections.<ReasonerConfig>emptyList() : Arrays.asList(ontology.dependencies);
		reachable.add(ontology);
	}

	/** The ontologies that import this one are closed with it. */
	public void finish() {
		ontology.linkedOntologies = dependents;
	}
}
