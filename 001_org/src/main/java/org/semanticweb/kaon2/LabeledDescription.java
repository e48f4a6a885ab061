/*
 * A DescriptionEntry that also carries a string label, which is kept when the entry is copied.
 */
package org.semanticweb.kaon2;

public class LabeledDescription extends DescriptionEntry {
	protected final String label;
	
	public LabeledDescription(String prefix,int length,boolean wrapper,String label) {
		super(prefix,length,wrapper);
		this.label=label;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	/**
	 * Keeps the current length and label, takes the new prefix, and passes noCut as the wrapper
	 * flag.
	 */
	@Override
	public DescriptionEntry copyWith(String prefix,boolean noCut) {
		return new LabeledDescription(prefix,length,noCut,this.label);
	}
}
