/*
 * Weights every attribute of a two-class example set by the two-sided p-value of Welch's
 * unequal-variance t-test between the classes, with an optional Benjamini-Hochberg adjustment.
 * calculateWeights passes over the examples several times. The first pass collects the distinct
 * labels and the second records each example's label and counts both classes. Later passes build
 * per-class means and then sample variances. From these it derives each attribute's t statistic
 * and Welch–Satterthwaite degrees of freedom, and when enabled the adjustment rewrites the stored
 * p-values in place.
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

/**
 * Gibt allen Attributen - bezogen auf die labels - die jeweilige, mit dem Welch 2-Stichproben T-Test, aufgedeckte, 
 * Signifikanz als Gewicht aus.
 * 
 */
public class ExonWelchTest extends AbstractWeighting {

	/**
	 * Key of the boolean parameter, registered in getParameterTypes with default false, that turns
	 * on the Benjamini-Hochberg step.
	 */
	public static final String PARAMETER_BH_KORREKTUR = "Benjamini-Hochberg-Adjustment";

	public ExonWelchTest(OperatorDescription operatordescription) {
		super(operatordescription);
	}

	@Override
	public AttributeWeights calculateWeights(ExampleSet exampleSet) throws OperatorException {
		
		boolean outputBH = this.getParameterAsBoolean(PARAMETER_BH_KORREKTUR);
		ArrayList<Double> labels = new ArrayList<Double>();
		AttributeWeights pValueWeights = new AttributeWeights(exampleSet);

		String[] attributeNames = new String[pValueWeights.getAttributeNames().size()];
		attributeNames = pValueWeights.getAttributeNames().toArray(attributeNames);

		// Ermittle Anzahl Attribute und Examples
		int sizeAtt = exampleSet.getAttributes().size();
		int i, sizeEx = exampleSet.size(), counter1, counter2;

		/*
		 * Initialisierung der benoetigten Arrays..
		 */
		double labelsExamples[] = new double[sizeEx];
		double avg1[] = new double[sizeAtt];
		double avg2[] = new double[sizeAtt];
		double vari1[] = new double[sizeAtt];
		double vari2[] = new double[sizeAtt];


		// Collects distinct label values in first-seen order; labels.get(0) later defines class
		// one and any other label value class two.
		for (Example ex : exampleSet) {
			double exampleLabel = ex.getLabel();
			if (labels.contains((Object) exampleLabel)) {
				continue;
			}
			labels.add(exampleLabel);
		}// for each

		// More than two labels is rejected here; a single label passes this check but leaves
		// counter2 at zero and is rejected below.
		if (labels.size() > 2) {
			throw new UserError(this, 105, new Object[]{"Fehler"});
		}// if.

		Iterator<Example> iterator = exampleSet.iterator();
		i = 0;
		counter1 = 0;
		counter2 = 0;
		
		/* Zaehle die jeweils zu einer Klasse gehoernden Examples */
		while (iterator.hasNext()) {
			Example ex = iterator.next();
			double exampleLabel = ex.getLabel();
			// Labels are cached by position so the later passes can pick an example's class by
			// index, which depends on the example set iterating in the same order each time.
			labelsExamples[i] = exampleLabel;
			if ( exampleLabel == labels.get(0) ) {
				counter1++;
			} else {
				counter2++;
			} // else
			i++;
		}// while
		
		if( counter1 == 0 || counter2 == 0){
			throw new UserError(this, 105, new Object[]{"Eine Klasse enthÃ¤lt keine Beispiele!"});
		}


		for ( i = 0; i < sizeAtt; i++ ){
			avg1[i] = 0.0;
			avg2[i] = 0.0;
			vari1[i] = 0.0;
			vari2[i] = 0.0;
		}

		int exampleIndex = 0;
		Iterator reader = exampleSet.iterator();

		// berechne avg
		while (reader.hasNext()) {

			Example example = (Example) reader.next();
			i = 0;
			for (Attribute att : exampleSet.getAttributes()) {

				double value = example.getValue(att);

				if (labelsExamples[exampleIndex] == labels.get(0)) {
					avg1[i] += value;
				} else {
					avg2[i] += value;
				}// else
				i++;

			}// for each Attribute
			
			exampleIndex++;

		}// while

		// Turns sums into class means; counter1 and counter2 are both nonzero after the check
		// above.
		for (i = 0; i < sizeAtt; i++){
			avg1[i] = avg1[i] / (double) counter1;
			avg2[i] = avg2[i] / (double) counter2;
		}// for
		
		// berechne vari

		exampleIndex = 0;
		reader = exampleSet.iterator();

		while (reader.hasNext()) {

			Example example = (Example) reader.next();
			i = 0;
			for (Attribute att : exampleSet.getAttributes()) {

				double value = example.getValue(att);

				if (labelsExamples[exampleIndex] == labels.get(0)) {
					vari1[i] += (value - avg1[i]) * (value - avg1[i]);
				} else {
					vari2[i] += (value - avg2[i]) * (value - avg2[i]);
				}// else
				i++;

			}// for each Attribute
			
			exampleIndex++;

		}// while

		// Sample variance divides by n-1, so a class with a single example gives 0/0, which is NaN
		// for that class.
		for (i = 0; i < sizeAtt;i++){
			vari1[i] = vari1[i] / (double) (counter1 - 1);
			vari2[i] = vari2[i] / (double) (counter2 - 1);
		}// for
			
		double dftemp; // zum Hilfsspeichern
		double dftemp2; // an dieser Stelle: zum Hilfsspeichern
		double dftemp3; // df
		double t;
		
		i = 0;
		for (Attribute att : exampleSet.getAttributes()) {

			// dftemp is (s1²/n1 + s2²/n2)² and dftemp2 is the sum of (si²/ni)²/(ni-1); their ratio
			// is the Welch–Satterthwaite degrees of freedom. Example: s1²=4, n1=5, s2²=9, n2=10
			// gives dftemp=(0.8+0.9)²=2.89, dftemp2=0.16+0.09=0.25, df=11.56.
			dftemp =  (vari1[i] / (double) counter1 + vari2[i] / (double) counter2 )
					* (vari1[i] / (double) counter1 + vari2[i] / (double) counter2);
			dftemp2 = ( (vari1[i] / (double) (counter1) * ( vari1[i] / (double) (counter1) ) ) / (double) ( counter1 - 1 ) ) 
					+ ( ( vari2[i] / (double) (counter2) * ( vari2[i] / (double) (counter2) ) ) / (double) ( counter2 - 1 ) ) ;
			// t is stored as an absolute value, so the probability below can be taken
			// symmetrically between -t and t.
			t = Math.abs( ( avg1[i] - avg2[i] ) / Math.sqrt(vari1[i]/(double)counter1 + vari2[i]/(double)counter2) );
			dftemp3 = Math.abs(dftemp / dftemp2);
			
			TDistributionImpl dist;
			// With unequal class sizes and a defined df, df is truncated to an int, e.g. 11.56
			// becomes 11; equal sizes or a NaN df keep the value unchanged.
			if( counter1 != counter2 && !Double.isNaN(dftemp3) ){
				int DoF = (int) dftemp3;
				dist = new TDistributionImpl(DoF);
			} else {
				dist = new TDistributionImpl(dftemp3);
			} // else

			double cum1 = 0.0;
			double cum2 = 0.0;
			
			try{
				cum1 = dist.cumulativeProbability(t);
			} catch (MathException e) {e.printStackTrace();} 
			try{
				cum2 = dist.cumulativeProbability(-t);
			} catch (MathException e) {e.printStackTrace();}
			
			// Two-sided p-value, one minus the probability mass between -t and t; for df=11 and
			// t=2.2 this is about 0.05.
			double p = 1 - ( cum1 - cum2 );

			pValueWeights.setWeight(att.getName(), p);
			i++;

		}// for each Attribute
		
		if( outputBH ){
			
			String[] att = new String[pValueWeights.getAttributeNames().size()];
			att = pValueWeights.getAttributeNames().toArray(attributeNames);
			
			int m = pValueWeights.size();
			
			double pValue;
			double newpValue;
			double minSoFar = 1.0;
			// Sorts att ascending by p-value (direction 1, the same value TopK uses for bottom-k),
			// so index i holds rank i+1.
			pValueWeights.sortByWeight(att, 1, 0);
			for (i = att.length - 1; i >= 0; i--) {
				pValue = pValueWeights.getWeight(att[i]);
				// Scales p by m/rank. For example, m=4 and rank 2 with p=0.01 gives 0.02.
				// The result is the running minimum from the largest rank down, capped at 1.
				newpValue = Math.min(minSoFar, ( pValue * m ) / (double)(i+1));
				// A NaN result is still stored but does not become the running minimum, so it does
				// not spread to the smaller ranks.
				if (!Double.isNaN(newpValue)) {
					minSoFar = newpValue;
				}
				pValueWeights.setWeight(att[i], newpValue);
			}// for
			
		}// if
		

		pValueWeights.setSource(this.getName());
		return pValueWeights;

	}// calculateWeights

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_BH_KORREKTUR, "calculate BH adjustment", false));
		return types;
	}// getParameterTypes

	/**
	 * Numerical and polynominal labels as well as binominal and polynominal attributes are not supported.
	 */
	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		// Binominal labels and numerical attributes are accepted and the four listed capabilities
		// are refused; any other capability falls through to true.
		if (capability == OperatorCapability.BINOMINAL_LABEL || capability == OperatorCapability.NUMERICAL_ATTRIBUTES) {
			return true;
		} else if (capability == OperatorCapability.NUMERICAL_LABEL
				|| capability == OperatorCapability.BINOMINAL_ATTRIBUTES
				|| capability == OperatorCapability.POLYNOMINAL_LABEL
				|| capability == OperatorCapability.POLYNOMINAL_ATTRIBUTES) {
			return false;
		}
		return true;
	}



}
