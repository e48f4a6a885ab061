// Stand-in for the SolreVex host core (not in this repository, served by no registry): the character encoding parameter of file operators.
package com.solrevex.tools.io;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

public class Encoding {

	public static final String PARAMETER_ENCODING = "encoding";

	/** The charset named by the parameter; the platform default when unset or "SYSTEM". */
	public static Charset getEncoding(Operator operator) throws UndefinedParameterError {
		String name = operator.getParameterAsString(PARAMETER_ENCODING);
		if (name == null || name.isEmpty() || "SYSTEM".equals(name)) {
			return Charset.defaultCharset();
		}
		return Charset.forName(name);
	}

	public static List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> types = new LinkedList<>();
		types.add(new ParameterTypeString(PARAMETER_ENCODING, "The encoding used for reading or writing files.", "SYSTEM",
				true));
		return types;
	}
}
