/*
 * Wraps a structure kernel so it can be handled as an IO object; it carries no annotations, and
 * getAnnotations returns null.
 */
package com.solrevex.example.table.struct;

import com.solrevex.operator.AbstractIOObject;
import com.solrevex.operator.Annotations;

/**
 * Holds a structure kernel.
 */
public class KernelFunction extends AbstractIOObject {

	private static final long serialVersionUID = 555254265090208885L;

	StructKernel<?> kernel;
	
	public KernelFunction(StructKernel<?> kernel) {
		this.kernel = kernel;
	}
	
	public StructKernel<?> getKernel() {
		return kernel;
	}
	
	public Annotations getAnnotations() {
		return null;
	}
}
