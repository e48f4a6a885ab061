// Stand-in for the SolreVex host core (not in this repository, served by no registry): the character encoding of a process: the root operator's "encoding" parameter, else the platform's.
package com.solrevex.tools.io;

import java.nio.charset.Charset;

import com.solrevex.operator.Operator;

public class Encoding {

	public static final String PARAMETER_ENCODING = "encoding";

	public static Charset getEncoding(Operator operator) {
		if (operator != null && operator.getParameters().getValue(PARAMETER_ENCODING) != null) {
			return Charset.forName(operator.getParameters().getValue(PARAMETER_ENCODING));
		}
		return Charset.defaultCharset();
	}
}
