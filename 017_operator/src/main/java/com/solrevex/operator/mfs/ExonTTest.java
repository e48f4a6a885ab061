/*
 * Scores each attribute of a two-class example set by the two-sided p-value of a pooled-variance
 * Student t-test. The test compares the attribute's values in the positive class against all other
 * examples. calculateWeights first passes over the examples to record labels and count each class,
 * then passes again to add up per-attribute sums and sums of squares for both classes. A last pass
 * over the attributes turns those sums into t statistics and p-values from a t distribution with
 * nX + nY - 2 degrees of freedom. A smaller weight therefore marks an attribute whose class means
 * differ more strongly relative to their spread.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.TDistributionImpl;

public class ExonTTest extends AbstractWeighting {
    
    public ExonTTest(OperatorDescription operatorDescription) {
        super(operatorDescription);
    }
    
    public AttributeWeights calculateWeights(ExampleSet exampleSet) throws OperatorException {
        // Forces the inherited normalize and sort parameters to false on every call, before any
        // weight is computed.
        setParameter(AbstractWeighting.PARAMETER_NORMALIZE_WEIGHTS, "false");
        setParameter(AbstractWeighting.PARAMETER_SORT_WEIGHTS, "false");
        Attribute label = exampleSet.getAttributes().getLabel();
        // check: two-class problem
        if ( label.getMapping().getValues().size() != 2 )
            throw new OperatorException("Welch-test only applicable for two-class problems.");
        // an array of attribute names
        AttributeWeights pValueWeights = new AttributeWeights(exampleSet);
        String[] attributeNames = new String[pValueWeights.getAttributeNames().size()];
        attributeNames = pValueWeights.getAttributeNames().toArray(attributeNames);
        // setting variables
        int d = exampleSet.getAttributes().size();
        int n = exampleSet.size();
        // Labels are stored by example position so the sums pass can classify example j without
        // reading the label again; both passes rely on the example set iterating in the same
        // order.
        double[] labelsExamples = new double[n];
        double[] sumX = new double[d];
        double[] sumY = new double[d];
        double[] sumXX = new double[d];
        double[] sumYY = new double[d];
        int i = 0;
        double nX = 0;
        double nY = 0;
        double s = 0;
        double v = 0;
        double denomT = 0;
        double t = 0;
        double p = 0;
        // determine the number of examples of each class, get labels for selected attributes
        int posLabelIndex = label.getMapping().getPositiveIndex();
        // A nominal label is read as its mapping index, so an example counts as positive only when
        // that index equals the positive index; every other value, including NaN, which never
        // compares equal, goes to the negative class.
        for (Iterator<Example> iterator = exampleSet.iterator(); iterator.hasNext();) {
        	double labelValue = iterator.next().getLabel();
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
        // Per attribute position i, sumX/sumXX collect the positive class and sumY/sumYY the rest;
        // the final loop reuses the same index i, so attribute order must be the same in both
        // loops.
        for (Iterator<Example> iterator = exampleSet.iterator(); iterator.hasNext();) {
        	Example example = iterator.next();
        	i = 0;
        	for (Iterator<Attribute> attIterator = exampleSet.getAttributes().iterator(); attIterator.hasNext();) {
            	Attribute att = attIterator.next();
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
        // Degrees of freedom for the pooled test, e.g. 3 positives and 2 negatives give 3; one
        // distribution object is shared by every attribute.
        v = nX + nY - 2;
        TDistributionImpl dist = new TDistributionImpl(v);
        // denomT is sqrt(nX*nY/(nX+nY)), the reciprocal of sqrt(1/nX + 1/nY); with nX = 3, nY = 2
        // it is sqrt(6/5) ≈ 1.095, so t = |meanX - meanY| / s * 1.095.
        denomT = Math.sqrt((nX*nY)/(nX+nY));
        // calculate the t-values and their significance
    	i=0;
    	for (Iterator<Attribute> attIterator = exampleSet.getAttributes().iterator(); attIterator.hasNext();) {
        	Attribute att = attIterator.next();
            	double meanX = sumX[i]/nX;
            	double meanY = sumY[i]/nY;
            	// Pooled standard deviation: each class's sum of squared deviations is sumXX -
            	// sumX²/n, and both are added and divided by v. An attribute constant across all
            	// examples gives s = 0 and t = 0/0 = NaN.
            	s = Math.sqrt( (sumXX[i] - ((sumX[i]*sumX[i])/nX) + (sumYY[i] - ((sumY[i]*sumY[i])/nY)) ) / (v));
            	t = Math.abs((meanX - meanY)/s*denomT);
            	double cum1=0;
            	try {
            		// If the distribution call throws, only the stack trace is printed and cum1
            		// stays 0.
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
            	// F(t) - F(-t) is the probability that |T| < t, so p is the two-sided tail
            	// probability; t = 0 gives p = 1.
            	p = 1- (cum1-cum2);
            	pValueWeights.setWeight(att.getName(), p);
            	i++;
            }
        pValueWeights.setSource(this.getName());
        return pValueWeights;
    }
    
	/**
	 * Declares no parameters and does not include the inherited ones from
	 * super.getParameterTypes().
	 */
	@Override
    public List<ParameterType> getParameterTypes() {
		return new ArrayList<ParameterType>(0);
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
