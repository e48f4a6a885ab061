package com.solrevex.operator.lasso;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.tools.Tools;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.LUDecompositionImpl;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;

/**
 * LARS or LASSO model delivering attribute weights which are used for prediction.
 */
public class LARSModel extends PredictionModel 
{
	private static final long serialVersionUID = -6112829333480866927L;

	protected AttributeWeights weights;
    
	// beta vectors over iterations
	protected Vector<RealVector> beta;
    
    // gamma_A values over iterations
    protected Vector<Double> gamma_A;
    
    // c-tilde_j values over iterations
    protected Vector<Double> C;
    
    // avg value of target
    protected double avgY;
    
    // threshold used for LASSO
    protected double threshold;
    
    // either LASSO or LARS with max number of iterations needed to fit dataset
    protected boolean lasso;
    
    // iteration for which solution beta is taken
    private int solution;
    
	/**
	 * Plain LARS with an L1 threshold of 1.0 and epsilon 1e-4. The threshold is positive, so the
	 * loop still stops once the L1 norm of beta goes above 1.0.
	 */
	LARSModel( ExampleSet exampleSet ) throws OperatorException
	{
		// LARS
		this(exampleSet, false, 1.0, 1e-4);
	}
    
	LARSModel( ExampleSet exampleSet, boolean doLasso, double threshold,
			double epsilon ) throws OperatorException
	{
		// create model
		super(exampleSet);
        this.threshold = threshold;
        lasso = doLasso;
        
        // extract dataset
		int m = exampleSet.getAttributes().size();
		int n = exampleSet.size();
        // X has one row per example and one column per regular attribute, in attribute iteration
        // order. The weights at the end are assigned in that same order.
        RealMatrix X = MatrixUtils.createRealMatrix(n, m);
        int j=0;
        for( Attribute a : exampleSet.getAttributes() )
        {
        	int i=0;
        	for( Example e : exampleSet )
        	{
        		X.setEntry(i++, j, e.getNumericalValue(a));
        	}
        	++j;
        }
        
        // instant-dependent vars:
        RealMatrix Y = MatrixUtils.createRealMatrix(n, 1);
        
        int i=0;
        if( exampleSet.getAttributes().getLabel().isNumerical() )
        {
        	for( Example e : exampleSet )
        	{
        		Y.setEntry(i++, 0, e.getLabel());
        	}
        }
        else
        {
        	// convert binomial {0,1} labels to {-1,+1} values
        	for( Example e : exampleSet )
        	{
        		// Maps a label value of 0 to -1 and 1 to +1, since 2*(0-0.5) = -1 and 2*(1-0.5) =
        		// 1.
        		Y.setEntry(i++, 0, 2*(e.getLabel()-0.5));
        	}
        }
        

        // LARS specific variables
        double s[] = new double[m]; // vector of signs
        // The TreeSet keeps active indices in ascending order. The columns of X_A, the rows of w_A
        // and the later counters i and j_a all depend on that order matching.
        SortedSet<Integer> Aleph = new TreeSet<Integer>(); // active set of variables as in 3.2
        
        int iterations = 0; // no of iterations
        int j_tilde = -1; // the next column to drop as in 3.2
        int asize = 0; // currently used size of active set
        double maxL1 = 0.0;

        // *-versions of the above will be saved over iterations:
        Vector<RealMatrix> nu_hat = new Vector<RealMatrix>();
        beta = new Vector<RealVector>();
        Vector<RealMatrix> c = new Vector<RealMatrix>();
        C = new Vector<Double>();
        gamma_A = new Vector<Double>();
        RealMatrix G_A_inv = null;
        
        // Both the fit nu_hat and beta start at zero, so beta.get(0) is the empty model and beta
        // always holds one more entry than there are iterations.
        nu_hat.add(MatrixUtils.createRealMatrix(n, 1)); // initialized with 0
        RealVector beta_prev = MatrixUtils.createRealVector(new double[m]);
        beta.add(beta_prev);
        
        // LOOP until k=m for LARS or until LASSO termination condition
        double gamma_hat;
        // The loop stops when the step is at most epsilon or infinite, or the active set is empty.
        // Plain LARS also stops after more than min(n, m) iterations, and any run stops once a
        // positive threshold is exceeded by the L1 norm of beta.
        do
        {
        	// 2 Compute c_hat as in 2.1.1
        	RealMatrix c_hat = X.transpose().multiply(Y.subtract(nu_hat.get(iterations)));
        	c.add(c_hat);			
			
			// 3 Compute C_hat (max of abs(c_hat)) as in 2.1.1
			double C_hat = 0;
			for( j=0 ; j < m ; j++ )
        	{
				if( Math.abs( c_hat.getEntry(j, 0) ) > C_hat )
				{
					C_hat = Math.abs( c_hat.getEntry(j, 0) );
				}
        	}
			C.add(C_hat);
        	
			// 4 Update Aleph, condition in 3.3 for LASSO (to be dropped as soon as it pops up)
        	if( doLasso && j_tilde >= 0 )
        	{
        		// In LASSO, a step that ended on a sign change only drops that variable. No
        		// variable is added in the same iteration.
        		Aleph.remove(j_tilde);
        	}
        	else
        	{
	        	// Every variable within epsilon of the maximum correlation joins the set. Adding
	        	// one that is already active has no effect.
	        	for( j=0 ; j < m ; j++ )
	        	{
	        		// this condition is softened with an epsilon to deal with double creep
	        		if( Math.abs( c_hat.getEntry(j,0) ) >= C_hat-epsilon )
	        		{
	        			Aleph.add(j);
	        		}
	        	}
        	}
        	asize = Aleph.size();
        	
        	// 5 get sign vector
        	for( Integer J : Aleph )
        	{
        		s[J] = Math.signum(c_hat.getEntry(J,0));
        	}
        	if( Aleph.isEmpty() )
        	{
        		break;
        	}
        	
        	// 6 compute X_A
        	RealMatrix X_A = MatrixUtils.createRealMatrix(n, asize);
        	j=0;
            for( Integer j_a : Aleph )
            {
            	for( i=0 ; i<n ; i++ )
            	{
            		// Columns are flipped by the correlation sign, so every active correlation is
            		// positive along the equiangular direction.
            		X_A.setEntry(i, j, X.getEntry(i, j_a)*s[j_a]);
            	}
            	++j;
            }
            
            // 7 compute G_A
            RealMatrix G_A = X_A.transpose().multiply(X_A);
            
            // 8 compute A_A
            G_A_inv = new LUDecompositionImpl(G_A).getSolver().getInverse();
            double A_A = 0;
            for( i=0 ; i<asize ; i++ )
            {
            	for( j=0 ; j<asize ; j++ )
            	{
            		A_A += G_A_inv.getEntry(i, j);
            	}
            }
            // A_A is (1' * inverse(G_A) * 1)^(-1/2). The sum must be positive before the square
            // root is taken.
            if( A_A <= 0 )
            {
            	throw new OperatorException("Sum of inverse G_A matrix ist not positive.");
            }
            A_A = 1/Math.sqrt(A_A);
            
            // 9 compute w_A
            RealMatrix w_A = MatrixUtils.createRealMatrix(asize, 1);
            // w_A is A_A times the row sums of inverse(G_A). This gives u_A = X_A * w_A an equal
            // inner product A_A with every active column.
            for( i=0 ; i<asize ; i++ )
            {
            	double w_a_tmp = 0;
            	for( j=0 ; j<asize ; j++ )
            	{
            		w_a_tmp += G_A_inv.getEntry(i, j);
            	}
            	w_a_tmp *= A_A;
            	w_A.setEntry(i, 0, w_a_tmp);
            }
            
            // 10 calculate u_A
            RealMatrix u_A = X_A.multiply(w_A);
            
            // 11 calculate a
            RealMatrix a = X.transpose().multiply(u_A);
            
            // calculate gamma_hat            
            gamma_hat = Double.POSITIVE_INFINITY;
            for( j=0 ; j<m ; j++ )
        	{
            	// Only inactive variables bound the step. When all m are active, every index is
            	// used so that gamma_hat can still become finite. A zero denominator gives an
            	// infinity or NaN, and the comparisons below reject both.
            	if( !Aleph.contains(j) || Aleph.size() == m )
            	{
	            	double t1 = (C_hat - c_hat.getEntry(j, 0))/(A_A - a.getEntry(j, 0));
	            	double t2 = (C_hat + c_hat.getEntry(j, 0))/(A_A + a.getEntry(j, 0));
	            	
	            	if( t1 > 0 && t1 < gamma_hat )
	            	{
	            		gamma_hat = t1;
	            	}
	            	if( t2 > 0 && t2 < gamma_hat )
	            	{
	            		gamma_hat = t2;
	            	}
            	}
        	} // end j loop
            
            // recalculate gamma per 3.4 for LASSO
            if( doLasso )
            {
            	// calculate vector of gammas
            	Vector<Double> gamma = new Vector<Double>(m);
            	i=0;
            	// gamma_j = -beta_j / (s_j * w_j) is the step at which an active coefficient would
            	// reach zero. i walks w_A rows in ascending index order.
            	for( j=0 ; j<m ; j++ )
            	{
            		if( Aleph.contains(j) )
            		{
            			// that is, gamma_J(i) = -beta(i-1)(J) / w(i)(J)
            			gamma.add(-1*beta_prev.getEntry(j) / (s[j]*w_A.getEntry(i++,0)));
            		}
            		else
            		{
            			gamma.add(0.0);
            		}
            	}
            	
            	// calc j_tilde, gamma_tilde is needed just for op
            	double gamma_tilde = Double.POSITIVE_INFINITY;
            	j_tilde = -1;
            	for( j=0 ; j<m ; j++ )
            	{
            		double gamma_tmp = gamma.get(j);
            		if( gamma_tmp > 0 && gamma_tmp < gamma_tilde )
            		{
            			gamma_tilde = gamma_tmp;
            			j_tilde = j;
            		}
            	}
            	
            	// overwrite gamma_hat with new lasso-gamma
            	if( gamma_tilde < gamma_hat && j_tilde >= 0 )
            	{
            		gamma_hat = gamma_tilde;
            	}
            	else
            	{
            		// The LASSO step was not shorter, so nothing is dropped in the next iteration.
            		j_tilde = -1;
            	}
            }
            gamma_A.add(gamma_hat);
            
            // update nu_hat: formula (2)
            nu_hat.add(nu_hat.get(iterations).add(u_A.scalarMultiply(gamma_hat)));
            
            // update beta_hat
            RealVector beta_A = new ArrayRealVector(m);
            int j_a = 0;
            for( j=0 ; j<m ; j++ )
            {
            	if( Aleph.contains(j) )
            	{
            		// Multiplying by s[j] undoes the column flip. Entries outside the active set
            		// stay 0, which is how a dropped variable leaves beta.
            		beta_A.setEntry(j, beta_prev.getEntry(j) + w_A.getEntry(j_a,0) * gamma_hat * s[j]);
            		++j_a;
            	}
            	// beta already initialized with 0.0
            }
            beta.add(beta_A);
            beta_prev=beta_A;
            maxL1 = beta_A.getL1Norm();
        	
        	++iterations;
        } while ( gamma_hat > epsilon && !Double.isInfinite(gamma_hat) &&
            		(lasso || iterations <= n && iterations <= m) &&
            		!(threshold > 0 && threshold < maxL1));
        
        solution = iterations;
        // The threshold was overshot, so the final beta lies between the last iterate within it
        // and the next one. For example, with norms 0.6 and 1.4 and a threshold of 1.0, fac = 0.5.
        // The interpolated vector is inserted in between, so beta stays ordered by L1 norm and
        // solution points at it.
        if( threshold > 0 && threshold < maxL1 )
        {
        	// find solution iteration
        	solution = 0;
        	// Index 0 is the zero vector with norm 0, so solution defaults to it.
        	for( i=1 ; i < iterations ; i++ )
        	{
        		if( beta.get(i).getL1Norm() <= threshold )
        		{
        			solution = i;
        		}
        	}
        	
        	// interpolate beta exactly at the threshold
        	RealVector beta_diff;
        	beta_diff = beta.get(solution+1).subtract(beta.get(solution));
        	double fac = (threshold-beta.get(solution).getL1Norm()) /
        		(beta.get(solution+1).getL1Norm()-beta.get(solution).getL1Norm());
        	RealVector beta_t = beta.get(solution).add(beta_diff.mapMultiply(fac));
        	beta.add(solution+1, beta_t);
        	
        	++ solution;
        }
        
        
        // create attribute weights
        weights = new AttributeWeights( exampleSet );        
        
        j=0;
        for( Attribute att : exampleSet.getAttributes() )
        {
        	weights.setWeight(att.getName(), beta.get(solution).getEntry(j));
        	++j;
        }
	}
    
    /**
     * A positive numFeatures picks the last iterate with at most that many nonzero entries; the L1
     * norm of the signum vector counts them. The threshold then becomes that iterate's L1 norm.
     * Otherwise a positive threshold picks the last iterate within it, and a non-positive one
     * keeps the final iterate.
     */
    public void changeModel( double threshold, int numFeatures )
    {
    	solution = beta.size() - 1;
    	if( numFeatures > 0 )
    	{
    		// numFeatures is valid, use it to set the solution
    		solution=0;
    		for( int i=1 ; i < beta.size() ; i++ )
    		{
    			if( beta.get(i).mapSignum().getL1Norm() <= numFeatures )
    			{
    				solution = i;
    				this.threshold = beta.get(i).getL1Norm();
    			}
    		}
    	}
    	else
    	{
    		// no valid numFeature passed, use threshold instead
            this.threshold = threshold;
    		if( threshold > 0 )
        	{
    	    	solution=0;
    	    	for( int i=1 ; i < beta.size() ; i++ )
    	    	{
    	    		if( beta.get(i).getL1Norm() <= threshold )
    	    		{
    	    			solution = i;
    	    		}
    	    	}
        	}            
    	}

    	// set beta in model's weights
        weights = (AttributeWeights)weights.clone();
        int j=0;
        // Names are matched to beta entries by position.
        for( String att : weights.getAttributeNames() )
        {
        	weights.setWeight(att, beta.get(solution).getEntry(j));
        	++j;
        }
    }

    public String toString()
    {
    	StringBuffer result = new StringBuffer();
        result.append( super.toString() + Tools.getLineSeparator() + Tools.getLineSeparator() );
        // beta.get(0) is the zero start, so size - 1 counts steps, including an interpolated entry
        // if one was inserted.
        result.append( (beta.size()-1) + " iterations in total, using BETA of iteration no. " + solution + Tools.getLineSeparator() +
                       Tools.getLineSeparator() );
        for( String s : weights.getAttributeNames() )
        {
            result.append( s + " * " + weights.getWeight(s) + " + " + Tools.getLineSeparator() );
        }
        result.append( "0 (bias)" );
        return result.toString();
    }

    /** Returns the weights. */
    public AttributeWeights getWeights()
    {
        return weights;
    }
    
    public int size()
    {
    	return weights == null ? 0 : weights.getSize();
    }
    
    public Vector<RealVector> getBeta() {
		return beta;
	}

	public Vector<Double> getGamma() {
		return gamma_A;
	}

	public Vector<Double> getC() {
		return C;
	}

	/** Performs the actual prediction. */
    public ExampleSet performPrediction( ExampleSet exampleSet, Attribute predictedLabel ) throws OperatorException
    {
        boolean nominalLabel = !exampleSet.getAttributes().getLabel().isNumerical();
        for( Example e : exampleSet )
        {
            double pred = 0.0;
            for( Attribute a : exampleSet.getAttributes() )
            {
                pred += e.getValue(a) * weights.getWeight(a.getName());
            }
            
            if( nominalLabel )
            {
            	// Reverses the -1/+1 mapping of the constructor: a positive score predicts 1,
            	// anything else 0.
            	pred = pred > 0 ? 1 : 0;
            }
            
            e.setValue( predictedLabel, pred );
        }
        return exampleSet;
    }
}
