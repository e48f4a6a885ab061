package org.semanticweb.kaon2;

import java.util.EventListener;
import java.util.List;
import java.util.Set;

import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.OntologyChangeEvent;

/**
* An interface to receive notifications about changes to ontologies.
*/
public interface OntologyChangeListener2 extends EventListener {
    
	/**
	 * This method is called when a list of OntologyChangeEvents has changed entities.
	 * 
	 * @param event  a list of OntologyChangeEvent
	 * @param added  a set of Entity representing the added entities
	 * @param removed a set of Entity representing the removed entities
	 */
	void ontologyChanged(List<OntologyChangeEvent> event, Set<Entity> added, Set<Entity> removed);
	
	/**
	 * This method is called when the ontology is reset. 
	 * The method receives no parameters.
	 */
	void onReset();
	
    /**
     * This method is called when entities, represented by their URIs, are changed. 
     * 
     * @param changeType the type of change that occurred.
     * @param addedEntitiesURIs the URIs of the added entities.
     * @param changedEntityURIs the URIs of the other entities affected by the change.
     */
    void onChangeEvent(OntologyChangeEvent.ChangeType changeType, String addedEntitiesURIs, String changedEntityURIs);
}
