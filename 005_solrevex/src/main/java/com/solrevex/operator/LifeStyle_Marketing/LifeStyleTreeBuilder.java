package com.solrevex.operator.LifeStyle_Marketing;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.tree.AbstractSplitCondition;
import com.solrevex.operator.learner.tree.SplitCondition;
import com.solrevex.operator.learner.tree.Tree;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Class used to build trees for LifeStyle Segmentation using Trees to
 * get a more visual result and rules for every existing segmentation
 */
@SuppressWarnings({"deprecation"})
public class LifeStyleTreeBuilder implements Serializable{
	private static final long serialVersionUID = 8809681247497104209L;

	// Group 1 is an optional leading minus, group 2 the slope (either '.' or ',' as decimal mark,
	// optional E exponent), and group 3 the intercept, with its '+' optional.
	private static final String linearFuncTransformRegExp = "([-]?)([0-9]+[.,\\,]?[0-9]*[E]?[-]?[0-9]*)[*]X[+]?([-]?[0-9]+[.,\\,]?[0-9]*[E]?[-]?[0-9]*)";
	private static final String linearFuncTransformReplacement = "+$3 +$1 $2 * X";
	private static final DecimalFormat dfPercente = new DecimalFormat("#.##");
	private static final DecimalFormat dfDecimal = new DecimalFormat("#.####");
	
	private Attribute IdAttribute;
	
	public class LSMTreeSplitCondition  extends AbstractSplitCondition {
		private static final long serialVersionUID = -6276990151521569152L;
		private final String value;

		public LSMTreeSplitCondition(String sName, String sValue) {
			super(sName);

			this.value = sValue;
		}

		@Override
		public boolean test(Example example) {
			if(example.getAttributes().get(getAttributeName()).getMapping().mapIndex((int) example.getValue(example.getAttributes().get(getAttributeName()))).compareToIgnoreCase(value) < 0)
				return true;
			else
				return false;
			
		}

		@Override
		public String getRelation() {
			return "";
		}

		@Override
		public String getValue() {
			return value;
		}
		
		@Override
		public String getValueString() {
			return value;
		}
	}	
	
	public static String formatDouble(double d)
	{
		return dfDecimal.format(d);
	}
	
	public static String formatPercente(double d)
	{
		// The prefix is set on every call so that positive values and zero print with "+". For
		// example, 2.5 gives "+2.5%".
		dfPercente.setPositivePrefix("+");
		return dfPercente.format(d)+"%";
	}
	
	/**
	 * Converts linear function from behavioral pattern(for instance 0.5*X+2) to the equivalent
	 * form[+2 +0.5 * X] for more clear transformation of equations to readable form
	 * @param sFunc function, optionally preceded by a prefix separated with a space
	 * @return transformed function
	 */
	public static String TransformFunc(String sFunc)
	{
		// Only the text after the first space is transformed and any prefix is dropped. For
		// example, "0.5*X+2" becomes "+2 + 0.5 * X", and "-0.5*X+2" becomes "+2 +- 0.5 * X";
		// GetTreeLineName then turns "+-" into "-".
		if(sFunc.indexOf(" ") == -1) 
			return sFunc.replaceAll(
				linearFuncTransformRegExp,
				linearFuncTransformReplacement);
		else 
			return sFunc.substring(sFunc.indexOf(" ") + 1).replaceAll(
					linearFuncTransformRegExp,
					linearFuncTransformReplacement);
	}
	
	/**
	 * Creates prognose part of the name. Format is:
	 *  : +x (for positive)
	 *  : x (otherwise)
	 *  If we get empty as a parameter or the formula cannot be parsed it will return empty string as a result
	 * @param sFunc threshold formula
	 * @return prognose part of the name
	 */
	public static String GetTreeLinePrognose(String sFunc) {
		if (sFunc != null && !sFunc.equals(""))
		{
			Double[] dCoeff = new Double[1];
			// dCoeff is a one-element out-parameter filled by the parser. If parsing fails, the
			// method falls through to the empty result.
			if(LifeStyle_Targeting.ParseThresholdFormula(sFunc,dCoeff))
				if(dCoeff[0] > 0)
					return ": +" + formatDouble(dCoeff[0]);
				else
					return ": " + formatDouble(dCoeff[0]);
		}
		return "";
	}
	
	/**
	 * Get Name of the split condition including the segment Id
	 * 
	 * @see #GetTreeLineName(Example, Example, boolean)
	 */
	public String GetTreeLineName(Example example, Example parent)
	{
		return GetTreeLineName(example, parent, false);
	}
	
	
	/**
	 * Get Name of the split condition for any case
	 * 
	 * For threshold patterns the branch format is
	 * [Parent_Name] > Value or
	 * [Parent_Name] Not exists or < Value, followed by [Prognose]
	 * 
	 * For containing and ignoring patterns
	 * [Parent_Name] Not exists or
	 * [Parent_Name] Exists, followed by [Prognose]
	 * 
	 * If the parent has a linear function for this branch, the transformed formula is used instead.
	 * Unless bNotId is set, the Id of the segment is prepended.
	 * 
	 * @param example Will be used for actual segment
	 * @param parent will be used for selecting of parent-child relationships, null for the root segment
	 * @param bNotId if true, the Id of the segment is omitted
	 * @return name of the split condition
	 */
	public static String GetTreeLineName(Example example, Example parent, boolean bNotId) {
	
		Attribute aId = example.getAttributes().get("Seg_ID");
		String sId = aId.getMapping().mapIndex((int)example.getValue(aId));		
		
		String sResult = null;
		if(parent != null)
		{
			//Get parent Name
			Attribute aName = parent.getAttributes().get("BP_Name");
			String sName = aName.getMapping().mapIndex((int)parent.getValue(aName));
			
			//Get parent Function
			Attribute aFunc = parent.getAttributes().get("BP_Function");
			String sFunc = aFunc.getMapping().mapIndex((int)parent.getValue(aFunc));
			
			//Get Side
			int iSide = (int)parent.getValue(parent.getAttributes().get("BP_Side"));
			
			//Get Id segment is left one 
			boolean vPositive = sId.substring(sId.length() - 1, sId.length()).matches("[R1]");
			
			
			// The transformed parent formula is used only when it is non-empty and the child is
			// the positive one under side 3 or the negative one under side 2. Every other case
			// gets a textual condition.
			if(sFunc == null || sFunc.equals("") == true || !( (iSide == 3 && vPositive) || (iSide == 2 && vPositive == false) ))
			{
				String sCondition = null;


				// We should check conditions
				switch(iSide)
				{
					case 0:
						sCondition = vPositive? ">":"Not exists or <";
						break;
					case 1:
						sCondition = !vPositive? ">":"Not exists or <";
						break;
					case 2:
						sCondition = vPositive? "Not exists":"Exists";
						break;
					case 3:
						sCondition = !vPositive? "Not exists":"Exists";
						break;
					default:
						sCondition = "";
				}

				Attribute aPName = parent.getAttributes().get("BP_Name");
				String sPName = aPName.getMapping().mapIndex((int)parent.getValue(aPName));
				
				sResult = "["+sPName+"] "+ sCondition;
				//Get Threshold if side is left or right
				if(iSide == 0 || iSide == 1)
				{
					double dPValue = parent.getValue(parent.getAttributes().get("BP_Value"));
					sResult+=" "+formatDouble(dPValue);
				}
				
				//We should get Prognose
				Attribute aFuncCurSegment = example.getAttributes().get("BP_Function");
				String sFuncCurSegment = aFuncCurSegment.getMapping().mapIndex((int)example.getValue(aFuncCurSegment));
				
				
				sResult+=GetTreeLinePrognose(sFuncCurSegment);
			}
			else
			{
				//Transform formula
				sResult = TransformFunc(sFunc).replaceAll("[Xx]","["+sName+"]");
			}
			//Replace + - to -
			sResult = (bNotId?"":(sId+": "))+sResult.replaceAll("[+][-]", "-");
		}
		else
		{
			//We should get Prognose
			Attribute aFuncCurSegment = example.getAttributes().get("BP_Function");
			String sFuncCurSegment = aFuncCurSegment.getMapping().mapIndex((int)example.getValue(aFuncCurSegment));
			// The prognose already starts with ": ", so the root reads like "R: +1.5".
			sResult = (bNotId?"":sId)+GetTreeLinePrognose(sFuncCurSegment);
		}
		return sResult;
	}
	

	

	public LifeStyleTreeBuilder(Attribute IdAttribute) {
		this.IdAttribute = IdAttribute;
	}

	
	/**
	 * Get Node name in standard format
	 * Id: ProfitPerObservation * ObservationCount
	 * 
	 * @param example - segment
	 * @param parent - not used here
	 * @return node name
	 */
	public String GetNodeName(Example example, Example parent)
	{
		Attribute aId = example.getAttributes().get("Seg_ID");
		String sId = aId.getMapping().mapIndex((int)example.getValue(aId));
		
		if(parent!=null)
		{
			double dObsCnt = example.getValue(example.getAttributes().get("Seg_ObservationCnt"));
			double dProfit = example.getValue(example.getAttributes().get("Seg_Profit"));
			
			// A missing or zero observation count yields 0 instead of NaN or infinity. For
			// example, profit 300 over 60 observations gives "R: 5 * 60".
			double dDiff = (Double.isNaN(dObsCnt) || dObsCnt == 0)?0:dProfit/dObsCnt;
			
			return sId+": "+formatDouble(dDiff)+" * "+formatDouble(dObsCnt);
		}
		else
		{
			double dObsCnt = example.getValue(example.getAttributes().get("Seg_ObservationCnt"));
			double dProfit = example.getValue(example.getAttributes().get("Seg_Profit"));
			
			double dDiff = (Double.isNaN(dObsCnt) || dObsCnt == 0)?0:dProfit/dObsCnt;
			
			return sId+": "+formatDouble(dDiff)+" * "+formatDouble(dObsCnt);
		}
	}
	
	/*
	 * Leaf Name is standard NodeName
	 * @see com.solrevex.operator.LifeStyle_Marketing.LifeStyleTreeBuilder#GetNodeName(com.solrevex.example.Example, com.solrevex.example.Example)
	 */
	public String GetLeafName(Example example, Example parent)
	{
		return GetNodeName(example, parent);
	}
	
	/*
	 * Branch Name is standard TreeLineName without the segment Id
	 * @see com.solrevex.operator.LifeStyle_Marketing.LifeStyleTreeBuilder#GetTreeLineName(com.solrevex.example.Example, com.solrevex.example.Example, boolean)
	 */
	public String GetBranchName(Example example, Example parent)
	{
		return GetTreeLineName(example, parent, true);
	}
	
	/**
	 * Get Segment by its Id
	 * @param Id segment Id
	 * @param exampleSet segments
	 * @return segment, or null if there is none with this Id
	 */
	private Example GetExample(String Id, ExampleSet exampleSet) {
		
		//Try to split it by Id
		SplittedExampleSet splitted = SplittedExampleSet.splitByAttribute(exampleSet, IdAttribute);
		
		for (int i = 0; i < splitted.getNumberOfSubsets(); i++) {
            splitted.selectSingleSubset(i);
            //Just get it by index and Id
			if(splitted.size() > 0 && IdAttribute.getMapping().mapIndex((int)splitted.getExample(0).getValue(IdAttribute)).equals(Id))
			{
				return splitted.getExample(0);
			}
		}
        
		return null;
	}

	public Tree learnTree(ExampleSet exampleSet) throws OperatorException {
		Tree root = new Tree(exampleSet);
		
		String Id = "R";
		
		
		// The segment set must contain the root Id "R". The root segment is also passed as parent,
		// so its children are named relative to it.
		buildTree(root, exampleSet, Id, GetLeafName(GetExample(Id,exampleSet),null),GetExample(Id,exampleSet),1);
		
		return root;
	}

	// Child Ids are Id+"0" and Id+"1", and a child exists only if a segment with that Id is found.
	// Recursion stops once no child segment exists.
	protected void buildTree(Tree current, ExampleSet exampleSet, String Id, String NodeName, Example parent, int level) throws OperatorException {
		//Limit the depth of the tree
		if(level > 16)
		{
			current.setLeaf("...");
			return;
		}
		current.setLeaf(NodeName);

		Example example = null;
		
		String NewId = Id + "0";
		if((example = GetExample(NewId, exampleSet)) != null)
		{
			current.setLeaf(GetLeafName(example, parent));
			
			Tree child = new Tree(exampleSet);
			// The condition is keyed on this node's label, and its value is the branch label
			// without the segment Id.
			SplitCondition condition = new LSMTreeSplitCondition(NodeName, GetBranchName(example, parent));
			current.addChild(child, condition);
			
			buildTree(child,exampleSet, NewId, GetLeafName(example, parent),example, level + 1);
		}
		
		NewId = Id + "1";
		if((example = GetExample(NewId, exampleSet)) != null)
		{
			current.setLeaf(GetLeafName(example, parent));
			
			Tree child = new Tree(exampleSet);
			SplitCondition condition = new LSMTreeSplitCondition(NodeName, GetBranchName(example, parent));
			current.addChild(child, condition);
			buildTree(child,exampleSet, NewId, GetLeafName(example, parent),example, level + 1);
		}
	}

}
