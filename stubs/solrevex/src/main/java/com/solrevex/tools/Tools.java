// Stand-in for the SolreVex host core (not in this repository, served by no registry): small helpers of the core.
package com.solrevex.tools;

public class Tools {

	/** Replaces the characters HTML gives a meaning: &amp;, &lt;, &gt; and the double quote. */
	public static String escapeHTML(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static String getLineSeparator() {
		return System.lineSeparator();
	}
}
