/*
 * Extracts CRF features from a labelled example set and turns their weights into the potential
 * matrices used for scoring label sequences. The constructor builds a label-to-integer mapping and
 * walks the sentences with a SequenceIterator. Each attribute named name_position or
 * name_position_length becomes features that carry the example's label and previous label. These
 * are stored in a FeatureDictionary, and every weight starts at 0.1. getMatrix and getMatrix1D
 * rebuild stubs from an example's values, ask the dictionary which labelled features exist and sum
 * their weights per label before exponentiating. reset must run before hasNext or next.
 */
package com.solrevex.operator.learner.sequence.crf.tools;

import cern.colt.matrix.impl.DenseDoubleMatrix1D;
import cern.colt.matrix.impl.DenseDoubleMatrix2D;
import cern.jet.math.Functions;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.ProcessingStep;
import com.solrevex.tools.LogService;
import com.solrevex.tools.LoggingHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Holds the features of an example set together with their lambda values
 * and computes the potential matrices from them.
 * */
public class FeatureSet implements IOObject{
	private static final long serialVersionUID = 6075173468246439345L;
	private SequenceIterator sIterator;
	private Label2IntegerMapping mapping;
	private ExampleSet eSet;
	private FeatureDictionary fDict = null;
	/**
	 * Null until reset runs, so hasNext and next need reset first.
	 */
	private Iterator<Feature> fIterator = null;
	private int featureCounter = 0;
	/**
	 * Filled with every attribute of the example set when the first example is processed, then
	 * reused by getMatrix and getMatrix1D.
	 */
	private List<Attribute> attributes = null;
	private String attributeName = "";
	
	public SequenceIterator getSIterator() {
		return sIterator;
	}

	public void setSIterator(SequenceIterator iterator) {
		sIterator = iterator;
	}

	public FeatureSet(){};
	
	/**
	 * The label attribute defines the label mapping, and all feature extraction runs inside init
	 * before the constructor returns.
	 */
	public FeatureSet(ExampleSet eSet, String attributeName){
		LoggingHandler l = getLog();
		this.mapping = new Label2IntegerMapping(eSet.getAttributes().getLabel());
		this.eSet = eSet;
		this.attributeName = attributeName;
		long t = System.currentTimeMillis();
		 
	    l.logError("Initialization");
	    init();
		l.logError("Time for initialization: "+(System.currentTimeMillis()-t));
		
			
		t = System.currentTimeMillis();
		l.logError("Time for sorting the features: "+(System.currentTimeMillis()-t));
			
		t = System.currentTimeMillis();
		l.logError("Time for sorting the feature-stubs: "+(System.currentTimeMillis()-t));

		t = System.currentTimeMillis();
		l.logError("Time for calculating the positions of stubs: "+(System.currentTimeMillis()-t));
		t = System.currentTimeMillis();

		
	}
	public void reset(){
		fIterator = fDict.getFeaturesSkip().iterator();
		sIterator = new SequenceIterator(eSet,attributeName);
	}
	public boolean hasNext(){
		return fIterator.hasNext();
	}
	
	public int getIndex(){
		return featureCounter;
	}

	public Feature next(){
		return fIterator.next();
	}
	
	public int getIndex(Feature f){
		return fDict.getIndex(f);
	}
	
	public Feature getFeature(int index){
		return fDict.getFeature(index);
	}
	/**
	 * Creates all Features by iterating over the sentences with a SequenceIterator
	 * */
	private void init(){
		long t;
		sIterator = new SequenceIterator(eSet,this.attributeName);
		int c = 0;
		fDict = new FeatureDictionary();
		
		while(sIterator.hasNext()){
			t = System.currentTimeMillis();	 
		    getLog().logError("Processing sentence "+ c++);
			List<Feature> l = this.processSentences(sIterator.next().getExamplesAsList());
			getLog().logError("time "+(System.currentTimeMillis()-t));

			t = System.currentTimeMillis();	
				fDict.addListOfFeatures(l);
		getLog().logError("time for inserting "+(System.currentTimeMillis()-t));

		t = System.currentTimeMillis();

		}
		fDict.setLambda(0.1);
	}
	/**
	 * Processes all examples of a sentence
	 * */
	private List<Feature> processSentences(ArrayList<Example> sentence){
		ArrayList<Feature> li = new ArrayList<Feature>();
		for(int i = 0;i<sentence.size();i++){
			Example temp = null;
			if(i<sentence.size()) temp = sentence.get(i);
			Example prev = null;
			if(i>0) prev = sentence.get(i-1);
			if(i==0) li.addAll(this.getFeaturesOfExample(temp, null,sentence.toArray(new Example[0])));
			else li.addAll(this.getFeaturesOfExample(temp, prev, sentence.toArray(new Example[0])));
		}
		return li;
	}
	
	/**
	 * Processes an example and creates all features contained in this example.
	 * The whole sentence is passed as well, so relative features can be extracted.
	 * */
	private List<Feature> getFeaturesOfExample(Example ex, Example prevEx, Example[] sentence){
		if(attributes==null){
			 attributes = new ArrayList<Attribute>();
			 Iterator<Attribute> it = eSet.getAttributes().iterator();
			 while(it.hasNext()){
				 attributes.add(it.next());
			 }
		}
		String label = null;
		try{
			if(ex!=null) label = ex.getValueAsString(eSet.getAttributes().getLabel());
		}catch(Exception e){}
		ArrayList<Feature> list = new ArrayList<Feature>();
		for(int i = 0;i<attributes.size();i++){
			list.addAll(this.getFeatures4Training(attributes.get(i), ex, prevEx,label,sentence));
		}
		return list;
	}

	/**
	 * An attribute named "word_-1_3" yields stub name "word", relative position -1 and length 3,
	 * and "word_-1" sets length -1. Names without an underscore give no features, and a
	 * non-integer position throws NumberFormatException. A value containing ";" is split, so "a;b"
	 * gives two features that differ only in their value.
	 */
	public ArrayList<Feature> getFeatures4Training(Attribute temp,Example ex, Example prevEx,String label,Example[] sentence){
		ArrayList<Feature> list = new ArrayList<Feature>();
		Feature newFeature = new Feature();
			FeatureStub newStub = new FeatureStub();
			String name = temp.getName();
			if(name.contains("_")){
				String[] nameArray = name.split("_");
				newStub.setName(nameArray[0]);
				newStub.setRelPosition(new Integer(nameArray[1]));
				if(nameArray.length==3) newStub.setLength(new Integer(nameArray[2]));
				else if(nameArray.length==2)newStub.setLength(-1);
					newFeature.setStub(newStub);
					
					
					String value = null;
					if(ex!=null) value = ex.getValueAsString(temp);
					else 
					 {
						// With no example the value is found from the end of the sentence:
						// position -1 in a five-example sentence gives index 4, while a position
						// of 0 or more leaves the value null.
						int pos = FeatureStub.getRelPosition(temp.getName())+sentence.length;
						String tempAttributeName = FeatureStub.convert2NonRelativeName(temp.getName());
						if(pos < sentence.length) {
							Example tempEx = sentence[pos];
						    value = tempEx.getValueAsString(tempEx.getAttributes().get(tempAttributeName));
						}
					}				
					if(value != null && value.contains(";")){
						StringTokenizer st = new StringTokenizer(value,";");
						while(st.hasMoreTokens()){
							Feature newFeatureClone = Feature.clone(newFeature);
							newFeatureClone.getStub().setValue(st.nextToken());
							// Without a label the clone is added with neither label nor previous
							// label.
							if(label!=null){
								newFeatureClone.setLabel(label);
								newFeatureClone.setPrevLabel(getPrevLabel(prevEx, ex));
								//if field -> state feature
								createStateFeature(newFeatureClone,list);
							}
							// Duplicates are found through Feature.equals, that is, by string key.
							if(!list.contains(newFeatureClone))
								list.add(newFeatureClone);
						}
					} else {
						newFeature.getStub().setValue(value);
						newFeature.setLabel(label);
						newFeature.setPrevLabel(getPrevLabel(prevEx, ex));
						//if field -> state feature
						createStateFeature(newFeature,list);
						list.add(newFeature);
					}
	}

		return list;
}
	
	/**
	 * For a feature with a previous label, adds a copy without it, so each transition feature also
	 * has a state feature for the same stub and label.
	 */
	private void createStateFeature(Feature f, List<Feature> l){
		if(f.getPrevLabel()!=null){
			//if field -> state feature
			Feature tempClone = Feature.clone(f);
			tempClone.setPrevLabel(null);
			if(!l.contains(tempClone))
				l.add(tempClone);
		}
	}
	
	/**
	 * Returns null when the attribute name has no relative position. Otherwise it queries the
	 * dictionary with the cached label list, covering candidates with and without a previous
	 * label.
	 */
	public ArrayList<Feature> getFeatures(Attribute a, Example e){
		String name = null;
		if(FeatureStub.getName(a.getName())!=null) name = FeatureStub.getName(a.getName());
		String value = e.getValueAsString(a);
		int relPosition = -1;
		boolean rel = false;
		if(FeatureStub.getRelPosition(a.getName())!=null) {
			relPosition = FeatureStub.getRelPosition(a.getName());
			rel = true;
		}
		if(!rel) return null;
		int length = -1;
		if(FeatureStub.getLength(a.getName())!=null) length = FeatureStub.getLength(a.getName());
		//creating a FeatureStub with which the dictionary is called
		FeatureStub newStub = new FeatureStub();
		newStub.setName(name);
		newStub.setValue(value);
		newStub.setRelPosition(relPosition);
		newStub.setLength(length);
		
		return this.fDict.getFeatures4Stub(newStub, mapping);
	}
	
	/**
	 * Examples count as one sentence when their values of the special "batch" attribute are equal.
	 */
	public static boolean sameSentence(Example one, Example two){
		if(one==null||two==null) return false;
		
		Attribute batch = one.getAttributes().getSpecial("batch");
		return one.getValue(batch)==two.getValue(batch);
	}
	
	/**
	 * Gives the previous example's label only when ex is null or both examples share a sentence.
	 */
	private String getPrevLabel(Example prevEx, Example ex){
		//line for sentence beginning
		if(prevEx==null) return null;
		
		//line for sentence end
		if(ex==null) return prevEx.getValueAsString(eSet.getAttributes().getLabel());
		
		if(sameSentence(prevEx, ex)) return prevEx.getValueAsString(eSet.getAttributes().getLabel());
		
		return null;
	}
	
	@Override
	public String toString(){
		String out = "";
		Iterator<Feature> iter = fDict.getFeaturesSkip().iterator();
		while(iter.hasNext()){
			out = out+iter.next().toString()+System.getProperty("line.separator");
		}
		return out;
	}
	
	/**
	 * Drops everything up to the first dash, so "B-PER" becomes "PER"; a label without a dash
	 * comes back unchanged.
	 */
	public String eraseIOB(String l){
		if(l!=null&&l.contains("-")){
			l = l.substring(l.indexOf("-")+1);
		}
		return l;
	}
	
	public int size(){
		return fDict.getFeaturesSkip().size();
	}
	/**
	* Calculate the matrix containing all scores from previous label
	* to actual label.
	*/
	public DenseDoubleMatrix2D getMatrix(Example e, Example prevE, Example[] sentence,int position) {

		// Rows are previous labels and columns current labels. Each cell sums the weights of
		// matching features over all attributes before exp is applied. A cell hit by two features
		// of weight 0.1 ends at exp(0.2) ≈ 1.22, and a cell hit by none ends at exp(0) = 1.
		DenseDoubleMatrix2D matrix = new DenseDoubleMatrix2D(mapping.size(), mapping.size());
		matrix.assign(0d);

		boolean[][] visited = new boolean[mapping.size()][mapping.size()];
		
		for (int i = 0; i < mapping.size(); i++) {
			for (int j = 0; j < mapping.size(); j++) {
				visited[i][j] = false;
			}
		}
		
		ArrayList<Feature> list = null;
		for(int i = 0;i<attributes.size();i++){
			Attribute a = attributes.get(i);
			String value = null;
			String name = a.getName();
			Example tempE = null;
			Integer pos = FeatureStub.getRelPosition(name);
			// When e is null, the value comes from the example at position plus the attribute's
			// relative position, and is null outside the sentence.
			if(e!=null){
				value = e.getValueAsString(a);
			} else if(pos!=null) {
				if(pos+position<0||pos+position>=sentence.length) value = null;
				else {
					tempE = sentence[pos+position];
					String tempName = FeatureStub.convert2NonRelativeName(name);
					value = tempE.getValueAsString(tempE.getAttributes().get(tempName));
				}
			}
			 
			// the features of every attribute count
			ArrayList<Feature> found = this.getFeatures(name,value,true);
			if(found!=null){ if(list==null) list = new ArrayList<Feature>(); list.addAll(found); }
		}
		// If no attribute yielded features, the all-zero matrix is returned without
		// exponentiating.
		if(list==null) return matrix;
		for (int b = 0; b < list.size(); b++) {
			Feature f = list.get(b);
			// A -1 index is folded into row 0. Column -1 is folded into column 0 the same way.
			int row = mapping.getLabelInt(f.getPrevLabel());
			if(row==-1){// might be start possition
				System.out.println("ROW IS NULL!");
				row=0;
			}
			int column = mapping.getLabelInt(f.getLabel());
			if(column==-1) {
				column=0;
				System.out.println("COLUMN IS NULL!");
			}

			// Hits on the same cell add before exp, so their factors multiply after it.
			double old = fDict.getLambda(f)+ matrix.get(row, column);
			matrix.set(row, column, old);
			visited[row][column] = true;		
		}
		
		matrix.assign(cern.jet.math.Functions.exp);
		
		return matrix;
	}		
	
/**
* Calculate the vector containing the scores for the actual label,
* without a previous label.
*/
	public DenseDoubleMatrix1D getMatrix1D(Example e, Example prevE, Example[] sentence,int position) {
		// Holds one entry per current label and is filled like getMatrix, but with transition off.
		// Features with or without a previous label all add to the column of their label.
		DenseDoubleMatrix1D matrix = new DenseDoubleMatrix1D(mapping.size());
		matrix.assign(0d);

		boolean[][] visited = new boolean[mapping.size()][mapping.size()];
		
		for (int i = 0; i < mapping.size(); i++) {
			for (int j = 0; j < mapping.size(); j++) {
				visited[i][j] = false;
			}
		}
		
		ArrayList<Feature> list = null;
		for(int i = 0;i<attributes.size();i++){
			Attribute a = attributes.get(i);
			String value = null;
			String name = a.getName();
			Example tempE = null;
			Integer pos = FeatureStub.getRelPosition(name);
			if(e!=null){
				value = e.getValueAsString(a);
			} else if(pos!=null) {
				if(pos+position<0||pos+position>=sentence.length) value = null;
				else {
					tempE = sentence[pos+position];
					String tempName = FeatureStub.convert2NonRelativeName(name);
					value = tempE.getValueAsString(tempE.getAttributes().get(tempName));
				}
			}
			 
			ArrayList<Feature> found = this.getFeatures(name,value,false);
			if(found!=null){ if(list==null) list = new ArrayList<Feature>(); list.addAll(found); }
		}
		// As in getMatrix, finding no features returns an all-zero vector.
		if(list==null) return matrix;
		for (int b = 0; b < list.size(); b++) {
			Feature f = list.get(b);
			
			int column = mapping.getLabelInt(f.getLabel());
			if(column==-1) {
				column=0;
			}

			double old = fDict.getLambda(f)+ matrix.get(column);
			matrix.set(column, old);
		}
		
		matrix.assign(cern.jet.math.Functions.exp);
		
		return matrix;
		
		
}

/**
 * Parses the attribute name as getFeatures4Training does; names with other than two or three parts
 * give null.
 */
private ArrayList<Feature> getFeatures(String name, String value, boolean transition){
	if(name.contains("_")){
		String[] nameArray = name.split("_");
		if(nameArray.length==3||nameArray.length==2){
			FeatureStub fStub = new FeatureStub();
			fStub.setName(nameArray[0]);
			fStub.setRelPosition(new Integer(nameArray[1]));
			if(nameArray.length==3)fStub.setLength(new Integer(nameArray[2]));
			else fStub.setLength(-1);
			fStub.setValue(value);
			
			return fDict.getFeatures4Stub(fStub, mapping, transition);
		}
	}
	return null;
}

/**
 * Weights come out in the sorted order of the lambda map's string keys, the same order setLambda
 * reads them back.
 */
public double[] getLambda(){
	ConcurrentSkipListMap<String, Double> l = fDict.getLambda();
	double[] result = new double[l.size()];
	Iterator<Double> iter = l.values().iterator();
	int i = 0;
	while(iter.hasNext()){
		result[i++] = iter.next();
	}
	return result;
}

/**
 * The array needs at least one entry per feature; a shorter one throws
 * ArrayIndexOutOfBoundsException.
 */
public void setLambda(double[] l){
	ConcurrentSkipListMap<String, Double> lambda = fDict.getLambda();
	Iterator<String> iter = lambda.keySet().iterator();
	int i = 0;
	while(iter.hasNext()){
		lambda.put(iter.next(), l[i++]);
	}
	fDict.setLambda(lambda);
}

public ExampleSet getExampleSet(){
	return eSet;
}

public List<Attribute> getAttributes() {
	return attributes;
}

public void setAttributes(List<Attribute> attributes) {
	this.attributes = attributes;
}

public Label2IntegerMapping getMapping() {
	return mapping;
}

public void setMapping(Label2IntegerMapping mapping) {
	this.mapping = mapping;
}

/**
 * The copy shares the dictionary, example set, mapping and sequence iterator, so weight changes
 * made through either object appear in both. Its feature iterator stays null until reset.
 */
public IOObject copy() {
	FeatureSet copy = new FeatureSet();
	copy.attributes = new ArrayList<Attribute>(this.attributes);
	copy.eSet = this.eSet;
	copy.featureCounter = this.featureCounter;
	copy.fDict = this.fDict;
	copy.mapping = this.mapping;
	copy.sIterator = this.sIterator;
	copy.attributeName = this.attributeName;

	return copy;
}

public LoggingHandler getLog() {
	return LogService.getGlobal();
	
}



/**
 * This object keeps no source, history or annotations: these IOObject methods return null or do
 * nothing.
 */
public String getSource() {
	return null;
}



public void setSource(String sourceName) {
}



public void setWorkingOperator(Operator operator) {
}



public void write(OutputStream out) throws IOException {
	
}



public void setLoggingHandler(LoggingHandler loggingHandler) {
	
}



public void appendOperatorToHistory(Operator operator, OutputPort port) {
	
}



public List<ProcessingStep> getProcessingHistory() {
	return null;
}



public Annotations getAnnotations() {
	return null;
}
}
