/*
 * Collects the distinct features of a training run in a sorted concurrent set and keeps their
 * distinct stubs beside it. After setLambda(double) it also holds one weight and one integer index
 * per feature, both keyed by the feature's toString. All features must be added before
 * setLambda(double), which reads the set as it stands. The getFeatures4Stub methods find which
 * label combinations of a stub exist by testing every candidate against the set.
 */
package com.solrevex.operator.learner.sequence.crf.tools;

import com.solrevex.tools.LogService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * This class is storing the features
 * */
public class FeatureDictionary{

	ConcurrentSkipListSet<Feature> features;
	ArrayList<Feature> listOfFeatures;
	/**
	 * Label names cached on the first call of the two-argument getFeatures4Stub; later calls
	 * ignore the mapping they are given.
	 */
	ArrayList<String> NEs;
	ConcurrentSkipListSet<FeatureStub> featureStubs;
	// is storing the lambda values for every feature
	ConcurrentSkipListMap<String, Double> lambda;
	// mapping from features to integers, used for arrays (like the lambda) and fast access to the features
	ConcurrentSkipListMap<String, Integer> mapping;
	
	public FeatureDictionary(){
		features = null;
		featureStubs= null;
		lambda = null;
		mapping = null;
	}
	
	/**
	 * The first call creates both sets; later calls add only features not yet present, together
	 * with their stubs. Duplicates within the list collapse in the set.
	 */
	public void addListOfFeatures(List<Feature> l){
		if(features==null){
			features=new ConcurrentSkipListSet<Feature>();
			featureStubs=new ConcurrentSkipListSet<FeatureStub>();
			features.addAll(l);
			Iterator<Feature> iter = features.iterator();
			while(iter.hasNext()){
				FeatureStub tempStub = iter.next().getStub();
				if(!featureStubs.contains(tempStub))featureStubs.add(tempStub);
			}
		}else{
			for(int i = 0;i<l.size();i++){
				Feature f = l.get(i);
				if(!features.contains(f)){
					features.add(f);
					if(!featureStubs.contains(f.getStub())) featureStubs.add(f.getStub());
				}
			}
		}
		

	}

	/**
	 * Every feature gets the same starting weight and an index counted from 0 in the set's sorted
	 * order, so three features get 0, 1 and 2. Calling it again discards all learned weights.
	 */
	public void setLambda(double init){
		lambda = new ConcurrentSkipListMap<String, Double>();
		mapping = new ConcurrentSkipListMap<String, Integer>();
		Iterator<Feature> iter = features.iterator();
		int counter = 0;
		while(iter.hasNext()){
			Feature f = iter.next();
			
			lambda.put(f.toString(),init);
			mapping.put(f.toString(),counter++);
		}
	}
	
	/**
	 * Returns -1 for a feature that was not in the set when setLambda(double) ran.
	 */
	public int getIndex(Feature f){
		if(!mapping.containsKey(f.toString())) return -1;
		return mapping.get(f.toString());
	}
	public ConcurrentSkipListMap<String, Double> getLambda() {
		return lambda;
	}
	public void setLambda(ConcurrentSkipListMap<String, Double> lambda) {
		this.lambda = lambda;
	}
	
	/**
	 * A feature missing from the map gives a null that fails on unboxing with a
	 * NullPointerException.
	 */
	public double getLambda(Feature f){
		return lambda.get(f.toString());
	}
	
	public void setLambda(Feature f, double l){
		lambda.put(f.toString(), l);
	}
	
	/**
	 * Pairs every label with every label as previous label, and also with no previous label, and
	 * keeps the pairs found in the set; 3 labels give 12 candidates. Time spent in the membership
	 * tests is logged at error level when it exceeds 0 ms.
	 */
	public ArrayList<Feature> getFeatures4Stub(FeatureStub stub,Label2IntegerMapping mapping){
		ArrayList<Feature> result = new ArrayList<Feature>();
		if(NEs==null) {
			NEs = new ArrayList<String>();
			NEs = mapping.getNEs();
		}
		 long ResultTime=0,  ResultTime2 = System.currentTimeMillis();

		for(int i = 0;i<=NEs.size();i++){	
				for(int a = 0;a<NEs.size();a++){					
					Feature t = null;
					t = new Feature();
					t.setStub(stub);
					t.setLabel(NEs.get(a));
					if(i<NEs.size()) t.setPrevLabel(NEs.get(i));
					else t.setPrevLabel(null);

					long startTime = System.currentTimeMillis();
					if(features.contains(t))result.add(t);
					ResultTime += System.currentTimeMillis() - startTime ;
				}
		}
		ResultTime2 =  System.currentTimeMillis() - ResultTime2;
		if (ResultTime>0){
			LogService.getGlobal().logError("ResultTime: " + ResultTime);
			if (ResultTime2 - ResultTime> 0)
			LogService.getGlobal().logError("ResultTimeRest: " + (ResultTime2 - ResultTime));
		}
		return result;
	}

	/**
	 * Reads the labels from the given mapping on every call; with 3 labels and transition set,
	 * only the 9 candidates that have a previous label are tried.
	 */
	public ArrayList<Feature> getFeatures4Stub(FeatureStub stub,Label2IntegerMapping mapping, boolean transition){
		ArrayList<Feature> result = new ArrayList<Feature>();
		ArrayList<String> NEs = mapping.getNEs();
		// Unless transition is set, the last outer pass builds candidates that have no previous label.
		for(int i = 0;i<=NEs.size();i++){	
			for(int a = 0;a<NEs.size();a++){
				Feature t = null;
				t = new Feature();
				t.setStub(stub);
				t.setLabel(NEs.get(a));
				if(i<NEs.size()) t.setPrevLabel(NEs.get(i));
				else if(transition) continue;
				else t.setPrevLabel(null);
				if(features.contains(t))result.add(t);
			}
		}
		return result;
	}

	public ConcurrentSkipListSet<FeatureStub> getFeatureStubsSkip() {
		return featureStubs;
	}

	public void setFeatureStubsSkip(ConcurrentSkipListSet<FeatureStub> featureStubs) {
		this.featureStubs = featureStubs;
	}

	public ConcurrentSkipListSet<Feature> getFeaturesSkip() {
		return features;
	}

	public void setFeaturesSkip(ConcurrentSkipListSet<Feature> features) {
		this.features = features;
	}
	
	private void createList(){
		this.listOfFeatures = new ArrayList<Feature>();
		Iterator<Feature> iter = features.iterator();
		while(iter.hasNext()) listOfFeatures.add(iter.next());
	}
	
	/**
	 * The list is built on the first call and never refreshed. Its positions match the indices
	 * from setLambda(double) only if no features were added in between.
	 */
	public Feature getFeature(int index){
		if(listOfFeatures==null) createList();
		return listOfFeatures.get(index);
	}
	
}
