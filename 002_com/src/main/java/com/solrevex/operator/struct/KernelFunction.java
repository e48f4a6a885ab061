/*
 * Wraps a structure kernel from the example table struct package as an IO object, so an operator
 * can pass it on; getKernel returns the stored reference.
 */
package com.solrevex.operator.struct;

import com.solrevex.operator.AbstractIOObject;
import com.solrevex.operator.Annotations;

/**
 * IO-Object for a kernel function.
 * 
 * 
 * 
 */
public class KernelFunction extends AbstractIOObject {

	private static final long serialVersionUID = 555254265090208885L;
	com.solrevex.example.table.struct.StructKernel<?> kernel;

	/**
	 * Constructor
	 * 
	 * @param kernel
	 *            Kernel
	 */
	public KernelFunction(com.solrevex.example.table.struct.StructKernel<?> kernel) {
		this.kernel = kernel;
	}

	public com.solrevex.example.table.struct.StructKernel<?> getKernel() {
		return kernel;
	}

	public Annotations getAnnotations() {
		// No annotations are kept here, so callers receive null.
		return null;
	}

}
