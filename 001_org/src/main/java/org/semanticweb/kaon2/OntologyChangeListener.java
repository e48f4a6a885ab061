/*
 * Keeps an OntologyIndex in step with ontology changes, with each update callback locking the
 * index. Additions of non-excluded axioms clear both caches and, when incremental state exists,
 * are queued in addedAxioms. Any other change to a non-excluded axiom, a property change with the
 * matching key, or a drastic change invalidates the index instead. Closing the ontology disposes
 * the index.
 */
package org.semanticweb.kaon2;

import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.OntologyListener;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;

public class OntologyChangeListener implements OntologyListener {
    private static final String propertyKey = ("").intern();

    final OntologyIndex ontologyIndex;

    protected OntologyChangeListener(OntologyIndex ontologyIndex) {
        this.ontologyIndex = ontologyIndex;
    }

    public void ontologyUpdated(Ontology oldOntology, Ontology newOntology, List<OntologyChangeEvent> changes, Set<Entity> addedEntities, Set<Entity> removedEntities) {
        boolean reverting = AxiomProcessor.reverting;
        synchronized(ontologyIndex) {
            // Counted once per batch before any event is examined, even if every event is excluded
            // or the batch is empty.
            ++ontologyIndex.changeCount;
            for(OntologyChangeEvent change : changes) {
                Axiom axiom = change.getAxiom();
                if(!this.isExcludedAxiom(axiom)) {
                    // anything other than an addition cannot be applied incrementally
                    if(!change.getChangeType().equals(OntologyChangeEvent.ChangeType.ADD)) {
                        ontologyIndex.invalidate();
                        // Once the index is invalidated, the remaining events in the batch are
                        // skipped.
                        return;
                    }
                    // Cleared for every included addition, whether or not incremental state
                    // exists.
                    ontologyIndex.primaryCache = null;
                    ontologyIndex.secondaryCache = null;
                    // Without incremental state, an addition is reflected only by the cache
                    // clearing above.
                    if(ontologyIndex.incrementalState != null) {
                        ontologyIndex.addedAxioms.add(axiom);
                        if(reverting) {
                            ontologyIndex.invalidate();
                            return;
                        }
                    }
                }

                if(reverting) {
                    break;
                }
            }
            return;
        }
    }

    protected boolean isExcludedAxiom(Axiom axiom) {
        // Excluded means ignored by OntologyIndex.isIgnoredAxiom, or a ClassMember whose
        // description is a named OWLClass; ClassMember axioms with any other description are
        // processed.
        return OntologyIndex.isIgnoredAxiom(axiom) || axiom instanceof ClassMember && ((ClassMember)axiom).getDescription() instanceof OWLClass;
    }

    public void ontologyPropertyUpdated(Ontology oldOntology, Ontology newOntology, OntologyChangeEvent.ChangeType changeType, String key, String value) {
        synchronized(ontologyIndex) {
            // Property changes with any other key neither invalidate the index nor bump
            // changeCount.
            if(propertyKey.equals(key)) {
                ontologyIndex.invalidate();
                ++ontologyIndex.changeCount;
            }

        }
    }

    public void ontologyChangedDrastically(Ontology ontology) {
        synchronized(ontologyIndex) {
            ontologyIndex.invalidate();
            ++ontologyIndex.changeCount;
        }
    }

    public void ontologyClosed(Ontology ontology) {
        // Unlike the other callbacks, this one neither locks the index nor bumps changeCount.
        ontologyIndex.dispose();
    }


}
