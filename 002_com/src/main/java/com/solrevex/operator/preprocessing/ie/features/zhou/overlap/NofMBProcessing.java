/*
 * Computes a relation feature from the positions of two entities. For plain positions it reports
 * whether they are adjacent. For a parse tree it counts the nodes with configured mention labels
 * that lie between E1 and E2. newValueToInsertTree gets E1's end offset and E2's start offset from
 * findPosition, gathers the end offsets of each mention label with findPositions, and keeps those
 * strictly between the two. getParameterTypes swaps the inherited operatorName parameter for one
 * defaulting to "index" and adds the mention-types list, whose second column is the label that is
 * searched for.
 */
package com.solrevex.operator.preprocessing.ie.features.zhou.overlap;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.preprocessing.ie.features.tools.ExampleIteration;
import com.solrevex.operator.preprocessing.ie.features.tools.RelationPreprocessOperatorImpl;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import edu.stanford.nlp.trees.Tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Inserts a '1' if the two positions are directly next to each other, otherwise '-1'.<br/>
 * For trees the number of the configured mentions between the two entities is inserted.
 *
 */
public class NofMBProcessing extends RelationPreprocessOperatorImpl {

	private static String PARAMETER_MENTION_TYPES = "mention types";
	
	public NofMBProcessing(OperatorDescription description) {
		super(description);
	}

	@Override
	protected String newValueToInsert(String w1, String w2,
			List<String> addAtts, int length, ExampleIteration exIter) {
		// Both strings must parse as integers, otherwise a NumberFormatException is thrown; for
		// example "3","4" gives "1" and "3","5" gives "-1".
		int pos1 = new Integer(w1);
		int pos2 = new Integer(w2);
		if(pos1+1 == pos2 || pos1-1 ==pos2) //Only a difference of one becomes '1'
			return "1";		
		else
			return "-1";			
	}

	/**
	 * Here the destinations are the aimed mentions. This is the number of these mentions (which are between the two entities).
	 */
	@Override
	protected String newValueToInsertTree(Tree t) {
		// Offsets are leaf indices in the whole tree: pos1 is the index just past E1's last leaf
		// and pos2 is E2's first leaf; either is -1 if its node is missing.
		int pos1 = findPosition(t,"E1-",0, true);
		int pos2 = findPosition(t,"E2-",0, false);		
		List<String[]> mentions = null;		
		
		// An undefined parameter is only printed, and the empty list then yields a count of 0.
		try {
			mentions = getParameterList(PARAMETER_MENTION_TYPES);			
		} catch (UndefinedParameterError e) {
			e.printStackTrace();
			mentions = new ArrayList<String[]>();
		}		
		int c=0;
		
		for(String[] s : mentions){			
			// s[1] is the mention label column; each matching node contributes the offset just
			// past its last leaf.
			List<Integer> list = findPositions(t,s[1],0,true, new ArrayList<Integer>());			
			for(int i=0;i<list.size();i++){
				int value = list.get(i);
				// A mention is counted only if its end offset is strictly greater than pos1 and
				// strictly less than pos2; if pos2 is -1 every entry is removed.
				if(value>=pos2 || value<=pos1) {
					list.remove(i);
					// Step back so the element shifted into slot i after the removal is still
					// checked.
					i--;
				}
			}			
			c+=list.size();
		}		
		return new Integer(c).toString();	
	}			

	/** Gives back the position after the matching node (e1) or its starting position, -1 if not found */
	private int findPosition(Tree t, String e, int start, boolean e1) {		
		// Nodes match by label prefix; the search is depth first and left to right, so the first
		// match wins.
		if(t.value().startsWith(e)){	
			if(e1)
				return start + t.getLeaves().size();
			else
				return start;			
		}
		if(t.isPreTerminal() || t.isLeaf())
			return -1;
		int i=start;
		for (Tree c : t.getChildrenAsList()) {			
			int out = findPosition(c,e,i, e1);
			if(out!=-1)
				return out;			
			// Advance by this child's leaf count so the next sibling's start offset is correct.
			i+=(c.getLeaves().size());
		}
		return -1;	
	}
	
	
	private List<Integer> findPositions(Tree t, String e, int start, boolean e1, List<Integer> l) {		
		// A matching node is recorded and its subtree is not searched further, so nested matches
		// are not counted.
		if(t.value().startsWith(e)){			
			if(e1)
				l.add(start + t.getLeaves().size());
			else
				l.add(start);		
		}
		else{		

			if(t.isPreTerminal() || t.isLeaf())
				return l;
			int i=start;
			for (Tree c : t.getChildrenAsList()) {			
				l = findPositions(c,e,i, e1,l);			
				i+=(c.getLeaves().size());
			}
		}
		return l;	
	}
	
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> params = super.getParameterTypes();		
		ListIterator<ParameterType> iter = params.listIterator();
		while(iter.hasNext()){
			ParameterType t = iter.next();
			// Replaces the inherited operatorName parameter in place with one whose default is
			// "index".
			if(t.getKey().equals("operatorName")){
				t = new ParameterTypeString("operatorName", "index", false);			
				iter.set(t);
			}	
		}		
		
		// Each list entry pairs an integer index with a mention label; only the label is read in
		// newValueToInsertTree.
		ParameterType type = new ParameterTypeList(PARAMETER_MENTION_TYPES, "Which kind of mentions (GPE, LOC,...) should be checked?", new ParameterTypeInt("mention number","An index of a mention.",0, Integer.MAX_VALUE),
				new ParameterTypeString("mention","A mention which is searched for in the tree."));
		params.add(type);		
		return params;
	}
	
	
}
