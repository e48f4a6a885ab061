package com.solrevex.operator.struct.tree.kernels;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ObjectAttribute;
import com.solrevex.example.table.struct.StructKernel;
import com.solrevex.example.table.struct.Structures;
import com.solrevex.example.table.struct.tree.KTreeNode;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExample;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.Kernel;
import com.solrevex.operator.learner.stringkernel.svm.examples.SVMExampleNLP;

/**
 * Abstract class for all kernels using one or more {@link KTreeNode} objects.
 * Additionally touches nodes, production and labels contained in the tree
 *
 * @see KTreeNode
 */
public abstract class AbstractTreeKernel <T extends KTreeNode> extends Kernel implements StructKernel<T>{

	/** Set debug mode */
	static boolean debug = false;
	
	/** The tree structures */
	protected Structures<T> trees;
	
	/** The {@link ExampleSet} to be used */
	protected ExampleSet exampleSet;	
	
	/** The structure attribute with the link to the {@link Structures} object */
	protected ObjectAttribute struct;	
	
	
	/**
	 * Keep track of exampleSet and struct
	 */
	public void init( ExampleSet exampleSet, Structures<T> trees, Attribute struct ) {
		this.exampleSet = exampleSet;
		 // The attribute must be an ObjectAttribute or the cast throws; null passes through and is
		 // only reported.
		 this.struct = (ObjectAttribute)struct;		 
		 if( this.struct == null ) System.out.println("Struct is null!"); else System.out.println("Struct is " + this.struct.getName());
		this.trees = trees;
	}
		
	/**
	 * Calculates the kernel value for two given trees.
	 * 
	 * @param tree1 an instance of {@link KTreeNode}
	 * @param tree2 an instance of {@link KTreeNode}
	 */
	public abstract double kernel( T tree1, T tree2 ) throws OperatorException;
	
	public double distance( T struct1, T struct2 ) throws OperatorException {
		double kxx = kernel( struct1, struct1 );
		double kyy = kernel( struct2, struct2 );
		double kxy = kernel( struct1, struct2 );
		// Kernel-induced distance. Example: kxx = 4, kyy = 9, kxy = 5 gives sqrt(3). A negative
		// radicand yields NaN.
		return Math.sqrt( kxx - 2*kxy + kyy );
	}

	/**
	 * Calculates the normalized kernel value for two given trees, limited to 1.
	 * 
	 * @param t1 an instance of {@link KTreeNode}
	 * @param t2 an instance of {@link KTreeNode}
	 */	
	public double normalizedKernel( T t1, T t2 ) throws OperatorException {
		double inner = kernel( t1, t2 );
		double k1 = kernel( t1, t1 );
		double k2 = kernel( t2, t2 );
		if(debug) {
			System.out.println("---Calculate Kernel: ");
			System.out.println("\ttree1 = " + t1.printTree());
			System.out.println("\ttree2 = " + t2.printTree());
		}
        
		// Example: inner = 6, k1 = 4, k2 = 9 gives 6 / 6 = 1. A zero self-kernel makes this
		// Infinity, which is then capped to 1, or NaN, which stays NaN.
		double norm = inner / Math.sqrt( k1 * k2 );
		if(debug) {
			System.out.println("CSCTK Kernel = " + inner);
			System.out.println("  normalized = " + norm);
		}
		return Math.min( 1, norm );
	}
	
	/**
	 * result must hold at least examples_total entries; it is filled in place and returned.
	 */
	public double[] calculate_K_row( double[] result, int i ) {
		SVMExample x = the_examples.get_example( i );
		for( int k = 0; k < examples_total; k++ ) {
			SVMExample y = the_examples.get_example( k );
			result[k] = calculate_K( x, y );
		}
        return result;
	}

	public double calculate_K( int i, int j ) {
		// The example stores a double index into the attribute's object mapping; it is truncated
		// to int to find the tree.
		T t1 = (T)struct.getMapping().mapObjectIndex( new Double(exampleSet.getExample(i).getValue(struct)).intValue());
		T t2 = (T)struct.getMapping().mapObjectIndex( new Double(exampleSet.getExample(j).getValue(struct)).intValue());
		try {
			return AbstractTreeKernel.this.kernel( t1, t2 );
		}
		catch( Exception e ) {
			e.printStackTrace();
			return Double.NaN;
		}
	}

	/**
	 * Calculates the kernel value for two given objects.<br>
	 * A element of type {@link SVMExample} will be casted to a {@link SVMExampleNLP}
	 * containing the actual Object. This object will than be casted to T for calculation.
	 * 
	 * @param x a element of type {@link SVMExample}
	 * @return a <code>double</code> containing the kernel value of the given point on the plain
	 */	
	public double calculate_K( SVMExample x, SVMExample y ) {
		T t1 = (T)((SVMExampleNLP)x).candidate;
		T t2 = (T)((SVMExampleNLP)y).candidate;
		try{ 
			return AbstractTreeKernel.this.kernel( t1, t2 );
		}
		catch ( Exception e ){
			e.printStackTrace();
			return Double.NaN;
		}
	}

	
	/**
	 * The sparse vector form has no meaning for trees; it always returns NaN.
	 */
	public double calculate_K( int[] x_index, double[] x_att, int[] y_index, double[] y_att ) {   
		System.out.println("Bad incident: Detected call to KernelNLP.calculate_K( int[] x_index, double[] x_att, int[] y_index, double[] y_att )");
		System.out.println("Bad incident: Calling this method shouldn't happen!");
		return Double.NaN;
	}
	
	/**
	 * Returns the name of this kernel.
	 */
	public String toString() {
		return getName();
	}
	
}
