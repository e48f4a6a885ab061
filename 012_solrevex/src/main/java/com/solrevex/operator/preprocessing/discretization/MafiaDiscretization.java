package com.solrevex.operator.preprocessing.discretization;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SortedExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * This discretization operator does an heuristic binning of the given numerical values.
 *
 */
public class MafiaDiscretization extends MapReduceDiscretization {

    /** The parameter name for &quot;The threshold which determines if two bins will be merged&quot; */
    public static final String PARAMETER_BETA = "beta";

    /** The parameter name for &quot;Defines the initial number of bins which will be merged.&quot; */
    public static final String PARAMETER_INITIAL_NUMBER_OF_BINS = "initial_number_of_bins";

    /** The parameter name for &quot;Defines the number of bins which should be used for each
     *  attribute if there is only one bin left.&quot; */
    public static final String PARAMETER_NUMBER_OF_BINS = "number_of_bins";

    /** The parameter name for &quot;Define the boundaries for the bin calculation.&quot; */
    public static final String PARAMETER_DEFINE_BOUNDARIES = "define_boundaries";

    /** The parameter name for &quot;The minimum value for the binning range.&quot; */
    public static final String PARAMETER_MIN_VALUE = "min_value";

    /** The parameter name for &quot;The maximum value for the binning range.&quot; */
    public static final String PARAMETER_MAX_VALUE = "max_value";

    static {
        registerDiscretizationOperator(MafiaDiscretization.class);
    }

    public MafiaDiscretization(OperatorDescription description) {
        super(description);
    }

    @Override
    public double[] discretize(Attribute attribute, ExampleSet exampleSet) throws UserError {
        double beta = getParameterAsDouble(PARAMETER_BETA);
        double[] ranges = getInitialBinning(exampleSet, attribute);

        // only two intervals left so nothing to merge
        if (ranges.length <= 3)
            return ranges;

        // count numbers
        int[] counts = new int[ranges.length];
        // Sorting lets one forward pass assign each example to its bin. The pass stops once all
        // examples are used.
        SortedExampleSet set = new SortedExampleSet(exampleSet, attribute, SortedExampleSet.INCREASING);
        int j = 0;
        // Examples below the first bound belong to no bin.
        while (j < set.size() && set.getExample(j).getNumericalValue(attribute) < ranges[0])
            j++;
        // Counts the examples in [ranges[i], ranges[i+1]) for every bin, the last one included;
        // only the slot after the last bin stays zero.
        for (int i = 0; i < ranges.length - 1 && j < set.size(); i++) {
            double left = ranges[i];
            double right = ranges[i + 1];
            double currentExampleVal = set.getExample(j).getNumericalValue(attribute);
            while((currentExampleVal >= left) &&
                  (currentExampleVal < right)) {
                counts[i]++;
                j++;
                if (j >= set.size())
                    break;
                else
                    currentExampleVal = set.getExample(j).getNumericalValue(attribute);
            }
        }

        // merge counts and gather new interval bounds
        List<Double> mergedBins = new ArrayList<Double>();
        mergedBins.add(ranges[0]);
        // Starting at bound i, the group keeps growing while each neighbouring pair of counts
        // differs by less than beta, and the bound where the group ends is emitted. Example with
        // beta 0.3: counts 10, 8, 2 give fractions 0.2 (extend) and then 0.75 (stop), so bins 0
        // and 1 become one range.
        for (int i = 0; i < ranges.length - 1;) {
            int k = 1;
            int c1 = counts[i];
            int c2 = counts[i+k];
            double fraction = getFraction(c1, c2);
            while (fraction < beta && i + k + 1 < counts.length) {
                k++;
                c1 = c2;
                c2 = counts[i + k];
                fraction = getFraction(c1, c2);
            }
            // k is at least 1, so i always moves forward and the outer loop ends once i reaches
            // the last bound.
            i += k;
            mergedBins.add(ranges[i]);
        }

        double[] result = new double[mergedBins.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = mergedBins.get(i);
        }
        return result;
    }

    /**
     * Relative difference 1 - min/max, which lies in [0, 1] for non-negative counts. Two empty
     * bins count as identical and give 0. Example: 10 and 5 give 0.5.
     */
    private double getFraction(int bin1, int bin2) {
        int max = bin1 > bin2 ? bin1 : bin2;
        int min = bin1 <=bin2 ? bin1 : bin2;
        if (max == 0)
            return 0;
        else
            return 1 - (((double) min) / ((double) max));
    }

    /** Calculate the initial ranges from the given example set and the defined number of bins. */
    private double[] getInitialBinning(ExampleSet exampleSet, Attribute attribute) throws UserError {
        // The parameter's minimum is 2.
        int numberOfBins = getParameterAsInt(PARAMETER_INITIAL_NUMBER_OF_BINS);
        double[] binRange = null;

        if (getParameterAsBoolean(PARAMETER_DEFINE_BOUNDARIES)) {
            double min = getParameterAsDouble(PARAMETER_MIN_VALUE);
            double max = getParameterAsDouble(PARAMETER_MAX_VALUE);
            // Equal min and max pass this check.
            if (min > max) {
                throw new UserError(this, 116, new Object[] { PARAMETER_MIN_VALUE + " and " + PARAMETER_MAX_VALUE, "minimum must be less than maximum" });
            }
            // With user boundaries there are numberOfBins + 2 entries: min, evenly spaced inner
            // bounds, max, then positive infinity. Example: 4 bins from 0 to 8 give [0, 2, 4, 6,
            // 8, inf].
            binRange = new double[numberOfBins + 2];
            binRange[0] = min;
            for (int b = 1; b < numberOfBins; b++) {
                binRange[b] = min + ((double) b / (double) numberOfBins) * (max - min);
            }
            binRange[numberOfBins] = max;
            binRange[numberOfBins + 1] = Double.POSITIVE_INFINITY;
        } else {
            // Without boundaries there are numberOfBins + 1 entries taken from the data's min and max.
            // Index b holds min + b/numberOfBins of the span, and the last entry is
            // positive infinity. Example: 4 bins over 0..8 give [0, 2, 4, 6, inf].
            binRange = new double[numberOfBins + 1];
            // Relies on the statistics that createPreprocessingModel recalculates before mapping.
            double min = exampleSet.getStatistics(attribute, "minimum");
            double max = exampleSet.getStatistics(attribute, "maximum");
            for (int b = 0; b < numberOfBins; b++) {
                binRange[b] = b == 0 ? min : min + (((double) b) / numberOfBins) * (max - min);
            }
            binRange[numberOfBins] = Double.POSITIVE_INFINITY;
        }
        return binRange;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type = new ParameterTypeInt(PARAMETER_INITIAL_NUMBER_OF_BINS, "Defines the initial number of bins which will be merged.", 2, Integer.MAX_VALUE, 15);
        type.setExpert(false);
        types.add(type);
        type = new ParameterTypeDouble(
                PARAMETER_BETA,
                "The threshold which determines if two bins will be merged",
                0, 1, 0.30);
        type.setExpert(false);
        types.add(type);
        // add parameter if only one bin is left to define the number of bins for this interval
        type = new ParameterTypeInt(PARAMETER_NUMBER_OF_BINS, "Defines the number of bins which should be used for each attribute if there is only one bin left.", 2, Integer.MAX_VALUE, 5);
        type.setExpert(false);
        types.add(type);
        // add parameters for range definition
        type = new ParameterTypeBoolean(PARAMETER_DEFINE_BOUNDARIES, "Define the boundraries for the bin calculation.", false);
        types.add(type);
        type = new ParameterTypeDouble(PARAMETER_MIN_VALUE, "The minimum value for the binning range.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true);
        // min_value and max_value are shown only while define_boundaries is set.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFINE_BOUNDARIES, true, true));
        types.add(type);
        type = new ParameterTypeDouble(PARAMETER_MAX_VALUE, "The maximum value for the binning range.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFINE_BOUNDARIES, true, true));
        types.add(type);

        return types;
    }
}
