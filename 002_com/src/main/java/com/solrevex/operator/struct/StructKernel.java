package com.solrevex.operator.struct;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.struct.Structures;
import com.solrevex.operator.OperatorException;

/**
 * Interface for kernels for structures.
 * 
 */
public interface StructKernel<T> {
	
	/**
	 * @return Name of the kernel
	 */
	public String getName();

	/**
	 * Initializes the kernel with the given example set and structures. If the
	 * kernel needs to get sure that everything is as it expects, it throws
	 * an OperatorException.
	 * 
	 * @param exampleSet
	 *            Example set
	 * @param structures
	 *            Structures
	 * @throws OperatorException
	 *             Thrown if an error occurs
	 */
	public void init(ExampleSet exampleSet, Structures<T> structures)  throws OperatorException;

	/**
	 * Computes the similarity/kernel between structures with id t1 and id t2.
	 * 
	 * @param t1
	 *            First structure label
	 * @param t2
	 *            Second structure label
	 * @return Value of the similarity/kernel computation
	 * @throws OperatorException
	 *             Thrown if an error occurs
	 */
	public double kernel(T t1, T t2)  throws OperatorException;

	
	/**
	 * @param t1
	 *            First structure id
	 * @param t2
	 *            Second structure id
	 * @return The distance between t1 and t2
	 * @throws OperatorException
	 *             Thrown if an error occurs
	 */
	public double distance(T t1, T t2)  throws OperatorException;

	/**
	 * Computes the vector normalized similarity/kernel between structures with
	 * id t1 and id t2.
	 * 
	 * @param t1
	 *            First structure id
	 * @param t2
	 *            Second structure id
	 * @return Value of the normalized similarity/kernel computation
	 * @throws OperatorException
	 *             Thrown if an error occurs
	 */
	public double normalizedKernel(T t1, T t2)  throws OperatorException;
	
}
