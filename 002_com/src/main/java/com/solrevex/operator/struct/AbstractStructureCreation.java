package com.solrevex.operator.struct;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Tools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

/**
 * Abstract operator for structure creation containing useful methods for all
 * structure creations.
 * 
 */
public abstract class AbstractStructureCreation extends Operator {
	
	/**
	 * Constructor
	 * 
	 * @param description
	 *            Description of the operator
	 * @throws OperatorException
	 *             Thrown if an error occurs
	 */
	public AbstractStructureCreation(OperatorDescription description) throws OperatorException{
		super(description);
	}
	
	
	/**
	 * Creates an ID attribute of type nominal for the given example set. If the
	 * given example set already has an id attribute, that one is returned.
	 * 
	 * @param exampleSet
	 *            Example set
	 * @return Id attribute
	 * @throws OperatorException
	 *             Thrown if an error occurs
	 */
	public Attribute createIdAttribute(ExampleSet exampleSet) throws OperatorException {
		// An existing id attribute is returned as is, whatever its value type.
		Attribute id = exampleSet.getAttributes().getId();
		if (id != null) {
			LogService.getGlobal().log("ID attribute already exists. Using existing IDs.", 8);
			return id;
		} else {
			// Fixed to true, so a newly created id attribute is always NOMINAL and never INTEGER.
			boolean nominalIds = true;
			return id = Tools.createSpecialAttribute(exampleSet, Attributes.ID_NAME, nominalIds ? Ontology.NOMINAL
					: Ontology.INTEGER);
		}
	}
}
