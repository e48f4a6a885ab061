/*
 * Removes numerical attributes for which too small a fraction of examples reach a threshold value,
 * and delivers the example set otherwise unchanged. doWork reads the input set and both numbers
 * into fields, then walks either all attributes or only the regular ones, asking switchOffFeature
 * about each. switchOffFeature scans every example using those fields, so they must be set before
 * it runs. Attributes are removed through the iterator, and a stop request is checked after each
 * attribute.
 */
package com.solrevex.operator.mfs;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;

import java.util.Iterator;
import java.util.List;

public class FeatureQuantileFilter extends Operator {

  public final static String PARAMETER_PERCENTAGE = "percentage";

  public final static String PARAMETER_THRESHOLD = "threshold";

  public final static String PARAMETER_FILTER_SPECIAL_FEATURES = "filter_special_features";

	/**
	 * The constructor joins these two ports with a pass-through rule, so the output is declared to
	 * carry the input's example set.
	 */
	private final InputPort exampleInput = getInputPorts().createPort("examples", ExampleSet.class);
	private final OutputPort exampleOutput = getOutputPorts().createPort("examples");
	/**
	 * Holds the set being filtered during doWork; switchOffFeature reads it.
	 */
	private ExampleSet exampleSet = null;
	
	/**
	 * Minimum fraction of examples, between 0 and 1, whose value must be at or above threshold for
	 * an attribute to stay.
	 */
	private double percentage = 0.0;
	private double threshold = 0.0;

	public FeatureQuantileFilter(OperatorDescription description) {
		super(description);

		getTransformer().addPassThroughRule(exampleInput, exampleOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		exampleSet = (ExampleSet) exampleInput.getData();
		// read parameters
		percentage = getParameterAsDouble(PARAMETER_PERCENTAGE);
		threshold = getParameterAsDouble(PARAMETER_THRESHOLD);

		// Remove attributes with too few values at or above the threshold:
		int before = exampleSet.getAttributes().size();

        // When true, special attributes such as label or id are tested as well; otherwise only
        // regular attributes can be removed.
        boolean filterSpecial = getParameterAsBoolean(PARAMETER_FILTER_SPECIAL_FEATURES);
        if (filterSpecial) {
            Iterator<Attribute> i = exampleSet.getAttributes().allAttributes();
            while (i.hasNext()) {
                Attribute att = i.next();
              if (this.switchOffFeature(att)) {
                    // Removing through the iterator drops the attribute from this example set's
                    // attributes during the loop.
                    i.remove();
              }
              checkForStop();
            }
        } else {
            Iterator<AttributeRole> i = exampleSet.getAttributes().regularAttributes();
            while (i.hasNext()) {
                Attribute att = i.next().getAttribute();
              if (this.switchOffFeature(att)) {
                    i.remove();
              }
              checkForStop();
            }
        }

		int after = exampleSet.getAttributes().size();
		log("The quantile filter removed " + (before - after) + " of " + before + " attributes. " + after + " remain.");

		// deliver result
		exampleOutput.deliver(exampleSet);
	}
	
	/**
	 * Returns true when the attribute should be removed: with 10 examples of which 3 are at or
	 * above the threshold, 3/10 = 0.3 is below the default 0.5. A non-numerical attribute always
	 * returns false.
	 */
	private boolean switchOffFeature(Attribute attribute) throws OperatorException {
		// only numerical attributes are filtered
		if (attribute.isNumerical()) {
			double count = 0;
			double numberLarger = 0;
			double val = 0;
			for (Example e : exampleSet) {
				val = e.getValue(attribute);
				count++;
				// NaN values fail this comparison, so they count toward the total but never toward
				// numberLarger.
				if(val >= threshold) {
					numberLarger++;
				}
			}
			// With no examples, 0/0 is NaN and the comparison is false, so the attribute is kept;
			// a percentage of 0 keeps every numerical attribute.
			if(numberLarger/count < percentage) {
				return true;
			}
		}
		return false;
	}


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeBoolean(PARAMETER_FILTER_SPECIAL_FEATURES, "Filter also special attributes (label, id...)", false));
        // Percentage is limited to 0..1 with default 0.5; threshold may be any double and defaults
        // to 1.0.
        types.add(new ParameterTypeDouble(PARAMETER_PERCENTAGE, "phi-Quantil", 0.0, 1.0, 0.5));
        types.add(new ParameterTypeDouble(PARAMETER_THRESHOLD, "Threshold", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0));
        return types;
    }
}
