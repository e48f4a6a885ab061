// Stand-in for the SolreVex host core (not in this repository, served by no registry): the licence manager. No licence is installed here, so it refuses every constraint.
package com.solrevex.license;

import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.operator.Operator;

public class LicenseManager {

	public void checkConstraint(Operator operator, LicenseConstraint constraint) throws LicenseViolationException {
		throw new LicenseViolationException(operator, constraint);
	}
}
