// Stand-in for the SolreVex host core (not in this repository, served by no registry): a numeric parameter with a range.
package com.solrevex.parameter;

public abstract class ParameterTypeNumber extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final double min;
	private final double max;

	protected ParameterTypeNumber(String key, String description, double min, double max) {
		super(key, description);
		this.min = min;
		this.max = max;
	}

	public double getMinValue() {
		return min;
	}

	public double getMaxValue() {
		return max;
	}
}
