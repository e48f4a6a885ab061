// Stand-in for the SolreVex host core (not in this repository, served by no registry): steps + 1 values from min to max on a scale: 0 linear, 1 quadratic (denser near min), 2 logarithmic (a
// geometric series; min must be positive), 3 logarithmic (legacy) (min + (max - min) * log(i + 1) / log(steps + 1)). Values of an
// integer parameter are rounded.
package com.solrevex.parameter.value;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

public class ParameterValueGrid extends ParameterValues {

	public static final int SCALE_LINEAR = 0;
	public static final int SCALE_QUADRATIC = 1;
	public static final int SCALE_LOGARITHMIC = 2;
	public static final int SCALE_LOGARITHMIC_LEGACY = 3;

	private final double min;
	private final double max;
	private final int steps;
	private final int scale;

	public ParameterValueGrid(Operator operator, ParameterType type, String min, String max, String steps, int scale) {
		super(operator, type);
		this.min = Double.parseDouble(min);
		this.max = Double.parseDouble(max);
		this.steps = (int) Double.parseDouble(steps);
		this.scale = scale;
	}

	@Override
	public String[] getValuesArray() {
		String[] values = new String[steps + 1];
		for (int i = 0; i <= steps; i++) {
			double fraction = steps == 0 ? 0 : (double) i / steps;
			double value;
			switch (scale) {
				case SCALE_QUADRATIC:
					value = min + fraction * fraction * (max - min);
					break;
				case SCALE_LOGARITHMIC:
					value = min * Math.pow(max / min, fraction);
					break;
				case SCALE_LOGARITHMIC_LEGACY:
					value = steps == 0 ? min : min + (max - min) * Math.log(i + 1) / Math.log(steps + 1);
					break;
				default:
					value = min + fraction * (max - min);
					break;
			}
			if (getParameterType() instanceof ParameterTypeInt) {
				value = Math.round(value);
			}
			values[i] = Double.toString(value);
		}
		return values;
	}
}
