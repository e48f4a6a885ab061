// Stand-in for the SolreVex host core (not in this repository, served by no registry): a long integer parameter within a range.
package com.solrevex.parameter;

public class ParameterTypeLong extends ParameterTypeNumber {

	private static final long serialVersionUID = 1L;

	private final long min;
	private final long max;

	/** Without a default the parameter is mandatory. */
	public ParameterTypeLong(String key, String description, long min, long max) {
		super(key, description);
		this.min = min;
		this.max = max;
		setOptional(false);
	}

	public ParameterTypeLong(String key, String description, long min, long max, boolean optional) {
		this(key, description, min, max);
		setOptional(optional);
	}

	@Override
	public double getMinValue() {
		return min;
	}

	@Override
	public double getMaxValue() {
		return max;
	}
}
