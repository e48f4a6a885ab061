/*
 * Turns a token-level example set into an entity-pair example set. Consecutive examples that share
 * a batch value form one sequence, and the tokens of each entity in that sequence are merged into
 * one row with their words joined. Then, for each batch, one output row is emitted for every
 * unordered pair of those entity rows. Every original attribute appears twice in the output, once
 * as a clone and once as a clone renamed with the suffix "2", holding the first and second
 * entity's values. apply builds the interleaved attribute list, createExampleSet wraps the table,
 * and createDataTable streams the examples once and fills it.
 */
package com.solrevex.operator.preprocessing.ie.relations;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RelationCandidateExampleSet extends Operator {

	public static final String PARAMETER_WORD_ATT = "word att";
	public static final String PARAMETER_ENT_ATT = "entity att";
	public static final String PARAMETER_ENT_VALUE = "entity value";
	public static final String PARAMETER_USE_IOB = "use iob";
	public static final String PARAMETER_USE_REL = "use rel";
	public static final String PARAMETER_REL_ATT = "relation-partner att";
	public static final String PARAMETER_POS_LABEL = "positive label value";
		
	public RelationCandidateExampleSet(OperatorDescription description) {
		super(description);
	}

	/**
	 * The output holds the unchanged input followed by the pair set; a null from apply(ExampleSet)
	 * becomes an OperatorException.
	 */
	public IOObject[] apply() throws OperatorException {

		ExampleSet eSet = getInput(ExampleSet.class);
		ExampleSet eSetOut = apply(eSet);
		if (eSetOut == null)
			throw new OperatorException("Could not create the relation candidate example set.");

		return new IOObject[] { eSet, eSetOut };
	}

	public ExampleSet apply(ExampleSet eSet) {

		try {

			Iterator<Attribute> iter = eSet.getAttributes().iterator();
			ArrayList<String> attNames = new ArrayList<String>();
			while (iter.hasNext()) {
				String name = iter.next().getName();
				if (name.length() > 0)
					attNames.add(name);
			}

			// This clone is what createDataTable reads examples from.
			ExampleSet out = (ExampleSet) eSet.clone();

			// create for every attribute two corresponding attributes
			Attributes atts = eSet.getAttributes();
			List<Attribute> listOfAttributes = new ArrayList<Attribute>();
			List<Attribute> listOfOriginalAttributes = new ArrayList<Attribute>();
			Map<Attribute, String> specialMapping = new HashMap<Attribute, String>();
			Iterator<Attribute> originalAttributes = atts.allAttributes();
			// The order is interleaved: index 2k holds the clone of original attribute k and 2k+1
			// its "2" copy, e.g. word, ent gives word, word2, ent, ent2. createDataTable's b/2
			// mapping relies on this.
			while (originalAttributes.hasNext()) {
				Attribute originalAttribute = originalAttributes.next();
				listOfOriginalAttributes.add(originalAttribute);
				Attribute newAttribute = (Attribute) originalAttribute.clone();
				Attribute newAttribute2 = (Attribute) newAttribute.clone();
				newAttribute2.setName(newAttribute.getName() + "2");
				// Test if attribute is special and copy its role
				if (atts.getRole(originalAttribute).isSpecial()) {
					if (atts.getRole(newAttribute).getSpecialName().equals("batch")) {						
					}
					// Both copies take the original's special role name.
					specialMapping.put(newAttribute, atts.getRole(originalAttribute).getSpecialName());
					specialMapping.put(newAttribute2, atts.getRole(originalAttribute).getSpecialName());
				}
				// collect new attribute
				listOfAttributes.add(newAttribute);
				listOfAttributes.add(newAttribute2);				
			}

			out = createExampleSet(out, eSet, listOfAttributes, listOfOriginalAttributes, specialMapping);

			return out;

		} catch (Exception e) {
			// Any exception is printed and null is returned, which apply() turns into an
			// OperatorException.
			e.printStackTrace();
		}

		return null;
	}

	protected ExampleSet createExampleSet(ExampleSet eSet, ExampleSet original, List<Attribute> listOfAttributes,
			List<Attribute> listOfOriginalAttributes, Map<Attribute, String> specialMapping) {
		MemoryExampleTable met = new MemoryExampleTable(listOfAttributes);
		
		int round = 1;

		if (round != 0) {			
			met = createDataTable(met, eSet, listOfAttributes, listOfOriginalAttributes);
		}
		
		return met.createExampleSet(specialMapping);
	}

	protected MemoryExampleTable createDataTable(MemoryExampleTable met, ExampleSet eSet, List<Attribute> listOfAttributes, List<Attribute> listOfOriginalAttributes){
		
		Example prevEx = null;
		Example e = null;
		// Sequences are delimited by the attribute named "batch"; a change in its value starts a
		// new sequence.
		Attribute batch = eSet.getAttributes().get("batch");
		String attName = null;
		String attValue = null;
		String relName = null;
		Attribute rel = null;
		String attWord = null;
		Attribute attW = null;
		String positiveLabelValue = null;
		
		// Each parameter lookup failure is only printed, leaving the value null.
		try {
			attWord = getParameterAsString(PARAMETER_WORD_ATT);
			attW = eSet.getAttributes().get(attWord);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		
		try {
			relName = getParameterAsString(PARAMETER_REL_ATT);
			rel = eSet.getAttributes().get(relName);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		
		try {
			positiveLabelValue = getParameterAsString(PARAMETER_POS_LABEL);																					
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		
		Iterator<Attribute> iterA = eSet.getAttributes().iterator();
		Attribute att = null;
		ArrayList<DataRow> list4Seq = new ArrayList<DataRow>();
		try {
			attName = getParameterAsString(PARAMETER_ENT_ATT);
			// Linear search for the entity attribute by name; att stays null if no attribute
			// matches.
			while ((att = iterA.hasNext() ? iterA.next() : null) != null)
				if (att.getName().equals(attName))
					break;
			
			attValue = getParameterAsString(PARAMETER_ENT_VALUE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Attribute label = eSet.getAttributes().getLabel();
		
		DataRow iobTemp = null;
		String iobWord = "";
		Iterator<Example> exampleSetIterator = eSet.iterator();
		int count = 0;
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		boolean IOB = false;
		boolean prevIOB = false;
		boolean respectIOB = getParameterAsBoolean(PARAMETER_USE_IOB);
		boolean REL = getParameterAsBoolean(PARAMETER_USE_REL);		
		
		// The loop runs one more time after the last example with e == null so the final batch is
		// flushed and paired.
		while (exampleSetIterator.hasNext() || e != null) {

			prevEx = e;
			e = exampleSetIterator.hasNext() ? exampleSetIterator.next() : null;
			
			// In IOB mode a "B-" tag starts an entity, and a second "B-" while already inside one
			// sets prevIOB so the earlier entity is closed first; any tag not starting with "I-"
			// ends it.
			if (respectIOB && e != null) {
				if (e.getValueAsString(att).startsWith("B-")) {
					if (IOB)
						prevIOB = true;
					IOB = true;
				} else if (IOB && !e.getValueAsString(att).startsWith("I-")) {
					IOB = false;
				}
			} else if (e != null) {
				// Without IOB every tagged token is an entity of its own.
				prevIOB = IOB;
				// IOB here is true for every token whose entity value differs from the "no entity"
				// value.
				IOB = !e.getValueAsString(att).equals(attValue);
			}
			
			// if not in the same sequence or there is no previous example
			// (first example) => don't pair the actual example with the
			// previous one				
			if (prevEx == null || e == null || e.getValue(batch) != prevEx.getValue(batch)) {
				// prevIOB is reset so a pending B- split is not carried across a batch boundary.
				prevIOB = false;
				
				// Pending words are flushed as an entity row: it is copied from the previous
				// example, with the word set to the joined words and the entity value stripped of
				// its two-character prefix, e.g. "B-PER" becomes "PER".
				if (!iobWord.equals("")){
					iobTemp = copy(prevEx.getDataRow(), iobTemp, factory, listOfOriginalAttributes);							
					iobTemp.set(attW, attW.getMapping().mapString(iobWord));
					iobTemp.set(att, att.getMapping().mapString(prevEx.getValueAsString(att).substring(2)));
					
					// With REL on, an entity whose label equals the positive label numerically is
					// kept only if its relation-partner value is not the "no entity" value; other
					// labels are always kept. With REL off, every entity is kept.
					if (REL && (!prevEx.getValueAsString(rel).equals(attValue))
							&& new Double(prevEx.getValueAsString(label)).doubleValue() == new Double(positiveLabelValue).doubleValue())
						list4Seq.add(iobTemp);
					else if (!REL || (new Double(prevEx.getValueAsString(label)).doubleValue() != new Double(positiveLabelValue).doubleValue()) )
						list4Seq.add(iobTemp);
					
					iobWord = "";
				}
				
				// n entity rows give n(n-1)/2 output rows; for example 3 entities give the pairs
				// (0,1), (0,2) and (1,2).
				for (int i = 0; i < list4Seq.size(); i++)
					for (int j = i + 1; j < list4Seq.size(); j++) {
						DataRow one = list4Seq.get(i);
						DataRow two = list4Seq.get(j);
						DataRow d = factory.create(listOfAttributes.size());						
						// b walks the interleaved list two at a time: the first entity's value
						// fills slot b and the second's fills b+1, both read from original
						// attribute b/2.
						for (int b = 0; b < (listOfOriginalAttributes.size() * 2); b += 2) {
							d.set(listOfAttributes.get(b), one.get(listOfOriginalAttributes.get(b / 2)));
							d.set(listOfAttributes.get(b + 1), two.get(listOfOriginalAttributes.get(b / 2)));
						}
						met.addDataRow(d);
					}
				// Clearing here keeps pairs from ever spanning two batches.
				list4Seq.clear();
			}
			// collect for every entity all tokens in a sequence, the first token of a batch too
			if (e != null) {
				// The loop over attributes only serves to detect whether an attribute named as the
				// entity attribute exists before handling the entity token.
				for (int b = 0; b < listOfAttributes.size(); b++) {
						if (listOfAttributes.get(b).getName().equals(attName)
								&& !e.getValueAsString(att).equals(attValue)) {						
							// if following example has B- sign, add old iobWord to list
							if (prevIOB) {
								prevIOB = false;
								iobTemp = copy(prevEx.getDataRow(), iobTemp, factory, listOfOriginalAttributes);							
								iobTemp.set(attW, attW.getMapping().mapString(iobWord));
								iobTemp.set(att, att.getMapping().mapString(prevEx.getValueAsString(att).substring(2)));
								
								if (REL && (!prevEx.getValueAsString(rel).equals(attValue))
										&& new Double(prevEx.getValueAsString(label)).doubleValue() == new Double(positiveLabelValue).doubleValue())
									list4Seq.add(iobTemp);
								else if (!REL || (new Double(prevEx.getValueAsString(label)).doubleValue() != new Double(positiveLabelValue).doubleValue()) )
									list4Seq.add(iobTemp);
								
								iobWord = "";
							}
														
							// Words are joined with single spaces, e.g. "New" then "York" gives
							// "New York".
							if (IOB && attW != null) {
								if (iobWord.isEmpty())
									iobWord += e.getValueAsString(attW);
								else
									iobWord += (" " + e.getValueAsString(attW));

							} // an entity without I- comes: end of entity => add the collected words
							else if (!IOB && !iobWord.equals("")) {
								// Here the entity row is copied from the run's last token.
								iobTemp = copy(prevEx.getDataRow(), iobTemp, factory, listOfOriginalAttributes);							
								iobTemp.set(attW, attW.getMapping().mapString(iobWord));
								iobTemp.set(att, att.getMapping().mapString(prevEx.getValueAsString(att).substring(2)));
								
								if (REL && (!prevEx.getValueAsString(rel).equals(attValue))
										&& new Double(prevEx.getValueAsString(label)).doubleValue() == new Double(positiveLabelValue).doubleValue())
									list4Seq.add(iobTemp);
								else if (!REL || (new Double(prevEx.getValueAsString(label)).doubleValue() != new Double(positiveLabelValue).doubleValue()) )
									list4Seq.add(iobTemp);
								
								iobWord = "";
							}

							break;
						}
						// the end of an entity was found
						else if (!iobWord.equals("") && e.getValueAsString(att).equals(attValue)) {
							// The row is copied from prevEx, the last token of the entity, with
							// the joined words and the prefix-stripped entity value.
							iobTemp = copy(prevEx.getDataRow(), iobTemp, factory, listOfOriginalAttributes);							
							iobTemp.set(attW, attW.getMapping().mapString(iobWord));
							iobTemp.set(att, att.getMapping().mapString(prevEx.getValueAsString(att).substring(2)));
							
							if (REL && (!prevEx.getValueAsString(rel).equals(attValue))
									&& new Double(prevEx.getValueAsString(label)).doubleValue() == new Double(positiveLabelValue).doubleValue())
								list4Seq.add(iobTemp);
							else if (!REL || (new Double(prevEx.getValueAsString(label)).doubleValue() != new Double(positiveLabelValue).doubleValue()) )
								list4Seq.add(iobTemp);
							
							iobWord = "";							
						}
				}
			}
			count++;
		}
		
		return met;
		
	}
	
	/**
	 * A fresh row is created on each call, so rows already stored in list4Seq are never
	 * overwritten; only the original attributes are copied.
	 */
	private DataRow copy(DataRow old, DataRow newOne, DataRowFactory factory, List<Attribute> listOfOriginalAttributes){
		newOne = factory.create(listOfOriginalAttributes.size());
		for (int c = 0; c < listOfOriginalAttributes.size(); c++)
			newOne.set(listOfOriginalAttributes.get(c), old.get(listOfOriginalAttributes.get(c)));
		return newOne;
	}

	private static final Class[] INPUT_CLASSES = new Class[] { ExampleSet.class };
	/**
	 * The first output is the input set and the second is the pair set, matching apply().
	 */
	private static final Class[] OUTPUT_CLASSES = new Class[] { ExampleSet.class, ExampleSet.class };

	public Class<?>[] getInputClasses() {
		return INPUT_CLASSES;
	}

	public Class<?>[] getOutputClasses() {
		return OUTPUT_CLASSES;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Seven parameters are appended to the inherited ones: five strings naming attributes and
		// values, and two booleans for IOB and relation filtering.
		List<ParameterType> params = super.getParameterTypes();
		
		params.add(new ParameterTypeString(PARAMETER_WORD_ATT,"name of attribut which contains the feature word", false));
		params.add(new ParameterTypeString(PARAMETER_ENT_ATT,"name of attribut which contains the feature entity", false));
		params.add(new ParameterTypeString(PARAMETER_ENT_VALUE,"standard-value of attribut which contains the feature entity", false));
		params.add(new ParameterTypeBoolean(PARAMETER_USE_IOB, "iob-tagging needs to put B- and I- tagged entities together in one", false));
		params.add(new ParameterTypeBoolean(PARAMETER_USE_REL, "the relation-partners are tagged", false));
		params.add(new ParameterTypeString(PARAMETER_REL_ATT, "name of attribut which contains the relation-partner information", false));
		params.add(new ParameterTypeString(PARAMETER_POS_LABEL, "positive label-value", false));
		
		return params;
	}
}
