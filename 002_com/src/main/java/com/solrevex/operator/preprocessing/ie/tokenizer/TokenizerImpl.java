package com.solrevex.operator.preprocessing.ie.tokenizer;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Operator that turns text into one example per token, copying the values of the source example.
 * Subclasses define the split by overriding tokenization.
 */
public class TokenizerImpl extends Operator implements Tokenizer {
	
	/** The parameter name for "Extracts the tokens out of the attribute name?" */
	public static final String PARAMETER_EXTRACT_FROM_ATTRIBUTE_NAME = "attributeName";
	
	/** The parameter name for "Extracts the tokens out of an optional attribute?" */
	public static final String PARAMETER_EXTRACT_FROM_OPTIONAL_NAME = "optionalAttribute";
	
	/** The parameter name for "In which attribute should the extracted tokens be saved?" */
	public static final String PARAMETER_NEW_TOKEN_NAME = "new token-name";
	
	/**
	 * Counts texts tokenized since the last reset; each token row stores the current value in its
	 * batch column.
	 */
	protected int batch = 0;
	
	public String tokenAttributeName = "token";
	
	public String tokenNoAttributeName = "tokenID";
	
	public String parentTokenNoAttributeName = "parentID";
	
	protected InputPort exampleSetInput = getInputPorts().createPort("example set input");
	protected OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	protected OutputPort originalExampleSetOutput = getOutputPorts().createPort("original example set output");

	public TokenizerImpl(OperatorDescription description) {
		super(description);
		exampleSetInput.addPrecondition(new SimplePrecondition(exampleSetInput, new ExampleSetMetaData()));
		
		// The output metadata gains the batch and token attributes. If the token name parameter is
		// unset, the incoming metadata passes through unchanged.
		getTransformer().addRule(
				new PassThroughRule(exampleSetInput, exampleSetOutput, false) {
					@Override
					public MetaData modifyMetaData(MetaData metaData) {
						if (metaData instanceof ExampleSetMetaData) {
							try {
								return modMetaData((ExampleSetMetaData) metaData);
							} catch (UndefinedParameterError e) {
								e.printStackTrace();
							}
						}
						return metaData;
					}
				});
		getTransformer().addPassThroughRule(exampleSetInput, originalExampleSetOutput);
	}

	/**
	 * Applies tokenization on the given example set depending on the parameter settings.
	 */
	public void doWork() throws OperatorException {
		// Batch numbers restart at 1 on every run.
		batch = 1;
		ExampleSet eSet = exampleSetInput.getData();
		originalExampleSetOutput.deliver((ExampleSet) eSet.clone());
		eSet = apply(eSet);
		if (eSet == null)
			throw new OperatorException("Tokenization of the example set failed.");
		exampleSetOutput.deliver(eSet);
	}

	/**
	 * Applies tokenization on the given example set depending on the parameter settings.
	 */
	@Override
	public ExampleSet apply(ExampleSet eSet) {

		try {

			// get attribute Names
			Iterator<Attribute> iter = eSet.getAttributes().iterator();
			// Names are collected before the token attribute is added, and empty names are
			// skipped.
			ArrayList<String> attNames = new ArrayList<String>();
			while (iter.hasNext()) {
				String name = iter.next().getName();
				if (name.length() > 0)
					attNames.add(name);
			}

			// create new attributes and add it to example set
			try {
				// Without this parameter the previous name is kept, initially "token"; the field
				// keeps it across runs.
				if(getParameter(PARAMETER_NEW_TOKEN_NAME)!=null)
					tokenAttributeName = getParameterAsString(PARAMETER_NEW_TOKEN_NAME);
			} catch (Exception e) {
				// no new name has been defined
			}
			
			Attribute newText = AttributeFactory.createAttribute(tokenAttributeName, Ontology.NOMINAL);
			newText.setDefault(0.0d);
			// This changes the input set itself, so the token attribute is also among the
			// originals cloned below.
			eSet.getAttributes().addRegular(newText);

			// create copy of the example set
			ExampleSet out = (ExampleSet) eSet.clone();

			// With round 0, the first createExampleSet call starts from an empty table; later
			// calls copy the rows built so far.
			int round = 0;

			// collect the original attributes and copies of them for the new example tables
			Attributes atts = eSet.getAttributes();
			List<Attribute> listOfAttributes = new ArrayList<Attribute>();
			List<Attribute> listOfOriginalAttributes = new ArrayList<Attribute>();
			Map<Attribute, String> specialMapping = new HashMap<Attribute, String>();
			// The clones become the columns of each new table. Special roles are recorded by clone
			// so the created sets get them back.
			Iterator<Attribute> originalAttributes = atts.allAttributes();
			boolean batchAvailable = false;
			while(originalAttributes.hasNext()){
				Attribute originalAttribute = originalAttributes.next();
				listOfOriginalAttributes.add(originalAttribute);
				Attribute newAttribute = (Attribute) originalAttribute.clone();
				if(atts.getRole(newAttribute).isSpecial()){
					if(atts.getRole(newAttribute).getSpecialName().equals("batch"))
						batchAvailable = true;
					specialMapping.put(newAttribute, atts.getRole(newAttribute).getSpecialName());
				}	
				listOfAttributes.add(newAttribute);
			}
			
			// If the input has no batch attribute, a new one is appended as the last column.
			if(!batchAvailable){
				Attribute batchAttribute = AttributeFactory.createAttribute("batch", Ontology.INTEGER);
				specialMapping.put(batchAttribute, "batch");
				listOfAttributes.add(batchAttribute);
			}
			
			// Each remaining attribute name triggers one tokenization pass.
			for (int b = 0; b < attNames.size(); b++) {
				
				/*
				 * Do not use the new token attribute text as input for tokenization.
				 */
				if(attNames.get(b).equals(tokenAttributeName))
					continue;			
				if(attNames.get(b).equals(tokenNoAttributeName))
					continue;	
				if(attNames.get(b).equals(parentTokenNoAttributeName))
					continue;
				
				if(getParameterAsBoolean(PARAMETER_EXTRACT_FROM_ATTRIBUTE_NAME)){					
					// The attribute name itself is tokenized. Round also selects which example's
					// values are copied, so the k-th name pairs with the k-th example.
					out = createExampleSet(out,eSet,attNames.get(b),listOfAttributes, listOfOriginalAttributes, specialMapping,round++);					
				}
				else{
					try {
						// In this mode batch numbers are the example indexes plus one.
						batch = 1;
						String attributeName = getParameterAsString(PARAMETER_EXTRACT_FROM_OPTIONAL_NAME);
						Attribute temp = null;
						for(int i=0;i<eSet.size();i++){
							Example e = eSet.getExample(i);
							temp = e.getAttributes().get(attributeName);
							// Turns the stored index back into the nominal value, so the chosen
							// attribute must be nominal.
							String tok = temp.getMapping().mapIndex(new Double(e.getValue(temp)).intValue());

							// When i is 0 a fresh table is started, so each pass over the names
							// rebuilds out and only the last pass remains.
							out = createExampleSet(out,eSet,tok,listOfAttributes, listOfOriginalAttributes, specialMapping,i);
						}
					}
					catch (Exception e){
						 e.printStackTrace();
						 throw e;
						}
				}
			}
			return out;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a table from the clone columns. When round is not 0, it first copies all rows of eSet
	 * and then appends the token rows for this text.
	 */
	protected ExampleSet createExampleSet(ExampleSet eSet, ExampleSet original,String text, List<Attribute> listOfAttributes, List<Attribute> listOfOriginalAttributes, Map<Attribute, String> specialMapping,
			int round) {
		
		// create new example table with a combination of pre-defined and new attributes
		MemoryExampleTable met = new MemoryExampleTable(listOfAttributes);		
		if(round!=0){			
			for (int a = 0; a < eSet.size(); a++) { // loop through all examples of the example set
				Example e = eSet.getExample(a);
				double[] data = new double[listOfAttributes.size()];
				for(int b=0;b<data.length;b++){
					data[b] = e.getValue(listOfAttributes.get(b));
				}
				DataRow d = new DoubleArrayDataRow(data);
				met.addDataRow(d);
			}
		}
		
		met = tokenizeExampleSet(text, original, round, listOfAttributes, listOfOriginalAttributes, met);
		// Special roles are reattached by their recorded names.
		return met.createExampleSet(specialMapping);
	}

	/**
	 * Helping method to modify the metadata: adds the batch attribute (if missing)
	 * and the token attribute.
	 * 
	 * @param metaData
	 *            is the incoming example set metadata
	 * @return the modified metadata
	 * @throws UndefinedParameterError
	 */
	private MetaData modMetaData(ExampleSetMetaData metaData)
			throws UndefinedParameterError {
		// Batch is added only when no attribute of that name exists, as in apply.
		if (metaData.getAttributeByName("batch") == null) {
			AttributeMetaData amd = new AttributeMetaData("batch", Ontology.INTEGER);
			metaData.addAttribute(amd);
		}
		
		// There is no fallback to "token" here. An unset name throws UndefinedParameterError,
		// which the rule catches.
		AttributeMetaData amd = new AttributeMetaData(getParameterAsString(PARAMETER_NEW_TOKEN_NAME), Ontology.NOMINAL);
		// Every example is counted as missing for the new token attribute.
		amd.setNumberOfMissingValues(metaData.getNumberOfExamples());
		metaData.addAttribute(amd);
		
		return metaData;
	}
	
	/**
	 * Appends one row per token. The token column gets the token's mapping index, and a column
	 * whose original has the batch role, or the batch column appended after the originals, gets
	 * batch. Other columns copy the example at index round.
	 * Example: "a b" at batch 3 gives two rows, both with batch 3.
	 */
	protected MemoryExampleTable tokenizeExampleSet(String text, ExampleSet original,int round,List<Attribute> listOfAttributes, List<Attribute> listOfOriginalAttributes,MemoryExampleTable met){
		String [] textArray = tokenization(text);
		Example e = original.getExample(round);			
		for(int i=0;i<textArray.length;i++){	
			
			double[] data = new double[listOfAttributes.size()];
			// The token column is among the originals, so column b copies original b.
			for(int b=0;b<data.length;b++){
				if(listOfAttributes.get(b).getName().equals(tokenAttributeName)){
					// set the corresponding token for the new attribute token
					data[b] = listOfAttributes.get(b).getMapping().mapString(textArray[i]);
				}
				else if(b >= listOfOriginalAttributes.size()){
					// the batch column appended when the input has none
					data[b] = batch;
				}
				else{
					boolean dataBSet = false;
					AttributeRole r = original.getAttributes().getRole(listOfOriginalAttributes.get(b));
					if(r.isSpecial()){
						if(r.getSpecialName().equals("batch")){
							data[b] = batch;
							dataBSet = true;
						}	
					}
					if(!dataBSet)	
						data[b] = e.getValue(listOfOriginalAttributes.get(b));
				}
			}	
			DataRow d = new DoubleArrayDataRow(data);
			met.addDataRow(d);

		}	
		// Incremented once per text, even when the text yields no tokens.
		batch++;
		return met;
	}
	
	/**
	 * Subclasses override this; each array element becomes one output row.
	 */
	protected String[] tokenization(String text) {
		return null;
	}
	
	/**
	 * Returns a list of parameters. This method is called to derive the parameter types from.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> params = super.getParameterTypes();
        // Defaults to true, which tokenizes attribute names instead of a chosen attribute's
        // values.
        params.add(new ParameterTypeBoolean(PARAMETER_EXTRACT_FROM_ATTRIBUTE_NAME, "Extract the tokens out of the attribute name?", true));
        params.add(new ParameterTypeAttribute(PARAMETER_EXTRACT_FROM_OPTIONAL_NAME, "Extract the tokens out of an optional attribute?", exampleSetInput));
        params.add(new ParameterTypeString(PARAMETER_NEW_TOKEN_NAME, "In which attribute should the extracted tokens be saved?", true));
        return params;
	}
	
	/**
	 * Returns the current batch number.
	 * 
	 * @see setBatch
	 */
	public int getBatch(){
		return batch;
	}
	
	/**
	 * Sets the batch number.
	 * 
	 * @see getBatch
	 */
	public void setBatch(int batch){
		this.batch = batch;
	}
	
}
