// Stand-in for the SolreVex host core (not in this repository, served by no registry): the error for an operator that no installed licence allows.
package com.solrevex.license;

import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

public class LicenseViolationException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public LicenseViolationException(Operator operator, LicenseConstraint constraint) {
		super("Operator '" + operator.getName() + "' needs the licence constraint '" + constraint.constraintId()
				+ "' of product '" + constraint.productId() + "', which no installed licence allows.");
	}
}
