/*
 * Assigns random stratum labels to the axioms of an incoming axiom list and passes the same list
 * on. doWork collects the indices of the axioms to stratify and shuffles them with the generator
 * seeded in the constructor. It then splits them into strata of nearly equal size and writes each
 * stratum's number into the list as that axiom's label. When a first stratum is specified, every
 * axiom of the chosen kind (TBox or ABox, as decided by isABoxAxiom) gets label 1, and only the
 * others are spread over random strata numbered from 2.
 */
package com.solrevex.operator.owl.io;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.List;
import java.util.Random;

import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLDifferentIndividualsAxiom;
import org.semanticweb.owlapi.model.OWLNegativeDataPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLNegativeObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom;
import org.semanticweb.owlapi.model.OWLSameIndividualAxiom;

public class RandomStrataGenerator extends Operator {

	private static final String PARAMETER_SPECIFY_FIRST = "specify_the_first_stratum";
	private static final String PARAMETER_FIRST_STRATUM = "the_first_stratum";
	private static final String PARAMETER_NUM_OTHER_STRATA = "number_of_other_strata";
	private static final String PARAMETER_NUM_STRATA = "number_of_strata";

	public static final String[] STRATUM_TYPES = {"TBox", "ABox"};
	public static final int TYPE_TBOX = 0;
	public static final int TYPE_ABOX = 1;

	private InputPort axiomListInput = getInputPorts().createPort("axioms", OWLAxiomList.class);
	private OutputPort axiomListOutput = getOutputPorts().createPort("axioms");
	/**
	 * Seeded with 0 once per operator instance, so the first run always gives the same shuffle;
	 * later runs on the same instance continue the sequence.
	 */
	private Random random;

	public RandomStrataGenerator(OperatorDescription description) {
		super(description);
		random = new Random(0);
		getTransformer().addRule(
				new MDTransformationRule() {
					public void transformMD() {
						MetaData md = new MetaData(OWLAxiomList.class);
						// Tells downstream operators that the delivered list carries labels.
						md.putMetaData("hasLabels", true);
						axiomListOutput.deliverMD(md);
					}
				});
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		types.add(
				new ParameterTypeBoolean(PARAMETER_SPECIFY_FIRST,
						"Indicates whether specifying the first stratum.",
						false, false));

		ParameterType type = new ParameterTypeCategory(PARAMETER_FIRST_STRATUM,
				"The type of the first stratum.",
				STRATUM_TYPES,
				TYPE_TBOX,
				false);
		type.registerDependencyCondition(new BooleanParameterCondition(this,
				PARAMETER_SPECIFY_FIRST, false, true));
		types.add(type);

		// Both counts range from 1 with default 30; the conditions show this one when a first
		// stratum is specified and number_of_strata when it is not.
		type = new ParameterTypeInt(PARAMETER_NUM_OTHER_STRATA,
				"The number of other strata randomly generated.",
				1,
				Integer.MAX_VALUE,
				30,
				false);
		type.registerDependencyCondition(new BooleanParameterCondition(this,
				PARAMETER_SPECIFY_FIRST, false, true));
		types.add(type);

		type = new ParameterTypeInt(PARAMETER_NUM_STRATA,
				"The number of strata randomly generated.",
				1,
				Integer.MAX_VALUE,
				30,
				false);
		type.registerDependencyCondition(new BooleanParameterCondition(this,
				PARAMETER_SPECIFY_FIRST, false, false));
		types.add(type);

		return types;
	}

	public void doWork() throws OperatorException {
		OWLAxiomList axiomList = axiomListInput.getData(OWLAxiomList.class);

		// determine the number of strata
		boolean specifyFirst = getParameterAsBoolean(PARAMETER_SPECIFY_FIRST);
		// Read even when no first stratum is specified; it is only consulted inside the
		// specifyFirst branch below.
		int stratumType = getParameterAsInt(PARAMETER_FIRST_STRATUM);
		int numOfStrata =
			specifyFirst ?
					getParameterAsInt(PARAMETER_NUM_OTHER_STRATA) :
						getParameterAsInt(PARAMETER_NUM_STRATA);

		// initialize indices array
		int[] indices = new int[axiomList.size()];
		int count = 0;
		// Fills indices with the axioms to shuffle, with count as their number; an axiom matching
		// the first-stratum kind is labelled 1 at once and left out.
		for (int i = 0; i < axiomList.size(); ++i) {
			if (!specifyFirst)
				indices[count++] = i;
			else if (isABoxAxiom(axiomList.getAxiom(i))) {
				if (stratumType == TYPE_TBOX)
					indices[count++] = i;
				else
					axiomList.setLabel(i, 1);
			} else {
				if (stratumType == TYPE_ABOX)
					indices[count++] = i;
				else
					axiomList.setLabel(i, 1);
			}
		}

		// shuffle indices
		for (int i = count-1; i > 0; --i) {
			// Fisher–Yates shuffle over the first count entries: each position i swaps with a
			// random position from 0 to i.
			int k = random.nextInt(i+1);
			if (k != i) {
				int tmp = indices[i];
				indices[i] = indices[k];
				indices[k] = tmp;
			}
		}

		// assign labels using indices
		if (numOfStrata > count)
			numOfStrata = Math.max(count, 1);
		int numAxioms = count / numOfStrata;
		// With q = count / n and r = count % n, n*(q+1) - count equals n - r, so upgrade = q*(n -
		// r) is where the n - r strata of size q end and the r strata of size q+1 begin. For
		// example, count 10 and n 3 give q 3 and upgrade 6, so the strata cover positions 0-2, 3-5
		// and 6-9. When r is 0, upgrade equals count and is never reached.
		int upgrade = numAxioms * (numOfStrata * (numAxioms + 1) - count);

		int start = 0;
		int label = specifyFirst ? 1 : 0;
		for (int i = 0; i < count; ++i) {
			// A new label starts every numAxioms positions counted from start. This check runs
			// before the size grows at upgrade, and upgrade is a multiple of q, so position
			// upgrade itself opens a new stratum.
			if ((i - start) % numAxioms == 0)
				++label;
			if (i == upgrade) {
				++numAxioms;
				start = upgrade;
			}
			axiomList.setLabel(indices[i], label);
		}
		axiomListOutput.deliver(axiomList);
	}

	/**
	 * This method checks whether semantically the axiom should be
	 * categorized as an ABox axiom.
	 */
	private boolean isABoxAxiom(OWLAxiom axiom) {
		// Only these seven individual-level assertion kinds count as ABox; doWork treats every
		// other axiom, declarations and annotations included, as TBox.
		if (axiom instanceof OWLClassAssertionAxiom
				|| axiom instanceof OWLDataPropertyAssertionAxiom
				|| axiom instanceof OWLObjectPropertyAssertionAxiom
				|| axiom instanceof OWLNegativeDataPropertyAssertionAxiom
				|| axiom instanceof OWLNegativeObjectPropertyAssertionAxiom
				|| axiom instanceof OWLSameIndividualAxiom
				|| axiom instanceof OWLDifferentIndividualsAxiom) {
			return true;
		}
		else
			return false;
	}
}
