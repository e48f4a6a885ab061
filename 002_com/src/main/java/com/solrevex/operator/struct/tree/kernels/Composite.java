package com.solrevex.operator.struct.tree.kernels;

import com.solrevex.example.table.struct.tree.KTreeNode;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExample;

/**
 * Combines two tree kernels; only calculate_K(SVMExample, SVMExample) produces a combined value.
 */
public class Composite extends AbstractTreeKernel {

	protected AbstractTreeKernel kernel1;
	
	protected AbstractTreeKernel kernel2;
	
	/** the kernel combination mode */
	protected int combination;
	
	/** the alpha value for composite kernels */
	protected double alpha = 0.5d;
	
	/** linear combination of 2 kernel functions */
	public static final int COMB_LINEAR  = 0;
	
	/** squared polynomial of the first kernel combined linearly with the second */
	public static final int COMB_POLYEXP = 1;
	
	
	/**
	 * Sets the two kernels and how they are combined.
	 * 
	 * @param kernel1 <code>AbstractTreeKernel</code>
	 * @param kernel2 <code>AbstractTreeKernel</code>
	 * @param combination <code>int.</code> either <code>COMB_LINEAR</code> or <code>COMB_POLYEXP</code>
	 * @param alpha <code>double</code>
	 */
	public void setParameters(AbstractTreeKernel kernel1, AbstractTreeKernel kernel2, int combination, double alpha) {
		this.kernel1 = kernel1;
		this.kernel2 = kernel2;
		this.combination = combination;
		this.alpha = alpha;
	}
	
	@Override
	public String getName() {
		// Returns null; toString is overridden below, so the inherited toString never calls it.
		return null;
	}
    
    public String toString(){
		return "Composite Kernel";
	}
    
    /**
     * Combines the two kernel values according to the specified operation.
     * 
     * @param kernelValue1 <code>double</code>
     * @param kernelValue2 <code>double</code>
     * @return <code>double</code>
     */
    private double combine(double kernelValue1, double kernelValue2){
    	double value = 0.0d;
    	if (combination == Composite.COMB_POLYEXP){
    		// Example: alpha = 0.5, k1 = 1, k2 = 2 gives 0.5 * 4 + 0.5 * 2 = 3.
    		value = alpha*Math.pow((1.0+kernelValue1), 2) + (1.0-alpha)*kernelValue2;
		}
		else{ // Composite.COMB_LINEAR
			// Every combination value other than COMB_POLYEXP falls through to the linear form.
			value = (alpha*kernelValue1 + (1-alpha)*kernelValue2);
		}
    	return value;
    }
    
    @Override
	public double calculate_K( SVMExample x, SVMExample y ) {

		try{ 
			// setParameters must run first; otherwise the null kernels throw.
			return combine(kernel1.calculate_K(x, y), kernel2.calculate_K(x, y));
		}
		catch (Exception e){
			// Unlike the base class, a failure here yields 0, not NaN.
			System.err.println("Fehler bei Kernel-Berechnung: Composite Kernel");
		}
		return 0;
	}

	@Override
	/**
	 * Composite Kernels can NOT be applied directly.
	 */
	public double kernel( KTreeNode t1, KTreeNode t2 ) throws OperatorException {
		// Always 0, as are distance and normalizedKernel below; they do not delegate to the two
		// kernels.
		return 0;
	}
	
	/**
	 * Composite Kernels can NOT be applied directly.
	 */
	public String getDistanceFormula(double[] x, String[] attributeNames) {
		return null;
	}

	@Override
	/**
	 * Composite Kernels can NOT be applied directly.
	 */
	public double distance(Object struct1, Object struct2) throws OperatorException {
		return 0;
	}

	@Override
	/**
	 * Composite Kernels can NOT be applied directly.
	 */
	public double kernel(Object struct1, Object struct2) throws OperatorException {
		return 0;
	}

	@Override
	/**
	 * Composite Kernels can NOT be applied directly.
	 */
	public double normalizedKernel(Object struct1, Object struct2) throws OperatorException {
		return 0;
	}	
}
