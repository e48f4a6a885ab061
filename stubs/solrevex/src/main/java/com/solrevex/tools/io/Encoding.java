// Stand-in for the SolreVex host core (not in this repository, served by no registry): the character encoding of
// file operators: their "encoding" parameter, else the platform's.
package com.solrevex.tools.io;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

public class Encoding {

	public static final String PARAMETER_ENCODING = "encoding";

	/** The charset named by the parameter; the platform default when unset or "SYSTEM". */
	public static Charset getEncoding(Operator operator) {
		String name = operator == null ? null : operator.getParameters().getValue(PARAMETER_ENCODING);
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
