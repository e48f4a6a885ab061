package com.solrevex.operator.struct;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

/**
 * The superclass of all operators that create kernels. Kernels can be used for
 * a wide range of different purposes, such as the expansion of the attribute
 * space or for clustering and learning algorithms, where a distance measure can
 * be replaced by kernel k-Means, for example.
 * 
 */
public abstract class KernelCreator extends Operator {

	public KernelCreator(OperatorDescription description) throws OperatorException {
		super(description);
	}

	/** Creates a new instance of the kernel. */
	public abstract com.solrevex.example.table.struct.KernelFunction createKernel() throws OperatorException;

	/** Creates the kernel and returns it. */
	public IOObject[] apply() throws OperatorException {
		// Each run asks the subclass for a new kernel. The result is the table.struct
		// KernelFunction type, not the KernelFunction in this package.
		com.solrevex.example.table.struct.KernelFunction output = createKernel();
		IOObject[] ioos = { output };
		return ioos;
	}

	public Class<?>[] getInputClasses() {
		// Takes no input objects, so the kernel depends only on createKernel.
		return new Class[] {};
	}

	public Class<?>[] getOutputClasses() {
		return new Class[] { com.solrevex.example.table.struct.KernelFunction.class };
	}
}
