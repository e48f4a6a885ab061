// Stand-in for the SolreVex host core (not in this repository, served by no registry): the file encoding an operator is set to.
package com.solrevex.tools.io;

import java.nio.charset.Charset;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.UndefinedParameterError;

public class Encoding {

	public static final String PARAMETER_ENCODING = "encoding";
	public static final String SYSTEM = "SYSTEM";

	/** The charset of the operator's "encoding" parameter; the platform's for SYSTEM or when it has none. */
	public static Charset getEncoding(Operator operator) throws UndefinedParameterError, UserError {
		String name = operator.getParameterType(PARAMETER_ENCODING) == null ? null
				: operator.getParameterAsString(PARAMETER_ENCODING);
		if (name == null || name.equals(SYSTEM)) {
			return Charset.defaultCharset();
		}
		try {
			return Charset.forName(name);
		} catch (IllegalArgumentException e) {
			throw new UserError(operator, 207, name, PARAMETER_ENCODING, "unknown charset");
		}
	}
}
