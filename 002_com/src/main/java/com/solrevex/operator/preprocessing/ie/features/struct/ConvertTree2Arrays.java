/*
 * Converts each example's tree in the "structID" object attribute into an array-based tree and
 * writes it back into that same attribute, returning the example set it was given.
 */
package com.solrevex.operator.preprocessing.ie.features.struct;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ObjectAttribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.features.construction.AbstractFeatureConstruction;
import com.solrevex.operator.learner.treekernel.kernel.tools.FTKTreeKernelStructure;
import com.solrevex.operator.preprocessing.ie.features.tools.ArrayTree;

import edu.stanford.nlp.trees.Tree;

import java.util.Iterator;

public class ConvertTree2Arrays extends AbstractFeatureConstruction {

	

	/**
	 * Creates a new operator of the given description configuration.
	 * 
	 * @param description
	 */
	public ConvertTree2Arrays(OperatorDescription description) {
		super(description);
	}

	
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException{
		
		ObjectAttribute tree = (ObjectAttribute) exampleSet.getAttributes().get("structID");
		
		Iterator<Example> iter = exampleSet.iterator();
		Example e;
		while(iter.hasNext()){
			e = iter.next();
			
			
			// The attribute value is a double holding the index of the object in the attribute's
			// mapping, so it is truncated to an int before lookup.
			int index = new Double(e.getValue(tree)).intValue();
			// Every object in this mapping is assumed to be an FTKTreeKernelStructure, so the cast
			// fails for any other stored type.
			FTKTreeKernelStructure t = (FTKTreeKernelStructure) tree.getMapping().mapObjectIndex(index);
			Tree temp = t.getRoot();
			
			// replace the stored tree by its array-based form
			FTKTreeKernelStructure newOne = new FTKTreeKernelStructure(new ArrayTree(temp));
			// mapString registers the new structure in the mapping and returns its index, which
			// becomes the example's new value.
			e.setValue(tree, tree.getMapping().mapString(newOne));
			
		
		}	
		
		return exampleSet;
		
	}

}
