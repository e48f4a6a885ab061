// Stand-in for the SolreVex host core (not in this repository, served by no registry): settings of web service calls.
package com.solrevex.tools;

public class WebServiceTools {

	/** Connect timeout of web service calls in milliseconds. */
	public static final int TIMEOUT_URL_CONNECTION = 10000;
}
