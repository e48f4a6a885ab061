package com.solrevex.subspace;

import java.io.Serializable;

/**
 * One value of a nominal attribute. Unlike the base class, equality includes the value, so units and
 * regions tell different values of one attribute apart.
 */
public class NominalInterval extends Interval implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String attributeValue;

	public NominalInterval(String attributeName, String attributeValue) {
		super(attributeName);
		this.attributeValue = attributeValue;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	@Override
	public boolean isNominal() {
		return true;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + (attributeValue == null ? 0 : attributeValue.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		String other = ((NominalInterval) obj).attributeValue;
		return attributeValue == null ? other == null : attributeValue.equals(other);
	}

	@Override
	public String toString() {
		return "(" + getAttributeName() + "=" + attributeValue + ")";
	}
}
