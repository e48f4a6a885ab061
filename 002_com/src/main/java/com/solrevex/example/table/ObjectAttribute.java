/*
 * Defines an attribute whose numeric cell values are indices into an ObjectMapping rather than
 * numbers or nominal codes. getAsString turns such an index back into text through the mapped
 * object, and a copy made by clone shares the same mapping instance.
 */
package com.solrevex.example.table;

import com.solrevex.example.UnknownStatistics;
import com.solrevex.example.table.struct.tree.AbstractKTreeNode;

public class ObjectAttribute<T> extends AbstractAttribute {

	private static final long serialVersionUID = -9122231763053148756L;

	private ObjectMapping objectMapping = new ObjectMapping();
	
	ObjectAttribute(String name, int valueType) {
		super(name, valueType);
		registerStatistics(new UnknownStatistics());
	}
	
	ObjectAttribute(ObjectAttribute<T> other) {
		super(other);
		// The mapping is assigned, not copied, so a mapping change made through either attribute
		// is seen by both.
		this.objectMapping = other.objectMapping; 
	}
	
	public int getValueType() { 
		return 1;
	}

	public boolean isNominal() {
		return false;
	}

	public boolean isNumerical() {
		return false;
	}

	public String getAsString(double value, int digits, boolean quoteNominal) {
		if (Double.isNaN(value))
			return "?";
		// The double is truncated to an int index (2.7 becomes 2). Any failure, such as no object
		// at that index or an object that is not an AbstractKTreeNode, gives "?" as for a missing
		// value.
		try { 
			AbstractKTreeNode result = (AbstractKTreeNode) getMapping().mapObjectIndex((int) value); 
			return result.toString();
		} catch (Throwable t) { 
			return "?";
		} 
	}
	
	public void setMapping(NominalMapping nominalMapping) {
		//not applicable -> do nothing
	}
	
	public void setMapping(ObjectMapping nominalMapping) { 
		this.objectMapping  = nominalMapping;
	}
	
	public ObjectMapping getMapping() { 
		return objectMapping;
	}
	
	public ObjectAttribute<T> clone() {
		return new ObjectAttribute<T>(this);
	}
}
