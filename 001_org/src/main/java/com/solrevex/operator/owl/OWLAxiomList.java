package com.solrevex.operator.owl;

import com.solrevex.operator.ResultObjectAdapter;

import java.util.ArrayList;
import java.util.List;

import org.semanticweb.owlapi.io.OWLObjectRenderer;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.util.SimpleRenderer;

/**
 * This class denotes a list of OWL axioms. The typed axioms as well as a renderer for the axioms
 * are stored in the list.
 * 
 */
public class OWLAxiomList extends ResultObjectAdapter {

	private static final long serialVersionUID = 6798863332172518123L;

	public static final String HAS_LABELS = "hasLabels";

	private List<OWLAxiom> axioms = null; // the axioms

	private int labels[] = null; // the labels

	private OWLObjectRenderer renderer = null; // how to render the axioms

	private IRI ontologyIRI = null; // the linked ontology IRI

	/**
	 * Creates a new OWLAxiomList with no axioms and the simple renderer.
	 */
	public OWLAxiomList() {
		setAxioms(new ArrayList<OWLAxiom>());
		setRenderer(new SimpleRenderer());
	}

	/**
	 * Creates a new OWLAxiomList with the given axioms and renderer.
	 * 
	 * @param axioms
	 *            A list of axioms
	 * @param renderer
	 *            The renderer to be used
	 */
	public OWLAxiomList(List<OWLAxiom> axioms, OWLObjectRenderer renderer) {
		setAxioms(axioms);
		setRenderer(renderer);
	}

	/**
	 * Set the axioms.
	 * 
	 * @param axioms
	 *            A list of axioms
	 */
	public void setAxioms(List<OWLAxiom> axioms) {
		// The list is kept by reference, so later changes to it change this object; labels are
		// only resized to the new length on the next setLabel.
		this.axioms = axioms;
	}

	/** @return The list of axioms. */
	public List<OWLAxiom> getAxioms() {
		return axioms;
	}

	/** @return The number of axioms. */
	public int size() {
		return axioms.size();
	}

	/**
	 * @param index
	 *            The index of the axiom to retrieve
	 * @return The axiom with the given index, 0-based.
	 */
	public OWLAxiom getAxiom(int index) {
		return axioms.get(index);
	}

	/** @return String describing the object. */
	public String toString() {
		return new StringBuilder("Contains ").append(axioms.size()).append(" axioms.").toString();
	}

	/**
	 * Set how an axiom is rendered when it should be printed.
	 * 
	 * @param renderer
	 *            The new renderer
	 */
	public void setRenderer(OWLObjectRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * 
	 * @return The current used renderer. A renderer is an object<br/>
	 *         derived from OWLObjectRenderer that returns a string.
	 */
	public OWLObjectRenderer getRenderer() {
		return this.renderer;
	}

	/** @return The string representation of the i-th axiom. */
	public String getAxiomAsString(int index) {
		return renderer.render(getAxiom(index));
	}

	/**
	 * Set a label for a given axiom.
	 * 
	 * @param index
	 *            The index of the axiom to be labeled
	 * @param label
	 *            The new incoming label.
	 */
	public void setLabel(int index, int label) {
		// Labels are created on first use and resized to the current axiom count on each call. The
		// overlapping prefix is kept and the rest is 0. Example: 3 labels and 5 axioms give a new
		// array whose slots 3 and 4 are 0. An index outside the axiom list throws.
		if (labels == null) {
			labels = new int[axioms.size()];
		} else if (labels.length != axioms.size()) {
			int[] newLabels = new int[axioms.size()];
			int k = labels.length;
			if (k > axioms.size()) {
				k = axioms.size();
			}
			// k is a count, so it is decremented before the first copy.
			for (--k; k >= 0; k--) {
				newLabels[k] = labels[k];
			}
			labels = newLabels;
		}
		labels[index] = label;
	}

	/**
	 * 
	 * @param index
	 *            The index of the axiom whose label should be retrieved.
	 * @return The label or 0 if there is no label.
	 */
	public int getLabel(int index) {
		// 0 is returned both for an unset label and for a label set to 0. The range check covers
		// axioms added after the last setLabel.
		if (hasLabels() && index >= 0 && index < labels.length)
			return labels[index];
		else
			return 0;
	}

	/**
	 * 
	 * @return True if there are labels set.
	 */
	public boolean hasLabels() {
		if (labels != null)
			return true;
		else
			return false;
	}

	/**
	 * Link an ontology IRI to this list.
	 * 
	 * @param iri
	 *            the ontology IRI
	 */
	public void setOntologyIRI(IRI iri) {
		ontologyIRI = iri;
	}

	/**
	 * 
	 * @return the IRI if set. null otherwise
	 */
	public IRI getOntologyIRI() {
		return ontologyIRI;
	}
}
