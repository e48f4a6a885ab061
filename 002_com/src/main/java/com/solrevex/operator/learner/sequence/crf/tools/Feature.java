/*
 * Models one CRF feature as a stub plus a current label and an optional previous label, and gives
 * it a string key, equality and a sort order. toString joins stub, label and previous label with
 * underscores to form the key. equals compares these keys, compareTo uses them for ties, and the
 * dictionary keys its weight and index maps by them.
 */
package com.solrevex.operator.learner.sequence.crf.tools;

import java.text.Collator;

public class Feature implements java.lang.Comparable<Feature>{
	FeatureStub stub;
	String label; 
	String prevLabel;
	
	/**
	 * Orders by the stub's own ordering, then by label, then by previous label, each compared with
	 * the default-locale Collator; a null label sorts before any non-null one. Any exception, such
	 * as a null stub reaching toString, is printed and yields -1.
	 */
	public int compareTo(Feature o){
		if(o==null) throw new NullPointerException();
		try{
			// Equal keys return 0 first, so the ordering agrees with equals.
			if(toString().equals(o.toString())) return 0;
			if(this.getStub().compareTo(o.getStub())!=0) return this.getStub().compareTo(o.getStub());
			Collator myCollator = Collator.getInstance();
			if(this.getLabel()!=null && o.getLabel()!=null && myCollator.compare(this.getLabel(),o.getLabel())!=0) 
				return myCollator.compare(this.getLabel(), o.getLabel());
			else if((this.getLabel()==null || o.getLabel()==null) && this.getLabel()!=o.getLabel()){
			   if(this.getLabel()==null) return -1;
			   else return 1;
			}
			if(this.getPrevLabel()!=null && o.getPrevLabel()!=null && myCollator.compare(this.getPrevLabel(),o.getPrevLabel())!=0)
				return myCollator.compare(this.getPrevLabel(), o.getPrevLabel());
			else if((this.getPrevLabel()==null || o.getPrevLabel()==null) && this.getPrevLabel()!=o.getPrevLabel()){
			   if(this.getPrevLabel()==null) return -1;
			   else return 1;
			}
			if(this.getPrevLabel()==null || myCollator.compare(this.getPrevLabel(),o.getPrevLabel())==0)
				return toString().compareTo(o.toString());
			return myCollator.compare(this.getPrevLabel(),o.getPrevLabel());
		}catch(Exception e){
			e.printStackTrace();
		    return -1;
		}
	}
	@Override
	public boolean equals(Object o){
		if(o==null)
		{
			return false;
		}
		
		Feature compare = (Feature)o;
		return compare.toString().equals(this.toString());
	}

	/**
	 * A null argument yields a Feature with no stub or labels; the stub goes through
	 * FeatureStub.clone and the label strings are reused.
	 */
	public static Feature clone(Object o){
		Feature result = new Feature();
		if(o==null) return result;
		Feature temp = (Feature)o;
		result.setStub(FeatureStub.clone(temp.getStub()));
		result.setLabel(temp.getLabel());
		result.setPrevLabel(temp.getPrevLabel());
		return result;
	}
	public String toString(){
		String result = "";
		result = result+stub.toString();
		result = result+"_"+label;
		result = result+"_"+this.prevLabel;
		return result;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		// Underscores become dashes, so "B_PER" is stored as "B-PER" and cannot add separators to
		// the toString key.
		if(label!=null){
			this.label = label;
			if(this.label.contains("_")) this.label = this.label.replace("_", "-");		
		}
		else this.label = null;
		
	}
	public String getPrevLabel() {
		return prevLabel;
	}
	public void setPrevLabel(String prevLabel) {
		if(prevLabel!=null){
			this.prevLabel = prevLabel;
			if(this.prevLabel.contains("_")) this.prevLabel = this.prevLabel.replace("_", "-");		
		}
		else this.prevLabel = null;
	}
	public FeatureStub getStub() {
		return stub;
	}
	public void setStub(FeatureStub stub) {
		this.stub = stub;
	}
}
