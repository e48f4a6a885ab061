/*
 * Scores each attribute of a two-class example set by the two-sided p-value of Welch's
 * unequal-variance t-test between the positive class and all other examples. A Benjamini-Hochberg
 * step-up adjustment can optionally be applied to those p-values. calculateWeights gathers labels
 * and class counts in a first pass and per-attribute sums and sums of squares in a second. It then
 * computes, for each attribute, the sample variances, the t statistic and Welch–Satterthwaite
 * degrees of freedom, and builds a separate t distribution for that attribute. When the adjustment
 * parameter is true, the p-values are rewritten afterwards in sorted order.
 */
package com.solrevex.operator.mfs;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.features.weighting.AbstractWeighting;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.TDistributionImpl;

public class ExonWelchTest extends AbstractWeighting {
    
    /**
     * Name of the boolean parameter declared in getParameterTypes; when true, calculateWeights
     * replaces the p-values with adjusted ones.
     */
    public static final String PARAMETER_BH_KORREKTUR = "Benjamini-Hochberg-Adjustment";
      
    public ExonWelchTest(OperatorDescription operatorDescription) {
        super(operatorDescription);
    }
    
    public AttributeWeights calculateWeights(ExampleSet exampleSet) throws OperatorException {
        setParameter(AbstractWeighting.PARAMETER_NORMALIZE_WEIGHTS, "false");
        setParameter(AbstractWeighting.PARAMETER_SORT_WEIGHTS, "false");        
        boolean outputBH = getParameterAsBoolean(PARAMETER_BH_KORREKTUR);
        Attribute label = exampleSet.getAttributes().getLabel();
        // check: two-class problem
        if ( label.getMapping().getValues().size() != 2 )
            throw new OperatorException("Welch-test only applicable for two-class problems.");
        // an array of attribute names
        AttributeWeights pValueWeights = new AttributeWeights(exampleSet);
        String[] attributeNames = new String[pValueWeights.getAttributeNames().size()];
        attributeNames = (String[])pValueWeights.getAttributeNames().toArray(attributeNames);
        // setting variables
        int d = exampleSet.getAttributes().size();
        int n = exampleSet.size();
        // Labels are stored by example position so the sums pass can classify example j; this
        // depends on both iterations visiting examples in the same order.
        double[] labelsExamples = new double[n];
        double[] sumX = new double[d];
        double[] sumY = new double[d];
        double[] sumXX = new double[d];
        double[] sumYY = new double[d];
        int i = 0;
        int nX = 0;
        int nY = 0;
        double varX = 0;
        double varY = 0;
        double v = 0;
        double c = 0;
        double t = 0;
        double p = 0;
        // determine the number of examples of each class, get labels for selected attributes
        int posLabelIndex = label.getMapping().getPositiveIndex();
        // Examples whose label index equals the positive index count toward nX; all others,
        // including a NaN label, count toward nY.
        for (Iterator<Example> iterator = exampleSet.iterator(); iterator.hasNext();) {
        	double labelValue = ((Example) iterator.next()).getLabel();
        	labelsExamples[i] = labelValue;
        	if(labelValue == posLabelIndex) {
        		nX++;
        	} else {
        		nY++;
        	}
        	i++;
        }
        // check, that both classes are non-empty
        if ( nX == 0 ) throw new UserError(this, 105, new Object[] {"Positive class contains no examples."});
        if ( nY == 0 ) throw new UserError(this, 105, new Object[] {"Negative class contains no examples."});
        // initialize sums
        for (i = 0; i < d; i++) {
        	sumX[i] = 0;
        	sumY[i] = 0;
        	sumXX[i] = 0;
        	sumYY[i] = 0;
        }
        // calculate sums for numerical values of each class
        int j = 0;
        // sumX/sumXX hold positive-class totals and sumY/sumYY the rest, indexed by attribute
        // position i, which the t-test loop reuses in the same order.
        for (Iterator<Example> iterator = exampleSet.iterator(); iterator.hasNext();) {
        	Example example = (Example)iterator.next();
        	i = 0;
        	for (Iterator<Attribute> attIterator = exampleSet.getAttributes().iterator(); attIterator.hasNext();) {
            	Attribute att = (Attribute)attIterator.next();
            	double value = example.getValue(att);
            	if(labelsExamples[j] == posLabelIndex) {
            		sumX[i] += value;
            		sumXX[i] += value*value;
            	} else {
            		sumY[i] += value;
            		sumYY[i] += value*value;
            	}
            	i++;
            }
            j++;
        }
        // calculate the t-values and their significance
    	i=0;
    	for (Iterator<Attribute> attIterator = exampleSet.getAttributes().iterator(); attIterator.hasNext();) {
        	Attribute att = (Attribute)attIterator.next();
            	// Sample variance with n - 1 in the denominator, computed from the running sums. A
            	// class with a single example gives 0/0 = NaN here, which makes t, c and v NaN for
            	// that attribute.
            	varX = (sumXX[i] - (sumX[i]*sumX[i])/nX)/(nX-1);
            	varY = (sumYY[i] - (sumY[i]*sumY[i])/nY)/(nY-1);
            	double meanX = sumX[i]/nX;
            	double meanY = sumY[i]/nY;
            	// Welch statistic |meanX - meanY| / sqrt(varX/nX + varY/nY); unlike the plain
            	// t-test, the variances are not pooled.
            	t = Math.abs((meanX - meanY)/Math.sqrt((varX/nX)+(varY/nY)));
            	// c is the positive class's share of the squared standard error, and v =
            	// 1/(c²/(nX-1) + (1-c)²/(nY-1)). With nX = nY = 5 and equal variances, c = 0.5 and
            	// v = 1/(0.0625 + 0.0625) = 8.
            	c = (varX/ nX)  / ( (varX/nX) + (varY/ nY) );
            	v = 1/(c*c/(nX - 1.0) + (1.0 - c)*(1.0 - c)/(nY - 1.0));
            	TDistributionImpl dist;
            	// With unequal class sizes and a defined v, the degrees of freedom are truncated
            	// to an integer (7.6 becomes 7); with equal sizes, or when v is NaN, the
            	// fractional value is passed on unchanged.
            	if(nX != nY && !Double.isNaN(v)) {
            		dist = new TDistributionImpl((int)v);
            	} else {
            		dist = new TDistributionImpl(v);
            	}
            	// A failing distribution call only prints a stack trace and leaves the cumulative
            	// value at 0.
            	double cum1=0;
            	try {
            		cum1 = dist.cumulativeProbability(t);
            	} catch (MathException e) {
            		e.printStackTrace();
            	}
            	double cum2=0;
            	try {
            		cum2 = dist.cumulativeProbability(-t);
            	} catch (MathException e) {
            		e.printStackTrace();
            	}
            	// Two-sided p-value: one minus the probability that |T| < t.
            	p = 1 - (cum1-cum2);
            	pValueWeights.setWeight(att.getName(), p);
            	i++;
            }
    	// Multiply with Benjamini-Hochberg-Adjustment
    	if(outputBH) {
    		String[] attributeNames_bh = new String[pValueWeights.getAttributeNames().size()];
    		attributeNames_bh = (String[])pValueWeights.getAttributeNames().toArray(attributeNames);
    		int sizeWeights = pValueWeights.size();
    		// The rank k + 1 used below is a name's position in this sorted array, so the
    		// adjustment depends on the order sortByWeight leaves.
    		pValueWeights.sortByWeight(attributeNames_bh, 1, 0);
    		double newpValue = 0;
    		double minSoFar = 1.0;
    		// The running minimum from the largest rank down, capped at 1.
    		for(int k=attributeNames_bh.length-1; k>=0; k--) {
    			double pValue = pValueWeights.getWeight(attributeNames_bh[k]);
    			// Example with m = 3 and names ordered by p-values 0.01, 0.03, 0.04: k = 2 gives
    			// 0.04; k = 1 gives min(0.04, 0.045) = 0.04; k = 0 gives min(0.04, 0.03) = 0.03.
    			newpValue = Math.min(minSoFar, pValue*sizeWeights/(k+1));
    			// A NaN p-value makes Math.min return NaN, so that weight becomes NaN; minSoFar is
    			// left unchanged, so the NaN does not spread to lower ranks.
    			if (!Double.isNaN(newpValue)) {
    				minSoFar = newpValue;
    			}
    			pValueWeights.setWeight(attributeNames_bh[k], newpValue);
    		}
    	}
        pValueWeights.setSource(this.getName());
        return pValueWeights;
    }
    
	/**
	 * Adds the adjustment flag, default false, to the inherited parameters.
	 */
	@Override
    public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_BH_KORREKTUR, "Rescales the p-values with the Benjamini-Hochberg adjustment.", false));
		return types;
    }

	/**
	 * Among the listed capabilities, only a binominal label and numerical attributes are accepted;
	 * any capability not listed falls through to true.
	 */
	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		switch (capability) {
		case BINOMINAL_LABEL:
			return true;
		case NUMERICAL_ATTRIBUTES:
			return true;
		case NUMERICAL_LABEL:
			return false;
		case BINOMINAL_ATTRIBUTES:
			return false;
		case POLYNOMINAL_LABEL:
			return false;
		case POLYNOMINAL_ATTRIBUTES:
			return false;
		default:
			return true;
		}
	}
	
}
