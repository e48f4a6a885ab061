// Stand-in for the SolreVex host core (not in this repository, served by no registry): a numeric parameter with a range.
package com.solrevex.parameter;

public abstract class ParameterTypeNumber extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	protected ParameterTypeNumber(String key, String description) {
		super(key, description);
	}

	public abstract double getMinValue();

	public abstract double getMaxValue();
}
