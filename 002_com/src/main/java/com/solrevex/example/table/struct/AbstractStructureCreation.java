package com.solrevex.example.table.struct;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Tools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

/**
 * This operator encapsulates functionality for operator which
 * produce structures out of example sets 
 * 
 */
public abstract class AbstractStructureCreation extends Operator {

	protected InputPort exampleSetInput = getInputPorts().createPort("example set input");
	protected OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	
	public AbstractStructureCreation(OperatorDescription desc) throws OperatorException {
		super(desc);
		// Output metadata mirrors the input. Only example set metadata gets the structID attribute
		// added; anything else passes through unchanged.
		getTransformer().addRule(
				new PassThroughRule(exampleSetInput, exampleSetOutput, false) {
					@Override
					public MetaData modifyMetaData(MetaData metaData) {
						if (metaData instanceof ExampleSetMetaData) {
							try {
								return modMetaData((ExampleSetMetaData)metaData);
							} catch (UndefinedParameterError e) {
								e.printStackTrace();
								return metaData;
							}
						} else {
							return metaData;
						}
					}	
				});
	}

	/**
	 * This method modifies the meta data produced by this operator: it adds an attribute structID, which is the ID of the structure the example is attached to. 
	 * @param metaData
	 * @return modified meta data
	 * @throws UndefinedParameterError 
	 */
	private MetaData modMetaData(ExampleSetMetaData metaData) throws UndefinedParameterError {
		// "structID" matches Structures.ID_ATTRIBUTE. Its missing count equals the example count,
		// so at metadata time every value is treated as unknown.
		AttributeMetaData amd = new AttributeMetaData("structID", Ontology.NOMINAL);
		amd.setNumberOfMissingValues(metaData.getNumberOfExamples());
		// The passed metadata object is changed in place and returned.
		metaData.addAttribute(amd);
		return metaData;
	}
	

	/**
	 * Adds a nominal id attribute
	 * @throws OperatorException 
	 */
	public Attribute createIdAttribute(ExampleSet examples) throws OperatorException {
		Attribute idAttribute = examples.getAttributes().getId();
		// An existing ID is reused whatever its value type, and nothing new is created.
		if (idAttribute != null) {
			LogService.getGlobal().log("ID attribute already exists. " +
					"Using existing IDs.", 8);
			return idAttribute;
		}

		// real ids are not supported so far, so nominal ids are always used
		boolean nominalIds = true;
		
		if (nominalIds) {
			// create nominal id attribute
			idAttribute = Tools.createSpecialAttribute(examples, "id", Ontology.NOMINAL);
		
		} else {
			idAttribute = Tools.createSpecialAttribute(examples, "id", Ontology.INTEGER);	
		}
		
		return idAttribute;
	}
}
