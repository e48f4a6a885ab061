package com.solrevex.operator.preprocessing.discretization;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SortedExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 *
 * This discretization operator starts calculation a epsilon neighborhood for the first point (or
 * the last cut value). If points are found there, it calculates the relative difference between the
 * values before the starting point and the values <i>after</i> the last point of the neighborhood
 * (the values are called points in the following). If this is greater than beta, the next value
 * will be taken as the cutpoint and a new neighborhood is processed. If this is not fulfilled, the
 * starting value will be used besides the other neighbor points.
 *
 */
public class NeighborhoodDiscretization extends MapReduceDiscretization {

    /**
     * The parameter name for &quot;The epsilon for the neighborhood for which the frequency will be
     * measured&quot;.
     */
    private static final String PARAMETER_EPSILON = "epsilon";

    /**
     * The parameter name for &quot;The maximal percental difference of frequency of the left and
     * right neighborhood before this example will be used as cutpoint&quot;.
     */
    private static final String PARAMETER_BETA = "beta";

    /** The parameter name for &quot;The minimal support which determines that point are just noise&quot;. */
    private static final String PARAMETER_MIN_SUPPORT = "min_supp";

    static {
        registerDiscretizationOperator(NeighborhoodDiscretization.class);
    }

    public NeighborhoodDiscretization(OperatorDescription description) {
        super(description);
    }

    @Override
    public double[] discretize(Attribute attribute, ExampleSet exampleSet) throws UserError {
        List<Double> cuts = new ArrayList<Double>();
        SortedExampleSet sorted = new SortedExampleSet(exampleSet, attribute, SortedExampleSet.INCREASING);
        double beta = getParameterAsDouble(PARAMETER_BETA);
        double epsilon = getParameterAsDouble(PARAMETER_EPSILON);
        double minSupp = getParameterAsDouble(PARAMETER_MIN_SUPPORT);
        Queue<Double> left = new LinkedList<Double>();
        Queue<Double> right = new LinkedList<Double>();
        Double currentValue = null;
        int i = 0;
        // starting value
        right.add(sorted.getExample(i).getNumericalValue(attribute));
        // Continues while queued right-hand points remain or unread examples are left.
        while ((currentValue = right.poll()) != null || i < sorted.size()) {
            if (currentValue == null) {
                // The right side ran empty, so the next unread example becomes the current value.
                i++;
                currentValue = sorted.getExample(i).getNumericalValue(attribute);
            }
            double minValue = currentValue - epsilon;
            double maxValue = currentValue + epsilon;
            // move neighborhood one further and therefore remove old value
            while (!left.isEmpty() && left.peek() < minValue) {
                left.poll();
            }
            // one value too much, fix later
            boolean stop = false;
            while (!stop) {
                // Reads ahead while values stay below currentValue + epsilon. On the first value
                // outside, i is stepped back so the next look-ahead reads that value again.
                i++;
                if (i >= sorted.size()) {
                    break;
                }
                double lookaheadValue = sorted.getExample(i).getNumericalValue(attribute);
                if (lookaheadValue < maxValue) {
                    right.add(lookaheadValue);
                } else {
                    i--;
                    stop = true;
                }
            }
            // calculate difference of neighborhood before and after the new point and if this is
            // above threshold add the point as a cut point
            int lcount = left.size();
            int rcount = right.size();
            // Share of all examples in both halves of the window. At or below min_supp the value
            // counts as noise and never becomes a cut.
            double support = (lcount + rcount) / (double) exampleSet.size();
            if (support > minSupp) {
                // Example: 2 points on the left and 8 on the right give 0.75, above the default
                // beta 0.3, so a cut is made.
                double fraction = getFraction(rcount, lcount);
                if (fraction > beta) {
                    cuts.add(currentValue);
                    // After a cut, the old right side becomes the new left window and right
                    // restarts with the example at index i.
                    left = right;
                    right = new LinkedList<Double>();
                    if (i < sorted.size()) {
                        right.add(sorted.getExample(i).getNumericalValue(attribute));
                    }
                } else {
                    // not above threshold, so this is just another point in the neighborhood, will
                    // be handled by the next loop iteration
                    left.add(currentValue);
                }
            } else {
                // no real neighborhood, so just continue
                left.add(currentValue);
            }
        }
        // Closes the last range at the largest remaining left value, unless that value does not
        // exceed the last cut.
        if (!left.isEmpty()) {
            // add last set of points as another range if the range does not encompass only values
            // already included in another range
            double max = Collections.max(left);
            if (cuts.isEmpty() || max > cuts.get(cuts.size() - 1)) {
                cuts.add(max);
            }
        }
        double[] result = new double[cuts.size()];
        int j = 0;
        for (double cut : cuts) {
            result[j++] = cut;
        }
        return result;
    }

    /**
     * Calculates the relative difference between two non-negative values.
     */
    private static double getFraction(int bin1, int bin2) {
        int max = Math.max(bin1, bin2);
        if (max == 0) {
            return 0;
        }
        return Math.abs(bin1 - bin2) / (double) max;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeDouble(PARAMETER_EPSILON, "The epsilon for the neighborhood for which the frequency will be measured", 0, Double.MAX_VALUE, 1d));
        types.add(new ParameterTypeDouble(PARAMETER_BETA, "The maximal percental difference of frequency of the left and right neighborhood before this example will be used as cutpoint", 0, 1d,
                0.3));
        types.add(new ParameterTypeDouble(PARAMETER_MIN_SUPPORT, "The minimal support which determines that point are just noise", 0, 1d, 0.01));
        return types;
    }
}
