/*
 * Keeps a fraction of the batches of an example set that is split by its special "batch"
 * attribute, and returns the input unchanged when no sample size is set. Without stratification it
 * keeps the leading batches. With stratification it first works out a target count for each label
 * value, ordered from the smallest target up. Then recursiveSampleBuilder adds random batches,
 * found by numberOfSubset2Select, until every label value reaches its target. The subset selection
 * of one SplittedExampleSet is changed in place throughout. The lists of selected and deselected
 * subset indices travel through every call.
 */
package com.solrevex.operator.validation;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Statistics;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Sampling extends Operator {

	/** Wraps a map entry so that entries can be sorted by their integer value. */
	private class MapEntry implements Comparable<MapEntry>{
	    
	    private Map.Entry entry;
	    
	    public MapEntry(Map.Entry entry){
	        this.entry = entry;
	    }
	    
	    public Map.Entry getEntry(){
            return entry;
        }

        /**
         * Sorts in ascending order of the wrapped integer value, e.g. values 3 and 7 give -1, so
         * the smaller target comes first.
         */
        public int compareTo(MapEntry anotherEntry) {
	        Integer thisIntegerVal = (Integer)getEntry().getValue();
	        int thisVal = thisIntegerVal;
	        Integer anotherIntegerVal = (Integer)anotherEntry.getEntry().getValue();
	        int anotherVal = anotherIntegerVal;
	        return (thisVal>anotherVal ? 1 : (thisVal==anotherVal ? 0 : -1));
	    }
	}
	
    /**
     * Parameter keys, shared by getParameterTypes and every parameter read in this class.
     */
    private final String PARAMETER_SAMPLE_STRATIFIED = "sample stratified";
	private final String PARAMETER_SAMPLE_SIZE = "sample size";
    
	public Sampling(OperatorDescription description) {
		super(description);
	}
	
	/**
	 * Each batch value becomes one subset. The result is the same split set with a subset
	 * selection, or the untouched input.
	 */
	public IOObject[] apply() throws OperatorException {
		ExampleSet inputSet = getInput(ExampleSet.class);

		Attribute batchAttribute = inputSet.getAttributes().getSpecial("batch");
		if (batchAttribute == null)
			throw new UserError(this, 113, new Object[] { "batch" });
		SplittedExampleSet splittedES = SplittedExampleSet.splitByAttribute(inputSet, batchAttribute);

		// A missing sample size means no sampling at all, so the input set is passed through.
		if (getParameter(PARAMETER_SAMPLE_SIZE) != null) {
			double sampleSize = getParameterAsDouble(PARAMETER_SAMPLE_SIZE);
			// The batch count is truncated, e.g. 20 batches and sample size 0.25 give 5 batches,
			// and 10 batches at 0.05 give none.
			int countOfBatches = (int) (splittedES.getNumberOfSubsets() * sampleSize);

			if (getParameterAsBoolean(PARAMETER_SAMPLE_STRATIFIED)) {
				// Statistics must be recomputed before counts per label value are read, or they
				// would not match the current selection.
				splittedES.recalculateAllAttributeStatistics();
				Attribute label = splittedES.getAttributes().getLabel();
				// target number of examples per label value
				HashMap<String, Integer> mapping = new LinkedHashMap<String, Integer>();
				for (Iterator<String> i = label.getMapping().getValues().iterator(); i.hasNext();) {
					String v = i.next();
					// Targets are truncated to whole examples, e.g. 41 examples of a value at
					// sample size 0.5 give a target of 20.
					mapping.put(v,new Double(splittedES.getStatistics(label, Statistics.COUNT, v)*sampleSize).intValue());
				}
				
				ArrayList<MapEntry> mapEntryList = new ArrayList<MapEntry>();
				for (Iterator i = mapping.entrySet().iterator(); i.hasNext(); ) {
					mapEntryList.add(new MapEntry((Map.Entry)i.next()));
				}
				
				// Refilling the LinkedHashMap in sorted order makes later scans meet the label
				// value with the smallest target first.
				Collections.sort(mapEntryList);
				mapping.clear();
				for (int i=0; i<mapEntryList.size(); i++){
				    MapEntry m = mapEntryList.get(i);
				    mapping.put((String)m.getEntry().getKey(), (Integer)m.getEntry().getValue());
				}
				
				try 
				{
					// The builder starts from an empty selection, so only the batches it adds end
					// up in the sample.
					splittedES.clearSelection();
					splittedES = recursiveSampleBuilder(splittedES, mapping, new ArrayList<Integer>(), new ArrayList<Integer>(), 0);
					
					for (Iterator<String> i = mapping.keySet().iterator(); i.hasNext();) {
						String v = i.next();
						double value = new Double(splittedES.getStatistics(label, Statistics.COUNT, v)).intValue();
					}					
				}
				catch (Exception e) {
					// The builder changes splittedES in place, so after an exception the set goes
					// out with whatever selection it holds by then.
					e.printStackTrace();
				}
			}else{
				// Keeps subsets 0 to countOfBatches-1, in subset order, with no randomness.
				splittedES.clearSelection();
				for (int i=0; i<countOfBatches; i++){
					splittedES.selectAdditionalSubset(i);
				}
			}
			
			return new IOObject[] { splittedES };
		}

		return new IOObject[] { inputSet };
	}
	
	/**
	 * Returns the subset index of a batch that contains an example of the first label value still
	 * below its target and is in neither list. The index is the batch value minus one, so batch
	 * values are taken to count up from 1. Returns -1 when no such batch turns up in about 100
	 * draws, unless the last candidate was already deselected.
	 */
	private int numberOfSubset2Select(SplittedExampleSet splitSet, HashMap<String, Integer> map, List<Integer> alreadySelected, List<Integer> alreadyDeselected){
		// The search inverts the selection, so it works on a clone of the given set and inverts
		// back before returning.
		SplittedExampleSet clonedSet = (SplittedExampleSet)splitSet.clone();
		
		Attribute label = clonedSet.getAttributes().getLabel();
		String val = "";
		clonedSet.recalculateAllAttributeStatistics();
		// Picks the first label value, in the sorted map order, whose current count is still below
		// its target.
		for (Iterator<String> i = map.keySet().iterator(); i.hasNext();) {
			String v = i.next();
			double value = new Double(clonedSet.getStatistics(label, Statistics.COUNT, v)).intValue();
			if(map.get(v).intValue()>value){
				val = v;
				break;
			}
		}
		
		
		// pick a random batch among the not yet selected examples
		clonedSet.invertSelection();
		int result = -1;
		int round = 0;
		do{
			// A random index over the inverted selection draws one example from a batch that is
			// not yet selected.
			Example current = clonedSet.getExample(new Double(Math.random()*clonedSet.size()).intValue());
			
			Attribute batch = current.getAttributes().getSpecial("batch");
			
			if(current.getValueAsString(label).equals(val)){
				result = new Double(current.getValue(batch)).intValue()-1;
				
				if (!alreadySelected.contains(result) && !alreadyDeselected.contains(result))
					break;				
			}
			
			// After more than 100 rounds the search stops; a last candidate that was not
			// deselected gives -1.
			if (round++ > 100) {
				if (!alreadyDeselected.contains(result))
					result = -1;
				break;
			}
		}while(true);
		
		// Restores the clone's original selection.
		clonedSet.invertSelection();
		return result;
	}

	/**
	 * Looks for a selected, not yet deselected batch that contains an example of the first label
	 * value whose count has reached its target times one plus the sample size. After more than 100
	 * draws it returns the last candidate only if that batch was already deselected, and otherwise
	 * keeps drawing.
	 */
	private int numberOfSubset2Deselect(SplittedExampleSet splitSet, HashMap<String, Integer> map, List<Integer> alreadySelected, List<Integer> alreadyDeselected){
		Attribute label = splitSet.getAttributes().getLabel();
		String val = "";
		splitSet.recalculateAllAttributeStatistics();
		// Used when reading the sample size throws.
		double sampleSize = 0.1;
		try{
			sampleSize = getParameterAsDouble(PARAMETER_SAMPLE_SIZE);
		}catch(Exception ee){ee.printStackTrace();}
		for (Iterator<String> i = map.keySet().iterator(); i.hasNext();) {
			String v = i.next();
			double value = new Double(splitSet.getStatistics(label, Statistics.COUNT, v)).intValue();
			// With target 20 and sample size 0.5 a label value qualifies once its count reaches
			// 30.
			if(map.get(v).intValue()*(1+sampleSize)<=value){
				val = v;
				break;
			}
		}
		
		int result = -1;
		int round = 0;
		do{
			Example current = splitSet.getExample(new Double(Math.random()*splitSet.size()).intValue());
			if(current.getValueAsString(label).equals(val)){
				Attribute batch = current.getAttributes().getSpecial("batch");
				result = new Double(current.getValue(batch)).intValue()-1;
				
				if (alreadySelected.contains(result) && !alreadyDeselected.contains(result))
					return result;
			}
			
			if (round++ > 100 && alreadyDeselected.contains(result))
				return result;
		}while(true);
	}
	
	/** Adds batches until every label value reaches its target count. */
	private SplittedExampleSet recursiveSampleBuilder(SplittedExampleSet splitSet, HashMap<String, Integer> map, ArrayList<Integer> alreadySelected, ArrayList<Integer> alreadyDeselected, int round) throws Exception{
		Attribute label = splitSet.getAttributes().getLabel();
			
		// rightDirection recomputes statistics on each pass and stays true while any label value
		// is below its target.
		while(rightDirection(label, splitSet, map)){
			int select = numberOfSubset2Select(splitSet, map, alreadySelected, alreadyDeselected);
        	
			// Without a guided candidate, a uniformly random subset that has not yet been selected
			// is used instead.
			if(select==-1){
				do
					select = (int)(Math.random()*splitSet.getNumberOfSubsets());
				while(alreadySelected.contains(select));
			}
			
			// Adds the chosen batch to the current selection without dropping earlier ones.
			splitSet.selectAdditionalSubset(select);

			int oldbatch = -1;
			for(int i=0; i<splitSet.size(); i++){
				int batchIndex = new Double(splitSet.getExample(i).getValue(splitSet.getAttributes().get("batch"))).intValue()-1;
				if(batchIndex>oldbatch){
					oldbatch = batchIndex;
				}				
			}
			// Recording the index keeps numberOfSubset2Select and the random fallback from
			// choosing this batch again.
			alreadySelected.add(select);
		}
		
		boolean correct = false;
		boolean wrongDirection = false;

		// The sample is done only when every label value has reached its target.
		for (Iterator<String> i = map.keySet().iterator(); i.hasNext();) {
			String v = i.next();				
			double value = new Double(splitSet.getStatistics(label, Statistics.COUNT, v)).intValue();
			
			if(map.get(v).intValue()<=value){
				correct = true;
			}else{
				correct = false;
				break;
			}					
		}
		
		if(correct) {
			return splitSet;
		}

		if(wrongDirection){
			while(wrongDirection(label, splitSet, map)){
				int deselect = numberOfSubset2Deselect(splitSet, map, alreadySelected, alreadyDeselected);
				int deselectPos = -1;
				
				// A -1 result falls back to a random entry of the selected list.
				if(deselect==-1){
					deselectPos = (int) (Math.random() * alreadySelected.size());
				}
					
				if(deselectPos != -1)
					deselect = alreadySelected.get(deselectPos);

				// Boxing makes this remove the value itself instead of the element at that
				// position.
				alreadySelected.remove(new Integer(deselect));
				alreadyDeselected.add(deselect);
				
				// Inverting, selecting the subset and inverting back leaves exactly that subset
				// unselected and every other subset as it was.
				splitSet.invertSelection();
				splitSet.selectAdditionalSubset(deselect);
				splitSet.invertSelection();
			}
		}
		
		splitSet.recalculateAllAttributeStatistics();
		for (Iterator<String> i = label.getMapping().getValues().iterator(); i.hasNext();) {
			String v = i.next();
		}
		
		// Each call passes the same set and lists on, with the round counter one higher.
		return recursiveSampleBuilder(splitSet, map, alreadySelected, alreadyDeselected, ++round);
	}
	
	/**
	 * True once any label value has at least twice its target, e.g. target 20 and count 40.
	 */
	private boolean wrongDirection(Attribute label, SplittedExampleSet splitSet, HashMap<String, Integer> map){
		splitSet.recalculateAllAttributeStatistics();
		for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
			String v = it.next();
			double value = new Double(splitSet.getStatistics(label, Statistics.COUNT, v)).intValue();
			if(map.get(v).intValue()*2<=value){
				return true;
			}
		}
		return false;
	}

	/**
	 * True while any label value still has fewer examples than its target, e.g. target 20 and
	 * count 19.
	 */
	private boolean rightDirection(Attribute label, SplittedExampleSet splitSet, HashMap<String, Integer> map){
		splitSet.recalculateAllAttributeStatistics();
		for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
			String v = it.next();
			double value = new Double(splitSet.getStatistics(label, Statistics.COUNT, v)).intValue();
			if(map.get(v).intValue()>value){					
				return true;
			}
		}
		return false;
	}
	
	private static final Class[] INPUT_CLASSES = { ExampleSet.class };
	private static final Class[] OUTPUT_CLASSES = { ExampleSet.class };

	public Class<?>[] getInputClasses() {
		return INPUT_CLASSES;
	}

	public Class<?>[] getOutputClasses() {
		return OUTPUT_CLASSES;
	}

    @Override
    public List<ParameterType> getParameterTypes() {
    	// Stratification is off by default, and the sample size must lie between 0.00001 and 1.0.
    	List<ParameterType> params = super.getParameterTypes();
    	params.add(new ParameterTypeBoolean(PARAMETER_SAMPLE_STRATIFIED, "sample stratified?", false));
    	params.add(new ParameterTypeDouble(PARAMETER_SAMPLE_SIZE, "sample stratified?", 0.00001d, 1.0d));
        return params;
    }
}
