package com.solrevex.operator.mrmr;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;

import java.util.Iterator;

/**
 * Static measures of how strongly two attributes relate. Each measure has a plain form, an
 * averaged ensemble form and a per-fold ensemble form. The ensemble forms put example k into fold
 * k mod ensembleSize and score all examples except one fold at a time.
 */
public class MRMRFunctions {

	/**
	 * Multiplying a natural-log sum by 1/ln 2 (about 1.4427) converts nats to bits.
	 */
	public static final double LOG2INV = 1/Math.log(2);
	
	//-----------------------------------------------------
	/**
	 * @return	the Pearson correlation  between the two numeric attributes x and y
	 */
	public static double Correlation(ExampleSet exampleset, Attribute x, Attribute y){
		
		double n = exampleset.size();
		if (n <=0) return 0.0d;
		
		
		double E_X = 0.0d;
		double E_XX = 0.0d;
		double E_Y = 0.0d;
		double E_YY = 0.0d;
		double E_XY = 0.0d;
		double xi=0.0d,  yi = 0.0d;
		
		Iterator<Example> iterator = exampleset.iterator();
		Example example;
		
		while(iterator.hasNext()){
			example = iterator.next();
			xi = example.getValue(x);   yi = example.getValue(y);
			E_X += xi;
			E_XX += xi*xi;
			E_Y += yi;
			E_YY += yi*yi;
			E_XY += xi*yi;
		}//end while exampleset
		
		// This is the covariance times n, written with sums: sum(xy) - sum(x)sum(y)/n. For x =
		// 1,2,3 and y = 2,4,6 it gives 28 - 6*12/3 = 4.
		double zaehler = E_XY - (E_X*E_Y)/n;
		// This multiplies the centred sums of squares of x and y. For the example x gives 14 -
		// 36/3 = 2 and y gives 56 - 144/3 = 8, so sqrt(16) = 4 and the result is 4/4 = 1. Math.abs
		// stops a tiny negative product from rounding from turning into NaN in sqrt.
		double nenner = Math.sqrt(Math.abs((E_XX - (E_X*E_X)/n)*(E_YY - (E_Y*E_Y)/n)));
	
		// A constant attribute makes the denominator zero. The result is then 0 when the numerator
		// is also zero and positive infinity otherwise.
		if (nenner == 0.0d){
			if (zaehler == 0.0d) return 0.0d;
			else return Double.POSITIVE_INFINITY;
		}
		
		return (zaehler/nenner);
	}
	
	/**
	 * Ensemble Pearson. For each fold, the fold's sums are subtracted from the global sums, giving
	 * the correlation of the remaining examples. The fold results are then averaged. It returns 0
	 * for an empty set or ensembleSize below 1.
	 */
	public static double Correlation(ExampleSet exampleset, Attribute x, Attribute y, int ensembleSize){
		double result = 0.0d, N, n[], 
		Xi,Yi, //attribute values of x ans y
		EX,EXX,EY,EYY,EXY, //5 terms for pearson correlation (global)
		zaehler,nenner, //numerator and denominator for pearson
		ex[],exx[],ey[],eyy[],exy[]; //5 pearson terms for each ensemble
		
		//check number of examples and ensemble size
		N = exampleset.size();
		if ((N <=0) ||(ensembleSize <1)) return 0.0d;
		
		//init global terms
		EX = 0.0d; EXX = 0.0d; EY = 0.0d; EYY = 0.0d; EXY = 0.0d;
		
		//init for ensembles
		n = new double[ensembleSize];
		ex =  new double[ensembleSize];
		exx = new double[ensembleSize];
		ey = new double[ensembleSize];
		eyy = new double[ensembleSize];
		exy = new double[ensembleSize];
		
		//compute global values for pearson correlaten as well as statistics
		//for the ensembles
		Iterator<Example> iterator = exampleset.iterator();
		Example example;
		int i = 0;
		
		while(iterator.hasNext()){
			example = iterator.next();
			
			// Each example is added both to the global sums and to the sums of fold i.
			Xi = example.getValue(x); //attribute values
			Yi = example.getValue(y);
			
			
			EX += Xi;
			EXX +=Xi*Xi;
			EY += Yi;
			EYY += Yi*Yi;
			EXY += Xi*Yi;
			
			//update terms for ensembles
			ex[i] += Xi;
			exx[i] += Xi*Xi;
			ey[i] += Yi;
			eyy[i] += Yi*Yi;
			exy[i] += Xi*Yi;
			n[i] += 1;
			// The fold index cycles, so 10 examples with ensembleSize 3 give folds of 4, 3 and 3.
			i++;
			i %=ensembleSize;
		}
		
		//compute the ensembles pearson correlation
		for (i=0;i< ensembleSize; ++i){
			// These are leave-one-fold-out terms, computed over the N-n[i] remaining examples.
			// With N = 10 and a fold of 4, six examples remain.
			if (N - n[i] <= 0) continue; // no examples remain, so this fold adds 0
			zaehler = EXY - exy[i] - (EX-ex[i])*(EY-ey[i])/(N-n[i]);
			nenner = Math.sqrt(Math.abs((EXX - exx[i] - (EX-ex[i])*(EX-ex[i])/(N-n[i]))*(EYY - eyy[i] - (EY-ey[i])*(EY-ey[i])/(N-n[i]))));
		
			if (nenner != 0.0d){
				result += (zaehler/nenner);
			}
			else {
				// One fold with a zero denominator and a non-zero numerator makes the averaged
				// result infinite.
				if (zaehler != 0.0d) result += Double.POSITIVE_INFINITY;
				else result += 0.0d;
			}
		}//next ensemble
		
		//average correlation over all ensembles
		result/=ensembleSize;
		return result;
	}
	
	
	/**
	 * @return an ensemble for pearson correlation. The difference between both classes is that this one
	 * returns not the average over all ensembles, but the correlations of each ensemble individually.
	 */
	public static double[] CorrelationEnsemble(ExampleSet exampleset, Attribute x, Attribute y, int ensembleSize){
		// This uses the same folds as the averaged version. Entry i is the correlation without
		// fold i. An empty example set yields all zeros.
		double result[] = new double[ensembleSize], 
		N, n[], 
		Xi,Yi, //attribute values of x ans y
		EX,EXX,EY,EYY,EXY, //5 terms for pearson correlation (global)
		zaehler,nenner, //numerator and denominator for pearson
		ex[],exx[],ey[],eyy[],exy[]; //5 pearson terms for each ensemble
		
		//check number of examples and ensemble size
		N = exampleset.size();
		if ((N <=0) ||(ensembleSize <1)) return result;
		
		//init global terms
		EX = 0.0d; EXX = 0.0d; EY = 0.0d; EYY = 0.0d; EXY = 0.0d;
		
		//init for ensembles
		n = new double[ensembleSize];
		ex =  new double[ensembleSize];
		exx = new double[ensembleSize];
		ey = new double[ensembleSize];
		eyy = new double[ensembleSize];
		exy = new double[ensembleSize];
		
		//compute global values for pearson correlaten as well as statistics
		//for the ensembles
		Iterator<Example> iterator = exampleset.iterator();
		Example example;
		int i = 0;
		
		while(iterator.hasNext()){
			example = iterator.next();
			
			Xi = example.getValue(x); //attribute values
			Yi = example.getValue(y);
			
			
			EX += Xi;
			EXX +=Xi*Xi;
			EY += Yi;
			EYY += Yi*Yi;
			EXY += Xi*Yi;
			
			//update terms for ensembles
			ex[i] += Xi;
			exx[i] += Xi*Xi;
			ey[i] += Yi;
			eyy[i] += Yi*Yi;
			exy[i] += Xi*Yi;
			n[i] += 1;
			i++;
			i %=ensembleSize;
		}
		
		//compute the ensembles pearson correlation
		for (i=0;i< ensembleSize; ++i){
			if (N - n[i] <= 0) continue; // no examples remain, so this fold gives 0
			zaehler = EXY - exy[i] - (EX-ex[i])*(EY-ey[i])/(N-n[i]);
			nenner = Math.sqrt(Math.abs((EXX - exx[i] - (EX-ex[i])*(EX-ex[i])/(N-n[i]))*(EYY - eyy[i] - (EY-ey[i])*(EY-ey[i])/(N-n[i]))));
		
			if (nenner != 0.0d){
				result[i] = (zaehler/nenner);
			}
			else {
				if (zaehler != 0.0d) result[i] =  Double.POSITIVE_INFINITY;
				else result[i]=  0.0d;
			}
		}//next ensemble
		
		return result;
	}
	
//-----------------------------------------------------------
	
	/**
	 * Both attributes X and Y need to be nominal with a discrete set of values.
	 * @return	the mutual information between two nominal attributes x and y
	 * @throws OperatorException if one of the attributes is not nominal
	 */
	public static double MutualInformation(ExampleSet exampleset, Attribute x, Attribute y) throws OperatorException{
		
		double temp, result = 0.0d;
		int n = exampleset.size();
		if (n == 0) return 0.0d;
		
		// The values of both attributes are cast to int and used as array indices. Each value must
		// therefore lie in [0, mapping size).
		if(x.isNominal() && y.isNominal() ){
			int num_x = x.getMapping().size();
			int num_y = y.getMapping().size();
			
			double px[] = new double[num_x];
			double py[] = new double[num_y];
			double pxy[][] = new double[num_x][num_y];
			
			Iterator<Example> iterator = exampleset.iterator();
			Example example;
			int xi,yi;
			
			//count value frequencies
			while(iterator.hasNext()){
				example = iterator.next();
				xi = (int) example.getValue(x);
				yi = (int) example.getValue(y);
				
				px[xi]++; py[yi]++; pxy[xi][yi]++;
			}//end while exampleset	

			// compute mutual information
			for (int i = 0; i < num_x; ++i) {
				for (int j = 0; j < num_y; ++j) {
					// The ratio is n*c(x,y)/(c(x)*c(y)) = p(x,y)/(p(x)p(y)). For n = 4 and counts
					// 2, 2, 2 it is 2. An unseen pair gives 0, or NaN when a marginal is also 0.
					// The temp > 0 test rejects both.
					temp = n*pxy[i][j] /(px[i]*py[j]);
					if(temp > 0 && !Double.isInfinite(temp)){
						// This sums counts times log. Dividing by n afterwards turns the counts
						// into probabilities.
						result += pxy[i][j]*Math.log(temp);
					}
				}
			}
			
			// Converts the sum to bits before it is normalised by n.
			result *= LOG2INV;
			if (result < 0.0d) return (result/n);
			return (result/n);
		}
		else throw new OperatorException("Both attributes have to be nominal.");
		
	}//end MI
	
	
	/**
	 * Computes an ensemble MI. So the idea is that you have training examples X and target Y, and all candidate features A.
	 * Now guess you take both X and Y, and split them for the i-th fold for CV. So both imagine that by default the examples
	 * in X fall either into X or Y, while for the i-th fold the examples of both go into one set.
	 * Now we try to compute/estimate the following terms: I(A^i * X | Y^i) = I(A*X | Y) - I(A*Xi | Yi) and so on.
	 * @throws OperatorException if one of the attributes is not nominal
	 */
	public static double MutualInformation(ExampleSet exampleset, Attribute x, Attribute y, int ensembleSize) throws OperatorException{
		
		// Ensemble MI. For each fold i, the fold's counts are removed from the global counts and
		// MI is computed on the N-n[i] remaining examples. The fold results are then averaged.
		double N,temp, result = 0.0d, n[];
		int i; //iterator
		
		N= exampleset.size();
		if (N == 0) return 0.0d;
		
		if(x.isNominal() && y.isNominal() ){
			int num_x = x.getMapping().size();
			int num_y = y.getMapping().size();
			
			//non-ensemble terms
			double PX[] = new double[num_x];
			double PY[] = new double[num_y];
			double PXY[][] = new double[num_x][num_y];
			
			//ensemble terms
			double px[][] = new double[num_x][ensembleSize];
			double py[][] = new double[num_y][ensembleSize];
			double pxy[][][] = new double[num_x][num_y][ensembleSize];
			
			//ensemble count terms
			 n = new double[ensembleSize];
			
			
			
			Iterator<Example> iterator = exampleset.iterator();
			Example example;
			int xi,yi;
			
			//count value frequencies
			i=0;
			while(iterator.hasNext()){
				example = iterator.next();
				xi = (int) example.getValue(x);
				yi = (int) example.getValue(y);
				
				PX[xi]++; PY[yi]++; PXY[xi][yi]++;
				px[xi][i]++; py[yi][i]++; pxy[xi][yi][i]++;
				n[i]++;
				i++;
				i%=ensembleSize;
			}//end while exampleset	

			// compute ensemble based mutual information
			for (i=0;i<ensembleSize; ++i){
				for (int k = 0; k < num_x; ++k) {
					for (int j = 0; j < num_y; ++j) {
						// After a fold is removed, a marginal count can drop to zero together with
						// the joint count. That gives 0/0, so NaN is excluded explicitly.
						temp = ((N-n[i])*(PXY[k][j]-pxy[k][j][i])) /
								((PX[k]-px[k][i])*(PY[j]-py[j][i]));
						if(temp > 0 && !Double.isInfinite(temp) && !Double.isNaN(temp)){
							// Dividing each term by N-n[i] normalises it over the remaining
							// examples only.
							result += ((PXY[k][j]-pxy[k][j][i]) * Math.log(temp))/(N-n[i]);
						}
					}
				}
			}
			
			result *= LOG2INV;
			return (result/ensembleSize);
		}
		else throw new OperatorException("Both attributes have to be nominal");
		
	}//end MI
	
	
	/**
	 * Computes an ensemble MI, but returns the MI for each ensemble individually.
	 * For a formal description of the ensemble method see the other MI method
	 * @throws OperatorException if one of the attributes is not nominal
	 */
	public static double[] MutualInformationEnsemble(ExampleSet exampleset, Attribute x, Attribute y, int ensembleSize) throws OperatorException{
		
		double N,temp, result[], n[];
		int i; //iterator
		
		// The array is sized before the checks, so an empty example set returns all zeros.
		result = new double[ensembleSize];
		
		N= exampleset.size();
		if (N == 0) return result;
		
		if(x.isNominal() && y.isNominal() ){
			int num_x = x.getMapping().size();
			int num_y = y.getMapping().size();
			
			//non-ensemble terms
			double PX[] = new double[num_x];
			double PY[] = new double[num_y];
			double PXY[][] = new double[num_x][num_y];
			
			//ensemble terms
			double px[][] = new double[num_x][ensembleSize];
			double py[][] = new double[num_y][ensembleSize];
			double pxy[][][] = new double[num_x][num_y][ensembleSize];
			
			//ensemble count terms
			 n = new double[ensembleSize];
			
			
			
			Iterator<Example> iterator = exampleset.iterator();
			Example example;
			int xi,yi;
			
			//count value frequencies
			i=0;
			while(iterator.hasNext()){
				example = iterator.next();
				xi = (int) example.getValue(x);
				yi = (int) example.getValue(y);
				
				PX[xi]++; PY[yi]++; PXY[xi][yi]++;
				px[xi][i]++; py[yi][i]++; pxy[xi][yi][i]++;
				n[i]++;
				i++;
				i%=ensembleSize;
			}//end while exampleset	

			// compute ensemble based mutual information
			for (i=0;i<ensembleSize; ++i){
				result[i] = 0.0d;
				for (int k = 0; k < num_x; ++k) {
					for (int j = 0; j < num_y; ++j) {
						temp = ((N-n[i])*(PXY[k][j]-pxy[k][j][i])) /
								((PX[k]-px[k][i])*(PY[j]-py[j][i]));
						if(temp > 0 && !Double.isInfinite(temp) && !Double.isNaN(temp)){
							result[i] += ((PXY[k][j]-pxy[k][j][i]) * Math.log(temp))/(N-n[i]);
						}
					}
				}
				// Each fold's value is converted to bits separately. The folds are not averaged
				// here.
				result[i] *= LOG2INV;
			}
		
			
			return result;
		}
		else throw new OperatorException("Both attributes have to be nominal");
		
	}//end MIEnsemble
	
//----------------------------------------------------------------------------------	
	
	/**
	 * Both attributes have to be nominal.
	 * @return the symmetrical uncertainty coefficient for two nominal attributes.
	 * @throws OperatorException if one of the attributes is not nominal
	 */
	public static double SymmetricalUncertainty(ExampleSet exampleset, Attribute x, Attribute y) 
		throws OperatorException{
		
		// Computes 2*I(x;y)/(H(x)+H(y)) from joint and marginal value counts, in natural logs.
		double Hx,Hy,Ixy,zaehler,nenner,temp, result = 0.0d;
		int n = exampleset.size();
		if (n == 0) return 0.0d;
			
		if(x.isNominal() && y.isNominal() ){
			int num_x = x.getMapping().size();
			int num_y = y.getMapping().size();
			
			double px[] = new double[num_x];
			double py[] = new double[num_y];
			double pxy[][] = new double[num_x][];
			
			for(int l=0;l<num_x; ++l){
				pxy[l] = new double[num_y];
			}
			
			Iterator<Example> iterator = exampleset.iterator();
			Example example;
			int xi,yi;
			
			//count value frequencies
			while(iterator.hasNext()){
				example = iterator.next();
				xi = (int) example.getValue(x);
				yi = (int) example.getValue(y);
				
				px[xi]++; py[yi]++; pxy[xi][yi]++;
			}//end while exampleset
			
			//compute entropy
			Ixy = 0.0d;
			Hx = 0.0d;
			Hy = 0.0d;

			// compute mutual information
			for (int i = 0; i < num_x; ++i) {
				for (int j = 0; j < num_y; ++j) {
					temp = n*pxy[i][j] /(px[i]*py[j]);
					if(temp > 0 && !Double.isInfinite(temp)){
						Ixy += pxy[i][j]*Math.log(temp);
					}
				}

				// Hx and Hy are the entropies -sum p*ln(p) over the non-zero counts; zero counts are
				// skipped because ln 0 is minus infinity.
				if (px[i]>0) {Hx -= px[i]/n*Math.log(px[i]/n);}
			}
			//compute entropy of y
			for (int i = 0; i < num_y; ++i) {
				if (py[i]>0) {Hy -= py[i]/n*Math.log(py[i]/n);}
			}

			// Ixy sums counts, so dividing by n gives the mutual information.
			zaehler = Ixy/n;

			nenner = Hx + Hy;

			// Both entropies are zero when both attributes take a single value. Returning 0 avoids a
			// division by zero.
			if (nenner == 0.0d) return 0.0d;

			result = 2.0d*zaehler/nenner;

			return result;
		}//end if both nominal
		else
			throw new OperatorException("Both attributes have to be nominal");
		
		
	}//end SU
	
	
	
//----------------------------------------------------------------------------
	
/**
 * One-way ANOVA F statistic.
 * @return a measure of difference between the means of different groups in num_var
 * as given in nom_var.
 */
public static double FTest(ExampleSet exampleset, Attribute num_var, Attribute nom_var){
	
	int N, K, y;
	N = exampleset.size();
	K = nom_var.getMapping().getValues().size(); //different values in group attribute
	
	if (N==0 || K<=1 || N<=K) return 0.0d;
	//if more groups than records
	
	double n[] = new double[K]; //frequencies for each group
	double g; //whole sample mean
	double x; //the attribute values
	double zaehler, nenner;
	
	double sum_x[] = new double[K]; //attribute sum for each group
	double sum_xx[] = new double[K]; //also sum of squared values for each group
	

	g = 0.0d; // sample mean
	
	Iterator<Example> iterator = exampleset.iterator();
	Example example;

	//compute frequencies, sums and sums of squares for every group
	while(iterator.hasNext()){
		example = iterator.next();
		x = example.getValue(num_var); //attribute values
		// The group value is used as an index, so it must lie in [0, K).
		y = (int) example.getValue(nom_var);
		
		g+= x;
		n[y]++;
		sum_x[y]+= x;
		sum_xx[y] += x*x;
	}//end while
	
	
	//compute sample mean
	g/=(double) N;
	//zaehler =0 is total sum of squares
	//nenner = 0 is the total mean squares within groups
	zaehler = 0.0d; nenner = 0.0d;

	// Groups with no examples are skipped to avoid 0/0 when taking the group mean.
	for (int k=0; k<K;++k){
		if (n[k] > 0) {
			//add to zaehler the sum of:n_i * (y_i^ - y^) / dof
			zaehler+= n[k]*Math.pow((sum_x[k]/n[k] - g),2.0);
			//add to nenner the total variance within the groups / dof
			nenner+= (sum_xx[k] - (sum_x[k]*sum_x[k])/n[k]);		
			
		}
	}
	
	//divide zaehler through k-1 degrees of freedom for between-groups
	//divide nenner through N-k degrees of freedom for within-groups
	zaehler*= (N-K);
	// Multiplying the numerator by N-K and the denominator by K-1 is the same as dividing each by
	// its own degrees of freedom. With N = 10 and K = 2, F = (SSB/1)/(SSW/8) = 8*SSB/SSW.
	nenner*=(K-1);
	
	// If every group is constant, the within-group sum is zero and 0 is returned instead of
	// infinity.
	if (nenner == 0.0d) return 0.0d;
	nenner = zaehler/nenner;
	return nenner;
	
}//end FTest ---------------------------------------------------



/**
 * Produces an ensemble based FTest.
 * Basically an ensemble based FTest is similar to what you do when computing
 * An ensemble for pearson correlation. However, when you build ensembles by
 * removing subsets, there is the possibility that some subset might be left out so
 * that only a single class remains that does not allow a computation of a FTest
 * (for example what was left out was the entire subgroup of one group, so that this group
 * cannot be considered). So to be more generic, we consider an ensemble for FTest as
 * removal of instances. So first the left out subsample is determined, and the groups
 * are determined as if these would not have been in the subsample. 
 * Then the difference for the FTest in totoal and when included/excluded these instances as
 * applied. Say for example n_total/g is the number of instances and means of the groups.
 * By including sample S_i we obtain terms n_i/g_i/ex_i/exx_i (count, mean, sum of x_i and sum of
 * x_i^2 for each group) for S_i.  Let n_total'/g' be the terms of the total dataset minus the subsample
 * S_i. Then the difference in numerator is given by 
 * n' * (g' - g) for the group as a whole and 
 * n_i * (g_i-g_i') individually for each group g_i.
 * The difference in denominator is given by
 * sum of x_total^2 - sum of x_total'^2  and sum x_i^2 - sum of x_i^2'
 * @return a measure of difference between the means of different groups in num_var
 * as given in nom_var.
 */
public static double FTest(ExampleSet exampleset, Attribute num_var, Attribute nom_var, int ensembleSize){
	
	// Ensemble F test. Each fold is removed in turn and F is computed on the rest. The result is
	// averaged only over folds whose denominator is usable. ensembleSize above N returns 0, since
	// some fold would be empty.
	int N, K, y;
	double Ni[];
	N = exampleset.size();
	K = nom_var.getMapping().getValues().size(); //different values in group attribute
	
	if (N==0 || K<=1 || N<=K) return 0.0d;
	//if more groups than records, or no ensembles
	if (ensembleSize < 1 || ensembleSize > N) return 0.0d;
	
	double n[][] = new double[K][ensembleSize]; //frequencies for each group for each ensemble
	double g[] = new double[ensembleSize]; //whole sample mean for each ensemble
	double x; //the attribute values
	double zaehler[], nenner[]; //numerator and denominator for each ensemble
	
	double sum_x[][] = new double[K][ensembleSize]; //attribute sum for each group per ensemble
	double sum_xx[][] = new double[K][ensembleSize]; //also sum of squared values for each group per ensemble
	
	double tot_n[] = new double[K]; //the group totals
	double tot_g; //the total mean
	double tot_sum_x[] = new double[K]; //the group sum of x
	double tot_sum_xx[] = new double[K]; //the group sum of x^2
	//initialize
	tot_g = 0.0d;

	//compute the ensembles
	Iterator<Example> iterator = exampleset.iterator();
	Example example;
	int i=0;
	Ni = new double[ensembleSize];
	
	
	//compute frequencies, sums and sums of squares for every group
	while(iterator.hasNext()){
		example = iterator.next();
		x = example.getValue(num_var); //attribute values
		y = (int) example.getValue(nom_var);
		
		//global terms
		tot_g += x;
		tot_n[y]++;
		tot_sum_x[y] += x;
		tot_sum_xx[y] += x*x;
		//ensembles terms
		g[i]+= x;
		n[y][i]++;
		sum_x[y][i]+= x;
		sum_xx[y][i] += x*x;
		Ni[i]++;
		i++;
		i%=ensembleSize;
	}//end while
	
	
	zaehler = new double[ensembleSize];
	nenner = new double[ensembleSize];
	
	double avg = 0.0d, ens = 0.0d;
	for (i=0;i< ensembleSize; ++i){
	
		//compute the ensembles
		for (int k=0; k<K;++k){
			// A group whose examples all fall in fold i has no remaining members and is left out
			// for that fold.
			if (tot_n[k] - n[k][i] > 0) {
				//add to zaehler the sum of:n_i * (y_i^ - y^) / dof
				zaehler[i]+= (tot_n[k]-n[k][i])*
						Math.pow(((tot_sum_x[k]-sum_x[k][i])/(tot_n[k]-n[k][i]) - ((tot_g-g[i])/(N-Ni[i]))),2.0);
				//add to nenner the total variance within the groups / dof
				nenner[i]+= tot_sum_xx[k]-sum_xx[k][i] -
						((tot_sum_x[k]-sum_x[k][i])*(tot_sum_x[k]-sum_x[k][i]))/(tot_n[k]-n[k][i]);		
				
			}//end if non subsample set
		}//next group
		
	
	//divide zaehler through k-1 degrees of freedom for between-groups
	//divide nenner through N-k degrees of freedom for within-groups
		zaehler[i]*= N-Ni[i]-K;
		// The between-group degrees of freedom use the remaining count N-Ni[i] minus K. K stays
		// the mapping size even when a group vanished.
		nenner[i]*=(K-1);
	
		// Folds with a zero or NaN denominator count in neither avg nor ens. If every fold is
		// unusable, 0 is returned.
		if (nenner[i] == 0.0d || Double.isNaN(nenner[i])){ }
		else{
			avg += zaehler[i] / nenner[i];
			ens++;
		}
	}
	
	if (ens ==0) return 0.0d;
	
	//return F-test averaged over all ensembles
	return (avg/ens);
	
}//end FTest - Ensemble

//---------------------------------------------------------------------
/**
 * Returns the corresponding FTest for each of the ensembles
 * @return FTest similarity for each ensemble
 */
public static double[] FTestEnsemble(ExampleSet exampleset, Attribute num_var, Attribute nom_var, int ensembleSize){
	// The array is sized up front, so the early exits return zeros. Folds with a zero or NaN
	// denominator get 0.
	double result[] = new double[ensembleSize];
	int N, K, y;
	double Ni[];
	N = exampleset.size();
	K = nom_var.getMapping().getValues().size(); //different values in group attribute
	
	if (N==0 || K<=1 || N<=K) return result;
	//if more groups than records, or no ensembles
	if (ensembleSize < 1 || ensembleSize > N) return result;
	
	double n[][] = new double[K][ensembleSize]; //frequencies for each group for each ensemble
	double g[] = new double[ensembleSize]; //whole sample mean for each ensemble
	double x; //the attribute values
	double zaehler, nenner; //numerator and denominator
	
	double sum_x[][] = new double[K][ensembleSize]; //attribute sum for each group per ensemble
	double sum_xx[][] = new double[K][ensembleSize]; //also sum of squared values for each group per ensemble
	
	double tot_n[] = new double[K]; //the group totals
	double tot_g; //the total mean
	double tot_sum_x[] = new double[K]; //the group sum of x
	double tot_sum_xx[] = new double[K]; //the group sum of x^2
	//initialize
	tot_g = 0.0d;

	//compute the ensembles
	Iterator<Example> iterator = exampleset.iterator();
	Example example;
	int i=0;
	Ni = new double[ensembleSize];
	
	
	//compute frequencies, sums and sums of squares for every group
	while(iterator.hasNext()){
		example = iterator.next();
		x = example.getValue(num_var); //attribute values
		y = (int) example.getValue(nom_var);
		
		//global terms
		tot_g += x;
		tot_n[y]++;
		tot_sum_x[y] += x;
		tot_sum_xx[y] += x*x;
		//ensembles terms
		g[i]+= x;
		n[y][i]++;
		sum_x[y][i]+= x;
		sum_xx[y][i] += x*x;
		Ni[i]++;
		i++;
		i%=ensembleSize;
	}//end while
	
	
	//compute similarity values
	zaehler = 0.0d;
	nenner = 0.0d;
	for (i=0;i< ensembleSize; ++i){
		// Both accumulators are reset for each fold so the folds stay independent.
		nenner = 0.0d;
		zaehler = 0.0d;
		//compute the ensembles
		for (int k=0; k<K;++k){
			if (tot_n[k] - n[k][i] > 0) {
				//add to zaehler the sum of:n_i * (y_i^ - y^) / dof
				zaehler+= (tot_n[k]-n[k][i])*
						Math.pow(((tot_sum_x[k]-sum_x[k][i])/(tot_n[k]-n[k][i]) - ((tot_g-g[i])/(N-Ni[i]))),2.0);
				//add to nenner the total variance within the groups / dof
				nenner+= tot_sum_xx[k]-sum_xx[k][i] -
						((tot_sum_x[k]-sum_x[k][i])*(tot_sum_x[k]-sum_x[k][i]))/(tot_n[k]-n[k][i]);		
				
			}//end if non subsample set
		}//next group
		
	
	//divide zaehler through k-1 degrees of freedom for between-groups
	//divide nenner through N-k degrees of freedom for within-groups
		zaehler*= N-Ni[i]-K;
		nenner*=(K-1);
	
		if (nenner == 0.0d || Double.isNaN(nenner))
			result[i] = 0;
		else
			result[i] = (zaehler / nenner);
		
		}//loop over ensembles
	
		return result;
		
}//end FTest - Ensemble

//--------------------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------
	
/**
 * The Welch statistic is used when the variances of each group are known or can be estimated
 * In case of for example SVM classification find greatest differenes between mean of different
 * groups under the assumption that there is more than 2 samples in each group
 * return	the t (=T) statistic used to compare the means of two groups in an attribute.
 	 Ttest i.e. number of standard deviations that the means lie apart. 
 	 However, this method does not return the entire tTest statistic, which 
 	 would be: [(difference between sample means) - 
 	 (difference between hypothesized population means)] / Some Denominator
 	 the denominator consisting of the general variance. However, for classification all other most models 
 	 like SVMs and Decision Trees, result does only depend on relative ratios and therefore the general
 	 variance is included as constant and removed from the term above.
	*
*/
public static double WelchTest(ExampleSet exampleset, Attribute num_var, Attribute nom_var){
	
	int N, K, y;
	N = exampleset.size();
	K = nom_var.getMapping().getValues().size(); //different values in group attribute
	// Only exactly two mapping values are supported. Any other count returns 0.
	if (K != 2) return 0.0d;
	if (N ==0) return 0.0d;
	
	double n[] = new double[K]; //frequencies for each group
	double x; //the attribute values
	double zaehler, nenner;
	
	double sum_x[] = new double[K]; //attribute sum for each group
	double sum_xx[] = new double[K]; //also sum of squared values for each group
	
	
	Iterator<Example> iterator = exampleset.iterator();
	Example example;

	//compute frequencies, sums and sums of squares for every group
	while(iterator.hasNext()){
		example = iterator.next();
		x = example.getValue(num_var); //attribute values
		y = (int) example.getValue(nom_var);
		
		n[y]++;
		sum_x[y]+= x;
		sum_xx[y] += x*x;
	}//end while
	
	
	zaehler =0.0d; 
	nenner =0.0d;
	// The difference of the group means over the Welch standard error.
	zaehler += Math.abs(sum_x[0]/n[0] - sum_x[1]/n[1]);
	try{
		// Each term is a group's sample variance divided by its size. For the values 1 and 3: (10
		// - 16/2)/(2*1) = 1, which is the variance 2 divided by 2.
		nenner += Math.sqrt(((sum_xx[0] - (sum_x[0]*sum_x[0])/n[0])/(n[0]*(n[0]-1.0))) +
				((sum_xx[1] - (sum_x[1]*sum_x[1])/n[1])/(n[1]*(n[1]-1.0))));
	}catch(Exception e){}
	
	// Zero spread in both groups returns 0 instead of dividing by zero.
	if (nenner == 0.0d) return 0.0d;
		
	return (zaehler/ nenner);
	
}//end Welch T-Test


//--------------------------------------------------------------------------------------------------------------------
/**
	 * Compute SAM statistic for numeric attribute selection
	 * where 2 groups are associated with labels 0 and 1. When properly rescaling the
	 * labels - this also can be transferred to real-valued classification or regression.
	 * s0 is the penalty added to the pooled standard deviation.
	 * returns: attribute sam statistic for an attribute X.
*/
	public static double SAM_Statistics(ExampleSet exampleSet, Attribute attribute, double s0) throws OperatorException {
		
		// sum of values of each group
		double x1, x2; x1 = 0.0d; x2 = 0.0d;

		// sum of squared values of each group
		double xx1, xx2; xx1 = 0.0d; xx2 = 0.0d;

		// pooled standard deviation
		double s;

		// size
		int n = exampleSet.size(); 
		// At least 3 examples are required so that the pooled degrees of freedom n1+n2-2 can be
		// positive.
		if (n <= 2) {
			throw new OperatorException("The example set needs at least 3 examples.");
		}

		int n1, n2;
		n1 = 0;
		n2 = 0;

		double val; val = 0.0d;

		Iterator<Example> iterator = exampleSet.iterator();
		Example example;
		while (iterator.hasNext()) {
			example = iterator.next();

			// Only a label exactly 0.0 goes to the first group. Every other label value goes to
			// the second group.
			if (example.getLabel() == 0.0d) {

				val = example.getValue(attribute);
				x1 += val;
				xx1 += val * val;
				++n1;
			} else {

				val = example.getValue(attribute);
				x2 += val;
				xx2 += val * val;
				++n2;
			}
		}

		// This is the pooled standard error of the mean difference: sqrt((1/n1 + 1/n2) * (SS1 +
		// SS2)/(n1+n2-2)), where SS is a group's centred sum of squares.
		s = Math.sqrt(((1.0d / n1) + (1.0d / n2)) / (n1 + n2 - 2) * (xx1 - (x1 * x1) / n1 + (xx2 - (x2 * x2) / n2)));

		// Adding s0 keeps the ratio bounded when s is close to zero.
		return (Math.abs(x1 / n1 - x2 / n2) / (s + s0));
	}
	
//--------------------------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------------------------

	/** returns a measure of similarity between two attributes.
	 * A high similarity value means that attributes can be removed if the other is selected.*/
	public static double GetSimilarity(ExampleSet exampleset, Attribute x, Attribute y) throws OperatorException{
		// The measure depends on the attribute types. Two nominal attributes give mutual
		// information, two numeric ones give Pearson correlation, and a mixed pair gives the F
		// test. For a mixed pair the numeric attribute is always passed first, whatever the
		// argument order.
		if (x.isNominal())
			{if(y.isNominal()) return MRMRFunctions.MutualInformation(exampleset, x, y);
			 else return FTest(exampleset, y, x);
			}
		else{if(y.isNominal()) return FTest(exampleset, x, y);
			 else return Correlation(exampleset, x, y);
		    }
	}
	
	/**
	 * Same dispatch as above, using the ensemble forms averaged over folds.
	 */
	public static double GetSimilarity(ExampleSet exampleset, Attribute x, Attribute y, int ensembleSize) throws OperatorException{
		if (x.isNominal())
			{if(y.isNominal()) return MRMRFunctions.MutualInformation(exampleset, x, y, ensembleSize);
			 else return FTest(exampleset, y, x,ensembleSize);
			}
		else{if(y.isNominal()) return FTest(exampleset, x, y,ensembleSize);
			 else return Correlation(exampleset, x, y,ensembleSize);
		    }
	}
	
	/**
	 * Same dispatch, but it returns one value per fold instead of an average.
	 */
	public static double[] GetSimilarityEnsemble(ExampleSet exampleset, Attribute x, Attribute y, int ensembleSize) throws OperatorException{
		if (x.isNominal())
			{if(y.isNominal()) return MRMRFunctions.MutualInformationEnsemble(exampleset, x, y,ensembleSize);
			 else return FTestEnsemble(exampleset, y, x,ensembleSize);
			}
		else{if(y.isNominal()) return FTestEnsemble(exampleset, x, y,ensembleSize);
			 else return CorrelationEnsemble(exampleset, x, y,ensembleSize);
		    }
	}
}
