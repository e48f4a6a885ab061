package com.solrevex.example.table.struct;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;

/**
 * This class represents a base for building own structure kernels. A structure
 * kernel is a triple (X,HX,K) with K: HX \times HX -> \R being the actual kernel
 * function, HX = \Phi(X) being some feature space into which the examples of an
 * original example set are mapped by \Phi: X -> HX.
 * 
 * HX can be inferred from a prior call to the init method, the functions X -> HX
 * and the kernel K are implemented in the respective methods and represent the
 * main task of the kernel to be implemented (and extended from this class)
 * 
 */
public interface StructKernel<T> {

	/**
	 * This method return the kernel's name.
	 * 
	 * @return kernel name
	 */
	String getName();

	/**
	 * This method must realize the main initialisation procedure of a
	 * structured kernel. It must set up everything the kernel later on needs to
	 * map structures to its feature space and to calculate the kernel. In
	 * detail this involves: - setting up a data holder which holds information
	 * about the single examples to build features from it (see e.g. an example
	 * table) - applying statistical functions to the attributes as the kernel
	 * needs it (e.g. needs frequencies for each attribute, this can be done
	 * here) - getting the information from the structInformation attribute to
	 * know which type of structure should be used
	 * 
	 * This method should be called before calculating feature vectors or
	 * kernels, as it performs the foundation for such functionality.
	 * 
	 * @param exampleSet
	 *            The example set containing the single examples of the original
	 *            example set
	 * @param structures
	 *            The structures to build the subsequently computed arrays or kernel values
	 * @param structInformation
	 *            The structInformation attribute comes from an example set with
	 *            only one example whose attributes contain information of how to
	 *            interpret, build, or process structures (see a kernel for an
	 *            example)
	 */
	public void init(ExampleSet exampleSet, Structures<T> structures, Attribute structInformation) throws OperatorException;

	/**
	 * This method must implement the kernel function that maps structures to 
	 * single double values (there should also be an implementation for
	 * the case of dense vectors, as this comes for free).
	 * 
	 * This method should be called after performing the initialisation, i.e.
	 * calling the init method
	 * 
	 * @param struct1
	 *            subject structure
	 * @param struct2
	 *            object structure
	 * @return the result of calculating the kernel between struct1 and struct2
	 */
	public double kernel(T struct1, T struct2) throws OperatorException;
	
	/**
	 * This method must realize a metric between structures. 
	 */
	public double distance(T struct1, T struct2) throws OperatorException;
	
	/**
	 * This method should normalise the kernel by 1/sqrt(K(x,x)K(y,y))
	 * for structures x and y, so that the resulting normalised Kernel is
	 * inside [0,1] (which is beneficial in some aspects).
	 * 
	 * Calculation hint: There is not KernelFunction to get K(x,x) or K(y,y)
	 * for the structures x and y, so you have to calculate
	 * it on the fly if needed. This can simplify calculation (as the kernel
	 * function in the 2-norm case is the dot product) or make calculation
	 * worse (in some complicated cases like GraphStructures).
	 * 
	 * @throws OperatorException
	 */
	public double normalizedKernel(T struct1, T struct2) throws OperatorException;

}
